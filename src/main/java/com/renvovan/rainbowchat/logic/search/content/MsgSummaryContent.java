/*
 * Searches chat history for conversations whose messages match the keyword, giving one
 * MsgSummarySearchResult per conversation. A tap either opens the chat directly or opens
 * SearchMsgsDetailActivity to list the matches, depending on how many messages matched. The "more"
 * button opens SearchMsgSummaryActivity with all results. Two static helpers,
 * createSearhMsgDetailIntent and toChattingPage, are also used by MsgDetailContent and other
 * callers, so changes to them affect both screens. Each search opens the chat history table,
 * queries it and closes it.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.search.SearchMsgSummaryActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.MsgSummaryViewHolder;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息摘要的搜索UI定义.
 * <p>
 * 本类对象中，用于纯属UI上的再次处理所需要的对象和全局方法。具体的可参考里面每个方法的说明.
 * <p>
 * 本实现是基于抽象类<code>SearchableContent</code>的具体实现类。其中，<code>R</code>的实际类型为：
 * MsgSummarySearchResult，<code>V</code>的实际类型为：MsgSummaryViewHolder.
 *
 * @see MsgSummaryViewHolder
 */
public class MsgSummaryContent extends SearchableContent<MsgSummarySearchResult, MsgSummaryViewHolder> {

    private static final String TAG = MsgSummaryContent.class.getSimpleName();

    /** 搜索列表项分组依据值：分组名称："聊天记录" */
    public static final String CATLOG = "聊天记录";

    /**
     * {@inheritDoc}
     */
    @Override
    public MsgSummaryViewHolder onCreateViewHolder(Fragment fragment, @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_summary, parent, false);

        return new MsgSummaryViewHolder(fragment, itemView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBind(Fragment fragment, final MsgSummaryViewHolder holder, final MsgSummarySearchResult userInfo, boolean showCatlog) {
        // The stored keyword is passed so the holder can show it along with the summary.
        holder.onBind(currentKeyword, userInfo, showCatlog);
    }

    @Override
    public void doClickImpl(Fragment fragment, final MsgSummaryViewHolder holder, final View view, final MsgSummarySearchResult m) {
        if(m != null) {
            // One matching message goes straight to the chat with that message's fingerprint. Any
            // other count, for example 3, opens the detail search for that conversation with the
            // same keyword.
            if (m.getResultCount() == 1) {
                toChattingPage(fragment.getActivity(), m, m.getFp());
            } else {
                fragment.startActivity(createSearhMsgDetailIntent(fragment.getActivity(), currentKeyword, m));
            }
        }
    }

    @Override
    public void doClickMoreImpl(Fragment fragment, View view) {
        // The new screen gets the keyword, all results shown and no input focus.
        Intent intent = new Intent(fragment.getActivity(), SearchMsgSummaryActivity.class);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MsgSummarySearchResult> doSearchImpl(String keyword, boolean searchAll) {
        // Starts empty, so a failed query returns an empty list instead of null.
        ArrayList<MsgSummarySearchResult> result = new ArrayList<>();

        ChatHistoryTable chatMessageTable = null;
        try {
            chatMessageTable = ChatHistoryTable.getInstance(MyApplication.getInstance2());
            // The table is opened only for this query and closed in finally. Any exception from
            // close is ignored.
            chatMessageTable.open();

            // searchAll picks the second argument: 0 when all results are asked for, 4 otherwise.
            result = chatMessageTable.searchMessagesSummery(keyword, searchAll?0:4);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if(chatMessageTable != null) {
                try{
                    chatMessageTable.close();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        // The layout id is the view type for summary rows.
        return R.layout.search_result_item_message_summary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return CATLOG;
    }

    /**
     * Shows all results and leaves the input unfocused. The summary is stored under
     * "msgSummarySS", which SearchMsgsDetailActivity reads with getSerializableExtra, so the
     * result must be Serializable.
     */
    public static Intent createSearhMsgDetailIntent(Context c, String currentKeyword, MsgSummarySearchResult currentSummaryResult) {
        Intent intent = new Intent(c, SearchMsgsDetailActivity.class);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_KEYWORD, currentKeyword);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        intent.putExtra("msgSummarySS", currentSummaryResult);
        return intent;
    }

    /**
     * The fingerprint is forwarded to the chat screen under the name highlightOnceMsgFingerprint.
     * Callers pass either the summary's own fingerprint or the tapped message's.
     */
    public static void toChattingPage(Context c, MsgSummarySearchResult m, String highlightOnceMsgFingerprint) {
        // 0 表示单聊，其余按群聊处理
        if (m.getChatType() == 0) {
            String uid = m.getDataId();
            String nickname = null;
            // 不是好友时，取临时昵称显示标题
            if (!MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(uid)) {
                nickname = MsgSummaryViewHolder.tryGetGustNickname(uid);
            }

            AlarmsFragment.gotoChattingActivity(c, uid, nickname, highlightOnceMsgFingerprint);
        } else {// GROUP
            // The group entity argument is null here, so only the group id is given.
            AlarmsFragment.gotoGroupChattingActivity(c, m.getDataId(), null, highlightOnceMsgFingerprint);
        }
    }
}

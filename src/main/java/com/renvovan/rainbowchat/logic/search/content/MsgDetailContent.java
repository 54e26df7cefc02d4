/*
 * Searches the messages of the single conversation described by a MsgSummarySearchResult and lists
 * each matching message. A tap reopens that conversation through MsgSummaryContent.toChattingPage,
 * passing the tapped message's fingerprint. The summary is fixed at construction by
 * SearchMsgsDetailActivity, and every search reuses its chat type and data id. Each search opens
 * the chat history table, queries it and closes it again.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.MsgDetailViewHolder;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息详情的搜索UI定义.
 * <p>
 * 本类对象中，用于纯属UI上的再次处理所需要的对象和全局方法。具体的可参考里面每个方法的说明.
 * <p>
 * 本实现是基于抽象类<code>SearchableContent</code>的具体实现类。其中，<code>R</code>的实际类型为：
 * MsgDetailSearchResult，<code>V</code>的实际类型为：MsgDetailViewHolder.
 *
 * @see MsgDetailViewHolder
 */
public class MsgDetailContent extends SearchableContent<MsgDetailSearchResult, MsgDetailViewHolder> {

    /** 搜索列表项分组依据值：分组名称："聊天记录" */
    public static final String CATLOG = "聊天记录";

    private static final String TAG = MsgDetailContent.class.getSimpleName();

    /**
     * The chat type and data id of this summary limit every search and every click to one
     * conversation.
     */
    private MsgSummarySearchResult msgSummarySearchResult = null;

    public MsgDetailContent(MsgSummarySearchResult msgSummarySearchResult) {
        this.msgSummarySearchResult = msgSummarySearchResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MsgDetailViewHolder onCreateViewHolder(Fragment fragment, @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_detail, parent, false);

        return new MsgDetailViewHolder(fragment, itemView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBind(Fragment fragment, final MsgDetailViewHolder holder, final MsgDetailSearchResult userInfo, boolean showCatlog) {
        // The holder gets the keyword stored by the last doSearch call.
        holder.onBind(currentKeyword, userInfo, showCatlog);
    }

    @Override
    public void doClickImpl(Fragment fragment, final MsgDetailViewHolder holder, final View view, final MsgDetailSearchResult m) {
        // Reuses the summary's conversation together with the fingerprint of the tapped message.
        MsgSummaryContent.toChattingPage(fragment.getActivity(), msgSummarySearchResult, m.getFp());
    }

    @Override
    public void doClickMoreImpl(Fragment fragment, View view) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MsgDetailSearchResult> doSearchImpl(String keyword, boolean searchAll) {
        // Starts empty, so any exception below is logged and yields an empty list rather than
        // null.
        ArrayList<MsgDetailSearchResult> result = new ArrayList<>();

        ChatHistoryTable chatMessageTable = null;
        try {
            chatMessageTable = ChatHistoryTable.getInstance(MyApplication.getInstance2());
            // The table is opened for this one query and closed in finally, whether the query
            // succeeds or throws.
            chatMessageTable.open();

            result = chatMessageTable.searchMessagesDetail(msgSummarySearchResult.getChatType(), msgSummarySearchResult.getDataId(), keyword);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if(chatMessageTable != null) {
                try{
                    // Exceptions from close are swallowed, so a failed close does not replace the
                    // result already obtained.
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
        // The layout id is the view type for message rows.
        return R.layout.search_result_item_message_detail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        // Uses the same category text as MsgSummaryContent.
        return CATLOG;
    }
}

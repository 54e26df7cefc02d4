/*
 * Opens the search screen with chat-record summaries as the only module. It is reached from the
 * summary "more" link.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * “仅聊天记录”搜索页面Activity实现类（注意，这里是：仅仅搜索聊天记录）.
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity {

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> modules) {
        modules.addAll(Arrays.asList(new MsgSummaryContent()));
    }
}

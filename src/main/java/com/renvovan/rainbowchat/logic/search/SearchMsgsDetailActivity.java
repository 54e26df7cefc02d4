/*
 * Searches the messages of one conversation. That conversation comes from the summary result
 * passed in the launch Intent.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.MsgDetailContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;

import java.util.Arrays;
import java.util.List;

/**
 * 聊天记录搜索时的详情页面Activity实现类.
 * 此Activity的启动是前一个Activity的列表项被点击时向其传入一个MsgSummarySearchResult，然后继续后续的搜索动作.
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity {

    private MsgSummarySearchResult msgSummarySearchResult = null;

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();

        // Read back under the same "msgSummarySS" key that
        // MsgSummaryContent.createSearhMsgDetailIntent writes. It must be set before
        // setupSearchableContentsImpl passes it to MsgDetailContent.
        this.msgSummarySearchResult = (MsgSummarySearchResult)getIntent().getSerializableExtra("msgSummarySS");
    }

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> modules) {
        modules.addAll(Arrays.asList(new MsgDetailContent(this.msgSummarySearchResult)));
    }
}

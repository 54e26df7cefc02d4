/*
 * Opens the combined search screen across friends, groups and chat-record summaries.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.FriendsContent;
import com.renvovan.rainbowchat.logic.search.content.GroupsContent;
import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * “全部页面”搜索页面Activity实现类（注意，这里是：全部的）.
 */
public class SearchMainActivity extends AbstractSearchActivity {

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> modules) {
        // The order added here is also the order of the categories in the hint text.
        modules.addAll(Arrays.asList(new FriendsContent(), new GroupsContent(), new MsgSummaryContent()));
    }
}

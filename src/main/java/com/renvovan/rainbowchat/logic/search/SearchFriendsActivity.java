/*
 * Opens the search screen with friends as the only searchable module. It is reached from a friends
 * "more" link with all results shown.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.FriendsContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * “仅好友”搜索页面Activity实现类（注意，这里是：仅仅搜索好友）.
 */
public class SearchFriendsActivity extends AbstractSearchActivity {

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> modules) {
        modules.addAll(Arrays.asList(new FriendsContent()));
    }
}

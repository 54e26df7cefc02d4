/*
 * Opens the search screen with groups as the only searchable module. It is reached from a groups
 * "more" link with all results shown.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.GroupsContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * “仅群组”搜索页面Activity实现类（注意，这里是：仅仅搜索群组）.
 */
public class SearchGroupsActivity extends AbstractSearchActivity {

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> modules) {
        modules.addAll(Arrays.asList(new GroupsContent()));
    }
}

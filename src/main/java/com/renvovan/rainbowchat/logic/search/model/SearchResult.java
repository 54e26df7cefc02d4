/*
 * Pairs one searchable data source with the list of results it produced for one search, so each
 * source's hits can be handled together.
 */
package com.renvovan.rainbowchat.logic.search.model;

import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.List;

/**
 * 一个数据源的一次搜索结果：数据源及其搜到的结果列表。
 */
public class SearchResult
{
    /** 结果所属的数据源 */
    private SearchableContent searchableContent = null;
    /** 搜到的结果 */
    private List searchedResults = null;

    public SearchResult(SearchableContent searchableContent, List searchedResults)
    {
        this.searchableContent = searchableContent;
        this.searchedResults = searchedResults;
    }

    public SearchableContent getSearchableContent() {
        return searchableContent;
    }
    public List getSearchedResults() {
        return searchedResults;
    }
    /**
     * A null result list counts as zero hits, so callers can get a size without checking for null
     * first.
     */
    public int getSearchedResultsSize() {
        return searchedResults == null ? 0 : searchedResults.size();
    }
}

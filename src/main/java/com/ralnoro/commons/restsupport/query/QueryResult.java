package com.ralnoro.commons.restsupport.query;

import java.util.List;

/**
 * One page of a query's items, with the options asked for and the count of all matches.
 */
public class QueryResult<T> {
    /**
     * These are the options this page was made for, kept as given.
     */
    private final QueryOptions options;
    private final List<T> items;
    /**
     * Counts all matches, not just this page, so it may exceed items.size().
     */
    private final int count;

    public QueryResult(QueryOptions options, List<T> items, int count) {
        this.options = options;
        this.items = items;
        this.count = count;
    }

    public QueryOptions getOptions() {
        return options;
    }

    public List<T> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }
}

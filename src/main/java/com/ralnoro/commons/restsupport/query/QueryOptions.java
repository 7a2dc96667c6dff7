package com.ralnoro.commons.restsupport.query;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;

import java.util.List;

/**
 * What a query asks for: a filter, sort keys, and a page given by start and limit (0 meaning no
 * limit).
 */
public class QueryOptions {
    /**
     * A fresh instance has no filter and no sort keys, with start 0 and limit 0.
     */
    private Expression filter;
    private List<SortKey> sortKeys;
    private long start;
    /**
     * Start is a long but limit is an int, so one page can ask for at most Integer.MAX_VALUE
     * items.
     */
    private int limit;

    public Expression getFilter() {
        return filter;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public List<SortKey> getSortKeys() {
        return sortKeys;
    }

    public void setSortKeys(List<SortKey> sortKeys) {
        this.sortKeys = sortKeys;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}

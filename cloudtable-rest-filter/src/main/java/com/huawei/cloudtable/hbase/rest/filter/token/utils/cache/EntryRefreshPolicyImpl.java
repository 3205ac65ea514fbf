/*
 * Tells OSCache that an entry is stale once more than the configured number of seconds has passed
 * since its last update.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils.cache;

import com.opensymphony.oscache.base.CacheEntry;
import com.opensymphony.oscache.base.EntryRefreshPolicy;

/**
 * 自定义缓存策略
 */
public class EntryRefreshPolicyImpl implements EntryRefreshPolicy {
    private static final long serialVersionUID = 1L;

    private long second;
    /**
     * 缓存时间
     * 
     * @param second 缓存时间，以秒为单位
     */
    public EntryRefreshPolicyImpl(long second) {
        this.second = second;
    }

    @Override
    public boolean needsRefresh(CacheEntry entry) {
        long now = System.currentTimeMillis();

        // Example: with second = 60 and a last update at t ms, the deadline is t + 60000, and a
        // refresh is needed only when now is strictly later.
        long time = entry.getLastUpdate() + second * 1000;
        return now > time;
    }

}

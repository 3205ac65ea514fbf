package com.huawei.cloudtable.hbase.rest.filter.token.utils.cache;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

/**
 * One in-memory OSCache for the filter; each entry lives for the seconds it was put with.
 */
public class OSCacheUtils {
    private static final GeneralCacheAdministrator ADMIN = new GeneralCacheAdministrator();

    /**
     * The cached value, or null when it is absent or has expired.
     */
    public static Object getFormCache(String key) {
        try {
            return ADMIN.getFromCache(key);
        } catch (NeedsRefreshException e) {
            ADMIN.cancelUpdate(key);
            return null;
        }
    }

    public static void putToCache(String key, Object value, int seconds) {
        ADMIN.putInCache(key, value, new EntryRefreshPolicyImpl(seconds));
    }
}

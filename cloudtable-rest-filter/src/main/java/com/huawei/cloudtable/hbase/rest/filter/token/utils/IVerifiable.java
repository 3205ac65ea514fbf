package com.huawei.cloudtable.hbase.rest.filter.token.utils;

/**
 * 验证请求返回结果是否合法，成功结果无需处理
 *
 */
public interface IVerifiable {

    /**
     * @Title : illegal
     * @Description : 判断返回结果是否合法
     */
    boolean illegal();

    /**
     * True when the result's roles deny access, checked apart from illegal().
     */
    boolean isRoleCannotAccess();

}

package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * IAM TOKEN 结果的extra对象
 */
public class IamExtra {

}

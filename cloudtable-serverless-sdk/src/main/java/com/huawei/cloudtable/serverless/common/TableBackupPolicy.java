/*
 * Mutable bean for a table's backup settings. It has non-null defaults for start time, period and
 * retention, while isAutoBackup starts null. Setters accept any value, including null, without
 * validation.
 */
package com.huawei.cloudtable.serverless.common;

public class TableBackupPolicy {
    private String isAutoBackup;
    private String bakExpectedStartTime = "30 2 * * *";
    private Integer bakPeriod = 1;
    private Integer bakKeepDay = 7;

    public String getIsAutoBackup() {
        return isAutoBackup;
    }

    public void setIsAutoBackup(String isAutoBackup) {
        this.isAutoBackup = isAutoBackup;
    }

    public String getBakExpectedStartTime() {
        return bakExpectedStartTime;
    }

    public void setBakExpectedStartTime(String bakExpectedStartTime) {
        this.bakExpectedStartTime = bakExpectedStartTime;
    }

    public Integer getBakPeriod() {
        return bakPeriod;
    }

    public void setBakPeriod(Integer bakPeriod) {
        this.bakPeriod = bakPeriod;
    }

    public Integer getBakKeepDay() {
        return bakKeepDay;
    }

    public void setBakKeepDay(Integer bakKeepDay) {
        this.bakKeepDay = bakKeepDay;
    }

    /**
     * Renders only isAutoBackup, bakExpectedStartTime and bakPeriod, and bakKeepDay is not
     * printed. With the defaults it gives TableBackupPolicy{isAutoBackup='null',
     * bakExpectedStartTime='30 2 * * *', bakPeriod='1'}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TableBackupPolicy{");
        sb.append("isAutoBackup='").append(isAutoBackup).append('\'');
        sb.append(", bakExpectedStartTime='").append(bakExpectedStartTime).append('\'');
        sb.append(", bakPeriod='").append(bakPeriod).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

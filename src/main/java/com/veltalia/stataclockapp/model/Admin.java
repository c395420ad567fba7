/*
 * Describes a clock admin as parsed from JSON: a server id, an account id, timestamps, a name and
 * the admin PIN. fromData builds one locally from values the app already knows.
 * AccountManager.saveAdmin stores the whole record and then records its PIN separately.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

public class Admin {
    /**
     * Filled from the JSON key _id when parsed. Objects built by fromData hold a clock id here
     * instead.
     */
    @SerializedName("_id")
    String id;
    @SerializedName("account_id")
    String accountId;
    @SerializedName("create_time")
    StataTime createTime;
    @SerializedName("update_time")
    StataTime updateTime;
    /**
     * Has no SerializedName, so the JSON key must be name exactly.
     */
    String name;
    /**
     * Read by AccountManager.saveAdmin and written on its own as the admin PIN.
     */
    @SerializedName("admin_pin")
    String adminPin;

    /**
     * Sets every field exactly as passed, with no checks, so null arguments stay null.
     */
    public Admin(String id, String accountId, StataTime createTime, StataTime updateTime, String name, String adminPin) {
        this.id = id;
        this.accountId = accountId;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.name = name;
        this.adminPin = adminPin;
    }

    /**
     * Maps clockId into id. Times are null and the name is empty. For example,
     * fromData("c1", pin, "a1") gives id "c1" and accountId "a1".
     */
    public static Admin fromData(String clockId, String adminPin, String accountId){
        return new Admin(
                clockId,
                accountId,
                null,
                null,
                "",
                adminPin);
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public StataTime getCreateTime() {
        return createTime;
    }

    public StataTime getUpdateTime() {
        return updateTime;
    }

    public String getName() {
        return name;
    }

    public String getAdminPin() {
        return adminPin;
    }
}

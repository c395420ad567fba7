/*
 * Represents a clock member as parsed from JSON: ids, a hand value, a positions map, a tracking
 * flag, timestamps, clock name, clock admin and email. AccountManager keeps it as JSON and parses
 * it back, reading id for getUserId and tracking for getTracking.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class User {
    @SerializedName("_id")
    String id;
    @SerializedName("clock_id")
    String clockId;
    /**
     * hand and positions have no SerializedName, so their JSON keys match the field names. hand
     * stays 0 when the key is absent.
     */
    int hand;
    HashMap<String,Integer> positions;
    /**
     * The JSON key is is_tracking. It stays false when absent, which getTracking then reports.
     */
    @SerializedName("is_tracking")
    boolean tracking;
    @SerializedName("create_time")
    StataTime createTime;
    @SerializedName("update_time")
    StataTime updateTime;
    @SerializedName("account_id")
    String accountId;
    @SerializedName("clock_name")
    String clockName;
    @SerializedName("clock_admin")
    String clockAdmin;
    @SerializedName("email")
    String email;

    /**
     * Assigns all eleven fields as passed with no checks. Note that accountId comes after the two
     * timestamps.
     */
    public User(String id, String clockId, int hand, HashMap<String, Integer> positions, boolean tracking, StataTime createTime, StataTime updateTime, String accountId, String clockName, String clockAdmin, String email) {
        this.id = id;
        this.clockId = clockId;
        this.hand = hand;
        this.positions = positions;
        this.tracking = tracking;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.accountId = accountId;
        this.clockName = clockName;
        this.clockAdmin = clockAdmin;
        this.email = email;
    }

    /**
     * Copies the four AcceptedClock fields and fills the rest with defaults: hand 0, tracking
     * false, and null for everything else. For example, ids u1, c1, a1 and name Front give a User
     * with those values that is not tracking and has no positions.
     */
    public static User fromAcceptedResponse(AcceptedClock acceptedClock){
        return new User(
                acceptedClock.getId(),
                acceptedClock.getClockId(),
                0,
                null,
                false,
                null,
                null,
                acceptedClock.getAccountId(),
                acceptedClock.getClockName(),
                null,
                null);
    }

    public String getId() {
        return id;
    }

    public String getClockId() {
        return clockId;
    }

    public int getHand() {
        return hand;
    }

    public HashMap<String, Integer> getPositions() {
        return positions;
    }

    public boolean isTracking() {
        return tracking;
    }

    public StataTime getCreateTime() {
        return createTime;
    }

    public StataTime getUpdateTime() {
        return updateTime;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClockName() {
        return clockName;
    }

    public String getClockAdmin() {
        return clockAdmin;
    }

    public String getEmail() {
        return email;
    }
}

/*
 * Carries the user id, clock id, account id and clock name sent back when an invite is accepted,
 * mapped from snake_case JSON keys. User.fromAcceptedResponse copies all four into a new User.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

public class AcceptedClock {
    /**
     * The JSON key user_id lands here and becomes the new User's id.
     */
    @SerializedName("user_id")
    String id;
    @SerializedName("clock_id")
    String clockId;
    @SerializedName("account_id")
    String accountId;
    @SerializedName("clock_name")
    String clockName;

    public AcceptedClock(String id, String clockId, String accountId, String clockName) {
        this.id = id;
        this.clockId = clockId;
        this.accountId = accountId;
        this.clockName = clockName;
    }

    public String getId() {
        return id;
    }

    public String getClockId() {
        return clockId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClockName() {
        return clockName;
    }
}

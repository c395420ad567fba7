/*
 * Represents an invite parsed from JSON: the invited email, a user id, the clock's id and name,
 * and who created it. PendingInvitesResponse re-keys invites by this user id.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

public class Invite {
    String email;
    /**
     * Filled from user_id; idToInviteMap reads this field directly as its key.
     */
    @SerializedName("user_id")
    String id;
    @SerializedName("clock_id")
    String clockId;
    /**
     * The clock_name key maps to name.
     */
    @SerializedName("clock_name")
    String name;
    /**
     * The created_by key maps to admin.
     */
    @SerializedName("created_by")
    String admin;

    public Invite(String email, String id, String clockId, String name, String admin) {
        this.email = email;
        this.id = id;
        this.clockId = clockId;
        this.name = name;
        this.admin = admin;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getClockId() {
        return clockId;
    }

    public String getName() {
        return name;
    }

    public String getAdmin() {
        return admin;
    }
}

/*
 * Represents one location record from a reply: an _id object, a type, a user, timestamps and a map
 * of Location entries. There is no constructor or setter, so the fields are filled by reflection
 * or from inside this package.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class LocationResponse {
    /**
     * _id arrives as an object holding $oid, so it reuses AccountCreateResponse's shape.
     */
    @SerializedName("_id")
    AccountCreateResponse id;
    /**
     * MyLocationsResponse.getLocations copies this value onto each Location in the map.
     */
    String type;
    String user;
    @SerializedName("create_time")
    StataTime createTime;
    @SerializedName("update_time")
    StataTime updateTime;
    HashMap<String,Location> locations;

    public AccountCreateResponse getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public StataTime getCreateTime() {
        return createTime;
    }

    public StataTime getUpdateTime() {
        return updateTime;
    }

    public HashMap<String, Location> getLocations() {
        return locations;
    }
}

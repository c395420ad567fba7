/*
 * Models the account object returned on login or account fetch. It holds the _id wrapper, email,
 * password, timestamps, names, and maps of the account's users and admins.
 */
package com.veltalia.stataclockapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class LoginResponse {
    /**
     * The field name _id is itself the JSON key; getAccountId reads its $oid.
     */
    LoginResponseId _id;
    String email;
    String password;
    /**
     * Admins keyed by the reply's own map keys; no key format is enforced here.
     */
    public HashMap<String, Admin> admins;
    @SerializedName("create_time")
    StataTime createTime;
    @SerializedName("update_time")
    StataTime updateTime;
    public HashMap<String, User> users;
    /**
     * The JSON keys are firstname and lastname, all lower case.
     */
    @SerializedName("firstname")
    public String firstName;

    @SerializedName("lastname")
    public String lastName;

    /**
     * Parameter order differs from field order: users comes before admins, and names come last, so
     * check the order when calling.
     */
    public LoginResponse(LoginResponseId _id, String email, String password, StataTime createTime, StataTime updateTime, HashMap<String, User> users, HashMap<String, Admin> admins, String firstName, String lastName) {
        this._id = _id;
        this.email = email;
        this.password = password;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.users = users;
        this.admins = admins;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public LoginResponseId get_id() {
        return _id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public StataTime getCreateTime() {
        return createTime;
    }

    public StataTime getUpdateTime() {
        return updateTime;
    }

    /**
     * Unwraps _id to its $oid string. The reply must include _id, because a null _id makes this
     * call throw.
     */
    public String getAccountId(){
        return _id.get$oid();
    }

    public HashMap<String, User> getUsers() {
        return users;
    }

    public  HashMap<String, Admin> getAdmins(){
        return admins;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}

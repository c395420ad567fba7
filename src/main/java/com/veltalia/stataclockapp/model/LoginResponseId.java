/*
 * Holds the $oid string nested under _id in a login reply.
 */
package com.veltalia.stataclockapp.model;

public class LoginResponseId {
    String $oid;

    public LoginResponseId(String $oid) {
        this.$oid = $oid;
    }

    public String get$oid() {
        return $oid;
    }
}

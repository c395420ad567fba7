/*
 * Holds the id of a newly created account, taken from a JSON field named exactly $oid.
 */
package com.veltalia.stataclockapp.model;

public class AccountCreateResponse {
    String $oid;

    public AccountCreateResponse(String $oid) {
        this.$oid  = $oid;
    }

    public String get$oid() {
        return $oid;
    }
}

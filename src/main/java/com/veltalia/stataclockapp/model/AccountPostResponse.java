/*
 * Wraps the AccountCreateResponse in the response field; its $oid gives the new account's id.
 */
package com.veltalia.stataclockapp.model;

public class AccountPostResponse {
    AccountCreateResponse response;

    public AccountPostResponse(AccountCreateResponse response) {
        this.response  = response;
    }

    public AccountCreateResponse getResponse() {
        return response;
    }
}

/*
 * Wraps the LoginResponse found in the response field of an account fetch reply.
 */
package com.veltalia.stataclockapp.model;

public class AccountGetResponse {
    LoginResponse response;

    public AccountGetResponse(LoginResponse response) {
        this.response  = response;
    }

    public LoginResponse getResponse() {
        return response;
    }
}

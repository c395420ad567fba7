/*
 * Holds one User taken from the response field of a reply. The field is also public.
 */
package com.veltalia.stataclockapp.model;

public class GetUserResponse {
    public User response;

    public GetUserResponse(User response) {
        this.response = response;
    }

    public User getResponse() {
        return response;
    }
}

/*
 * Holds the AcceptedClock that an accept-invite reply carries in its response field.
 */
package com.veltalia.stataclockapp.model;

public class AcceptInviteResponse {
    AcceptedClock response;

    public AcceptInviteResponse(AcceptedClock response) {
        this.response = response;
    }

    public AcceptedClock getResponse() {
        return response;
    }
}

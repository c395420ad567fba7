/*
 * Holds the Admin returned when a clock is registered. getName reads that admin's name and needs
 * response to be set.
 */
package com.veltalia.stataclockapp.model;

public class RegisterClockResponse {
    Admin  response;

    public RegisterClockResponse(Admin response) {
        this.response = response;
    }

    public String getName() {
        return response.getName();
    }
}

/*
 * Stand-in for the places autocomplete library: a picked address.
 */
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String description;

    public Place(String description) {
        this.description = description;
    }
}

/*
 * Stand-in for the places autocomplete library: the kind of result offered.
 */
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    GEOCODE
}

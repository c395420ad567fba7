/*
 * Stand-in for the places autocomplete library: told of the address the user picked.
 */
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

public interface OnPlaceSelectedListener {
    void onPlaceSelected(Place place);
}

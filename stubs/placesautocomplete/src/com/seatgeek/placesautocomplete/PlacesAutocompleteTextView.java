/*
 * Stand-in for the places autocomplete library, which no registry serves: a text field that
 * offers addresses for what is typed, from the phone's Geocoder where it has one, else the typed
 * text itself, and reports the one picked as a Place. Only the members the app calls.
 */
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlacesAutocompleteTextView extends AppCompatAutoCompleteTextView {
    private static final int MAX_RESULTS = 5;

    private AutocompleteResultType resultType = AutocompleteResultType.GEOCODE;
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
        setAdapter(new SuggestionAdapter(context));
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onPlaceSelected(new Place((String) getAdapter().getItem(position)));
            }
        });
    }

    public void setResultType(AutocompleteResultType resultType) {
        this.resultType = resultType;
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }

    List<String> findAddresses(String query) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(getContext()).getFromLocationName(query, MAX_RESULTS);
                List<String> lines = new ArrayList<>();
                for (Address address : found) {
                    // Only the GEOCODE result type yields geocoder lines in this stub, so any
                    // other type always falls back to the typed text; the library instead passes
                    // the chosen type to its Google Places autocomplete query as a filter and
                    // shows the predictions it gets back.
                    if (resultType == AutocompleteResultType.GEOCODE && address.getMaxAddressLineIndex() >= 0) {
                        lines.add(address.getAddressLine(0));
                    }
                }
                if (!lines.isEmpty()) {
                    return lines;
                }
            } catch (IOException | IllegalArgumentException e) {
                // No geocoding service reachable: offer the typed text.
            }
        }
        return Collections.singletonList(query);
    }

    /**
     * Filters off the main thread, where the Geocoder may block.
     */
    private class SuggestionAdapter extends ArrayAdapter<String> {
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> suggestions = constraint == null || constraint.toString().trim().isEmpty()
                        ? Collections.<String>emptyList()
                        : findAddresses(constraint.toString().trim());
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List<String>) results.values);
                notifyDataSetChanged();
            }
        };

        SuggestionAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}

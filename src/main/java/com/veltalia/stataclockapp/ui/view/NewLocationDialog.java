/*
 * A full-screen form that adds a location. The address comes from a places autocomplete field, the
 * name is free text, and the type is picked from a spinner filled by a positions request made when
 * the dialog is built. Saving checks that a place and a type are chosen, sends all three values
 * through the API, and reports a Result with a saved flag to the Listener. Both network
 * subscriptions are kept in fields and handed to DisposableDisposer whenever the dialog is
 * cancelled or dismissed.
 */
package com.veltalia.stataclockapp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;
import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.DisposableDisposer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class NewLocationDialog extends Dialog {
    private static final String TAG = NewLocationDialog.class.getCanonicalName();

    /**
     * Subscription of the save request, disposed in cleanup.
     */
    private Disposable mDisposable;
    /**
     * Subscription of the positions request that fills the type spinner.
     */
    private Disposable mPositionsDisposable;
    private Listener mListener;

    private PlacesAutocompleteTextView placesAutocomplete;
    private EditText locationNameEditText;
    private AppCompatSpinner spinner;
    /**
     * Set only when the user picks an autocomplete suggestion. Text typed without picking one
     * leaves it null, and saving is refused.
     */
    private Place selectedPlace;

    public NewLocationDialog(Context context, Listener listener) {
        super(context);
        this.mListener = listener;
        init();
    }

    /**
     * cancel and dismiss both run cleanup first, so both subscriptions are disposed however the
     * dialog is closed.
     */
    @Override
    public void cancel() {
        cleanup();
        super.cancel();
    }

    @Override
    public void dismiss() {
        cleanup();
        super.dismiss();
    }

    private void cleanup() {
        DisposableDisposer.dispose(mDisposable);
        DisposableDisposer.dispose(mPositionsDisposable);
    }

    private void init() {
        setContentView(R.layout.dialog_new_location);
        setTitle(getContext().getString(R.string.new_location));

        Window window = getWindow();
        if(window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        placesAutocomplete = findViewById(R.id.places_autocomplete);
        // GEOCODE limits suggestions to geocoding results rather than businesses.
        placesAutocomplete.setResultType(AutocompleteResultType.GEOCODE);
        locationNameEditText = findViewById(R.id.location_name);
        spinner = findViewById(R.id.location_type);

        placesAutocomplete.setOnPlaceSelectedListener(new OnPlaceSelectedListener() {
            @Override
            public void onPlaceSelected(Place place) {
                selectedPlace = place;
            }
        });

        findViewById(R.id.save_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the place first, then the type. The name is not checked and may be empty.
                if (selectedPlace == null) {
                    Toast.makeText(getContext(), "Please select a location", Toast.LENGTH_LONG).show();
                } else if (spinner.getSelectedItem() == null) {
                    Toast.makeText(getContext(), "Please select a location type", Toast.LENGTH_LONG).show();
                } else {
                    submitLocation();
                }
            }
        });

        // Loads the choices for the type spinner. The request runs off the main thread and its
        // result is delivered on it, since setting the adapter touches a view. On error only a log
        // line is written and the spinner stays empty, so saving keeps showing the type toast.
        mPositionsDisposable = Api.getInstance(getContext()).getPositions()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clockPositionsResponse -> {
                    HashMap<String, String> positions = clockPositionsResponse.getResponse();
                    // The response map holds an "_id" entry besides the positions, and it is
                    // removed so only position names become choices. For {"_id": x, "a": "Front",
                    // "b": "Back"} the spinner shows Front and Back, in the map's iteration order.
                    if(positions.containsKey("_id")) {
                        positions.remove("_id");
                    }
                    String[] positionsArray = positions.values().toArray(new String[0]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, positionsArray);
                    spinner.setAdapter(adapter);
                }, throwable -> Log.e("Error", throwable.toString()));
    }

    /**
     * Reads the three values and saves them through the API. The listener gets a Result with the
     * same values either way: saved is true on success and false on any error.
     */
    private void submitLocation() {
        String locationAddress = selectedPlace.description;
        String locationName = locationNameEditText.getText().toString();
        // The click handler calls this only once the position list has loaded and a type is selected.
        String locationType = spinner.getSelectedItem().toString();

        mDisposable = Api.getInstance(getContext()).saveLocation(locationName, locationAddress, locationType)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(emptyResponse -> {
                    // The listener may be null, so both outcomes check it.
                    if(mListener != null) {
                        mListener.onSaveLocation(new Result(locationAddress, locationName, locationType), true);
                    }
                }, throwable -> {
                    Log.e("Error", throwable.toString());
                    if(mListener != null) {
                        mListener.onSaveLocation(new Result(locationAddress, locationName, locationType), false);
                    }
                });
    }

    /**
     * The values sent in the save request, handed back to the listener.
     */
    public class Result {
        private String address;
        private String name;
        private String type;


        public Result(String address, String name, String type) {
            this.address = address;
            this.name = name;
            this.type = type;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }


    /**
     * saved tells whether the request succeeded; the dialog does not close itself in either case.
     */
    public interface Listener {
        void onSaveLocation(Result result, boolean saved);
    }
}

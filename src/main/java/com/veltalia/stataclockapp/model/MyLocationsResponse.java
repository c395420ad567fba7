/*
 * Turns a reply that maps keys to LocationResponse records into one flat list of Location objects,
 * each tagged with its record's type.
 */
package com.veltalia.stataclockapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLocationsResponse {
    HashMap<String,LocationResponse> response;

    public MyLocationsResponse(HashMap<String, LocationResponse> response) {
        this.response = response;
    }

    public HashMap<String, LocationResponse> getResponse() {
        return response;
    }

    /**
     * Returns an empty list when response is null, and skips records whose locations map is null.
     * For example, record A of type T holding two locations and record B with a null map give a
     * list of two, both tagged T.
     */
    public List<Location> getLocations(){
        List<Location> locations = new ArrayList<>();
        if(getResponse() == null){
            return locations;
        }
        for(Map.Entry<String,LocationResponse> entry : response.entrySet()){
            LocationResponse locationResponse = entry.getValue();
            if(locationResponse.getLocations() != null) {
                for (Location location : locationResponse.getLocations().values()) {
                    // Sets the type on the Location objects held in the response itself, so
                    // repeated calls tag the same objects again.
                    location.setType(locationResponse.getType());
                    locations.add(location);
                }
            }
        }
        return locations;
    }
}

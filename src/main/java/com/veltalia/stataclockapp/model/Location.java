package com.veltalia.stataclockapp.model;

/**
 * A saved place: its name and address ("add"). The type is not in the JSON of a place; it is
 * copied from the group the place belongs to by MyLocationsResponse.
 */
public class Location {
    String name;
    String add;
    String type;

    public String getName() {
        return name;
    }

    public String getAdd() {
        return add;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

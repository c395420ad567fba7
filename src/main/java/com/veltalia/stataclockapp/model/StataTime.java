/*
 * Holds a timestamp string from a JSON object keyed $date, kept unparsed.
 */
package com.veltalia.stataclockapp.model;

public class StataTime {
    String $date;

    public StataTime(String $date) {
        this.$date = $date;
    }

    public String get$date() {
        return $date;
    }
}

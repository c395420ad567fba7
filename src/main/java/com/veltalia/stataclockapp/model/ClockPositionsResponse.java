package com.veltalia.stataclockapp.model;

import java.util.HashMap;

/**
 * Gson reads the clock's position names from the top-level "response" key. The map also holds
 * the clock's "_id".
 */
public class ClockPositionsResponse {
    HashMap<String, String> response;

    public HashMap<String, String> getResponse() {
        return response;
    }
}

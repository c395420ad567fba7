/*
 * Holds users keyed in a map under the reply's response field and offers them as a plain list.
 */
package com.veltalia.stataclockapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetUsersResponse {
    public HashMap<String,User> response;

    public GetUsersResponse(HashMap<String, User> response) {
        this.response = response;
    }

    public HashMap<String, User> getResponse() {
        return response;
    }

    /**
     * Copies the map's values into a new list and drops the keys. Order follows HashMap iteration,
     * so it isn't sorted or stable.
     */
    public List<User> getUsers(){
        return new ArrayList<User>(response.values());
    }
}

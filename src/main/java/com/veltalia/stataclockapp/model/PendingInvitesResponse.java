/*
 * Wraps pending invites keyed by the reply and gives them either as a list or re-keyed by each
 * invite's user id.
 */
package com.veltalia.stataclockapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PendingInvitesResponse {
    public  HashMap<String, Invite> response;

    public PendingInvitesResponse(HashMap<String, Invite> response) {
        this.response = response;
    }

    /**
     * Returns an empty list rather than null when the reply has no response map.
     */
    public ArrayList<Invite> getInvites(){
        if(response != null) {
            return new ArrayList<Invite>(response.values());
        }else{
            return new ArrayList<Invite>();
        }
    }

    public HashMap<String, Invite> getResponse() {
        return response;
    }

    /**
     * Re-keys by each invite's user id field instead of the reply's keys. Invites sharing an id
     * collapse, and the last one iterated wins. Unlike getInvites, this needs response to be
     * non-null.
     */
    public HashMap<String, Invite> idToInviteMap(){
        HashMap<String, Invite> map = new HashMap<>();

        for(Map.Entry<String,Invite> entry : response.entrySet()){
            map.put(entry.getValue().id,entry.getValue());
        }
        return map;
    }
}

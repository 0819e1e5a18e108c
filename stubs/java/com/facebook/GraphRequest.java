// Stand-in for the Facebook SDK Graph API request. Only the "me" request exists: it answers
// the local identity's id, name and email (those that are set, from the system properties
// facebook.identity.id / .name / .email) to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /** The answer always holds all of the identity's fields, so the requested ones are not read. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            putIfSet(me, "id", System.getProperty("facebook.identity.id"));
            putIfSet(me, "name", System.getProperty("facebook.identity.name"));
            putIfSet(me, "email", System.getProperty("facebook.identity.email"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }

    private static void putIfSet(JSONObject object, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            object.put(key, value);
        }
    }
}

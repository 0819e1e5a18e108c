// Stand-in for the Facebook SDK profile of the signed-in local identity.
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The local identity has no picture, so this is an empty Uri. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.EMPTY;
    }
}

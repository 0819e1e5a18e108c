// Stand-in for the Facebook SDK login button: a plain sign-in of one local identity.
// Clicking it reads the system properties facebook.identity.id, facebook.identity.name,
// facebook.identity.email and facebook.identity.token. With an id and a token set, it makes
// that identity current (AccessToken and Profile) and reports onSuccess; otherwise onError.
// The token is granted the requested read permissions, except "email" when no email is set.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginButton extends Button {

    private final List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    /** The local sign-in starts no activity, so the hosting fragment is not needed. */
    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        logIn();
        return true;
    }

    private void logIn() {
        String id = System.getProperty("facebook.identity.id");
        String name = System.getProperty("facebook.identity.name", "");
        String email = System.getProperty("facebook.identity.email");
        String token = System.getProperty("facebook.identity.token");

        if (id == null || id.length() == 0 || token == null || token.length() == 0) {
            if (callback != null) {
                callback.onError(new FacebookException("No local Facebook identity is set."));
            }
            return;
        }

        Set<String> granted = new HashSet<String>(readPermissions);
        if (email == null || email.length() == 0) {
            granted.remove("email");
        }
        AccessToken accessToken = new AccessToken(token, granted);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(id, name));
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}

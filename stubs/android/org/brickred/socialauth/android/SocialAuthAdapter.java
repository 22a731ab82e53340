// Stand-in for socialauth-android's SocialAuthAdapter: sign-in is not available here unless a
// test signs a profile in with setSignedInProfile; posts are kept per provider, not sent.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.Map;

import org.brickred.socialauth.Profile;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK,
        TWITTER
    }

    private static final int POSTED = 200;
    private static final Map<Provider, Profile> signedIn = new EnumMap<Provider, Profile>(Provider.class);
    private static final Map<Provider, String> lastPosted = new EnumMap<Provider, String>(Provider.class);

    private final DialogListener dialogListener;
    private Provider provider;

    public SocialAuthAdapter(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public static synchronized void setSignedInProfile(Provider provider, Profile profile) {
        if (profile == null) {
            signedIn.remove(provider);
        } else {
            signedIn.put(provider, profile);
        }
    }

    public static synchronized String getLastPosted(Provider provider) {
        return lastPosted.get(provider);
    }

    public static synchronized void reset() {
        signedIn.clear();
        lastPosted.clear();
    }

    public void authorize(Context context, Provider provider) {
        this.provider = provider;
        // Fails or completes at once with no sign-in dialog, whereas the library shows the
        // provider's login page.
        if (getUserProfile() == null) {
            dialogListener.onError(new SocialAuthError("sign-in is not available"));
        } else {
            dialogListener.onComplete(new Bundle());
        }
    }

    public Profile getUserProfile() {
        synchronized (SocialAuthAdapter.class) {
            return provider == null ? null : signedIn.get(provider);
        }
    }

    public void signOut(Context context, String providerName) {
        setSignedInProfile(Provider.valueOf(providerName), null);
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareAll) {
        // shareAll is ignored; in the library, true posts to every signed-in provider.
        post(message, listener);
    }

    public void updateStory(String message, String name, String caption, String description,
            String link, String picture, SocialAuthListener<Integer> listener)
            throws UnsupportedEncodingException {
        // Only message is kept; the other story fields are ignored, unlike the library, which
        // posts them.
        post(message, listener);
    }

    private void post(String message, SocialAuthListener<Integer> listener) {
        if (getUserProfile() == null) {
            listener.onError(new SocialAuthError("sign-in is not available"));
            return;
        }
        synchronized (SocialAuthAdapter.class) {
            lastPosted.put(provider, message);
        }
        listener.onExecute(provider.name(), POSTED);
    }
}

/*
 * Shares a message passed in the extra.message extra to Facebook or Twitter. Each button press
 * builds a new SocialUtils helper. Its listener logs in first, posts the message when the login
 * completes, and marks the network as shared when the post completes. After that, further presses
 * only show a toast. An error at either stage shows a long error toast on the UI thread.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.utils.SocialUtils;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class SharingOverlayActivity extends Activity {

    public static final String EXTRA_MESSAGE = "extra.message";

    private String message;
    /**
     * These flags live only in this activity instance, so they start false again whenever the
     * screen is created anew.
     */
    boolean isSharedFacebook = false;
    boolean isSharedTwitter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing_overlay);

        // getStringExtra returns null when the extra is missing.
        message = getIntent().getStringExtra(EXTRA_MESSAGE);
    }

    public void btnCloseClick( View v ){
        finish();
    }

    public void btnFacebookClick( View v ){
        // The flag is set once a post went out, so a failed attempt leaves the network open to
        // another try.
        if (!isSharedFacebook) {
            share(SocialAuthAdapter.Provider.FACEBOOK);
        } else {
            Toast.makeText(this, R.string.alreadySharedFacebook, Toast.LENGTH_SHORT).show();
        }
    }

    public void btnTwitterClick( View v ){
        // Works like the Facebook check above, using the Twitter flag and message.
        if (!isSharedTwitter) {
            share(SocialAuthAdapter.Provider.TWITTER);
        } else {
            Toast.makeText(this, R.string.alreadySharedTwitter, Toast.LENGTH_SHORT).show();
        }
    }

    private void share (final SocialAuthAdapter.Provider provider){
        final SocialUtils util = new SocialUtils(this);

        util.setSocialListener(new SocialUtils.SocialListener() {
            // Each share call gets a new listener, so every attempt starts in the login stage.
            boolean isLoggedIn = false;

            @Override
            public void onError(SocialAuthError socialAuthError) {
                // The toast is posted through runOnUiThread, so it can be shown even if the
                // callback arrives on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(provider);
                    }
                });
            }

            @Override
            public void onComplete() {
                // The same listener hears the login and then the post. Sharing starts only after
                // the login succeeds.
                if (!isLoggedIn) {
                    isLoggedIn = true;
                    util.share(provider, message);
                } else if (provider == SocialAuthAdapter.Provider.FACEBOOK) {
                    isSharedFacebook = true;
                } else {
                    isSharedTwitter = true;
                }
            }
        });

        util.login(provider);
    }

    private void showError( SocialAuthAdapter.Provider provider) {
        // Both networks show the same error text.
        Toast.makeText( this, R.string.sharing_error, Toast.LENGTH_LONG ).show();
    }
}

/*
 * Runs provider login and sharing through a SocialAuthAdapter and reports outcomes to one optional
 * SocialListener. Each login or share call replaces the adapter field with a fresh adapter whose
 * dialog callbacks capture the provider, then starts authorization; results arrive later through
 * those callbacks. Callbacks read the listener field when they fire and skip notification while it
 * is null, so setSocialListener should be called before authorization finishes. Errors are logged
 * and shown as a toast on the main thread before the listener hears of them.
 */
package com.brirolio.cardiosurprise.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class SocialUtils {

    /**
     * Reassigned by every login and share; the callbacks read this field rather than a local copy,
     * so they act on whichever adapter was created last.
     */
    private SocialAuthAdapter socialAdapter;
    private Context context;
    private SocialListener socialListener;
	/**
	 * Used both as the link attached to a FACEBOOK story and as text stripped from the share
	 * message.
	 */
	protected static final String APP_LINK = "http://www.app.example";
	protected static final String APP_PICTURE = "http://www.app.example/share_image.png";

    public SocialUtils(Context context) {
        this.context = context;
    }

    public void login(final Provider provider) {
        socialAdapter = new SocialAuthAdapter(new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                if (socialListener != null) {
                    socialListener.onComplete();
                }
            }

            @Override
            public void onError(SocialAuthError error) {
                // Signs out of the provider after a failed login so that the next attempt starts a
                // fresh authorization.
                socialAdapter.signOut(context, provider.name());
                toastError(error);
                if (socialListener != null) {
                    socialListener.onError(error);
                }
            }

            // Cancel and back during login are ignored; the listener is not notified of either.
            @Override
            public void onCancel() {
                
            }

            @Override
            public void onBack() {
                
            }
        });

        // Opens the provider's authorization flow; the callbacks above run once it ends.
        socialAdapter.authorize(context, provider);
    }

    @SuppressLint("NewApi")
	public void share(final Provider provider, final String shareString) {
        // allow the network calls of the adapter on the current thread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // permitAll replaces the current thread's policy for the rest of that thread's life,
            // not only for this call.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        socialAdapter = new SocialAuthAdapter(new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // One result listener shared by both posting paths below.
                SocialAuthListener<Integer> listener = new SocialAuthListener<Integer>() {
                    @Override
                    public void onExecute(String providerName, Integer t) {
                        if (socialListener != null) {
                            socialListener.onComplete();
                        }
                    }

                    @Override
                    public void onError(SocialAuthError e) {
                        toastError(e);
                        if (socialListener != null) {
                            socialListener.onError(e);
                        }
                    }
                };

                if (provider.equals(Provider.FACEBOOK)) {
                	// replaceFirst treats its first argument as a regular expression, so the dots
                	// in the link match any character; a message ending in ": " plus the link
                	// loses that suffix, and the link is sent separately.
                	String msg = shareString.replaceFirst(": " + APP_LINK, "");
                    try {
						// An UnsupportedEncodingException is only printed, so the SocialListener
						// receives neither completion nor error.
						socialAdapter.updateStory(msg, "", "", "", APP_LINK, APP_PICTURE, listener);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} // post a story to the user's facebook feed
                } else {
                    // Providers other than FACEBOOK receive the full share text, link included.
                    socialAdapter.updateStatus(shareString, listener, false); // update user's status
                }
            }

            @Override
            public void onError(SocialAuthError error) {
                toastError(error);
                if (socialListener != null) {
                    socialListener.onError(error);
                }
            }

            @Override
            public void onCancel() {
                // Unlike login, cancelling or backing out of sharing is reported as completion.
                if (socialListener != null) {
                    socialListener.onComplete();
                }
            }

            @Override
            public void onBack() {
                if (socialListener != null) {
                    socialListener.onComplete();
                }
            }
            
            
        });
        socialAdapter.authorize(context, provider);
    }

    public void setSocialListener(SocialListener socialListener) {
        this.socialListener = socialListener;
    }

    private void toastError(final SocialAuthError error) {
        Log.e(SocialUtils.class.getSimpleName(), error.getMessage());
        Runnable rError = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // Posting to the main looper lets the Toast be shown on the UI thread whatever thread the
        // SocialAuth callback runs on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(rError);
    }

    /**
     * Single callback pair used by both login and share: onComplete for success (and, in share,
     * cancel or back) and onError after the error has been toasted.
     */
    public interface SocialListener {
        void onComplete();
        void onError(SocialAuthError error);
    }
}

// Stand-in for socialauth-android's error report.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message) {
        super(message);
    }
}

// Stand-in for socialauth-android's callback for posting to a provider.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String providerName, T t);
    void onError(SocialAuthError e);
}

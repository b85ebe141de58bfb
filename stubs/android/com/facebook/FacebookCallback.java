// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

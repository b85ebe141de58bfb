// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

/** Named by the app's callbacks; the stand-in itself never fails. */
public class FacebookException extends RuntimeException {
}

// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the result of a stand-in screen (FacebookStandInActivity) to the handler that LoginManager
 * or AppInviteDialog registered here for its request code.
 */
public class CallbackManager {

    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    /** A later handler for the same request code replaces the earlier one. */
    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** False for a request code nobody registered (not a stand-in screen's). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

// Stand-in for the Facebook SDK's CallbackManager: where LoginManager.registerCallback keeps the
// login callback. The stand-in login opens no activity, so onActivityResult has nothing of its own
// to handle and answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

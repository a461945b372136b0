package com.renratix.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renratix.helpers.EventHelper;

/**
 * Instance ID service
 */
public class InstanceIdService extends FirebaseInstanceIdService
{
  /**
   * Re-registers whenever the token changes, passing true.
   */
  @Override public void onTokenRefresh()
  {
    // Runs on a worker thread; loopj's response handlers (1.4.9+) need a looper thread, even for a synchronous post.
    if (android.os.Looper.myLooper() == null) android.os.Looper.prepare();
    EventHelper.registerToken(true);
  }
}

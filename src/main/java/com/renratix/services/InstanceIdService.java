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
    EventHelper.registerToken(true);
  }
}

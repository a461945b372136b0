/*
 * Callback for a user update: success hands over the current user, two TripLight lists,
 * subscription countries, popular places and a popular-currencies string, and failure gives an int
 * code.
 */
package com.renratix.interfaces;

import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.TripLight;
import com.renratix.models.User;

import java.util.ArrayList;

public interface AfterUserUpdate {

    /**
     * myInviteNumber is a boxed Integer, so implementers should allow for null before unboxing it.
     */
    void succeeded(
            User currentUser,
            ArrayList<TripLight> tripLights,
            ArrayList<TripLight> tripLightNotAccessible,
            Integer myInviteNumber,
            ArrayList<Country> subscriptionCountries,
            ArrayList<Place> popularPlaces,
            String popularCurrencies);

    void failed(int code);
}

/*
 * Reads the five budget categories (accommodation, activity, transport, site, rental) from JSON
 * through Misc.getIntFromJSONObject.
 */
package com.renratix.helpers;

import org.json.JSONObject;

public class BudgetHelper {

    /**
     * True only when all five reads give 0, with 0 passed as each default; a transport value of 5
     * makes it false.
     */
    public static boolean isZero(JSONObject budget) {
        return Misc.getIntFromJSONObject(budget, "accommodation", 0, false) == 0
                && Misc.getIntFromJSONObject(budget, "activity", 0, false) == 0
                && Misc.getIntFromJSONObject(budget, "transport", 0, false) == 0
                && Misc.getIntFromJSONObject(budget, "site", 0, false) == 0
                && Misc.getIntFromJSONObject(budget, "rental", 0, false) == 0;
    }

    /**
     * Makes the same five reads with the last argument true and discards the results.
     */
    static void checkJson(JSONObject budget) {
        Misc.getIntFromJSONObject(budget, "accommodation", 0, true);
        Misc.getIntFromJSONObject(budget, "activity", 0, true);
        Misc.getIntFromJSONObject(budget, "transport", 0, true);
        Misc.getIntFromJSONObject(budget, "site", 0, true);
        Misc.getIntFromJSONObject(budget, "rental", 0, true);
    }

}

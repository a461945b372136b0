/*
 * Gives every caller one shared app-private SharedPreferences file, opened by a fixed name.
 */
package com.renratix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Data {

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.wenuts.common.PREFERENCE_FILE_KEY", context.MODE_PRIVATE);
    }

}

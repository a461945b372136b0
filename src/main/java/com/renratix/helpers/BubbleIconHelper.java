/*
 * Maps bubble icons between three forms: a list position (the ICO_ constants), a string resource
 * id, and a short name such as "car". createIconList builds the resolved strings in position
 * order, and getIdResourceByPosition turns a position into a resource id. getIdResourceByName and
 * getIconNameByResId convert between names and ids, and the two round-trip: "car" gives
 * common_awesome_ico_car, which gives back "car".
 */
package com.renratix.helpers;

import android.content.Context;

import com.renratix.R;

import java.util.ArrayList;
import java.util.List;

public class BubbleIconHelper {

    /**
     * Positions run from 0 to 8 without gaps and serve both as list indexes in createIconList and
     * as the cases of getIdResourceByPosition.
     */
    public static final int ICO_STAR = 0;
    public static final int ICO_HEART = 1;
    public static final int ICO_CLOUD = 2;
    public static final int ICO_FLASH = 3;
    public static final int ICO_PLANE = 4;
    public static final int ICO_CAR = 5;
    public static final int ICO_BICYCLE = 6;
    public static final int ICO_BUS = 7;
    public static final int ICO_SHIP = 8;

    public static List<String> createIconList(Context context) {
        List<String> result = new ArrayList<>();

        // add(index, value) on a growing list works only because each index equals the current
        // size. Inserting in another order would throw or shift entries, breaking the
        // position-to-icon mapping.
        result.add(ICO_STAR, context.getString(R.string.common_awesome_ico_star));
        result.add(ICO_HEART, context.getString(R.string.common_awesome_ico_heart));
        result.add(ICO_CLOUD, context.getString(R.string.common_awesome_ico_cloud));
        result.add(ICO_FLASH, context.getString(R.string.common_awesome_ico_flash));
        result.add(ICO_PLANE, context.getString(R.string.common_awesome_ico_plane));
        result.add(ICO_CAR, context.getString(R.string.common_awesome_ico_car));
        result.add(ICO_BICYCLE, context.getString(R.string.common_awesome_ico_bicycle));
        result.add(ICO_BUS, context.getString(R.string.common_awesome_ico_bus));
        result.add(ICO_SHIP, context.getString(R.string.common_awesome_ico_ship));

        return result;
    }

    /**
     * Returns -1 for null and for any name outside the nine. Switching on a string is
     * case-sensitive, so "Car" also gives -1.
     */
    public static int getIdResourceByName(String ico) {
        if (ico == null) {
            return -1;
        }

        switch (ico) {
            case "star":
                return R.string.common_awesome_ico_star;
            case "heart":
                return R.string.common_awesome_ico_heart;
            case "cloud":
                return R.string.common_awesome_ico_cloud;
            case "flash":
                return R.string.common_awesome_ico_flash;
            case "plane":
                return R.string.common_awesome_ico_plane;
            case "car":
                return R.string.common_awesome_ico_car;
            case "bicycle":
                return R.string.common_awesome_ico_bicycle;
            case "bus":
                return R.string.common_awesome_ico_bus;
            case "ship":
                return R.string.common_awesome_ico_ship;
            default:
                return -1;
        }
    }

    /**
     * Inverse of getIdResourceByName; an id that is not one of the nine icons gives null.
     */
    public static String getIconNameByResId(int id) {
        switch (id) {
            case R.string.common_awesome_ico_star:
                return "star";
            case R.string.common_awesome_ico_heart:
                return "heart";
            case R.string.common_awesome_ico_cloud:
                return "cloud";
            case R.string.common_awesome_ico_flash:
                return "flash";
            case R.string.common_awesome_ico_plane:
                return "plane";
            case R.string.common_awesome_ico_car:
                return "car";
            case R.string.common_awesome_ico_bicycle:
                return "bicycle";
            case R.string.common_awesome_ico_bus:
                return "bus";
            case R.string.common_awesome_ico_ship:
                return "ship";
            default:
                return null;
        }
    }

    /**
     * Any position outside 0 to 8, such as -1 or 9, falls back to the star icon instead of
     * failing.
     */
    public static int getIdResourceByPosition(int position) {
        switch (position) {
            case ICO_STAR:
                return R.string.common_awesome_ico_star;
            case ICO_HEART:
                return R.string.common_awesome_ico_heart;
            case ICO_CLOUD:
                return R.string.common_awesome_ico_cloud;
            case ICO_FLASH:
                return R.string.common_awesome_ico_flash;
            case ICO_PLANE:
                return R.string.common_awesome_ico_plane;
            case ICO_CAR:
                return R.string.common_awesome_ico_car;
            case ICO_BICYCLE:
                return R.string.common_awesome_ico_bicycle;
            case ICO_BUS:
                return R.string.common_awesome_ico_bus;
            case ICO_SHIP:
                return R.string.common_awesome_ico_ship;
            default:
                return R.string.common_awesome_ico_star;
        }
    }

}

/*
 * Holds a user's profile as public fields plus two avatar values kept as JSON text: avatarLink as
 * an object and avatarDefault as an array. Each avatar value has a raw string getter and setter,
 * plus a pair that converts to and from the org.json type. The constructor sets neither one, so
 * both start null and read back as empty JSON until a setter runs.
 */
package com.renratix.models;

import com.renratix.helpers.ErrorHelper;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User class, that manages data of a user.
 */
public class User implements Serializable {

    public int id;
    public String login;
    private String avatarLink;
    private String avatarDefault;
    public String fullName;
    public String place;
    public String license;
    public String birthdate;
    public int nCountry;
    public int nPlace;
    public String gender;
    public String bio;


    public User(int id, String login, String fullName, String place, String license,
                String birthdate, int nCountry, int nPlace, String gender, String bio) {
        this.id = id;
        this.login = login;
        this.fullName = fullName;
        this.place = place;
        this.license = license;
        this.birthdate = birthdate;
        this.nCountry = nCountry;
        this.nPlace = nPlace;
        this.gender = gender;
        this.bio = bio;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    /**
     * Parses afresh on each call, so changes to the returned object are kept only if it is passed
     * to setJSONAvatarLink. Null or unparseable text gives an empty object; unparseable text also
     * logs a warning and the exception.
     */
    public JSONObject getJSONAvatarLink() {
        JSONObject result;
        if(avatarLink == null) {
            result = new JSONObject();
        } else {
            try {
                result = new JSONObject(avatarLink);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed.");
                ErrorHelper.warning(e);
                result = new JSONObject();
            }
        }
        return result;
    }

    public void setJSONAvatarLink(JSONObject jsonAvatarLink) {
        this.avatarLink = jsonAvatarLink.toString();
    }

    public String getAvatarDefault() {
        return avatarDefault;
    }

    public void setAvatarDefault(String avatarDefault) {
        this.avatarDefault = avatarDefault;
    }

    /**
     * Handles the array the same way as getJSONAvatarLink handles the object: null or unparseable
     * text gives an empty array.
     */
    public JSONArray getJSONAvatarDefault() {
        JSONArray result;
        if(avatarDefault == null) {
            result = new JSONArray();
        } else {
            try {
                result = new JSONArray(avatarDefault);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed.");
                ErrorHelper.warning(e);
                result = new JSONArray();
            }
        }
        return result;
    }

    /**
     * The argument must be non-null, because the result of its toString is what gets stored.
     */
    public void setJSONAvatarDefault(JSONArray jsonAvatarDefault) {
        this.avatarDefault = jsonAvatarDefault.toString();
    }

    /**
     * Single-line form with " | " between name:value pairs; the avatar fields appear as their raw
     * JSON text.
     */
    public String toString() {
        String s = "id:" + id + " | ";
        s += "login:" + login + " | ";
        s += "avatarLink:" + avatarLink + " | ";
        s += "avatarDefault:" + avatarDefault + " | ";
        s += "fullName:" + fullName + " | ";
        s += "place:" + place + " | ";
        s += "license:" + license + " | ";
        s += "birthdate:" + birthdate + " | ";
        s += "nCountry:" + nCountry + " | ";
        s += "nPlace:" + nPlace + " | ";
        s += "gender:" + gender + " | ";
        s += "bio:" + bio;
        return s;
    }
}

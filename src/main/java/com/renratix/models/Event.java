/*
 * Event record with an id, qName, date, message, url and image, plus params and users kept as raw
 * JSON strings. The JSON getters parse those strings on every call. When the text is null or
 * unparsable they fall back to an empty object or array and log a warning through ErrorHelper. The
 * JSON setters store the argument's string form. unfolded starts false and plays no part in
 * equals.
 */
package com.renratix.models;

import com.renratix.helpers.ErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    public int id;
    public String qName;
    public String date;
    public String message;
    public String url;
    public String image;
    public boolean unfolded = false;
    /**
     * Raw JSON object text, reached through getJSONParams or setJSONParams, or as a string through
     * getParams or setParams.
     */
    private String params;
    /**
     * Raw JSON array text, reached through getJSONUsers or setJSONUsers, or as a string through
     * getUsers or setUsers.
     */
    private String users;

    public Event(int id, String qName, String date, String message, String url, String image) {

        this.id = id;
        this.qName = qName;
        this.date = date;

        this.message = message;
        this.url = url;
        this.image = image;
    }

    /**
     * Compares id and each string field, including params and users, where two nulls count as
     * equal. Because the parameter is an Event, this overloads rather than overrides
     * Object.equals, so calls made through an Object reference, as collections do, use identity
     * instead. A null otherEvent throws NullPointerException.
     */
    public boolean equals(Event otherEvent) {
        boolean same = (this.id == otherEvent.id);
        same &= ((this.qName == null && otherEvent.qName == null) || (this.qName != null && this.qName.equals(otherEvent.qName)));
        same &= ((this.date == null && otherEvent.date == null) || (this.date != null && this.date.equals(otherEvent.date)));
        same &= ((this.message == null && otherEvent.message == null) || (this.message != null && this.message.equals(otherEvent.message)));
        same &= ((this.url == null && otherEvent.url == null) || (this.url != null && this.url.equals(otherEvent.url)));
        same &= ((this.image == null && otherEvent.image == null) || (this.image != null && this.image.equals(otherEvent.image)));
        same &= ((this.params == null && otherEvent.params == null) || (this.params != null && this.params.equals(otherEvent.params)));
        same &= ((this.users == null && otherEvent.users == null) || (this.users != null && this.users.equals(otherEvent.users)));
        return same;
    }

    public String getParams() {
        return params;
    }

    /**
     * Stores the string unchecked, so invalid JSON is only detected later by getJSONParams.
     */
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Each call builds a fresh object, so changes to the result are lost unless passed back to
     * setJSONParams. For example, params "{bad" logs two warnings and returns {}.
     */
    public JSONObject getJSONParams() {
        if (params == null) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(params);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + params);
                ErrorHelper.warning(e);
                return new JSONObject();
            }
        }
    }

    /**
     * Stores the object's string form, and a null argument throws NullPointerException.
     */
    public void setJSONParams(JSONObject paramsJSON) {
        params = paramsJSON.toString();
    }

    /**
     * Parses users into a new array on every call, so edits persist only through setJSONUsers.
     * Null or unparsable text gives an empty array.
     */
    public JSONArray getJSONUsers() {

        if (users == null) {
            return new JSONArray();
        } else {
            try {
                return new JSONArray(users);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed. " + users);
                ErrorHelper.warning(e);
                return new JSONArray();
            }
        }
    }

    /**
     * Stores the array's string form, and a null argument throws NullPointerException.
     */
    public void setJSONUsers(JSONArray usersJSON) {
        users = usersJSON.toString();
    }

    public String getUsers() {
        return users;
    }

    /**
     * Stores the string unchecked, so invalid JSON surfaces only in getJSONUsers.
     */
    public void setUsers(String users) {
        this.users = users;
    }
}

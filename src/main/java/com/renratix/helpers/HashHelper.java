/*
 * Computes a lowercase hex MD5 of a JSON object's string form, or returns that unhashed string
 * when MD5 is unavailable.
 */
package com.renratix.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

class HashHelper
{
    static String md5(JSONObject message)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.toString().getBytes());
            byte[] binHashStr = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : binHashStr)
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            ErrorHelper.warning(e);
            // The fallback returns the raw JSON text, so callers can't count on a fixed-length hex
            // result.
            return message.toString();
        }
    }
}

package com.renratix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.view.RobotoRegularView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for toasts, JSON access, parsing, formatting and confirmation dialogs.
 */
public class Misc {

    public static void shortPopup(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void shortPopup(Context context, int idString) {
        Toast.makeText(context, context.getString(idString), Toast.LENGTH_SHORT).show();
    }

    public static void longPopup(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void longPopup(Context context, int idString) {
        Toast.makeText(context, context.getString(idString), Toast.LENGTH_LONG).show();
    }

    /**
     * Check if the value at the given key is a json object.
     *
     * @param json         a json objet
     * @param supposedJson id to check
     * @return true if json contains a json object with key supposedJson, else false.
     */
    static boolean isKeyJsonObject(JSONObject json, String supposedJson) throws JSONException {
        // JSONObject.get throws when the key is missing, so a missing key raises JSONException
        // rather than returning false.
        Object supposedArray = json.get(supposedJson);
        return !(!(supposedArray instanceof JSONObject));
    }

    public static boolean isKeyJsonArray(JSONObject json, String supposedJson) throws JSONException {
        // Like isKeyJsonObject, a missing key throws instead of returning false.
        Object supposedArray = json.get(supposedJson);
        return supposedArray instanceof JSONArray;
    }

    /**
     * Pad a string to a certain length.
     *
     * @param s The String to pad.
     * @param n Length to pad to, if the string is smaller.
     * @return Right-padded (left-aligned) String.
     */
    static String stringPad(String s, int n) {
        // Strings shorter than n get trailing spaces ("ab", 4 gives "ab  "); longer ones come back
        // unchanged.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Parse a string into an integer. Returns other if this was impossible.
     *
     * @param value The String to parse.
     * @param other the value returned if the parse of 'value' failed.
     * @return An integer or other value.
     */
    public static int parseInt(String value, int other) {
        try {
            // A null value also throws NumberFormatException here, so null returns other too.
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return other;
        }
    }

    /**
     * Parse a string into a double.
     *
     * @param value The String to parse.
     * @param other The value returned if the parsing failed.
     * @return A double or other value.
     */
    public static double parseDouble(String value, double other) {
        try {

            // Double.parseDouble throws NullPointerException on null, which the catch below would
            // not handle.
            if (value == null) {
                return other;
            }
            return Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            return other;
        }
    }

    /**
     * The separator is a regular expression, so characters such as "." or "|" must be escaped.
     * With "," the input "a,b," gives ["a", "b", ""].
     */
    public static String[] explode(String s, String seperator) {
        /* -1 is to force to not removes tailing empty string */
        return s.split(seperator, -1);
    }

    public static String percent(Context context, int i) {
        String format = context.getString(R.string.common_percent);
        return Lang.t(format, "percent", i);
    }

    /**
     * Allows to focus an external view on the provided {@code EditText}.
     */
    public static void setFocusViewLabel(final Activity activity, final EditText editText, TextView viewToBeTapped) {
        // Tapping the label moves focus to the field and opens the keyboard, as tapping the field
        // itself would.
        viewToBeTapped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                Device.showKeyboard(activity, editText);
            }
        });
    }

    public static String getStrOrNull(JSONObject json, String key) {
        // Both a missing key and an explicit JSON null give null; other values are coerced to
        // their string form.
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        try {
            return json.getString(key);
        } catch (JSONException e) {
            ErrorHelper.warning(e);
            return null;
        }
    }

    /**
     * Safely obtains a {@code String} from a {@code JSONObject}.
     * <p>
     * If the JSONObject does not contain the key, throws an exception.
     *
     * @param jsonObject A {@code JSONObject}.
     * @param key        The name of the expected key.
     * @return The string value associated to the provided key.
     */
    public static String getStrOrNullAndThrowIfAbsent(JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key)) {
            throw new JSONException("Can't get '" + key + "' from " + jsonObject.toString());
        }

        // Unlike getStrOrThrow, an explicit JSON null is allowed here and returns null; only an
        // absent key throws.
        if (jsonObject.isNull(key)) {
            return null;
        }

        return jsonObject.getString(key);
    }

    /**
     * Gets the value of a specific key from a {@code JSONObject} and raises an {@code Exception}
     * if the key is missing or if the returned value is null.
     *
     * @param jsonObject The object that supposed to contain the value of interest.
     * @param key        The key of interest.
     * @return the string for the provided key.
     */
    public static String getStrOrThrow(JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key)) {
            throw new JSONException("Can't get string '" + key + "' (not found) from " + jsonObject.toString());
        }

        if (jsonObject.isNull(key)) {
            throw new JSONException("Can't get string '" + key + "' (null) from " + jsonObject.toString());
        }

        return jsonObject.getString(key);
    }

    /**
     * Fetch the value of a key, from a sub json object inside the main json object.
     *
     * @param subJsonKey The key of the sub json object to get.
     * @param key        The key to get the value.
     * @return The String value of the key or null.
     */
    public static String getStrOrNullFromSubJsonObject(JSONObject json, String subJsonKey, String key) throws JSONException {
        // isNull is true both for an absent key and for JSON null, so either gives null; a value
        // that is not an object throws.
        if (json.isNull(subJsonKey)) {
            return null;
        }
        return getStrOrNull(json.getJSONObject(subJsonKey), key);
    }

    public static int getIntFromJSONObject(JSONObject json, String key, int def, boolean warning) {
        try {
            // A missing key or a value that can't be read as an int returns def; warning only
            // controls logging.
            return json.getInt(key);
        } catch (JSONException e) {
            if (warning) {
                ErrorHelper.warning(e);
            }
            return def;
        }
    }

    public static long getLongFromJSONObject(JSONObject json, String key, long def) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            // Never logs, unlike getIntFromJSONObject with warning set.
            return def;
        }
    }

    public static int compareStringWithoutAccents(String s0, String s1) {
        Collator collator = Collator.getInstance();
        // PRIMARY strength ignores accents and case, so "é" and "E" compare as equal under the
        // default locale.
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(s0, s1);
    }

    public static String intToHexString(int colorInt) {
        // The alpha byte is masked off: 0xFF336699 gives "#336699".
        return String.format("#%06X", 0xFFFFFF & colorInt);
    }

    /**
     * Serializes an object into a Base64 string.
     */
    static String serialize(Serializable object) {
        // Returns null both for a null object and when writing fails, so callers can't tell the
        // two apart.
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.flush();
            return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            ErrorHelper.warning(e);
        }
        return null;
    }

    static <T> T deserialize(String rawStream) throws ClassNotFoundException, IOException, ClassCastException {
        if (rawStream == null) {
            return null;
        }
        // Must use the same Base64 flags as serialize, which inserts line breaks with DEFAULT.
        byte[] data = Base64.decode(rawStream, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(data));
        Object o = ois.readObject();
        // The cast is unchecked, so a wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) o;
    }

    public static String htmlEncode(String s) {
        if (s == null) {
            return "";
        }

        return TextUtils.htmlEncode(s);
    }

    static int countImageInXml(String xml) {
        // Lowercasing makes "<IMAGE" count too; any tag starting with "<image" counts, including
        // longer names.
        xml = xml.toLowerCase();
        int count = 0;

        int pos = 0;
        while (pos != -1) {
            pos = xml.indexOf("<image", pos);
            if (pos != -1) {
                // Skips past the six characters of "<image" so the same match isn't found again.
                pos += 6;
                count += 1;
            }
        }
        return count;
    }

    public static void showConfirm(Context context, String title, String message, final ConfirmAction confirmAction) {
        showConfirm(context,
                title,
                message,
                context.getString(R.string.common_label_yes),
                context.getString(R.string.common_label_no),
                confirmAction);
    }

    public static void showConfirm(final Context context, String title, String message, String customYesLabel, String customNoLabel, final ConfirmAction confirmAction) {

        int paddingSize = (int) context.getResources().getDimension(R.dimen.form_popup_padding);
        final int colorId = ContextCompat.getColor(context, R.color.blue_dark);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            RobotoRegularView customTitle = new RobotoRegularView(context);
            customTitle.setText(title);
            // getDimension already returns pixels, so sizes are set in COMPLEX_UNIT_PX to avoid
            // scaling twice.
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_popup_title_size));
            customTitle.setTextColor(colorId);
            customTitle.setPadding(paddingSize, paddingSize, paddingSize, 0);

            builder.setCustomTitle(customTitle);
        }
        RobotoRegularView customMessage = new RobotoRegularView(context);
        customMessage.setText(message);
        customMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_popup_message_size));
        customMessage.setTextColor(ContextCompat.getColor(context, R.color.black));
        customMessage.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        builder.setView(customMessage);


        builder.setPositiveButton(customYesLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmAction.onYesClicked();
            }
        });
        builder.setNegativeButton(customNoLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmAction.onNoClicked();
            }
        });

        // Back press or a touch outside the dialog calls onCancelClicked, not onNoClicked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmAction.onCancelClicked();
            }
        });

        final AlertDialog dialog = builder.create();

        // getButton returns null until the dialog is shown, so button styling has to wait for
        // onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final float textSize = context.getResources().getDimension(R.dimen.form_popup_button_size);
                buttonNegative.setTextColor(colorId);
                buttonPositive.setTextColor(colorId);
                buttonNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                buttonPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        dialog.show();
        // The dim amount is applied once the dialog is showing.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.7f);
        }
    }

    public static String formatNumber(double value) {
        // Rounds to cents and puts a comma before the last two digits: 12.345 gives 1235 and
        // "12,35"; 0.05 gives 5 and "0,05".
        long rounded = Math.round(value * 100);
        String price = String.valueOf(Math.abs(rounded));
        String priceInteger;
        String priceCents;
        int priceLength = price.length();
        switch (priceLength) {
            case 0:
                priceCents = "00";
                priceInteger = "0";
                break;
            case 1:
                priceCents = "0" + price;
                priceInteger = "0";
                break;
            case 2:
                priceCents = price;
                priceInteger = "0";
                break;
            default:
                priceCents = price.substring(priceLength - 2, priceLength);
                priceInteger = price.substring(0, priceLength - 2);
                break;
        }
        return (rounded < 0 ? "-" : "") + priceInteger + "," + priceCents;
    }

    /**
     * @param s a string a capitalize
     * @return the string capitalized
     */
    public static String capitalizeFirstLetter(String s){
        //convert null to null
        if(s == null)
            return null;

        int l = s.length();

        if(l == 0)
        {
            //empty string
            return s;
        }
        else if(l == 1)
        {
            //one letter string
            return s.toUpperCase();
        }
        else
        {
            //more than one letter
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }
    }

    /**
     * @param h String to strip tag html.
     * @return String stripped.
     */
    public static String stripTag(String h) {
        return Html.fromHtml(h).toString();
    }

    /**
     * @param emailString The address to check.
     * @return true if valid
     */
    public static boolean isValidEmail(String emailString) {
        // Null or empty input is rejected before matching.
        if (emailString == null || emailString.isEmpty()) {
            return false;
        }
        // Case-insensitive, and the anchors make find() match the whole string; the final domain
        // part must be 2 to 6 letters.
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailString);
        return matcher.find();
    }

    /**
     * Transforms an encoded URI into its displayable form (space instead of %20), only for URIs starting with
     * "file", the rest is untouched.
     */
    public static String fileUriDecode(String inUri) {
        if (inUri != null && !inUri.isEmpty()) {
            try {
                // Only strings starting with "file" are decoded; URLDecoder also turns "+" into a
                // space.
                if (inUri.startsWith("file")) {
                    inUri = URLDecoder.decode(inUri, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                ErrorHelper.notice(e);
            }
        }
        return inUri;
    }

    /**
     * Only onYesClicked is required; the no and cancel callbacks do nothing unless overridden.
     */
    public static abstract class ConfirmAction {

        public abstract void onYesClicked();

        public void onNoClicked() {
        }

        public void onCancelClicked() {
        }
    }
}

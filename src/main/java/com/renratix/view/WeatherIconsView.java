/*
 * TextView that shows a weather-icons font glyph for an Open Weather Map condition code. The font
 * is loaded at construction except in the layout editor, and setFromCode sets the text to a wi_
 * string resource that the font draws as the icon. Codes not listed fall back to wi_na and are
 * reported through ErrorHelper.notice.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.R;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Font;

/**
 * TextView showing a weather icon from the weather icons font.
 */
public class WeatherIconsView extends AppCompatTextView {

    public WeatherIconsView(Context context) {
        super(context);
        initializeViews();
    }

    public WeatherIconsView(Context context, AttributeSet attr) {
        super(context, attr);
        initializeViews();
    }

    public WeatherIconsView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initializeViews();
    }

    private void initializeViews() {
        // Layout previews skip loading the font.
        if (!isInEditMode()) {
            Font.loadWeatherIcons(this);
        }
    }

    /**
     * Matches exact codes only; each call replaces the text, so no icon from an earlier call
     * survives.
     */
    public void setFromCode(int code) {
        switch (code) {
            // Codes 200 to 232: 210, 211, 212 and 221 use lightning, the others thunderstorm. Case
            // order is irrelevant in a switch, so 201 before 200 changes nothing.
            case 201:
                setText(R.string.wi_thunderstorm);
                break;
            case 200:
                setText(R.string.wi_thunderstorm);
                break;
            case 202:
                setText(R.string.wi_thunderstorm);
                break;
            case 210:
                setText(R.string.wi_lightning);
                break;
            case 211:
                setText(R.string.wi_lightning);
                break;
            case 212:
                setText(R.string.wi_lightning);
                break;
            case 221:
                setText(R.string.wi_lightning);
                break;
            case 230:
                setText(R.string.wi_thunderstorm);
                break;
            case 231:
                setText(R.string.wi_thunderstorm);
                break;
            case 232:
                setText(R.string.wi_thunderstorm);
                break;
            // 300s: 300, 301 and 321 use sprinkle, 310 rain mix, 313 showers, and 302, 311, 312
            // and 314 rain.
            case 300:
                setText(R.string.wi_sprinkle);
                break;
            case 301:
                setText(R.string.wi_sprinkle);
                break;
            case 302:
                setText(R.string.wi_rain);
                break;
            case 310:
                setText(R.string.wi_rain_mix);
                break;
            case 311:
                setText(R.string.wi_rain);
                break;
            case 312:
                setText(R.string.wi_rain);
                break;
            case 313:
                setText(R.string.wi_showers);
                break;
            case 314:
                setText(R.string.wi_rain);
                break;
            case 321:
                setText(R.string.wi_sprinkle);
                break;
            // 500s: 500 uses sprinkle, 501 to 504 rain, 511 rain mix, 520 to 522 showers and 531
            // storm showers.
            case 500:
                setText(R.string.wi_sprinkle);
                break;
            case 501:
                setText(R.string.wi_rain);
                break;
            case 502:
                setText(R.string.wi_rain);
                break;
            case 503:
                setText(R.string.wi_rain);
                break;
            case 504:
                setText(R.string.wi_rain);
                break;
            case 511:
                setText(R.string.wi_rain_mix);
                break;
            case 520:
                setText(R.string.wi_showers);
                break;
            case 521:
                setText(R.string.wi_showers);
                break;
            case 522:
                setText(R.string.wi_showers);
                break;
            case 531:
                setText(R.string.wi_storm_showers);
                break;
            // 600s: 600, 601, 621 and 622 use snow, 602 sleet, and 611 to 620 rain mix.
            case 600:
                setText(R.string.wi_snow);
                break;
            case 601:
                setText(R.string.wi_snow);
                break;
            case 602:
                setText(R.string.wi_sleet);
                break;
            case 611:
                setText(R.string.wi_rain_mix);
                break;
            case 612:
                setText(R.string.wi_rain_mix);
                break;
            case 615:
                setText(R.string.wi_rain_mix);
                break;
            case 616:
                setText(R.string.wi_rain_mix);
                break;
            case 620:
                setText(R.string.wi_rain_mix);
                break;
            case 621:
                setText(R.string.wi_snow);
                break;
            case 622:
                setText(R.string.wi_snow);
                break;
            // 700s each get one icon; 761 and 762 share dust with 731, and 781 uses tornado like
            // 900.
            case 701:
                setText(R.string.wi_showers);
                break;
            case 711:
                setText(R.string.wi_smoke);
                break;
            case 721:
                setText(R.string.wi_day_haze);
                break;
            case 731:
                setText(R.string.wi_dust);
                break;
            case 741:
                setText(R.string.wi_fog);
                break;
            case 761:
                setText(R.string.wi_dust);
                break;
            case 762:
                setText(R.string.wi_dust);
                break;
            case 771:
                setText(R.string.wi_cloudy_gusts);
                break;
            case 781:
                setText(R.string.wi_tornado);
                break;
            // 800 uses day sunny, 801 to 803 cloudy gusts and 804 cloudy.
            case 800:
                setText(R.string.wi_day_sunny);
                break;
            case 801:
                setText(R.string.wi_cloudy_gusts);
                break;
            case 802:
                setText(R.string.wi_cloudy_gusts);
                break;
            case 803:
                setText(R.string.wi_cloudy_gusts);
                break;
            case 804:
                setText(R.string.wi_cloudy);
                break;
            // 900 to 906 and 957 each map to one icon, 901 sharing storm showers with 531.
            case 900:
                setText(R.string.wi_tornado);
                break;
            case 901:
                setText(R.string.wi_storm_showers);
                break;
            case 902:
                setText(R.string.wi_hurricane);
                break;
            case 903:
                setText(R.string.wi_snowflake_cold);
                break;
            case 904:
                setText(R.string.wi_hot);
                break;
            case 905:
                setText(R.string.wi_windy);
                break;
            case 906:
                setText(R.string.wi_hail);
                break;
            case 957:
                setText(R.string.wi_strong_wind);
                break;
            // Any unlisted code, such as 205 or a negative value, shows the wi_na glyph and is
            // logged as a notice.
            default:
                setText(R.string.wi_na);
                ErrorHelper.notice("Couldn't bind Open Weather Map code : " + code);
                break;
        }
    }
}

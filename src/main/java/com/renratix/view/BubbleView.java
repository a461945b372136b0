package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.fragments.BubbleAbsoluteDateDialogFragment;
import com.renratix.fragments.BubbleDistanceDialogFragment;
import com.renratix.fragments.BubblePositionDialogFragment;
import com.renratix.fragments.BubbleRelativeDateDialogFragment;
import com.renratix.helpers.BubbleIconHelper;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Font;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.models.Draft;
import com.renratix.models.Message;
import com.renratix.models.Pair;
import com.renratix.models.Trip;

import java.util.HashMap;
import java.util.Map;

/**
 * Compound view that shows one bubble label, either an icon glyph or a text value chosen by the
 * bubble mode. Its text is resolved through commonActivity, so the view must be hosted in a
 * CommonActivity before any setter runs.
 */
public class BubbleView extends LinearLayout {

    public static final int BUBBLE_MODE_POSITION = 1;
    public static final int BUBBLE_MODE_DISTANCE = 2;
    public static final int BUBBLE_MODE_DATE_RELATIVE = 3;
    public static final int BUBBLE_MODE_DATE_ABSOLUTE = 4;
    public static final int BUBBLE_MODE_HIDDEN = 5;

    public static final int RELATIVE_DATE_MODE_ICON = 0;
    public static final int RELATIVE_DATE_MODE_SINGLE = 1;
    public static final int RELATIVE_DATE_MODE_MULTI = 2;

    public static final String DEFAULT_VALUE = "X";

    private CommonActivity commonActivity;
    private TextView labelFirst;
    private TextView labelSecond;
    /**
     * Read by updateContent and addRequestParams. The setters redraw immediately, so the mode must
     * be set before them.
     */
    private int mode = BUBBLE_MODE_POSITION;
    /**
     * Here -1 means not set: a distance below zero is drawn as DEFAULT_VALUE.
     */
    private int distance = -1;
    private int day = -1;
    private int position;
    private int month = -1;
    /**
     * Icon mode is active only while this is above zero. Every non-icon setter puts it back to -1.
     */
    private int iconResourceId = -1;
    private int relativeDateMode;
    private String singleDay;
    private String period;
    private String multiDay1;
    private String multiDay2;
    private boolean editable = false;
    private FontAwesomeView editIco;

    // constructor
    public BubbleView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    // constructor
    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }

    // constructor
    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    /**
     * Override this method to keep view ratio on 1:1 (by fixing width on height).
     *
     * @param widthMeasureSpec  Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Re-measure width to keep width and height equals
        if (MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Init view and get content from XML
     *
     * @param context The current context
     */
    private void initializeViews(final Context context, AttributeSet attrs) {

        // Configuration (journey layout when no attributes are given)
        boolean tripLayout = false;

        // Get specific content
        if (attrs != null) {

            // Get data from XML
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.BubbleView,
                    0,
                    0
            );

            // The TypedArray comes from a shared pool. Recycling it in finally returns it even if
            // reading fails.
            try {

                // Get value (default if no value)
                tripLayout = a.getBoolean(0, true);

            } finally {
                a.recycle();
            }
        }

        // Set layout to trip or journey layout
        if (tripLayout) {
            inflate(context, R.layout.view_bubble_trip, this);
        } else {
            inflate(context, R.layout.view_bubble_journey, this);
        }

        // Both layouts must define these three ids, or the later setText and setVisibility calls
        // fail.
        labelFirst = (TextView) this.findViewById(R.id.bubble_label_first);
        labelSecond = (TextView) this.findViewById(R.id.bubble_label_second);
        editIco = (FontAwesomeView) this.findViewById(R.id.bubble_ico);

        // Assign commonActivity
        if (context instanceof CommonActivity) {
            commonActivity = (CommonActivity) context;
        }

    }

    /**
     * Set bubble label from resource id
     *
     * @param resourceIco The icon string resource id
     */
    public void setIconResourceId(int resourceIco) {
        iconResourceId = resourceIco;

        // Reset other data
        distance = -1;
        day = -1;
        month = -1;
        relativeDateMode = RELATIVE_DATE_MODE_ICON;
        singleDay = null;
        multiDay1 = null;
        multiDay2 = null;
        period = null;

        updateContent();
    }

    /**
     * Set bubble label from distance int
     *
     * @param distance The distance
     */
    public void setDistance(int distance) {
        this.distance = distance;
        iconResourceId = -1;

        updateContent();
    }

    /**
     * Set bubble label from position int
     *
     * @param position The position
     */
    public void setPosition(int position) {
        this.position = position;
        iconResourceId = -1;

        updateContent();
    }

    /**
     * Set date from day and month int
     *
     * @param day   The day
     * @param month The month
     */
    public void setAbsoluteDate(int day, int month) {
        // Only the icon is cleared here. Stale relative-date fields stay and are still sent by
        // addRequestParams if the mode changes.
        iconResourceId = -1;

        this.day = day;
        this.month = month;

        updateContent();
    }

    /**
     * Set date in relative mode
     *
     * @param relativeDateMode The mode to display date
     * @param singleDay        The key for day for single and multi mode
     * @param period           The key for period for single and multi mode
     * @param multiDay1        The key for day1 for multi mode
     * @param multiDay2        The key for day2 for mutli mode
     */
    public void setRelativeDate(int relativeDateMode, String singleDay, String period, String multiDay1, String multiDay2) {

        this.relativeDateMode = relativeDateMode;

        this.singleDay = singleDay;
        this.multiDay1 = multiDay1;
        this.multiDay2 = multiDay2;
        this.period = period;

        iconResourceId = -1;

        updateContent();
    }

    /**
     * Update content for current icon resource
     */
    public void updateContent() {

        String labelFirstText = "";
        String labelSecondText = "";

        // Display ico
        if (iconResourceId > 0) {

            // prepare typo to display ico
            Font.loadFontAwesome(labelFirst);

            labelFirstText = this.commonActivity.getString(iconResourceId);

            // No second label
            labelSecondText = "";
        }
        // Display label
        else {

            Font.loadFont(labelFirst, "fonts/Roboto-Bold.ttf");
            Font.setDefaultLetterSpacing(labelFirst);

            switch (mode) {

                case BUBBLE_MODE_POSITION:
                case BUBBLE_MODE_HIDDEN:

                    // The position is stored zero-based and shown one-based: position 0 shows "1".
                    labelFirstText = String.valueOf(this.position + 1);

                    // No second label
                    labelSecondText = "";
                    break;

                case BUBBLE_MODE_DISTANCE:

                    // Set km text
                    String distanceText = DEFAULT_VALUE;
                    if (distance >= 0) {
                        distanceText = String.valueOf(distance);
                    }

                    // Translate value
                    labelFirstText = Lang.t(
                            this.commonActivity.getString(R.string.trip_bubble_label_distance),
                            "distance",
                            distanceText);

                    // No second label
                    labelSecondText = "";
                    break;

                case BUBBLE_MODE_DATE_ABSOLUTE:

                    // Create Pair with split values day + month
                    Pair pair = DateHelper.formatDayMonthAsReadable(day, month, true, false);

                    // Add day number and month name to first and second label
                    labelFirstText = (String) pair.first;
                    // Only the absolute date uses the second label. Every other branch empties it,
                    // which hides it below.
                    labelSecondText = (String) pair.second;

                    break;

                case BUBBLE_MODE_DATE_RELATIVE:

                    Map<String, String> data = new HashMap<>();

                    // Display interval of 2 days
                    if (multiDay2 != null && multiDay2.isEmpty() == false) {

                        // Set default value if empty
                        if (multiDay1 == null) {
                            data.put("day1", DEFAULT_VALUE);
                        } else {
                            data.put("day1", multiDay1);
                        }

                        // Set default value if empty
                        if (multiDay2 == null) {
                            data.put("day2", DEFAULT_VALUE);
                        } else {
                            data.put("day2", multiDay2);
                        }

                        labelFirstText = Lang.t(
                                this.commonActivity.getString(R.string.trip_bubble_label_days_interval),
                                data);

                        // No second label
                        labelSecondText = "";
                    }
                    // Display only one day
                    else {

                        // Set default value if empty
                        if (singleDay == null) {
                            data.put("day", DEFAULT_VALUE);
                        } else {
                            data.put("day", singleDay);
                        }

                        // Set period if present (am, pm, noon, evening, night)
                        if (period == null || period.equals("all") || period.isEmpty()) {
                            data.put("period", "");
                        } else {
                            data.put("period", getPeriod(period, getContext()));
                        }

                        labelFirstText = Lang.t(
                                this.commonActivity.getString(R.string.trip_bubble_label_days_period),
                                data).trim();

                        // No second label
                        labelSecondText = "";
                    }

                    break;
            }
        }

        // Apply chosen text content
        labelFirst.setText(labelFirstText);
        labelSecond.setText(labelSecondText);

        // Hide if no content for second label
        if (labelSecondText.isEmpty()) {
            labelSecond.setVisibility(View.GONE);
        } else {
            labelSecond.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set mode for the bubble view
     *
     * @param bubbleByMode The bubble mode
     */
    public void setBubbleByMode(int bubbleByMode) {
        this.mode = bubbleByMode;
    }

    /**
     * Set content for the bubble view
     *
     * @param trip    The trip
     * @param message The message
     */
    public void setBubble(final Trip trip, Message message) {

        // Set mode to display bubble
        this.mode = trip.getBubbleType();

        // Set label by mode
        switch (mode) {

            case BubbleView.BUBBLE_MODE_POSITION:

                setVisibility(View.VISIBLE);

                // Get position
                int position = message.position;

                // Choice between icon or number
                if (message.hasIconBubble()) {
                    this.setIconResourceId(message.getIconResId());
                } else {
                    this.setPosition(position);
                }

                // By default, go to position dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setPositionClickListener();
                }
                break;

            case BubbleView.BUBBLE_MODE_DISTANCE:

                setVisibility(View.VISIBLE);

                // Choice between icon or distance
                if (message.hasIconBubble()) {
                    this.setIconResourceId(message.getIconResId());
                } else {
                    this.setDistance(message.getBubbleDistance());
                }

                // By default, go to distance dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setDistanceClickListener();
                }
                break;

            case BubbleView.BUBBLE_MODE_DATE_RELATIVE:

                setVisibility(View.VISIBLE);

                // Choice between icon or day number
                if (message.hasIconBubble()) {
                    this.setIconResourceId(message.getIconResId());
                } else {
                    this.setRelativeDate(
                            (message.getBubbleRelativeDay2() == null ? 1 : 2),
                            message.getBubbleRelativeDay(),
                            message.getBubbleRelativePeriod(),
                            message.getBubbleRelativeDay1(),
                            message.getBubbleRelativeDay2());
                }

                // By default, go to relative date dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setRelativeDateListener();
                }
                break;

            case BubbleView.BUBBLE_MODE_DATE_ABSOLUTE:

                setVisibility(View.VISIBLE);

                // Choice between icon or date
                if (message.hasIconBubble()) {
                    this.setIconResourceId(message.getIconResId());
                } else {
                    this.setAbsoluteDate(
                            message.getBubbleAbsoluteDay(),
                            message.getBubbleAbsoluteMonth());
                }

                // By default, go to absolute date dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setAbsoluteDateListener();
                }
                break;

            case BubbleView.BUBBLE_MODE_HIDDEN:

                // Only this branch hides the view. The other branches make it visible again when
                // the view is reused.
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Set content for the bubble view in draft context
     *
     * @param trip     The trip
     * @param draft    The draft
     * @param position The position to display
     */
    public void setBubble(final Trip trip, Draft draft, int position) {

        // Set mode to display bubble
        this.mode = trip.getBubbleType();

        // Set label by mode
        switch (mode) {

            case BUBBLE_MODE_POSITION:
            // Hidden mode is still rendered as a position here, because a draft must keep an
            // editable value.
            case BUBBLE_MODE_HIDDEN:

                if (draft.hasIcon()) {
                    this.setIconResourceId(draft.getIconResId());
                } else {
                    this.setPosition(position);
                }

                // By default, go to position dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setPositionClickListener();
                }
                break;

            case BUBBLE_MODE_DISTANCE:

                if (draft.hasIcon()) {
                    this.setIconResourceId(draft.getIconResId());
                } else {
                    this.setDistance(draft.bubbleDistance);
                }

                // By default, go to distance dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setDistanceClickListener();
                }
                break;

            case BUBBLE_MODE_DATE_RELATIVE:

                if (draft.hasIcon()) {
                    this.setIconResourceId(draft.getIconResId());
                } else {
                    this.setRelativeDate(
                            (draft.bubbleRelDay2 != null && !draft.bubbleRelDay2.isEmpty() ? BubbleView.RELATIVE_DATE_MODE_MULTI : BubbleView.RELATIVE_DATE_MODE_SINGLE),
                            draft.bubbleRelDay,
                            draft.bubbleRelPeriod,
                            draft.bubbleRelDay1,
                            draft.bubbleRelDay2);
                }

                // By default, go to relative date dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setRelativeDateListener();
                }

                break;

            case BUBBLE_MODE_DATE_ABSOLUTE:

                if (draft.hasIcon()) {
                    this.setIconResourceId(draft.getIconResId());
                } else if (draft.bubbleAbsDay > -1 && draft.bubbleAbsMonth > -1) {
                    this.setAbsoluteDate(draft.bubbleAbsDay, draft.bubbleAbsMonth);
                } else {

                    // Display current date if not set
                    this.setAbsoluteDate(
                            DateHelper.getDayNow(),
                            DateHelper.getMonthNow() + 1);
                }

                // By default, go to absolute date dialog fragment
                if (editable) {

                    showEditableIco();

                    // Add listener on view click
                    setAbsoluteDateListener();
                }
                break;
        }
    }

    /**
     * Set click listener on bubble view to edit position
     */
    private void setPositionClickListener() {
        this.setOnClickListener(new OnClickListener() {
            // Fields are read when the click happens, so the dialog always gets the latest values
            // set on the view.
            public void onClick(View view) {

                // No dialog is shown once the activity is finishing, because the fragment manager
                // would be committing into a closing activity.
                if (commonActivity.isFinishing() == false) {

                    // Show popup to edit
                    BubblePositionDialogFragment bubbleFragment = new BubblePositionDialogFragment();

                    Bundle args = new Bundle();
                    args.putInt("position", position);
                    args.putInt("ico", iconResourceId);
                    bubbleFragment.setArguments(args);

                    bubbleFragment.show(commonActivity.getSupportFragmentManager(), "BubblePositionDialogFragment");
                }
            }
        });
    }

    /**
     * Set click listener on bubble view to edit distance
     */
    private void setDistanceClickListener() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                // Prepare param
                Bundle args = new Bundle();
                args.putInt("distance", distance);
                args.putInt("ico", iconResourceId);

                if (commonActivity.isFinishing() == false) {

                    // Show popup to edit
                    BubbleDistanceDialogFragment bubbleFragment = new BubbleDistanceDialogFragment();
                    bubbleFragment.setArguments(args);

                    bubbleFragment.show(commonActivity.getSupportFragmentManager(), "BubbleDistanceDialogFragment");
                }
            }
        });
    }

    /**
     * Set click listener on bubble view to edit absolute date
     */
    private void setAbsoluteDateListener() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                // Prepare param
                Bundle args = new Bundle();
                args.putInt("day", day);
                args.putInt("month", month);
                args.putInt("ico", iconResourceId);

                if (commonActivity.isFinishing() == false) {

                    // Show popup to edit
                    BubbleAbsoluteDateDialogFragment bubbleFragment = new BubbleAbsoluteDateDialogFragment();
                    bubbleFragment.setArguments(args);

                    bubbleFragment.show(commonActivity.getSupportFragmentManager(), "BubbleAbsoluteDateDialogFragment");
                }
            }
        });
    }

    /**
     * Set click listener on bubble view to edit relative date
     */
    private void setRelativeDateListener() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                // Prepare param
                int day = Misc.parseInt(singleDay, -1);
                String period = BubbleView.this.period;
                int day1 = Misc.parseInt(multiDay1, -1);
                int day2 = Misc.parseInt(multiDay2, -1);

                Bundle args = new Bundle();
                args.putInt("day", day);
                args.putString("period", period);
                args.putInt("day1", day1);
                args.putInt("day2", day2);
                args.putInt("ico", iconResourceId);

                // Set mode for relative date
                if (iconResourceId > 0) {
                    args.putInt("mode", BubbleView.RELATIVE_DATE_MODE_ICON);
                } else {
                    args.putInt("mode", relativeDateMode);
                }

                if (commonActivity.isFinishing() == false) {

                    // Show popup to edit
                    BubbleRelativeDateDialogFragment bubbleFragment = new BubbleRelativeDateDialogFragment();
                    bubbleFragment.setArguments(args);

                    bubbleFragment.show(commonActivity.getSupportFragmentManager(), "BubbleRelativeDateDialogFragment");
                }
            }
        });
    }

    /**
     * Set editable for view
     *
     * @param editable Whether the bubble can be edited
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Show editable icon
     */
    public void showEditableIco() {
        editIco.setVisibility(VISIBLE);
    }

    /**
     * Add request params for bubble updated with current object data
     *
     * @param requestParams The request params to fill
     */
    public void addRequestParams(RequestParams requestParams) {

        // Icon mode
        if (this.iconResourceId > 0) {

            String bubbleIco = BubbleIconHelper.getIconNameByResId(this.iconResourceId);
            if (bubbleIco == null) {
                // Used when the icon id has no known name, so icon mode always sends a non-null
                // name.
                bubbleIco = "star";
            }

            requestParams.put("bubble-choice", "icon");
            requestParams.put("bubble-icon", bubbleIco);
        }
        // Not icon mode
        else {
            switch (this.mode) {

                case BubbleView.BUBBLE_MODE_POSITION:
                    // Nothing to do for position
                    break;

                case BubbleView.BUBBLE_MODE_DISTANCE:

                    requestParams.put("bubble-distance", this.distance);

                    break;

                case BubbleView.BUBBLE_MODE_DATE_RELATIVE:

                    // With RELATIVE_DATE_MODE_ICON and no icon, no relative-date params are sent.
                    switch (this.relativeDateMode) {

                        case BubbleView.RELATIVE_DATE_MODE_SINGLE:

                            requestParams.put("bubble-date-relative-1", this.singleDay);
                            requestParams.put("bubble-date-relative-2", "");

                            // Set period if present (am, pm, noon, evening, night)
                            if (period == null || period.equals("all") || period.isEmpty()) {
                                requestParams.put("bubble-date-relative-period", "");
                            } else {
                                requestParams.put("bubble-date-relative-period", this.period);
                            }

                            break;

                        case BubbleView.RELATIVE_DATE_MODE_MULTI:

                            requestParams.put("bubble-date-relative-1", this.multiDay1);
                            requestParams.put("bubble-date-relative-2", this.multiDay2);
                            requestParams.put("bubble-date-relative-period", "");

                            break;
                    }
                    break;

                case BubbleView.BUBBLE_MODE_DATE_ABSOLUTE:

                    requestParams.put("bubble-date-absoluteDay", this.day);
                    requestParams.put("bubble-date-absoluteMonth", this.month);

                    break;
            }
        }

    }

    /**
     * Generate period localise text for given code
     *
     * @param period  The code period
     * @param context The context
     * @return localised period, empty if the code is unknown
     */
    public static String getPeriod(String period, Context context) {

        // Return empty string if no code
        if (period == null) {
            return "";
        }

        switch (period) {

            case "am":
                period = context.getString(R.string.trip_bubble_label_period_am);
                break;
            case "pm":
                period = context.getString(R.string.trip_bubble_label_period_pm);
                break;
            case "noon":
                period = context.getString(R.string.trip_bubble_label_period_noon);
                break;
            case "evening":
                period = context.getString(R.string.trip_bubble_label_period_evening);
                break;
            case "night":
                period = context.getString(R.string.trip_bubble_label_period_night);
                break;
            case "all":
                period = context.getString(R.string.trip_bubble_label_period_all);
                break;

            default:
                period = "";
                break;
        }

        return period;
    }

    /**
     * Get text from label first
     *
     * @return the first label text
     */
    public CharSequence getText() {
        return this.labelFirst.getText();
    }

    /**
     * Set text color for label first and second
     *
     * @param color The color
     */
    public void setTextColor(int color) {

        // Apply color on label first and second
        labelFirst.setTextColor(color);
        labelSecond.setTextColor(color);
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public int getDistance() {
        return distance;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public String getSingleDay() {
        return singleDay;
    }

    public String getPeriod() {
        return period;
    }

    public String getMultiDay1() {
        return multiDay1;
    }

    public String getMultiDay2() {
        return multiDay2;
    }
}

/*
 * Lets the signed-in author edit one trip's title, summary, countries, dates and privacy, replace
 * its vignette or cover image, or delete it. onCreate binds the views and calls loadData. loadData
 * refreshes the cached trip and checks ownership and status. It then fetches the crossroad list to
 * build every selectable country, and refreshPageComponents fills the form from the cached Trip.
 * save and deleteTrip post to the server and write the results back into CacheDatabaseHelper only
 * on success. Images go through pick or camera, load, crop and upload, and currentUploadType,
 * shared by those asynchronous callbacks, decides which image the result updates.
 */
package com.renratix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.fragments.CountrySelectorDialogFragment;
import com.renratix.fragments.DatePickerFragment;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Font;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.LocationHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Permission;
import com.renratix.helpers.PhotoHelper;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UrlHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterCacheUpdate;
import com.renratix.interfaces.AfterGetCrossroad;
import com.renratix.interfaces.CountryListModifier;
import com.renratix.interfaces.DatePickerListener;
import com.renratix.models.Country;
import com.renratix.models.Trip;
import com.renratix.models.Triplet;
import com.renratix.models.journey.Crossroad;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.TagView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CountryListModifier lets the country selector dialog read fullCountryList and report a pick
 * through onCountryChosen. DatePickerListener receives the date chosen in either precise-date
 * picker.
 */
public class PublicationEditionActivity extends CommonActivity implements CountryListModifier, DatePickerListener {
    /**
     * Read with a default of 0 in onCreate, so a missing extra gives tripId 0.
     */
    public static final String EXTRA_TRIP_ID = "tripId";
    /**
     * Holds a URI string for an image to crop right after the form loads. onCreate copies it into
     * vignetteToUpUrl and then removes it from the intent.
     */
    public static final String EXTRA_TRIP_VIGNETTE_URI = "vignetteUrl";
    public static final String EXTRA_TRIP_COVER_URI = "coverUrl";
    /**
     * The same id is used by menu.add and matched again in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SAVE = 0;

    /**
     * Trip
     */
    private Trip trip;
    private int tripId;
    /**
     * Set when either the trip refresh or the crossroad fetch fails. refreshPageComponents checks
     * it before trip, so it takes priority over a loaded trip.
     */
    private boolean isUnavailable = false;
    /**
     * Becomes true only once the full country list has arrived. It is the only value the save
     * button's enabled state is taken from, both in onCreateOptionsMenu and in
     * refreshPageComponents.
     */
    private boolean isDataLoaded = false;


    /**
     * Views
     */
    private ProgressBar progressBar;
    private TextView labelUnavailable;
    private ScrollView formContainer;
    private View overlay;
    private TextView uploadCounter;
    private ActionBarItemView saveButton;

    /**
     * Photo
     */
    private boolean pendingUpload = false;
    /**
     * Percentage from 0 to 100 computed in onProgress and shown by showUploadInfo.
     */
    private int uploadPendingPercent = 0;

    private ImageView vignettePhoto;
    private TextView vignettePictoCamera;
    /**
     * Consumed once: refreshPageComponents sets it to null before starting the crop, so later
     * refreshes do not crop the same image again.
     */
    private String vignetteToUpUrl;
    private ImageView coverPhoto;
    private TextView coverPictoCamera;
    private String coverToUpUrl;

    /**
     * Crop
     */
    private View cropImageContainer;
    private CropImageView cropImageView;
    private View cropImageButton;
    private View cropImageCancelButton;
    /**
     * Saved by the PhotoHelper callback before the camera opens. onActivityResult needs it because
     * the camera result is handled only through this value.
     */
    private Uri currentPhotoRequestUri;
    /**
     * The crop and upload callbacks read this field when they run, not when the process starts. It
     * decides the aspect ratio, the minimum size, the upload type parameter and which cached image
     * field is updated.
     */
    private UploadType currentUploadType = UploadType.VIGNETTE;

    /**
     * Form
     */
    private EditText titleInputView;
    private TextView summaryInputView;
    /**
     * Built from the trip's JSON only while it is null, so countries added or removed by the user
     * survive later calls to refreshPageComponents.
     */
    private List<Country> tripCountryList;
    private FlexboxLayout container;
    private LinearLayout addButton;
    private Switch privacyInput;
    private TextView webLinkLabel;

    private LinearLayout periodLayout;
    private Spinner inputMonthPeriodSpinner;
    private Spinner inputYearPeriodSpinner;
    private Spinner inputDurationDetailsPeriodSpinner;
    private EditText inputPeriodDuration;
    private LinearLayout preciseLayout;
    private TextView preciseStartValue;
    private TextView preciseEndValue;

    /**
     * Null until the crossroad list loads, so getCountryList returns null before that.
     */
    private List<Country> fullCountryList;

    /**
     * Either "start" or "end", set just before a picker opens so onDateSelected knows which field
     * to fill.
     */
    private String dateSelect;

    /**
     * Delete alert
     */
    private Button deleteTripItem;

    /**
     * Activity flow
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both redirect checks come before any view is bound, so a redirected activity returns
        // without a layout or a data load.
        if (redirectNotConnected()) {
            return;
        }
        if (redirectDeprecatedAppVersion()) {
            return;
        }
        Intent intent = getIntent();
        tripId = intent.getIntExtra(EXTRA_TRIP_ID, 0);
        vignetteToUpUrl = intent.getStringExtra(EXTRA_TRIP_VIGNETTE_URI);
        coverToUpUrl = intent.getStringExtra(EXTRA_TRIP_COVER_URI);
        // Removing the extras means a later getIntent call in this activity no longer sees the
        // image URIs. The values now live only in the two fields.
        intent.removeExtra(EXTRA_TRIP_VIGNETTE_URI);
        intent.removeExtra(EXTRA_TRIP_COVER_URI);
        // The views must be bound before loadData, because its callbacks end in
        // refreshPageComponents, which writes to them.
        prepareActivity();
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again, so every view field is replaced and must be re-bound by
        // refreshPageComponents. tripCountryList survives because it is only rebuilt when null.
        // Other user input is read from the old views and put back once the form is rebuilt.
        Bundle input = null;
        // Before the form is loaded the views hold nothing from the user, so only the rebuilt
        // defaults apply.
        if (isDataLoaded && trip != null) {
            input = new Bundle();
            input.putString("title", titleInputView.getText().toString());
            input.putString("summary", summaryInputView.getText().toString());
            input.putBoolean("private", privacyInput.isChecked());
            // The date mode is saved as the period layout's visibility, the same value
            // isPeriodDate reads.
            input.putBoolean("period", isPeriodDate());
            input.putInt("month", inputMonthPeriodSpinner.getSelectedItemPosition());
            input.putInt("year", inputYearPeriodSpinner.getSelectedItemPosition());
            input.putInt("durationDetails", inputDurationDetailsPeriodSpinner.getSelectedItemPosition());
            input.putString("duration", inputPeriodDuration.getText().toString());
            input.putCharSequence("start", preciseStartValue.getText());
            input.putInt("startColor", preciseStartValue.getCurrentTextColor());
            input.putCharSequence("end", preciseEndValue.getText());
            input.putInt("endColor", preciseEndValue.getCurrentTextColor());
        }
        prepareActivity();
        refreshPageComponents();
        if (input != null) {
            titleInputView.setText(input.getString("title"));
            summaryInputView.setText(input.getString("summary"));
            privacyInput.setChecked(input.getBoolean("private"));
            setDateMode(input.getBoolean("period") ? "period" : "precise");
            inputMonthPeriodSpinner.setSelection(input.getInt("month"));
            inputYearPeriodSpinner.setSelection(input.getInt("year"));
            inputDurationDetailsPeriodSpinner.setSelection(input.getInt("durationDetails"));
            inputPeriodDuration.setText(input.getString("duration"));
            preciseStartValue.setText(input.getCharSequence("start"));
            preciseStartValue.setTextColor(input.getInt("startColor"));
            preciseEndValue.setText(input.getCharSequence("end"));
            preciseEndValue.setTextColor(input.getInt("endColor"));
        }
        afterConfigurationChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save button is a custom action view, so its click listener calls save directly.
        // isDataLoaded sets its first enabled state, and refreshPageComponents updates it later if
        // the menu was created before the data loaded.
        saveButton = new ActionBarItemView(this);
        saveButton.setText(getString(R.string.common_button_save));
        saveButton.setTextMode(true);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        saveButton.setEnabled(isDataLoaded);

        menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, getString(R.string.common_button_save)).setActionView(saveButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ITEM_SAVE:
                save();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    /**
     * CountryListModifier implementation
     */
    @Override
    public List<Country> getCountryList() {
        // Returns null until loadData's crossroad callback has succeeded.
        return fullCountryList;
    }

    @Override
    public void onCountryChosen(Country country) {
        // Any entry with the same id is removed first with forceRefresh false, so picking a
        // country already listed moves it to the end instead of duplicating it. A single refresh
        // follows the add. For example, in the list [A, B], picking A again gives [B, A].
        removeCountry(country.id, false);
        tripCountryList.add(country);
        refreshCountryList();
    }

    /**
     * Methods
     */
    private void prepareActivity() {
        // Inflating the layout replaces every view. All view fields are bound again here, and only
        // the listeners that do not depend on the trip are attached. The rest are set in
        // refreshPageComponents.
        setContentView(R.layout.activity_publication_edition);

        this.formContainer = (ScrollView) this.findViewById(R.id.publication_edition_form_container);
        this.labelUnavailable = (TextView) this.findViewById(R.id.publication_edition_label_unavailable);
        this.progressBar = (ProgressBar) this.findViewById(R.id.publication_edition_progress_bar);
        this.overlay = this.findViewById(R.id.publication_edition_overlay);
        this.uploadCounter = (TextView) this.findViewById(R.id.publication_edition_upload_counter);

        this.vignettePhoto = (ImageView) this.findViewById(R.id.publication_edition_photo_vignette);
        this.vignettePictoCamera = (TextView) this.findViewById(R.id.publication_edition_vignette_picto_camera);
        this.coverPhoto = (ImageView) this.findViewById(R.id.publication_edition_photo_cover);
        this.coverPictoCamera = (TextView) this.findViewById(R.id.publication_edition_cover_picto_camera);

        this.cropImageContainer = this.findViewById(R.id.publication_edition_crop_image_container);
        this.cropImageView = (CropImageView) this.findViewById(R.id.publication_edition_crop_image);
        this.cropImageButton = this.findViewById(R.id.publication_edition_crop_image_button);
        this.cropImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop runs asynchronously, and its result is delivered to the listener
                // registered in startCropProcessFromUri.
                cropImageView.getCroppedImageAsync();
            }
        });
        this.cropImageCancelButton = this.findViewById(R.id.publication_edition_crop_image_cancel_button);
        this.cropImageCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops the bitmap and hides the cropper without uploading anything.
                cropImageView.setImageBitmap(null);
                cropImageContainer.setVisibility(View.GONE);
            }
        });

        this.container = (FlexboxLayout) this.findViewById(R.id.publication_edition_country_container);
        this.addButton = (LinearLayout) this.findViewById(R.id.publication_edition_country_button_add);

        this.titleInputView = (EditText) this.findViewById(R.id.publication_edition_title);
        this.summaryInputView = (EditText) this.findViewById(R.id.publication_edition_summary);

        this.periodLayout = (LinearLayout) this.findViewById(R.id.publication_dates_period_layout);
        this.inputMonthPeriodSpinner = (Spinner) this.findViewById(R.id.publication_dates_spinner_period_month);
        this.inputYearPeriodSpinner = (Spinner) this.findViewById(R.id.publication_dates_spinner_period_year);
        this.inputDurationDetailsPeriodSpinner = (Spinner) this.findViewById(R.id.publication_dates_spinner_period_duration_details);
        this.inputPeriodDuration = (EditText) this.findViewById(R.id.publication_dates_input_period_duration);

        this.preciseLayout = (LinearLayout) this.findViewById(R.id.publication_dates_precise_layout);
        this.preciseStartValue = (TextView) this.findViewById(R.id.start_value);
        View preciseStartValueBlank = this.findViewById(R.id.start_value_blank);
        View preciseStartValueIcon = this.findViewById(R.id.start_value_ico);
        this.preciseEndValue = (TextView) this.findViewById(R.id.end_value);
        View preciseEndValueBlank = this.findViewById(R.id.end_value_blank);
        View preciseEndValueIcon = this.findViewById(R.id.end_value_ico);

        // The value text, the blank area and the icon all open the same picker, so any of the
        // three can be tapped.
        this.preciseStartValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        preciseStartValueBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        preciseStartValueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });

        this.preciseEndValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });
        preciseEndValueBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });
        preciseEndValueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });

        this.privacyInput = (Switch) this.findViewById(R.id.publication_edition_switch_privacy);

        this.webLinkLabel = (TextView) this.findViewById(R.id.publication_edition_label_web_link);
        this.deleteTripItem = (Button) findViewById(R.id.publication_edition_item_delete);

        prepareToolBar(R.id.publication_edition_toolbar, true, getString(R.string.trip_edition_title), null, 0);
    }

    private void loadData() {
        // The trip is refreshed into the local cache first, and the success path then reads it
        // back from CacheDatabaseHelper rather than from a response.
        TripDataHelper.updateDataForTrip(this, tripId, new AfterCacheUpdate() {
            @Override
            public void succeeded() {
                trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
                // checkTripStatus has already navigated away when it returns false, so nothing
                // else may touch the form.
                if (!checkTripStatus()) {
                    return;
                }
                cleanOldDrafts(trip);

                // The country list is fetched only after the trip passes its checks. A failure
                // here also marks the page unavailable, even though the trip itself loaded.
                LocationHelper.getCrossroadList(PublicationEditionActivity.this, new AfterGetCrossroad() {
                    @Override
                    public void succeeded(List<Crossroad> crossroads) {
                        fullCountryList = LocationHelper.transformCrossroadsToCountriesList(crossroads);
                        // Must be set before refreshPageComponents so the save button is enabled
                        // during that same refresh.
                        isDataLoaded = true;
                        refreshPageComponents();
                    }
                    @Override
                    public void failed() {
                        isUnavailable = true;
                        refreshPageComponents();
                    }
                });
            }

            @Override
            public void failed(int reason) {
                isUnavailable = true;
                refreshPageComponents();
            }
        }, true);
    }

    /**
     * Shows one of three states: unavailable, the filled form when a trip is present, or no change
     * while neither is set yet. It is called again after configuration changes, so every step here
     * must be safe to repeat.
     */
    private void refreshPageComponents() {
        if (isUnavailable) {
            progressBar.setVisibility(View.GONE);
            labelUnavailable.setVisibility(View.VISIBLE);
            formContainer.setVisibility(View.GONE);
        } else if (trip != null) {
            progressBar.setVisibility(View.GONE);
            labelUnavailable.setVisibility(View.GONE);
            formContainer.setVisibility(View.VISIBLE);
            // saveButton stays null until onCreateOptionsMenu has run.
            if (saveButton != null) {
                saveButton.setEnabled(isDataLoaded);
            }
            // After the layout is rebuilt, this restores the overlay and percentage of an upload
            // still in progress.
            if (pendingUpload) {
                showOverlay();
                showUploadInfo();
            } else {
                hideOverlay();
                hideUploadInfo();
            }
            View.OnClickListener vignetteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentUploadType = UploadType.VIGNETTE;
                    addImage();
                }
            };
            vignettePhoto.setOnClickListener(vignetteClickListener);
            vignettePictoCamera.setOnClickListener(vignetteClickListener);
            refreshVignetteSection();
            View.OnClickListener coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentUploadType = UploadType.COVER;
                    addImage();
                }
            };
            coverPhoto.setOnClickListener(coverClickListener);
            coverPictoCamera.setOnClickListener(coverClickListener);
            refreshCoverSection();

            // Title and summary are always reset from the cached trip. onConfigurationChanged puts
            // the user's unsaved text back after this call.
            titleInputView.setText(trip.title);
            summaryInputView.setText(trip.summary);

            // Prepare country list
            try {
                if (tripCountryList == null) {
                    tripCountryList = LocationHelper.extractCountryList(trip.getJSONArrayCountryList());
                }
            } catch (JSONException e) {
                ErrorHelper.warning(e);
                Misc.longPopup(PublicationEditionActivity.this, R.string.common_error_message_internal);
                onBackPressed();
                return;
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prevents showing a dialog fragment while the activity is finishing.
                    if (!isFinishing()) {
                        CountrySelectorDialogFragment dialogFrag = new CountrySelectorDialogFragment();
                        dialogFrag.show(getSupportFragmentManager(), "CountryDialogFragment");
                    }
                }
            });
            refreshCountryList();

            // The spaces pad the labels drawn inside the switch. The unchecked side reads public
            // and the checked side reads private, which matches getSelectedPrivacy.
            privacyInput.setTextOff("   " + getString(R.string.new_trip_label_public).toLowerCase() + "   ");
            privacyInput.setTextOn("   " + getString(R.string.new_trip_label_private).toLowerCase() + "   ");
            Font.loadFont(privacyInput, "fonts/Roboto Slab regular.ttf");
            if (trip.isPrivate()) {
                privacyInput.setChecked(true);
            } else {
                privacyInput.setChecked(false);
            }

            // Period mode is the default. The code switches to precise mode only below, and only
            // when both the start and end dates split into three parts.
            setDateMode("period"); //default
            prepareSpinners();
            int yearNow = DateHelper.getYearNow();
            // initSpinnersWithValues subtracts one from the month to get a spinner index, so the
            // month passed in must be 1 to 12, like the months parsed from monthStartedAt.
            int monthNow = DateHelper.getMonthNow() + 1;

            if (trip.monthStartedAt != null && !trip.monthStartedAt.isEmpty()) {
                // Splitting on "-" gives year, month and day. For month "12",
                // initSpinnersWithValues selects month index 11. A part that fails to parse falls
                // back to the current year or month. The duration is restored only when at least
                // two parts exist.
                String[] date = Misc.explode(trip.monthStartedAt, "-"); //2015-12-01
                if (date.length > 1) {
                    initSpinnersWithValues(Misc.parseInt(date[0], yearNow), Misc.parseInt(date[1], monthNow));
                    inputPeriodDuration.setText(trip.duration);
                } else {
                    initSpinnersWithValues(yearNow, monthNow);
                }
            } else {
                initSpinnersWithValues(yearNow, monthNow);
            }

            if (trip.startedAt != null && !trip.startedAt.isEmpty()) {
                String[] date = Misc.explode(trip.startedAt, "-"); //2015-12-30
                if (date.length > 2) {
                    // A part that fails to parse becomes -1, which makes setStartDate or
                    // setEndDate leave that field as it was.
                    setStartDate(Misc.parseInt(date[0], -1), Misc.parseInt(date[1], -1), Misc.parseInt(date[2], -1));

                    if (trip.endedAt != null && !trip.endedAt.isEmpty()) {
                        date = Misc.explode(trip.endedAt, "-"); //2015-12-30
                        if (date.length > 2) {
                            setEndDate(Misc.parseInt(date[0], -1), Misc.parseInt(date[1], -1), Misc.parseInt(date[2], -1));
                            setDateMode("precise");
                        }
                    }
                }
            }

            deleteTripItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmation();
                }
            });

            final String fullTripUrl = AsyncRestClient.buildUrl(trip.realUrl);
            // The scheme is stripped only for display. A tap still opens the full URL with its
            // scheme.
            webLinkLabel.setText(fullTripUrl.replace("http://", "").replace("https://", ""));
            webLinkLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.goToExternalLink(fullTripUrl, PublicationEditionActivity.this);
                }
            });

            // At most one pending image starts per refresh, and the vignette is checked first.
            // Each field is cleared before cropping, so a later refresh does not start the same
            // crop again.
            if (vignetteToUpUrl != null && !vignetteToUpUrl.isEmpty()) {
                Uri uriToCrop = Uri.parse(vignetteToUpUrl.trim());
                vignetteToUpUrl = null;
                currentUploadType = UploadType.VIGNETTE;
                startCropProcessFromUri(uriToCrop);
            } else if (coverToUpUrl != null && !coverToUpUrl.isEmpty()) {
                Uri uriToCrop = Uri.parse(coverToUpUrl.trim());
                coverToUpUrl = null;
                currentUploadType = UploadType.COVER;
                startCropProcessFromUri(uriToCrop);
            }
        }
    }

    /**
     * An unknown mode changes nothing. The visibility set here is the only record of the date
     * mode, since isPeriodDate and save both read it back from periodLayout.
     */
    private void setDateMode(String mode) {
        switch (mode) {
            case "period" :
                periodLayout.setVisibility(View.VISIBLE);
                preciseLayout.setVisibility(View.GONE);
                break;

            case "precise" :
                preciseLayout.setVisibility(View.VISIBLE);
                periodLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void showDeleteConfirmation() {
        // Deletion runs only after the user confirms in the popup.
        Misc.showConfirm(this, getString(R.string.trip_edition_delete_trip_popup_title), getString(R.string.popup_delete_trip_content), new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                deleteTrip();
            }
        });
    }

    private void deleteTrip() {
        RequestParams params = new RequestParams();
        params.put("publication", trip.id);
        AsyncRestClient.getInstance().post(PublicationEditionActivity.this, "paper/trip:doDelete", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // A missing or invalid stillVisible key counts as true, so the safer outcome
                // applies. The cached trip is kept and marked deleted instead of being removed.
                boolean stillVisible;
                try {
                    stillVisible = response.getBoolean("stillVisible");
                } catch (JSONException e) {
                    ErrorHelper.warning(e);
                    stillVisible = true;
                }
                if (stillVisible) {
                    CacheDatabaseHelper.getInstance().updateTrip(trip.id,"status", "deleted");
                    CacheDatabaseHelper.getInstance().updateTrip(trip.id, "deletedAt", null);
                    // When the trip is still visible, it stays in the cache with status "deleted"
                    // and a null deletedAt. When it is not, its row is removed. Either way finish
                    // closes this screen after navigating.
                    goTimeline(trip.id, true);
                } else {
                    CacheDatabaseHelper.getInstance().deleteTripById(trip.id);
                    Misc.shortPopup(PublicationEditionActivity.this, R.string.common_message_trip_deleted);
                    goTimeline();
                }
                finish();
            }
        });
    }

    public String getSelectedPrivacy() {
        if (privacyInput.isChecked()) {
            return "private";
        } else {
            return "public";
        }
    }

    private void save() {
        // Disabling the button blocks a second request while one is pending. onFinish enables it
        // again whether the call succeeded or failed.
        saveButton.setEnabled(false);

        final String title = titleInputView.getText().toString();
        final String summary = summaryInputView.getText().toString();
        final boolean isPeriodDate = isPeriodDate();
        String privacy = getSelectedPrivacy();

        String monthStartedAt;
        int duration = 0;
        String startedAt = "";
        String endedAt = "";

        RequestParams params = new RequestParams();
        params.put("publication", tripId);
        params.put("structure", "trip");
        params.put("title", title);
        params.put("summary", summary);
        // The ids come from a HashSet, so they are sent without duplicates and in no guaranteed
        // order.
        params.put("countries[]", getSelectedCountryIdSet());
        params.put("private", privacy);
        params.put("action", "update-app");
        if (isPeriodDate) {
            // Spinner positions are zero-based, so the month is position plus one and is
            // zero-padded. For example, position 2 with year Y gives month 3 and monthStartedAt
            // "Y-03-01". An empty or non-numeric duration is sent as 0.
            int month = inputMonthPeriodSpinner.getSelectedItemPosition() + 1;
            String year = inputYearPeriodSpinner.getSelectedItem().toString();
            duration = Misc.parseInt(inputPeriodDuration.getText().toString(), 0);
            monthStartedAt = year + "-" + (month < 10 ? "0" : "") + month + "-" + "01";
            params.put("dateChoice", "month");
            params.put("monthStartedAtMonth", month);
            params.put("monthStartedAtYear", year);
            params.put("duration", duration);
            params.put("durationDetails", getPeriodDetail());
        } else {
            monthStartedAt = "";
            // Each displayed value is reversed into server order. Text that does not split into
            // three parts on "/" is sent as an empty string.
            startedAt = reverseDateAsParameter(preciseStartValue.getText().toString());
            endedAt = reverseDateAsParameter(preciseEndValue.getText().toString());
            params.put("dateChoice", "date");
            params.put("startedAt", startedAt);
            params.put("endedAt", endedAt);
        }

        // Final copies let the response callback write the same values to the cache that were
        // sent.
        final String finalMonthStartedAt = monthStartedAt;
        final int finalDuration = duration;
        final String finalStartedAt = startedAt;
        final String finalEndedAt = endedAt;
        AsyncRestClient.getInstance().post(this, "paper/open:doUpdate", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The cache changes only after the server accepts the update. The country list is
                // taken from the response's ePublication rather than from the local selection.
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "title", title);
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "summary", summary);

                JSONObject ePublication = response.getJSONObject("ePublication");
                JSONArray countryList = ePublication.getJSONArray("countryList");
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "countryList", countryList.toString());

                if (isPeriodDate) {
                    TripDataHelper.setTripPeriodDate(tripId, finalMonthStartedAt, finalDuration);
                } else {
                    TripDataHelper.setTripPreciseDate(tripId, finalStartedAt, finalEndedAt);
                }

                ContentValues values = new ContentValues();
                // Privacy is read from the switch again when the response arrives, not captured
                // when save started.
                values.put("private", privacyInput.isChecked());


                CacheDatabaseHelper.getInstance().updateTrip(tripId, values);
                Misc.shortPopup(PublicationEditionActivity.this, R.string.publication_edition_message_save);
                onBackPressed();
            }
            @Override
            public void onFinish() {
                // Runs after both success and failure.
                saveButton.setEnabled(true);
            }
        });
    }

    public boolean checkTripStatus() {
        // A missing trip, a deleted trip, a trip by another author or an article all send the user
        // home. Callers must stop when this returns false.
        if (trip == null || trip.isStatusDeleted() || trip.authorId != UserHelper.getId(this) || trip.isArticle()) {
            Navigation.handleInternalHome(this);
            return false;
        }
        return true;
    }

    private void cleanOldDrafts(Trip trip) {
        // Local drafts are removed only once the trip is published.
        if (trip.isStatusPublished()) {
            DraftDatabaseHelper.getInstance().deleteDraftByTrip(trip.id);
        }
    }

    private void showOverlay() {
        // The progress bar is shown and hidden together with the overlay, so hideOverlay also
        // removes the progress bar.
        overlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showUploadInfo() {
        // Shows the value last stored by onProgress.
        uploadCounter.setText(Misc.percent(this, uploadPendingPercent));
        uploadCounter.setVisibility(View.VISIBLE);
    }

    private void hideUploadInfo() {
        uploadCounter.setVisibility(View.GONE);
    }



    /**
     * Only the first match is removed. The break is needed because removing from the list during
     * the for-each would make the next iteration throw a ConcurrentModificationException.
     * forceRefresh is false when the caller redraws the tags itself.
     */
    private void removeCountry(int countryId, boolean forceRefresh) {
        if (tripCountryList != null) {
            for (Country country : tripCountryList) {
                if (country.id == countryId) {
                    tripCountryList.remove(country);
                    break;
                }
            }
        }
        if (forceRefresh) {
            refreshCountryList();
        }
    }

    private void refreshCountryList() {
        // All tags are rebuilt each time from tripCountryList, so the list is the only source of
        // what is shown.
        container.removeAllViews();
        if (tripCountryList != null) {
            for (final Country country : tripCountryList) {
                TagView tv = new TagView(this);
                tv.setLabel(country.name);
                tv.setTag(country.id);
                tv.setButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The remove button drops the country and redraws the tags immediately.
                        removeCountry(country.id, true);
                    }
                });
                tv.setLabelColor(R.color.white);
                tv.setBackgroundResource(R.drawable.label_grey_dark);
                container.addView(tv);
            }
            // The add button hides once 10 countries are listed. For example, 9 countries keep it
            // visible and 10 hide it. A null list leaves its visibility unchanged.
            if (tripCountryList.size() < 10) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
        }
    }

    private Set<Integer> getSelectedCountryIdSet() {
        Set<Integer> idSet = new HashSet<>();
        if (tripCountryList != null) {
            for (Country country : tripCountryList) {
                idSet.add(country.id);
            }
        }
        return idSet;
    }

    private void prepareSpinners() {
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this, R.array.bubble_array_months, R.layout.view_spinner_item_grey_dark);
        monthAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey_dark);
        inputMonthPeriodSpinner.setAdapter(monthAdapter);

        int yearNow = DateHelper.getYearNow();
        List<String> yearList = new ArrayList<>();
        // Builds 53 years in descending order, from two years ahead down to 50 years back, so
        // position 0 is the current year plus two.
        for (int i = yearNow + 2; i >= yearNow - 50; i--) {
            yearList.add(String.valueOf(i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_item_grey_dark, yearList);
        yearAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey_dark);
        inputYearPeriodSpinner.setAdapter(yearAdapter);

        ArrayAdapter<CharSequence> durationDetailsAdapter = ArrayAdapter.createFromResource(this, R.array.publication_dates_duration_details, R.layout.view_spinner_item_grey_dark);
        durationDetailsAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey_dark);
        inputDurationDetailsPeriodSpinner.setAdapter(durationDetailsAdapter);
    }

    /**
     * A month of 0 or less, or a year of 0 or less, leaves that spinner as it is. For example,
     * with the current year Y, year Y gives index 2 and year Y-50 gives index 52. Years outside
     * the list are ignored because their index falls out of range.
     */
    private void initSpinnersWithValues(int year, int month) {
        if (month > 0) {
            inputMonthPeriodSpinner.setSelection(month - 1);
        }
        if (year > 0) {
            // Years are listed in descending order, starting two years from now
            int yearIndex = (DateHelper.getYearNow() + 2) - year;
            if (yearIndex >= 0 && yearIndex < inputYearPeriodSpinner.getCount()) {
                inputYearPeriodSpinner.setSelection(yearIndex);
            }
        }
        // Position 0 is sent as "day" by getPeriodDetail.
        inputDurationDetailsPeriodSpinner.setSelection(0);
    }

    /**
     * Splits a displayed date on "/" and joins the first three parts in reverse order with "-", so
     * "DD/MM/YYYY" becomes "YYYY-MM-DD". Any parts after the third are dropped, and fewer than
     * three parts give "".
     */
    private String reverseDateAsParameter(String date) {
        String[] dateArray = Misc.explode(date, "/");
        if (dateArray.length > 2) {
            return dateArray[2].trim() + "-" + dateArray[1].trim() + "-" + dateArray[0].trim();
        }
        return "";
    }

    private boolean isPeriodDate() {
        return periodLayout.getVisibility() == View.VISIBLE;
    }

    private String getPeriodDetail() {
        // Any position other than 0 is sent as "week".
        if (inputDurationDetailsPeriodSpinner.getSelectedItemPosition() == 0) {
            return "day";
        } else {
            return "week";
        }
    }

    private void showStartDatePicker() {
        if (!isFinishing()) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            // dateSelect must be set before the picker shows, because onDateSelected relies on it
            // to route the result.
            this.dateSelect = "start";

            // The picker starts from the trip's saved start date, not from the date on screen. The
            // triplet is passed in reverse order, with the middle value plus one.
            Triplet<Integer, Integer, Integer> dateTriplet = DateHelper.getDayMonthYearFromSQLOrDefault(trip.startedAt);
            datePickerFragment.setDate(dateTriplet.third, dateTriplet.second + 1, dateTriplet.first);
            datePickerFragment.show(getSupportFragmentManager(), "startDatePicker");
        }
    }

    private void showEndDatePicker() {
        if (!isFinishing()) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            this.dateSelect = "end";

            // Seeded from the saved end date in the same way as the start picker.
            Triplet<Integer, Integer, Integer> dateTriplet = DateHelper.getDayMonthYearFromSQLOrDefault(trip.endedAt);
            datePickerFragment.setDate(dateTriplet.third, dateTriplet.second + 1, dateTriplet.first);
            datePickerFragment.show(getSupportFragmentManager(), "endDatePicker");
        }
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // A null or unknown dateSelect ignores the picked date.
        if (this.dateSelect != null) {
            switch (this.dateSelect) {
                case "start":
                    setStartDate(year, month, day);
                    break;
                case "end":
                    setEndDate(year, month, day);
                    break;
            }
        }
    }

    private void setStartDate(int year, int month, int day) {
        // A -1 in any part skips the update. Changing the text color also marks the field as
        // filled, and onConfigurationChanged saves and restores that color.
        if (year > -1 && month > -1 && day > -1) {
            preciseStartValue.setText(DateHelper.buildDisplayDate(year, month, day));
            preciseStartValue.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        }
    }

    private void setEndDate(int year, int month, int day) {
        if (year > -1 && month > -1 && day > -1) {
            preciseEndValue.setText(DateHelper.buildDisplayDate(year, month, day));
            preciseEndValue.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        }
    }

    public void addImage() {
        // When permission is missing, the request result arrives in onRequestPermissionsResult,
        // which starts the same process.
        if (Permission.checkAndAskStoragePermissions(this)) {
            startAddImageProcess();
        }
    }

    private void startAddImageProcess() {
        // Only a camera request reports a URI through savePhotoFileUri. A gallery pick is read
        // from the result intent instead.
        PhotoHelper.startProcess(this, false, new PhotoHelper.PreUploadCallBack() {
            @Override
            public void savePhotoFileUri(Uri uri) {
                currentPhotoRequestUri = uri;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 proceeds only when at least two results came back and the first
                // two are both granted. Any other request code goes to the superclass.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startAddImageProcess();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Both kinds of success end in
        // startCropProcessFromUri.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PhotoHelper.ACTION_SELECT_FILE:
                    startCropProcessFromUri(PhotoHelper.extractSingleUriFromIntent(getApplicationContext(), data));
                    break;
                case PhotoHelper.ACTION_REQUEST_CAMERA: // camera request
                    if (currentPhotoRequestUri == null) {
                        ErrorHelper.notice("Uri was not properly saved before camera request.");
                    } else {
                        startCropProcessFromUri(currentPhotoRequestUri);
                    }
                    break;
            }
        }
    }

    private void startCropProcessFromUri(Uri uri) {
        if (uri != null) {
            // Loads the image asynchronously with the overlay shown. Every outcome hides the
            // overlay again, and a load failure or cancel shows an error popup.
            PhotoHelper.getBitmapFromUriAsync(uri.toString(), 0, 0, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    showOverlay();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Misc.longPopup(PublicationEditionActivity.this, R.string.error_image_loader_failed);
                    hideOverlay();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    hideOverlay();

                    int bitmapHeight = loadedImage.getHeight();
                    int bitmapWidth = loadedImage.getWidth();
                    int minWidth;
                    int minHeight;
                    // The minimum size matches the fixed aspect ratio: 1000 by 1000 at 1:1 for a
                    // vignette, and 2000 by 600 at 20:6 for a cover.
                    switch (currentUploadType) {
                        case VIGNETTE:
                            minWidth = 1000;
                            minHeight = 1000;
                            cropImageView.setAspectRatio(1, 1);
                            break;
                        case COVER:
                            minWidth = 2000;
                            minHeight = 600;
                            cropImageView.setAspectRatio(20, 6);
                            break;
                        default:
                            ErrorHelper.notice("Can't get currentUploadType");
                            return;
                    }
                    // A bitmap smaller than the minimum in either dimension is rejected with a
                    // popup that states the size. For example, a 1800 by 900 cover fails because
                    // 1800 is under 2000. Only a bitmap reported as 0 by 0 skips this check.
                    if ((bitmapHeight < minHeight || bitmapWidth < minWidth) && (bitmapHeight != 0 || bitmapWidth != 0)) {
                        Map<String, String> values = new HashMap<>();
                        values.put("width", String.valueOf(minWidth));
                        values.put("height", String.valueOf(minHeight));
                        String sizeInformation = Lang.t(getString(R.string.common_image_min_size), values);
                        Misc.longPopup(PublicationEditionActivity.this, sizeInformation);
                        return;
                    }
                    // Setting the minimum crop size keeps any crop the user picks at or above the
                    // upload minimum.
                    cropImageView.setMinCropResultSize(minWidth, minHeight);

                    cropImageContainer.setVisibility(View.VISIBLE);
                    cropImageView.setImageBitmap(loadedImage);
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAutoZoomEnabled(false);
                    // The listener is replaced on every load, so a completed crop always uploads
                    // with the current upload type.
                    cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
                        @Override
                        public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                            cropImageContainer.setVisibility(View.GONE);
                            uploadBitmap(result.getBitmap());
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Misc.longPopup(PublicationEditionActivity.this, R.string.error_image_loader_failed);
                    hideOverlay();
                }
            });
        } else {
            Misc.longPopup(PublicationEditionActivity.this, R.string.error_image_loader_failed);
        }
    }

    private void uploadBitmap(Bitmap bitmap) {
        // The upload works from a temporary file. If that file cannot be created, only an error
        // popup is shown.
        final PhotoHelper.TmpFileInfo tmpFileInfo = PhotoHelper.createTmpFileInfoFromBitmap(this, bitmap);
        if (tmpFileInfo != null) {
            showOverlay();
            // pendingUpload lets refreshPageComponents restore the overlay if the layout is
            // rebuilt mid-upload. Every end callback clears it.
            pendingUpload = true;
            PhotoHelper.uploadFile(this, tmpFileInfo.filePath, true, new PhotoHelper.UploaderCallBack() {
                @Override
                public void fillRequestParams(RequestParams requestParams, String filePath) {
                    requestParams.put("id", tripId);
                    // The request uses the upload type read at send time, so vignette and cover go
                    // to different server types.
                    requestParams.put("bounds", PhotoHelper.determineViewBoundsFromFilePath(0, 0));
                    switch (currentUploadType) {
                        case VIGNETTE:
                            requestParams.put("type", "vignette-trip");
                            break;
                        case COVER:
                            requestParams.put("type", "cover-trip");
                            break;
                    }
                }

                @Override
                public void onUploadCancelledByNoNetwork() {
                    Misc.longPopup(PublicationEditionActivity.this, R.string.common_error_message_photo_upload_fail_by_no_network_strict);
                    pendingUpload = false;
                    hideOverlay();
                    hideUploadInfo();
                }

                @Override
                public void onUploadCancelledByError() {
                    Misc.longPopup(PublicationEditionActivity.this, R.string.common_error_message_photo_upload_fail_by_error);
                    pendingUpload = false;
                    hideOverlay();
                    hideUploadInfo();
                }

                @Override
                public void onSuccess(int height, int width, String color, String hash, String url, String version) {
                    pendingUpload = false;
                    hideOverlay();
                    hideUploadInfo();
                    // Stores the returned URL and color in the cache for the image just uploaded,
                    // then reloads the trip so both image views show it.
                    switch (currentUploadType) {
                        case VIGNETTE :
                            TripDataHelper.setTripVignette(tripId, url, color);
                            break;
                        case COVER :
                            TripDataHelper.setTripCover(tripId, url, color);
                            break;
                    }
                    Misc.shortPopup(PublicationEditionActivity.this, R.string.common_message_photo_upload_success);
                    forceRefreshVignetteAndCoverAfterUpload();
                }

                @Override
                public void onProgress(long uploadedSize, long totalSize) {
                    // The check keeps a total of zero from causing a division by zero. The
                    // multiply happens in long before the cast. For example, 512 of 2048 bytes
                    // gives 25 percent.
                    if (totalSize > 1) {
                        uploadPendingPercent = (int) (uploadedSize * 100 / totalSize);
                        showOverlay();
                        showUploadInfo();
                    }
                }
            }, null);
        } else {
            Misc.longPopup(PublicationEditionActivity.this, R.string.error_image_loader_failed);
        }
    }

    private void forceRefreshVignetteAndCoverAfterUpload() {
        // The trip is read again from the cache so the new image URL is used. A failed status
        // check navigates away instead of refreshing.
        trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
        if (!checkTripStatus()) {
            return;
        }
        refreshVignetteSection();
        refreshCoverSection();
    }

    private void refreshVignetteSection() {
        String vignetteUrl = trip.vignetteUrl;
        if (vignetteUrl != null && !vignetteUrl.isEmpty()) {
            // Tablets request a 1500 by 1500 image and other devices a 750 by 750 image. With no
            // URL, the view shows only the stored color, and the icon changes to add.
            if (Device.isTablet(this)) {
                vignetteUrl = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(vignetteUrl), "1500x1500");
            } else {
                vignetteUrl = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(vignetteUrl), "750x750");
            }
            ImageHelper.displayWithColorOnFail(vignetteUrl, vignettePhoto, trip.vignetteColor);
            vignettePictoCamera.setText(getString(R.string.common_material_ico_camera));
        } else {
            ImageHelper.prepareViewWithBackgroundColor(trip.vignetteColor, vignettePhoto);
            vignettePictoCamera.setText(getString(R.string.common_material_ico_camera_add));
        }
    }

    private void refreshCoverSection() {
        String coverUrl = trip.coverUrl;
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // The cover uses the same resize call and square sizes as the vignette. Without a URL
            // it falls back to the stored cover color.
            if (Device.isTablet(this)) {
                coverUrl = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(coverUrl), "1500x1500");
            } else {
                coverUrl = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(coverUrl), "750x750");
            }
            ImageHelper.displayWithColorOnFail(coverUrl, coverPhoto, trip.coverColor);
            coverPictoCamera.setText(getString(R.string.common_material_ico_camera));
        } else {
            ImageHelper.prepareViewWithBackgroundColor(trip.coverColor, coverPhoto);
            coverPictoCamera.setText(getString(R.string.common_material_ico_camera_add));
        }
    }

    /**
     * Chosen by which image view was tapped or which extra was supplied, and stored in
     * currentUploadType.
     */
    private enum UploadType {
        VIGNETTE,
        COVER
    }
}

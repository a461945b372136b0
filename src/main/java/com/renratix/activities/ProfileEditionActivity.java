/*
 * Lets the current user edit their profile: it loads the user with their chosen countries, places
 * and email, fills a form, and posts the edited fields back before returning to the profile.
 * onCreate binds the views through prepareActivity and then starts loadDataFromUser, whose
 * callback stores the user, both lists and the email in fields that refreshPageComponents copies
 * into the form; a configuration change rebinds the views and runs refreshPageComponents again
 * from those same fields. Avatar changes run on their own path: a camera or gallery picture comes
 * back through onActivityResult, is checked against a 400 pixel minimum, cropped to an oval,
 * uploaded with progress shown on an overlay, and written to the cached user. Country and place
 * tags are edited in memory through dialog callbacks that replace any entry with the same id. save
 * sends every form field plus the two id sets in one request, then copies them into the cached
 * user.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.fragments.CountrySelectorDialogFragment;
import com.renratix.fragments.DatePickerFragment;
import com.renratix.fragments.LocationDialogFragment;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.LocationHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Permission;
import com.renratix.helpers.PhotoHelper;
import com.renratix.helpers.UserDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterGetCountry;
import com.renratix.interfaces.AfterUserUpdate;
import com.renratix.interfaces.CountryListModifier;
import com.renratix.interfaces.DatePickerListener;
import com.renratix.interfaces.LocationSelectorHandler;
import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.TripLight;
import com.renratix.models.User;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.AvatarView;
import com.renratix.view.TagView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditionActivity extends CommonActivity
        implements CountryListModifier, LocationSelectorHandler, DatePickerListener {

    /**
     * Intent extra key; when true the tutorial text is shown and the toolbar gets a "later" button
     * that leaves through resetToProfile.
     */
    public static final String ARG_MENU_TUTORIAL = "tutorial";

    /**
     * Separates year, month and day in the stored birthdate, for example "1990-05-12";
     * getBirthdateForForm writes with it and refreshPageComponents splits on it.
     */
    private static final String SEPARATOR_DATABASE = "-";
    /**
     * Separator of the displayed birthdate; showDatePickerDialog and getBirthdateForForm split the
     * display text on it and read the parts as day, month, year.
     */
    private static final String SEPARATOR_DISPLAY = " / ";

    /**
     * Id of the single action-bar item; onOptionsItemSelected matches it to call save.
     */
    private static final int MENU_ITEM_SAVE = 0;
    /**
     * Set when loading the user fails; refreshPageComponents then shows only the unavailable
     * label, including after a layout rebuild.
     */
    private boolean isUnavailable = false;
    private int profileUserId;
    private User user;
    /**
     * Becomes true once the user callback succeeds; the save button stays disabled until then,
     * whichever of the menu and the data is ready first.
     */
    private boolean isDataLoaded = false;

    // Data
    private List<Country> countryList;
    /**
     * Every selectable country, fetched on the first add-country tap and reused afterwards; null
     * until that fetch succeeds. countryList holds only the user's chosen countries.
     */
    private List<Country> fullCountryList;
    /**
     * The user's chosen places, edited in memory by onLocationChosen and removePlace and sent to
     * the server only by save.
     */
    private List<Place> placeList;
    /**
     * Email from the user load; null or empty shows the default label on the email button instead.
     */
    private String retrievedEmail;

    // Containers
    private ScrollView formContainer;
    private TextView tutorial;

    // Avatar
    private AvatarView avatar;
    private TextView pictoCamera;
    /**
     * File Uri handed over by PhotoHelper before the photo flow starts; onActivityResult reads the
     * camera photo from it rather than from the returned intent.
     */
    private Uri currentPhotoRequestUri;
    /**
     * True while an avatar upload runs; refreshPageComponents reads it so the overlay and
     * percentage come back after a layout rebuild.
     */
    private boolean pendingUpload = false;
    /**
     * Last upload progress as a whole percentage from 0 to 100, shown by showUploadInfo.
     */
    private int uploadPendingPercent = 0;

    // Overlays
    private TextView labelUnavailable;
    private ProgressBar progressBar;
    private View overlay;
    private TextView uploadCounter;

    // Crop Image
    private View cropImageContainer;
    private CropImageView cropImageView;
    private View cropImageButton;
    private View cropImageCancelButton;

    // Form components
    private TextView login;
    private EditText fullName;
    private EditText bio;
    private TextView birthdateDisplayView;
    private EditText place;
    private Spinner genderSpinner;
    private FlexboxLayout countryContainer;
    private FlexboxLayout placeContainer;

    // Other
    private TextView emailButton;
    private TextView version;

    // Action bar
    private ActionBarItemView saveButton;

    // Misc
    private boolean displayTutorial;

    /**
     * Either redirect returns before any view is bound or data requested, so nothing else here
     * runs for a disconnected user or an outdated app version. prepareActivity must run before
     * loadDataFromUser, whose callback writes into the views it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectNotConnected()) {
            return;
        }
        if (redirectDeprecatedAppVersion()) {
            return;
        }

        // Get userId
        profileUserId = UserHelper.getId(this);
        // Read before prepareActivity, which chooses the toolbar setup from it.
        displayTutorial = getIntent().getBooleanExtra(ARG_MENU_TUTORIAL, false);

        prepareActivity();
        loadDataFromUser();
    }

    /**
     * prepareActivity calls setContentView again, which replaces every view, so the form is
     * refilled from the stored user; text typed but not saved in the name, bio, place, date and
     * gender fields is replaced by the stored values, while country and place tags keep their
     * in-memory edits.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        prepareActivity();
        refreshPageComponents();
        afterConfigurationChanged();
    }

    /**
     * Builds the save action as a custom text view. Its enabled state copies isDataLoaded here,
     * and refreshPageComponents updates it if the data arrives after the menu; the field stays
     * null until this runs, which is why that update checks for null.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu m) {
        // Save button
        this.saveButton = new ActionBarItemView(this);
        saveButton.setText(this.getString(R.string.common_button_save));
        saveButton.setTextMode(true);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        saveButton.setEnabled(isDataLoaded);
        // The action view handles taps through its own listener; the item id still lets
        // onOptionsItemSelected call save when the item itself is selected.
        m.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, this.getString(R.string.common_button_save)).setActionView(saveButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Up navigation takes the same path as back, so both return through resetToProfile.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SAVE:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera or gallery leaves the screen as it was,
        // and unknown request codes fall through the switch with no effect.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Photo taken with the camera
                case PhotoHelper.ACTION_REQUEST_CAMERA:
                    // The camera photo is read from the Uri saved by startAddPhotoProcess; if that
                    // Uri is null the result is dropped after a notice.
                    if (this.currentPhotoRequestUri == null) {
                        ErrorHelper.notice("Uri was not properly saved before camera request.");
                    } else {
                        this.startCropProcessFromUri(currentPhotoRequestUri);
                    }
                    break;
                // Photo picked from the gallery
                case PhotoHelper.ACTION_SELECT_FILE:
                    // A null Uri from the intent is passed on as is; startCropProcessFromUri shows
                    // the loader error for it.
                    this.startCropProcessFromUri(PhotoHelper.extractSingleUriFromIntent(this.getApplicationContext(), data));
                    break;
            }
        }
    }

    /**
     * Get the Uri content, load it in a bitmap and give it to the Crop View
     *
     * @param uri the uri of the file
     */
    private void startCropProcessFromUri(Uri uri) {
        // Loads the image asynchronously with 0, 0 as the size arguments, shows the overlay while
        // it loads, and opens the crop panel only for images that pass the size check.
        if (uri != null) {
            PhotoHelper.getBitmapFromUriAsync(uri.toString(), 0, 0, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    showOverlay();
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Misc.longPopup(ProfileEditionActivity.this, R.string.error_image_loader_failed);
                    hideOverlay();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    hideOverlay();
                    int height = loadedImage.getHeight();
                    int width = loadedImage.getWidth();
                    // Rejects an image when either side is under 400 pixels, unless both read 0,
                    // which goes on to the crop view. For example 300×800 is refused with the
                    // minimum-size popup, while 400×400 and 0×0 are accepted.
                    if ((height < 400 || width < 400) && !(height == 0 && width == 0)) {
                        Map<String, String> map = new HashMap<>();
                        map.put("width", String.valueOf(400));
                        map.put("height", String.valueOf(400));
                        // The minimum-size text has width and height placeholders that Lang.t
                        // fills from this map, both 400.
                        String textError = Lang.t(ProfileEditionActivity.this.getString(R.string.common_image_min_size), map);
                        Misc.longPopup(ProfileEditionActivity.this, textError);
                    } else {
                        // The crop is locked to a 1:1 oval of at least 400×400, matching the check
                        // above. The completion listener is set again on each load and runs when
                        // the crop button calls getCroppedImageAsync.
                        cropImageContainer.setVisibility(View.VISIBLE);
                        cropImageView.setImageBitmap(loadedImage);
                        cropImageView.setAspectRatio(1, 1);
                        cropImageView.setCropShape(CropImageView.CropShape.OVAL);
                        cropImageView.setMinCropResultSize(400, 400);
                        cropImageView.setFixedAspectRatio(true);
                        cropImageView.setAutoZoomEnabled(false);
                        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
                            @Override
                            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                                // Hides the crop panel before uploading, so the upload overlay
                                // shows over the form.
                                cropImageContainer.setVisibility(View.GONE);
                                uploadBitmap(result.getBitmap());
                            }
                        });
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Misc.longPopup(ProfileEditionActivity.this, R.string.error_image_loader_failed);
                    hideOverlay();
                }
            });
        } else {
            Misc.longPopup(ProfileEditionActivity.this, R.string.error_image_loader_failed);
        }
    }

    /**
     * Upload the bitmap on remote Server
     *
     * @param bitmap the cropped avatar image
     */
    private void uploadBitmap(Bitmap bitmap) {
        // Save the bitmap as a temporary file
        PhotoHelper.TmpFileInfo tmpFileInfo = PhotoHelper.createTmpFileInfoFromBitmap(this, bitmap);

        // A null file info means the bitmap could not be written to a temporary file; nothing is
        // uploaded and the loader error is shown.
        if (tmpFileInfo != null) {
            // Set before the request so a configuration change during the upload restores the
            // overlay and counter from these fields.
            pendingUpload = true;
            uploadPendingPercent = 0;
            showOverlay();
            showUploadInfo();

            // Upload file
            PhotoHelper.uploadFile(this, tmpFileInfo.filePath, true,
                    new PhotoHelper.UploaderCallBack() {
                        @Override
                        public void fillRequestParams(final RequestParams requestParams, final String filePath) {
                            // The request marks the file as an avatar for the current user id,
                            // with bounds built from 0, 0.
                            requestParams.put("type", "avatar");
                            requestParams.put("id", UserHelper.getId(ProfileEditionActivity.this));
                            requestParams.put("bounds", PhotoHelper.determineViewBoundsFromFilePath(0, 0));
                        }

                        @Override
                        public void onSuccess(final int height, final int width, final String color, final String hash, final String url, final String version) {
                            // Both the large and medium links are set to the one uploaded url,
                            // then the avatar view is redrawn and the cached copy of the user is
                            // written.
                            Misc.shortPopup(ProfileEditionActivity.this, R.string.common_message_avatar_upload_success);
                            JSONObject jsonModel = new JSONObject();
                            try {
                                jsonModel.put("large", url);
                                jsonModel.put("medium", url);
                                user.setJSONAvatarLink(jsonModel);
                                avatar.prepareWithUser(user, "large");
                                CacheDatabaseHelper.getInstance().updateUsers(Collections.singletonList(user));
                            } catch (JSONException e) {
                                ErrorHelper.warning(e);
                                // If the avatar JSON cannot be built the screen leaves through
                                // onBackPressed; the flags and overlay below are still reset.
                                onBackPressed();
                            }
                            pendingUpload = false;
                            hideOverlay();
                            hideUploadInfo();
                        }

                        @Override
                        public void onUploadCancelledByError() {
                            // Each failure path clears pendingUpload and hides the overlay and
                            // counter, so the form is usable again.
                            Misc.longPopup(ProfileEditionActivity.this, R.string.common_error_message_photo_upload_fail_by_error);
                            pendingUpload = false;
                            hideOverlay();
                            hideUploadInfo();
                        }

                        @Override
                        public void onUploadCancelledByNoNetwork() {
                            Misc.longPopup(ProfileEditionActivity.this, R.string.common_error_message_photo_upload_fail_by_no_network_strict);
                            pendingUpload = false;
                            hideOverlay();
                            hideUploadInfo();
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            // Sizes of 0 or 1 are skipped, which keeps the division away from
                            // zero. For example 512 of 2048 bytes gives 512 * 100 / 2048 = 25
                            // percent; the product is computed as a long before the int cast.
                            if (totalSize > 1) {
                                uploadPendingPercent = (int) (bytesWritten * 100 / totalSize);
                                // Setting the flag and showing the overlay on each tick restores
                                // them if they were hidden while the upload kept running.
                                pendingUpload = true;
                                showOverlay();
                                showUploadInfo();
                            }
                        }
                    },
                    null
            );
        } else {
            Misc.longPopup(ProfileEditionActivity.this, R.string.error_image_loader_failed);
        }
    }

    /**
     * Method implementation for LocationSelectorHandler
     *
     * @param locationJson JSON data, describing the chosen location
     */
    @Override
    public void onLocationChosen(JSONObject locationJson) {
        // Expects an integer "id" and a string "text"; a missing key is logged and no place is
        // added. Removing any place with the same id first keeps ids unique and moves a re-chosen
        // place to the end of the list.
        try {
            Place place = new Place(locationJson.getInt("id"), locationJson.getString("text"));
            removePlace(place.id, false);
            placeList.add(place);
            this.refreshPlaceList();
        } catch (JSONException e) {
            ErrorHelper.warning("Missing data from json location retrieved: " + locationJson.toString());
            ErrorHelper.warning(e);
        }
    }

    /**
     * Back always goes to resetToProfile instead of the default behavior; a successful save, the
     * tutorial "later" button and up navigation leave the same way.
     */
    @Override
    public void onBackPressed() {
        resetToProfile();
    }

    /* ************** VIEWS ************** */

    private void prepareActivity() {
        // Global layout
        setContentView(R.layout.activity_profile_edition);

        // Called from onCreate and again from onConfigurationChanged; setContentView above
        // replaces the whole hierarchy, so every view field and click listener is bound again
        // here. It only wires views: form values come from refreshPageComponents.
        this.labelUnavailable = findViewById(R.id.profile_edition_label_unavailable);

        this.progressBar = findViewById(R.id.profile_edition_progress_bar);
        this.overlay = findViewById(R.id.profile_edition_overlay);
        this.uploadCounter = findViewById(R.id.profile_edition_upload_counter);

        this.cropImageContainer = findViewById(R.id.profile_edition_crop_image_container);
        this.cropImageView = findViewById(R.id.profile_edition_crop_image);

        this.cropImageButton = findViewById(R.id.profile_edition_crop_image_button);
        this.cropImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping runs asynchronously; the result reaches the listener set in
                // startCropProcessFromUri, which hides the panel and uploads it.
                cropImageView.getCroppedImageAsync();
            }
        });

        this.cropImageCancelButton = findViewById(R.id.profile_edition_crop_image_cancel_button);
        this.cropImageCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the loaded bitmap and closes the panel without uploading anything.
                cropImageView.setImageBitmap(null);
                cropImageContainer.setVisibility(View.GONE);
            }
        });

        this.formContainer = findViewById(R.id.profile_edition_form_container);
        this.tutorial = findViewById(R.id.profile_edition_tutorial);

        // Avatars
        this.avatar = findViewById(R.id.profile_edition_avatar);
        this.pictoCamera = findViewById(R.id.profile_edition_picto_camera);
        this.login = findViewById(R.id.profile_edition_login);
        this.fullName = findViewById(R.id.profile_edition_full_name);
        this.bio = findViewById(R.id.profile_edition_bio);

        // Birth Date
        this.birthdateDisplayView = findViewById(R.id.profile_edition_birthdate);
        // The date text, its blank area and its icon all open the same date picker.
        View birthdateBlank = findViewById(R.id.profile_edition_birthdate_blank);
        View birthdateIco = findViewById(R.id.profile_edition_birthdate_ico);

        this.place = findViewById(R.id.profile_edition_place);
        this.genderSpinner = findViewById(R.id.profile_edition_gender);
        this.countryContainer = findViewById(R.id.profile_edition_country_container);
        LinearLayout countryAddButton = findViewById(R.id.profile_edition_country_button_add);
        this.placeContainer = findViewById(R.id.profile_edition_place_container);
        LinearLayout placeAddButton = findViewById(R.id.profile_edition_place_button_add);
        // Adding a country first makes sure the full country list is loaded, then opens the
        // selector; adding a place opens the location dialog directly.
        countryAddButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getFullCountryListAndShowDialog();
            }
        });
        placeAddButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showPlaceDialog();
            }
        });
        birthdateDisplayView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        birthdateBlank.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        birthdateIco.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // Other
        this.emailButton = findViewById(R.id.profile_edition_label_email);
        LinearLayout passwordButton = findViewById(R.id.profile_edition_button_password);
        LinearLayout emailEditionButton = findViewById(R.id.profile_edition_button_email);
        this.version = findViewById(R.id.profile_version);

        // Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.profile_array_gender, R.layout.view_spinner_item_grey_dark);
        // The gender spinner's item order comes from this array; setGender and getGender assume
        // index 0 is unset, 1 male and 2 female.
        adapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey_dark);
        genderSpinner.setAdapter(adapter);

        // Actionbar
        if (displayTutorial) {
            // In tutorial mode the toolbar gets false and a "later" label that leaves through
            // resetToProfile; otherwise it gets true and no label.
            OnClickListener laterClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    resetToProfile();
                }
            };
            this.prepareToolBar(R.id.profile_edition_toolbar,
                    false,
                    this.getString(R.string.common_title_later),
                    laterClickListener,
                    R.color.grey_dark);

        } else {
            this.prepareToolBar(R.id.profile_edition_toolbar,
                    true,
                    null,
                    null,
                    R.color.grey_dark);
        }

        // The password button is only shown for login mode 1
        int loginMode = UserHelper.getLoginMode(this);
        // The other branch also clears the listener, so the hidden button has no action bound to
        // it after a rebuild.
        if (loginMode == 1) {
            passwordButton.setVisibility(View.VISIBLE);
            passwordButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPasswordEdition();
                }
            });
        } else {
            passwordButton.setVisibility(View.GONE);
            passwordButton.setOnClickListener(null);
        }

        emailEditionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goEmailEdition();
            }
        });

        // The version label is filled on each layout build because it does not depend on the
        // loaded user.
        showVersion();
    }

    private void loadDataFromUser() {
        // On success the lists, email and user become the state that every later refresh and save
        // reads; on failure only a flag is stored.
        UserDataHelper.retrieveUser(this, profileUserId, true, false, true,
                new AfterUserUpdate() {
                    @Override
                    public void succeeded(User userParsed,
                                          ArrayList<TripLight> tripCreatedList,
                                          ArrayList<TripLight> tripLikedList,
                                          Integer totalLikeCount,
                                          ArrayList<Country> countryList,
                                          ArrayList<Place> placeList,
                                          String email) {
                        // isDataLoaded is set before the null check, so it is true even when the
                        // user comes back null and the screen navigates away.
                        isDataLoaded = true;
                        ProfileEditionActivity.this.countryList = countryList;
                        ProfileEditionActivity.this.placeList = placeList;
                        ProfileEditionActivity.this.retrievedEmail = email;
                        ProfileEditionActivity.this.user = userParsed;
                        // A null user after a successful call leaves this screen through
                        // Navigation.handleInternalExploration and the form is never filled.
                        if (ProfileEditionActivity.this.user == null) {
                            Navigation.handleInternalExploration(ProfileEditionActivity.this, true);
                            return;
                        }
                        ProfileEditionActivity.this.refreshPageComponents();
                    }

                    @Override
                    public void failed(int errorCode) {
                        // Failure is kept in a flag rather than only shown, so a rebuild after a
                        // configuration change shows the unavailable label again.
                        isUnavailable = true;
                        refreshPageComponents();
                    }
                });
    }

    private void refreshPageComponents() {
        // Three states: failed shows only the unavailable label, not yet loaded (user null)
        // changes nothing, and loaded fills the whole form. Each call rewrites every field from
        // the stored data, so it can run again after each layout rebuild.
        if (isUnavailable) {
            this.progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.VISIBLE);
            this.formContainer.setVisibility(View.GONE);
            return;
        } else if (this.user == null) {
            return;
        }

        // Mark this as visited
        UserHelper.markAccessToProfile(this);

        // Refresh save button
        if (saveButton != null) {
            // The save button exists only once the options menu is built, which may happen before
            // or after the data arrives.
            saveButton.setEnabled(isDataLoaded);
        }

        if (displayTutorial) {
            this.tutorial.setVisibility(View.VISIBLE);
        } else {
            this.tutorial.setVisibility(View.GONE);
        }

        this.progressBar.setVisibility(View.GONE);
        this.labelUnavailable.setVisibility(View.GONE);
        this.formContainer.setVisibility(View.VISIBLE);

        // Restores the upload overlay and percentage after a rebuild during an upload; otherwise
        // makes sure both are hidden.
        if (this.pendingUpload) {
            this.showOverlay();
            this.showUploadInfo();
        } else {
            this.hideOverlay();
            this.hideUploadInfo();
        }

        // Avatar
        // Init the avatar action icon
        OnClickListener avatarClickListener = new OnClickListener() {
            // The avatar and the camera icon share one listener that starts the photo flow.
            @Override
            public void onClick(View v) {
                addAvatar();
            }
        };
        this.avatar.setOnClickListener(avatarClickListener);
        this.pictoCamera.setOnClickListener(avatarClickListener);

        // A JSONException while preparing the avatar is only logged, and the rest of the form
        // still fills.
        try {
            this.avatar.prepareWithUser(this.user, "large");
            this.avatar.removeLetter();
            this.avatar.showBorder();
        } catch (JSONException e) {
            ErrorHelper.warning(e);
        }

        this.login.setText(this.user.login);
        this.fullName.setText(this.user.fullName);
        this.bio.setText(this.user.bio);

        // BIRTH DATE
        if (this.user.birthdate != null && !this.user.birthdate.isEmpty()) {
            // A stored value such as "1990-05-12" splits into year, month and day and goes through
            // onDateSelected, with -1 passed as the parse fallback so a bad part shows the
            // placeholder. Any other number of parts, or an empty or null date, also shows the
            // placeholder.
            String[] infos = Misc.explode(this.user.birthdate, SEPARATOR_DATABASE);
            if (infos.length == 3) {
                this.onDateSelected(
                        Misc.parseInt(infos[0], -1),
                        Misc.parseInt(infos[1], -1),
                        Misc.parseInt(infos[2], -1));
            } else {
                this.onDateSelected(-1, -1, -1);
            }
        } else {
            this.onDateSelected(-1, -1, -1);
        }

        // Country and place tags are rebuilt from the in-memory lists, so tag edits not yet saved
        // survive a rebuild.
        this.place.setText(this.user.place);
        this.setGender(this.user.gender);
        this.refreshCountryList();
        this.refreshPlaceList();

        // Display email
        if (retrievedEmail == null || retrievedEmail.isEmpty()) {
            // Display default label
            emailButton.setText(getString(R.string.profile_edition_label_email));
        } else {
            emailButton.setText(retrievedEmail);
        }
    }

    /* ************** AVATAR ************** */

    /**
     * Add avatar
     */
    public void addAvatar() {
        // The photo flow starts at once only if the permission check passes; otherwise it can
        // start later from onRequestPermissionsResult with request code 1.
        if (Permission.checkAndAskStoragePermissions(this)) {
            startAddPhotoProcess();
        }
    }

    /**
     * Start add photo process
     */
    private void startAddPhotoProcess() {
        // PhotoHelper hands back the file Uri through savePhotoFileUri; it is kept in
        // currentPhotoRequestUri for onActivityResult to read when the camera returns.
        PhotoHelper.startProcess(this, false, new PhotoHelper.PreUploadCallBack() {
            @Override
            public void savePhotoFileUri(Uri newUri) {
                currentPhotoRequestUri = newUri;
            }
        });
    }

    /**
     * On Request Permission Result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 starts the photo flow only when at least two results came back and the
        // first two are both granted; any denial does nothing. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startAddPhotoProcess();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /* ************** FORM ************** */

    /* GENDER */

    /**
     * Set the Gender of user.
     *
     * @param gender male, female or empty, or null (empty)
     */
    private void setGender(String gender) {
        // Null is treated like an empty value. "male" selects index 1 and "female" index 2; any
        // other string, including an unknown one, selects index 0.
        if (gender == null) {
            gender = "";
        }
        switch (gender) {
            case "male":
                this.genderSpinner.setSelection(1);
                break;
            case "female":
                this.genderSpinner.setSelection(2);
                break;
            default:
                this.genderSpinner.setSelection(0);
                break;
        }
    }

    /**
     * Get the Gender
     *
     * @return male|female|empty
     */
    private String getGender() {
        // Inverse of setGender: index 0, or any index past 2, gives an empty string, which save
        // sends as the gender.
        String gender = "";
        switch (this.genderSpinner.getSelectedItemPosition()) {
            case 1:
                gender = "male";
                break;
            case 2:
                gender = "female";
                break;
        }
        return gender;
    }

    /* BIRTHDATE*/

    /**
     * Show birthDate Picker dialog
     */
    private void showDatePickerDialog() {
        // Skipped when the activity is finishing, so no dialog is attached to a closing screen.
        if (!isFinishing()) {
            DatePickerFragment epicker = new DatePickerFragment();
            // The display text is read as day / month / year and handed to the picker as year,
            // month, day; for example "12 / 05 / 1990" gives setDate(1990, 5, 12). Text that does
            // not split into exactly three parts starts the picker at 1980, 1, 1.
            String[] infos = Misc.explode(birthdateDisplayView.getText().toString(), SEPARATOR_DISPLAY);
            if (infos.length == 3) {
                epicker.setDate(
                        Misc.parseInt(infos[2], -1),
                        Misc.parseInt(infos[1], -1),
                        Misc.parseInt(infos[0], -1));
            } else {
                epicker.setDate(1980, 1, 1);
            }

            epicker.show(this.getSupportFragmentManager(), "birthdateEdition");
        }

    }

    /**
     * Method implementation for DatePickerListener Handler
     *
     * @param year  int
     * @param month int
     * @param day   int
     */
    @Override
    public void onDateSelected(int year, int month, int day) {
        // Any negative part, such as the -1 fallbacks from refreshPageComponents, shows the dots
        // placeholder instead of a date; otherwise DateHelper builds the display text that
        // showDatePickerDialog and getBirthdateForForm later split on the display separator.
        if (year > -1 && month > -1 && day > -1) {
            birthdateDisplayView.setText(DateHelper.buildDisplayDate(year, month, day));
        } else {
            birthdateDisplayView.setText(this.getString(R.string.common_dots));
        }
    }

    /**
     * Get the string for db
     *
     * @return yyyy-mm-dd or empty
     */
    private String getBirthdateForForm() {
        // Reverses the display order into the stored order: "12 / 05 / 1990" becomes "1990-05-12".
        // Text without exactly three parts gives an empty string, which save sends as the
        // birthdate.
        String bd = "";
        String[] infos = Misc.explode(birthdateDisplayView.getText().toString(), SEPARATOR_DISPLAY);
        if (infos.length == 3) {
            bd = infos[2] + SEPARATOR_DATABASE + infos[1] + SEPARATOR_DATABASE + infos[0];
        }
        return bd;
    }

    /* ************** SAVE ************** */

    /**
     * Save user information on the current page.
     */
    private void save() {
        // Disabled at once so repeated taps do not post again while a request is running; onFinish
        // below turns it back on.
        saveButton.setEnabled(false);

        // Values are captured as finals when the request is built, so the success callback writes
        // exactly what was sent even if the form changes meanwhile.
        final String bio = this.bio.getText().toString();
        final String fullName = this.fullName.getText().toString();
        final String place = this.place.getText().toString();
        final String gender = this.getGender();
        final String birthdate = this.getBirthdateForForm();

        // Try to save in database
        RequestParams params = new RequestParams();

        params.put("bio", bio);
        params.put("fullName", fullName);
        params.put("place", place);
        params.put("birthdate", birthdate);
        params.put("gender", gender);
        // Countries and places go as id sets under array-style keys, so each id is sent once.
        params.put("countries[]", this.getSelectedCountryIdSet());
        params.put("places[]", this.getSelectedPlaceIdSet());

        AsyncRestClient.getInstance().post(this, "identity/update:doIdentity", params, true,
                new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject responseJSON) {
                        // Only after the server accepts are the fields copied into the user and
                        // cached; nCountry and nPlace take the current list sizes.
                        user.bio = bio;
                        user.fullName = fullName;
                        user.place = place;
                        user.gender = gender;
                        user.birthdate = birthdate;
                        user.nCountry = countryList.size();
                        user.nPlace = placeList.size();
                        // Save in db
                        CacheDatabaseHelper.getInstance().updateUsers(Collections.singletonList(user));

                        Misc.shortPopup(ProfileEditionActivity.this, R.string.profile_edition_message_save_success);
                        // A successful save leaves the screen through resetToProfile.
                        onBackPressed();
                    }

                    @Override
                    public void onFinish() {
                        saveButton.setEnabled(true);
                    }
                }
        );
    }

    /* ************** MISC ************** */

    /**
     * Display app current version
     */
    private void showVersion() {
        // An empty version name leaves the label as laid out; otherwise Lang.t puts the name into
        // the version placeholder of the string.
        String version = Device.getVersionName(this);
        if (!version.isEmpty()) {
            final String versionTxt = Lang.t(this.getString(R.string.common_version), "version", version);
            this.version.setText(versionTxt);
        }
    }

    /**
     * Show the overlay
     */
    private void showOverlay() {
        // Overlay and progress bar change together here; the upload counter is handled separately
        // by showUploadInfo and hideUploadInfo.
        overlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the overlay
     */
    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Show the upload info
     */
    private void showUploadInfo() {
        // Shows the last stored percentage formatted by Misc.percent; onProgress updates the value
        // before calling this.
        uploadCounter.setText(Misc.percent(ProfileEditionActivity.this, uploadPendingPercent));
        uploadCounter.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the upload info
     */
    private void hideUploadInfo() {
        uploadCounter.setVisibility(View.GONE);
    }

    /* ************** COUNTRIES ************** */

    /**
     * Refresh the country list
     */
    private void refreshCountryList() {
        // Clears and rebuilds every tag from countryList, so each add or remove redraws the whole
        // row. Each tag's remove button captures its own country's id.
        this.countryContainer.removeAllViews();
        for (final Country country : countryList) {
            TagView tagView = new TagView(this);
            tagView.setLabel(country.name);
            tagView.setTag(country.id);
            tagView.setButton(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCountry(country.id, true);
                }
            });
            tagView.setLabelColor(R.color.white);
            tagView.setBackgroundResource(R.drawable.label_grey_dark);
            this.countryContainer.addView(tagView);
        }
    }

    /**
     * Remove a country
     *
     * @param id The ID of the country to remove
     */
    private void removeCountry(final int id, boolean updateList) {
        // Removes only the first country with this id and breaks at once, so the list is not
        // iterated after it changes. Redrawing only when updateList is true lets onCountryChosen
        // remove and add before a single redraw.
        for (Country country : countryList) {
            if (country.id == id) {
                countryList.remove(country);
                break;
            }
        }
        if (updateList) {
            this.refreshCountryList();
        }
    }

    /**
     * Implement the method of the interface CountryListModifier
     */
    @Override
    public void onCountryChosen(Country country) {
        // Replacing any entry with the same id keeps each country in the list once and moves a
        // re-chosen country to the end.
        this.removeCountry(country.id, false);
        this.countryList.add(country);
        this.refreshCountryList();
    }

    /**
     * Get selected country Id as a set of countries
     */
    private Set<Integer> getSelectedCountryIdSet() {
        Set<Integer> selectedIds = new HashSet<>();
        // A null countryList gives an empty set instead of an error.
        if (countryList != null) {
            for (Country country : countryList) {
                selectedIds.add(country.id);
            }
        }
        return selectedIds;
    }

    /**
     * Implement the method of the interface CountryListModifier
     */
    @Override
    public String getPrecisionCountryIdList() {
        // This screen supplies no precision list and returns null.
        return null;
    }

    /**
     * Implement the method of the interface CountryListModifier
     */
    @Override
    public List<Country> getCountryList() {
        // Returns the cached full list; getFullCountryListAndShowDialog opens the selector only
        // after this field has been set.
        return this.fullCountryList;
    }

    /**
     * Get the full country list from WS
     */
    private void getFullCountryListAndShowDialog() {
        // Only the first tap fetches; a failure leaves the list null, so the next tap tries again.
        // The overlay covers the form during the fetch.
        if (this.fullCountryList == null) {
            this.showOverlay();
            LocationHelper.getCountryList(this, new AfterGetCountry() {
                @Override
                public void succeeded(List<Country> fullCountryList) {
                    ProfileEditionActivity.this.fullCountryList = fullCountryList;
                    ProfileEditionActivity.this.showSelectCountryDialog();
                    ProfileEditionActivity.this.hideOverlay();
                }

                @Override
                public void failed(int errorCode) {
                    ProfileEditionActivity.this.hideOverlay();
                }
            });
        } else {
            this.showSelectCountryDialog();
        }
    }

    /**
     * Fragment to select country
     */
    private void showSelectCountryDialog() {
        // Not shown when the activity is finishing, so no dialog is attached to a closing screen.
        if (!isFinishing()) {
            CountrySelectorDialogFragment e = new CountrySelectorDialogFragment();
            e.show(this.getSupportFragmentManager(), "ProfileEditionCountrySelectorDialogFragment");
        }
    }

    /* ************** PLACES ************** */

    /**
     * Refresh the place list
     */
    private void refreshPlaceList() {
        // Same rebuild as refreshCountryList, driven by placeList; each tag's button removes its
        // own place and redraws.
        this.placeContainer.removeAllViews();
        for (final Place place : placeList) {
            TagView tagView = new TagView(this);
            tagView.setLabel(place.name);
            tagView.setTag(place.id);
            tagView.setButton(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removePlace(place.id, true);
                }
            });
            tagView.setLabelColor(R.color.white);
            tagView.setBackgroundResource(R.drawable.label_grey_dark);
            this.placeContainer.addView(tagView);
        }
    }

    /**
     * Remove a place
     *
     * @param id The Id of the place to remove
     */
    private void removePlace(final int id, final boolean updateList) {
        // Same single removal and early break as removeCountry; onLocationChosen passes false and
        // redraws itself after adding.
        for (Place place : placeList) {
            if (place.id == id) {
                placeList.remove(place);
                break;
            }
        }
        if (updateList) {
            this.refreshPlaceList();
        }
    }

    /**
     * Get selected place Id as a set of places
     */
    private Set<Integer> getSelectedPlaceIdSet() {
        // Collects the ids of the chosen places for the places[] parameter of save.
        Set<Integer> selectedIds = new HashSet<>();
        for (Place place : placeList) {
            selectedIds.add(place.id);
        }
        return selectedIds;
    }

    /* DIALOGS */

    /**
     * Dialog to add a place
     */
    private void showPlaceDialog() {
        // The dialog gets a localized hint under the "hint" key; this activity implements
        // LocationSelectorHandler, whose onLocationChosen adds the picked place.
        if (!isFinishing()) {
            LocationDialogFragment locationDialogFragment = new LocationDialogFragment();
            Bundle locationDialogBundle = new Bundle();
            locationDialogBundle.putString("hint", getString(R.string.profile_location_dialog_hint));
            locationDialogFragment.setArguments(locationDialogBundle);
            locationDialogFragment.show(this.getSupportFragmentManager(), "ProfileEditionLocationDialogFragment");
        }
    }

    /* ************** OTHER ************** */

    private void goEmailEdition() {
        // Email and password edition each open their own screen through Navigation.goTo with the
        // LEFT transition.
        Class<?> nextActivityClass = EmailEditionActivity.class;
        Navigation.goTo(nextActivityClass, Navigation.AnimatedTransition.LEFT, this);
    }

    private void goPasswordEdition() {
        Class<?> nextActivityClass = PasswordEditionActivity.class;
        Navigation.goTo(nextActivityClass, Navigation.AnimatedTransition.LEFT, this);
    }
}

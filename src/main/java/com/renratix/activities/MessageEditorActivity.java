/*
 * Lets the trip's author create, change or delete one step, starting from a draft id, a message id
 * or neither. onCreate works out which Draft to show, fills the header views from it and hands its
 * XML content to EditorAdapter; it leaves editorAdapter null whenever it returns early. While the
 * screen is resumed, autoSaveRunnable calls saveDraft, which rebuilds a Draft from the views and
 * writes it only when stateOf differs from lastSavedState. Photos go from addPhoto through the
 * permission request and PhotoHelper's picker or camera to onActivityResult, then to
 * addPhotosFromUris and startUpload, whose callbacks update the ImageTag and any visible
 * EditableImageView. Reordering and location picking run in other activities and come back through
 * onActivityResult, with the module index kept in shared preferences across that round trip.
 * publish and deleteMessage post to the server, then dropDraft sets isFinished so no later save
 * recreates the draft, and returnToReader closes the editor.
 */
package com.renratix.activities;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.EditorAdapter;
import com.renratix.conf.Project;
import com.renratix.conf.Storage;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.fragments.BubbleAbsoluteDateDialogFragment;
import com.renratix.fragments.BubbleDistanceDialogFragment;
import com.renratix.fragments.BubblePositionDialogFragment;
import com.renratix.fragments.BubbleRelativeDateDialogFragment;
import com.renratix.fragments.LinkDialogFragment;
import com.renratix.helpers.BubbleIconHelper;
import com.renratix.helpers.Data;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Permission;
import com.renratix.helpers.PhotoHelper;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.helpers.span.SpanHelper;
import com.renratix.interfaces.AfterCacheUpdate;
import com.renratix.interfaces.BubbleDialogListener;
import com.renratix.models.Draft;
import com.renratix.models.ImageDataHolder;
import com.renratix.models.Message;
import com.renratix.models.Pair;
import com.renratix.models.Trip;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.VideoTag;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.BubbleView;
import com.renratix.view.EditableImageView;
import com.renratix.view.LocationView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor of one step (message) of a trip: a new one, a local draft, or an existing message. The
 * header holds the bubble, the location and the title; the body is an EditorAdapter of modules
 * (text, photos, caption). The work is saved as a local draft every DURATION_AUTO_SAVE and when
 * the screen is left, and the draft is dropped once the step is published or deleted.
 */
public class MessageEditorActivity extends CommonActivity implements BubbleDialogListener, LinkDialogFragment.LinkDialogListener {

    /**
     * Intent extra keys read in onCreate. The trip id is required; when a draft id is given, the
     * draft's own messageId replaces the message id extra.
     */
    public static final String EXTRA_TRIP_ID = "tripId";
    public static final String EXTRA_DRAFT_ID = "draftId";
    public static final String EXTRA_MESSAGE_ID = "messageId";

    /**
     * Item ids given to menu.add in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
     */
    public static final int MENU_ITEM_DELETE = 0;
    public static final int MENU_ITEM_PUBLISH = 1;

    /**
     * Request codes for startActivityForResult. They share one switch in onActivityResult with
     * PhotoHelper.ACTION_SELECT_FILE and ACTION_REQUEST_CAMERA, so all four values must stay
     * distinct.
     */
    private static final int REQUEST_LOCATION = 6000;
    private static final int REQUEST_REORGANIZE = 6001;

    /**
     * Data
     */
    private int tripId;
    /**
     * Stays 0 for a new step. Decides whether delete is offered, whether publish creates or
     * updates, and is set back to 0 after a delete.
     */
    private int messageId;
    /**
     * Read from the cache in onCreate; every later method runs only after onCreate has checked
     * that it is non-null and owned by the current user.
     */
    private Trip trip;
    /**
     * The draft being edited. Its id is 0 until it is first stored.
     */
    private Draft draft;
    /**
     * Draft fields (without id and date) as last stored or loaded, so unchanged work is not
     * written again.
     */
    private String lastSavedState;
    /**
     * Licence of the trip's author, handed to the adapter and set on every ImageTag created in
     * addPhotosFromUris.
     */
    private String defaultLicense;
    /**
     * Set only by dropDraft. Once true, saveDraft and publish return at once, so the onPause that
     * follows a publish or a delete cannot store the work again.
     */
    private boolean isFinished = false;

    /**
     * Views
     */
    private RecyclerView recyclerView;
    /**
     * Null when onCreate returned early, which is why the lifecycle, menu and result methods check
     * it first.
     */
    private EditorAdapter editorAdapter;
    private BubbleView bubbleView;
    private LocationView locationView;
    private EditText titleView;
    /**
     * Created in onCreateOptionsMenu, so it is null until the menu is built. publish disables it
     * while its request runs, and onFinish enables it again.
     */
    private ActionBarItemView publishButton;

    /**
     * Photo and reorganize requests
     */
    private Uri currentPhotoRequestUri;

    /**
     * Bound to the main looper, so saveDraft always runs on the UI thread, where it reads the
     * views.
     */
    private final Handler autoSaveHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoSaveRunnable = new Runnable() {
        @Override
        public void run() {
            // Saves first, then posts itself again, so saves repeat every DURATION_AUTO_SAVE until
            // onPause or dropDraft removes the callback.
            saveDraft();
            autoSaveHandler.postDelayed(this, Project.DURATION_AUTO_SAVE);
        }
    };

    /**
     * Activity flow
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a redirect, none of the fields below are set and editorAdapter stays null, which
        // turns the other callbacks into no-ops.
        if (redirectNotConnected()) {
            return;
        }
        if (redirectDeprecatedAppVersion()) {
            return;
        }

        Intent intent = getIntent();
        tripId = intent.getIntExtra(EXTRA_TRIP_ID, 0);
        messageId = intent.getIntExtra(EXTRA_MESSAGE_ID, 0);
        int draftId = intent.getIntExtra(EXTRA_DRAFT_ID, 0);

        // Only the author may write in the trip, and an article has no steps.
        trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
        // A missing trip, one written by another user, or an article sends the user home instead
        // of opening the editor.
        if (trip == null || trip.authorId != UserHelper.getId(this) || trip.isArticle()) {
            Navigation.handleInternalHome(this);
            finish();
            return;
        }

        // False only when the content comes from the published message rather than from a stored
        // draft or an empty new step; EditorAdapter receives this flag.
        boolean dataLoadedFromLocal = true;
        Message message = null;
        // A draft id wins over a message id. If the draft is not found, the message id extra is
        // still used below.
        if (draftId > 0) {
            draft = DraftDatabaseHelper.getInstance().getDraftById(draftId);
            if (draft != null) {
                messageId = draft.messageId;
            }
        } else if (messageId > 0) {
            // A local draft of this message wins over the published version.
            List<Draft> drafts = DraftDatabaseHelper.getInstance().getDraftByMessage(messageId);
            if (!drafts.isEmpty()) {
                // Only the first draft that getDraftByMessage returns for this message is edited.
                draft = drafts.get(0);
            }
        }
        if (messageId > 0) {
            // Loaded even when a draft exists, because its position feeds the bubble below.
            message = CacheDatabaseHelper.getInstance().getMessageById(messageId);
            if (draft == null) {
                // There is neither a draft nor a cached copy of the message, so nothing can be
                // edited.
                if (message == null) {
                    Navigation.handleInternalHome(this);
                    finish();
                    return;
                }
                draft = createDraftFromMessage(message);
                dataLoadedFromLocal = false;
            }
        }
        // A new step: the draft has no message and its id stays 0 until saveDraft first adds it.
        if (draft == null) {
            draft = new Draft(tripId, 0);
        }

        // Position (0-based) shown by the bubble: the message's own, or the next one for a new step.
        int position = message != null ? message.position : CacheDatabaseHelper.getInstance().countMessageByTrip(tripId);

        setContentView(R.layout.activity_message_editor);
        // The toolbar shows the trip's title, with a back arrow that onSupportNavigateUp routes
        // through onBackPressed.
        prepareToolBar(R.id.message_editor_toolbar, true, trip.title, null, 0);

        recyclerView = findViewById(R.id.message_editor_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Header views live hidden in the layout; the adapter's header row moves them into itself.
        bubbleView = findViewById(R.id.message_editor_bubble);
        locationView = findViewById(R.id.message_editor_location);
        titleView = findViewById(R.id.message_editor_title);

        bubbleView.setEditable(true);
        // Position comes from the message or from the count of cached messages. For example, with
        // 3 cached messages a new step gets position 3.
        bubbleView.setBubble(trip, draft, position);
        // Must run before the adapter is built, because the header row takes these views as they
        // are.
        applyDraftLocation(draft);
        titleView.setText(draft.title);

        defaultLicense = TripDataHelper.getDefaultLicence(trip.authorId);
        // The adapter parses draft.content, the XML that buildContent wrote, into modules.
        editorAdapter = new EditorAdapter(this, defaultLicense,
                new EditorAdapter.HeaderData(bubbleView, locationView, titleView),
                draft.content, dataLoadedFromLocal);
        recyclerView.setAdapter(editorAdapter);

        // The baseline is taken from the views rather than the draft. As a result, the first
        // saveDraft writes nothing unless the user changed something, even when the views reformat
        // the loaded data.
        lastSavedState = stateOf(buildDraftFromViews());

        // Photos of a draft whose upload did not end are sent again.
        for (ProportionTag proportionTag : editorAdapter.getAllProportionTags()) {
            // Only images with a file path upload; startUpload returns at once for a tag without
            // one.
            if (proportionTag instanceof ImageTag && !((ImageTag) proportionTag).isUploadEnded()) {
                startUpload((ImageTag) proportionTag);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single save loop when onResume runs more than once.
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
        autoSaveHandler.postDelayed(autoSaveRunnable, Project.DURATION_AUTO_SAVE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop stops before the final save, so leaving the screen always ends with exactly one
        // up-to-date save.
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
        saveDraft();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null when onCreate returned early, in which case there is nothing to re-layout.
        if (editorAdapter != null) {
            // Mosaic lines depend on the orientation.
            editorAdapter.generateFlatData();
            editorAdapter.notifyDataSetChanged();
        }
        afterConfigurationChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu when the editor was never built.
        if (editorAdapter == null) {
            return false;
        }
        // Only an existing message can be deleted.
        if (messageId > 0) {
            // The custom action view handles taps through its own listener; onOptionsItemSelected
            // leads to the same calls when the item is selected another way.
            ActionBarItemView deleteButton = new ActionBarItemView(this);
            deleteButton.setText(getString(R.string.common_material_ico_delete));
            deleteButton.setTextMode(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmation();
                }
            });
            menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, getString(R.string.editor_toolbar_button_delete))
                    .setActionView(deleteButton)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The reference is kept so publish can disable the button during its request.
        publishButton = new ActionBarItemView(this);
        publishButton.setText(getString(R.string.editor_toolbar_button_publish));
        publishButton.setTextMode(true);
        publishButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
        menu.add(Menu.NONE, MENU_ITEM_PUBLISH, Menu.NONE, getString(R.string.editor_toolbar_button_publish))
                .setActionView(publishButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ITEM_DELETE:
                showDeleteConfirmation();
                break;
            case MENU_ITEM_PUBLISH:
                publish();
                break;
            // Other items, such as home, fall back to the superclass.
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so the draft is saved on both paths.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The onPause that follows calls saveDraft again; that call finds the state unchanged and
        // writes nothing.
        saveDraft();
        Navigation.goBack(Navigation.AnimatedTransition.RIGHT, this);
    }

    /**
     * Members used by EditorAdapter, EditableImageView and LocationView
     */
    public int getTripId() {
        return tripId;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The target module index goes to shared preferences rather than a field, so addPhotosFromUris
     * can read it when the picker or camera returns.
     */
    public void addPhoto(int placement) {
        Data.getSharedPreferences(this).edit().putInt(Storage.REQUESTING_PHOTO_ADD_MODULE_INDEX, placement).apply();
        // Without the permission, the process goes on from onRequestPermissionsResult.
        if (Permission.checkAndAskStoragePermissions(this)) {
            // When the permission must first be asked for, onRequestPermissionsResult continues
            // the process only if both permissions are granted.
            startAddPhotoProcess();
        }
    }

    /**
     * Removes the photo from the editor. Its upload request was already cancelled by the caller.
     */
    public void cancelPhotoAdd(ProportionTag proportionTag, boolean displayError) {
        if (editorAdapter != null) {
            // The tag leaves its module's list, which also keeps a later publish from waiting on
            // it.
            editorAdapter.removeProportionTag(proportionTag);
        }
        if (displayError) {
            Misc.longPopup(this, R.string.common_error_message_photo_upload_fail_by_error);
        }
    }

    public boolean showDragListFromModule(EditorAdapter.ModuleData moduleData, ProportionTag toHighlight) {
        // Returning false tells the caller nothing was opened: reordering needs at least two tags,
        // a built editor and a live activity.
        if (editorAdapter == null || moduleData.fullTagList == null || moduleData.fullTagList.size() < 2 || isFinishing()) {
            return false;
        }
        // Entries are keyed "0", "1", … by their index in fullTagList, so the organizer's result
        // pairs refer to these same indices.
        Bundle imageBundle = new Bundle();
        for (int i = 0; i < moduleData.fullTagList.size(); i++) {
            ProportionTag proportionTag = moduleData.fullTagList.get(i);
            boolean highlighted = proportionTag == toHighlight;
            ImageDataHolder holder;
            if (proportionTag instanceof ImageTag) {
                ImageTag imageTag = (ImageTag) proportionTag;
                // Images pass their URL, local file and colour, so a photo still uploading can be
                // shown from its file. Videos pass a preview URL, and any other tag an empty
                // holder.
                holder = new ImageDataHolder(imageTag.getUrl(), imageTag.getFilePath(), imageTag.getColor(), highlighted);
            } else if (proportionTag instanceof VideoTag) {
                holder = new ImageDataHolder(((VideoTag) proportionTag).generatePreviewImageUrl(), null, null, highlighted);
            } else {
                holder = new ImageDataHolder(null, null, null, highlighted);
            }
            imageBundle.putSerializable(String.valueOf(i), holder);
        }
        // The module is identified by index, and onReorganizeResult reads the index back from the
        // same key.
        Data.getSharedPreferences(this).edit().putInt(Storage.REQUESTING_REORGANIZE_MODULE_INDEX, editorAdapter.getIndexOfModuleData(moduleData)).apply();

        Intent intent = new Intent(this, MosaicOrganizerActivity.class);
        intent.putExtra(MosaicOrganizerActivity.EXTRA_IMAGE_BUNDLE, imageBundle);
        startActivityForResult(intent, REQUEST_REORGANIZE);
        return true;
    }

    public void beforeSelectLocation() {
        // Called before the location chooser opens, so the keyboard does not stay over it.
        closeSoftKeyboard();
    }

    public void checkAndStartLocationDialog() {
        // Without the permission, the chooser opens from onRequestPermissionsResult, whatever the
        // answer: the search works without the device position.
        if (Permission.checkAndAskLocationPermissions(this)) {
            startLocationChooser();
        }
    }

    /**
     * Dialog callbacks
     */
    @Override
    public void onBubbleDialogValidated(DialogFragment dialogFragment) {
        // Each dialog either picks an icon or sets its own kind of value; setting the value is the
        // alternative to setting the icon.
        if (dialogFragment instanceof BubblePositionDialogFragment) {
            BubblePositionDialogFragment fragment = (BubblePositionDialogFragment) dialogFragment;
            if (fragment.isIconMode()) {
                bubbleView.setIconResourceId(fragment.getUserInputIcon());
            } else {
                bubbleView.setPosition(fragment.getPosition());
            }
        } else if (dialogFragment instanceof BubbleDistanceDialogFragment) {
            BubbleDistanceDialogFragment fragment = (BubbleDistanceDialogFragment) dialogFragment;
            if (fragment.isIconMode()) {
                bubbleView.setIconResourceId(fragment.getUserInputIcon());
            } else {
                bubbleView.setDistance(fragment.getUserInputDistance());
            }
        } else if (dialogFragment instanceof BubbleAbsoluteDateDialogFragment) {
            BubbleAbsoluteDateDialogFragment fragment = (BubbleAbsoluteDateDialogFragment) dialogFragment;
            if (fragment.isIconMode()) {
                bubbleView.setIconResourceId(fragment.getUserInputIcon());
            } else {
                bubbleView.setAbsoluteDate(fragment.getUserInputDay(), fragment.getUserInputMonth());
            }
        } else if (dialogFragment instanceof BubbleRelativeDateDialogFragment) {
            BubbleRelativeDateDialogFragment fragment = (BubbleRelativeDateDialogFragment) dialogFragment;
            // Relative dates have three modes: icon, a range of two days, and a default single day
            // with a period.
            switch (fragment.getMode()) {
                case BubbleView.RELATIVE_DATE_MODE_ICON:
                    bubbleView.setIconResourceId(fragment.getUserInputIcon());
                    break;
                case BubbleView.RELATIVE_DATE_MODE_MULTI:
                    bubbleView.setRelativeDate(BubbleView.RELATIVE_DATE_MODE_MULTI, null, null, fragment.getUserInputDay1(), fragment.getUserInputDay2());
                    break;
                default:
                    bubbleView.setRelativeDate(BubbleView.RELATIVE_DATE_MODE_SINGLE, fragment.getUserInputDay(), fragment.getUserInputPeriod(), null, null);
                    break;
            }
        }
    }

    @Override
    public void onLinkTyped(LinkDialogFragment linkDialogFragment) {
        // The typed link is applied as a URL span to the text field that has focus.
        SpanHelper.applyUrlSpanToFocusedText(this, linkDialogFragment);
    }

    /**
     * Results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Permission.REQUEST_EXTERNAL_STORAGE_CAMERA:
                // Both of the first two results must be granted. Otherwise the photo request is
                // dropped without a message.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startAddPhotoProcess();
                }
                break;
            case Permission.REQUEST_EXTERNAL_LOCATION:
                // Opens the chooser whatever the answer, as the comment on
                // checkAndStartLocationDialog explains.
                startLocationChooser();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or chooser changes nothing, and neither does a result
        // reaching an editor that was never built.
        if (resultCode != RESULT_OK || editorAdapter == null) {
            return;
        }
        switch (requestCode) {
            case PhotoHelper.ACTION_SELECT_FILE:
                addPhotosFromUris(extractUris(data));
                break;
            case PhotoHelper.ACTION_REQUEST_CAMERA:
                // The camera writes to the URI saved by startAddPhotoProcess's callback. If that
                // field is null, the shot cannot be found.
                if (currentPhotoRequestUri == null) {
                    ErrorHelper.notice("Uri was not properly saved before camera request.");
                } else {
                    List<Uri> uris = new ArrayList<>();
                    uris.add(currentPhotoRequestUri);
                    addPhotosFromUris(uris);
                }
                break;
            case REQUEST_LOCATION:
                onLocationResult(data);
                break;
            case REQUEST_REORGANIZE:
                onReorganizeResult(data);
                break;
        }
    }

    /**
     * Photos
     */
    private void startAddPhotoProcess() {
        // The callback stores the file URI before the camera starts, so the ACTION_REQUEST_CAMERA
        // result can read it back.
        PhotoHelper.startProcess(this, true, new PhotoHelper.PreUploadCallBack() {
            @Override
            public void savePhotoFileUri(Uri uri) {
                currentPhotoRequestUri = uri;
            }
        });
    }

    /**
     * Several picked photos come in the clip data, a single one in getData().
     */
    private List<Uri> extractUris(Intent data) {
        // Returns an empty list for a null intent, so the caller stops there.
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            // Used only when the clip data gave no URI. This avoids adding a single pick twice
            // when it appears in both places.
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        return uris;
    }

    private void addPhotosFromUris(List<Uri> uris) {
        // Nothing was picked, so no module changes and no upload starts.
        if (uris.isEmpty()) {
            return;
        }
        // Photos are added in the order they were taken (EXIF date).
        List<PhotoHelper.EnhancedUri> enhancedUris = new ArrayList<>();
        for (Uri uri : uris) {
            enhancedUris.add(PhotoHelper.getSortableEnhancedUriFromUri(this, uri));
        }
        Collections.sort(enhancedUris);

        // When the stored index finds no module, including the default -1, the photos go to the
        // last module; with no module at all they are dropped.
        int placement = Data.getSharedPreferences(this).getInt(Storage.REQUESTING_PHOTO_ADD_MODULE_INDEX, -1);
        EditorAdapter.ModuleData moduleData = editorAdapter.getModuleDataByIndex(placement);
        if (moduleData == null) {
            moduleData = editorAdapter.getLastModuleData();
        }
        if (moduleData == null) {
            return;
        }

        // Filled by the callbacks below. The emptiness check after the loop reads it straight
        // away, so only tags whose callback has already run by then are added.
        final List<ImageTag> newTags = new ArrayList<>();
        for (PhotoHelper.EnhancedUri enhancedUri : enhancedUris) {
            PhotoHelper.createTmpFileInfoFromUri(this, enhancedUri.originalUri, new PhotoHelper.AfterTmpFileInfoCreated() {
                @Override
                public void succeeded(PhotoHelper.TmpFileInfo tmpFileInfo) {
                    ImageTag imageTag = new ImageTag();
                    imageTag.setWidth(tmpFileInfo.width);
                    imageTag.setHeight(tmpFileInfo.height);
                    imageTag.setFilePath(tmpFileInfo.filePath);
                    imageTag.setUserDefaultLicense(defaultLicense);
                    // Marks the photo as not yet on the server; publish and onCreate both check
                    // this flag to send it again.
                    imageTag.setUploadEnded(false);
                    newTags.add(imageTag);
                }

                @Override
                public void failed() {
                    Misc.longPopup(MessageEditorActivity.this, R.string.error_image_loader_failed);
                }
            });
        }
        if (newTags.isEmpty()) {
            return;
        }
        // The tags are appended after the module's existing ones, then the flat rows are rebuilt
        // so the new mosaic lines appear.
        moduleData.fullTagList.addAll(newTags);
        editorAdapter.generateFlatData();
        editorAdapter.notifyDataSetChanged();
        // Started after the refresh. A view not yet laid out is not found, and
        // lastKnownUploadValue keeps the progress for when it is bound.
        for (ImageTag imageTag : newTags) {
            startUpload(imageTag);
        }
    }

    /**
     * The request is tagged with the image tag itself, so EditableImageView can cancel it.
     */
    private void startUpload(final ImageTag imageTag) {
        // Without a local file there is nothing to send, and the tag's uploading state is left
        // untouched.
        if (imageTag.getFilePath() == null || imageTag.getFilePath().isEmpty()) {
            return;
        }
        // A running upload of this tag is not started twice.
        if (!imageTag.setUploading(true)) {
            return;
        }
        // Progress restarts at 0 for each attempt, including retries after a network failure.
        imageTag.setLastKnownUploadValue(0);
        EditableImageView startedView = findEditableImageView(imageTag);
        // Only a view on screen is updated now; others pick up the state when they are bound.
        if (startedView != null) {
            startedView.hideStoppedInfo();
            startedView.initProgressBar();
        }
        PhotoHelper.uploadFile(this, imageTag.getFilePath(), true, new PhotoHelper.UploaderCallBack() {
            @Override
            public void fillRequestParams(RequestParams params, String filePath) {
                // The server receives the trip id, the upload type and bounds derived from the
                // image's width and height.
                params.put("id", tripId);
                params.put("type", "message-trip");
                params.put("bounds", PhotoHelper.determineViewBoundsFromFilePath(imageTag.getWidth(), imageTag.getHeight()));
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Guards the division and skips sizes of 0 or 1. For example, 512000 of 1024000
                // bytes gives 512000 * 100 / 1024000 = 50, and the long product cannot overflow
                // for large files.
                if (totalSize > 1) {
                    int percent = (int) (bytesWritten * 100 / totalSize);
                    imageTag.setLastKnownUploadValue(percent);
                    EditableImageView view = findEditableImageView(imageTag);
                    if (view != null) {
                        view.setUploadCounterValue(percent);
                    }
                }
            }

            @Override
            public void onSuccess(int height, int width, String dominantColor, String hash, String url, String version) {
                // Clearing the uploading flag first lets a later startUpload run for this tag
                // again if needed.
                imageTag.setUploading(false);
                imageTag.setUrl(url);
                imageTag.setColor(dominantColor);
                imageTag.setXyz(hash);
                imageTag.setXyzVersion(version);
                imageTag.setXyzWidth(width);
                imageTag.setXyzHeight(height);
                // From here on publish no longer waits for this photo, and onCreate does not
                // resend it.
                imageTag.setUploadEnded(true);
                EditableImageView view = findEditableImageView(imageTag);
                if (view != null) {
                    view.hideProgressBar();
                    view.hideStoppedInfo();
                }
            }

            @Override
            public void onUploadCancelledByError() {
                // Unlike a network failure, this removes the photo and shows an error, and only
                // while the tag is still in an open editor.
                imageTag.setUploading(false);
                // The file was rejected or is gone: the photo cannot be sent and leaves the step.
                if (isStillInEditor(imageTag)) {
                    cancelPhotoAdd(imageTag, true);
                }
            }

            @Override
            public void onUploadCancelledByNoNetwork() {
                // The tag keeps uploadEnded false, so the next publish or editor start retries it;
                // the view switches from progress to the stopped state.
                imageTag.setUploading(false);
                // Also reached when the photo was removed (its request cancelled): nothing to say.
                if (isStillInEditor(imageTag)) {
                    EditableImageView view = findEditableImageView(imageTag);
                    if (view != null) {
                        view.hideProgressBar();
                        view.showStoppedInfo();
                    }
                    Misc.longPopup(MessageEditorActivity.this, R.string.common_error_message_photo_upload_fail_by_no_network_strict);
                }
            }
        }, imageTag);
    }

    private boolean isStillInEditor(ProportionTag proportionTag) {
        // Compares by the adapter's tag list, so a photo removed during its upload no longer
        // counts.
        return !isFinishing() && editorAdapter != null && editorAdapter.getAllProportionTags().contains(proportionTag);
    }

    /**
     * The image view bound to this tag, if its mosaic line is on screen.
     */
    private EditableImageView findEditableImageView(ProportionTag proportionTag) {
        if (recyclerView == null) {
            return null;
        }
        // Only attached children are scanned, so a tag whose line is scrolled off gives null.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof EditorAdapter.MosaicLineViewHolder) {
                EditableImageView view = ((EditorAdapter.MosaicLineViewHolder) viewHolder).getEditableImageViewBindedToTag(proportionTag);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Each pair is (original index, new index).
     */
    @SuppressWarnings("unchecked")
    private void onReorganizeResult(Intent data) {
        if (data == null) {
            return;
        }
        // Each pair maps an index in fullTagList to its new index.
        ArrayList<Pair<Integer, Integer>> orderPairs = (ArrayList<Pair<Integer, Integer>>) data.getSerializableExtra(MosaicOrganizerActivity.EXTRA_RESULT_ORDER_PAIRS);
        // The index saved by showDragListFromModule picks the module; a missing or changed module
        // makes the result void.
        int moduleIndex = Data.getSharedPreferences(this).getInt(Storage.REQUESTING_REORGANIZE_MODULE_INDEX, -1);
        EditorAdapter.ModuleData moduleData = editorAdapter.getModuleDataByIndex(moduleIndex);
        // A size mismatch means the list changed while the organizer was open, so the old order is
        // kept.
        if (orderPairs == null || moduleData == null || orderPairs.size() != moduleData.fullTagList.size()) {
            return;
        }
        // For example, pairs (0,2), (1,0), (2,1) on [A, B, C] fill slot 2 with A, slot 0 with B
        // and slot 1 with C, giving [B, C, A].
        ProportionTag[] reordered = new ProportionTag[orderPairs.size()];
        for (Pair<Integer, Integer> pair : orderPairs) {
            // Any index out of range voids the whole result rather than applying part of it.
            if (pair.first < 0 || pair.first >= reordered.length || pair.second < 0 || pair.second >= reordered.length) {
                return;
            }
            reordered[pair.second] = moduleData.fullTagList.get(pair.first);
        }
        List<ProportionTag> newList = new ArrayList<>();
        for (ProportionTag proportionTag : reordered) {
            // With as many pairs as slots, an empty slot means two pairs shared a target, so the
            // result is ignored.
            if (proportionTag == null) {
                return;
            }
            newList.add(proportionTag);
        }
        // The list is refilled in place, so moduleData keeps the same list object.
        moduleData.fullTagList.clear();
        moduleData.fullTagList.addAll(newList);
        editorAdapter.generateFlatData();
        editorAdapter.notifyDataSetChanged();
    }

    /**
     * Location
     */
    private void startLocationChooser() {
        if (isFinishing() || locationView == null) {
            return;
        }
        Intent intent = new Intent(this, LocationChooserActivity.class);
        // The chooser opens on the map for a map location and on search otherwise, including when
        // no location is set.
        if (locationView.getMode() == LocationView.MODE_MAP) {
            intent.putExtra(LocationChooserActivity.EXTRA_START_IN_MODE, LocationChooserActivity.MODE_MAP);
        } else {
            intent.putExtra(LocationChooserActivity.EXTRA_START_IN_MODE, LocationChooserActivity.MODE_SEARCH);
        }
        // A set location is handed to the chooser so it can start from it; a reset one passes
        // nothing.
        if (locationView.getMode() != LocationView.MODE_RESET) {
            intent.putExtra(LocationChooserActivity.EXTRA_LOADED_LOCATION_ID, locationView.getLocationId());
            intent.putExtra(LocationChooserActivity.EXTRA_LOADED_NAME, locationView.getName());
            intent.putExtra(LocationChooserActivity.EXTRA_LOADED_LATITUDE, locationView.getLatitude());
            intent.putExtra(LocationChooserActivity.EXTRA_LOADED_LONGITUDE, locationView.getLongitude());
            intent.putExtra(LocationChooserActivity.EXTRA_LOADED_ZOOM, locationView.getZoom());
        }
        startActivityForResult(intent, REQUEST_LOCATION);
    }

    private void onLocationResult(Intent data) {
        if (data == null) {
            return;
        }
        // A missing action gives -1, which matches none of the handled actions and is ignored.
        int action = data.getIntExtra(LocationChooserActivity.EXTRA_RESULT_ACTION, -1);
        if (action == LocationChooserActivity.ACTION_DELETE) {
            // The user removed the location, so the view returns to its empty state.
            locationView.setInitEmptyLocation();
            return;
        }
        if (action != LocationChooserActivity.ACTION_SAVE_SEARCH && action != LocationChooserActivity.ACTION_SAVE_MAP) {
            return;
        }
        String locationJson = data.getStringExtra(LocationChooserActivity.EXTRA_RESULT_LOCATION_JSON);
        if (locationJson == null) {
            return;
        }
        try {
            JSONObject location = new JSONObject(locationJson);
            long locationId = Misc.getLongFromJSONObject(location, "id", 0);
            // Search results carry the stored place name under "text".
            String name = Misc.getStrOrNull(location, "text");
            if (name == null) {
                name = Misc.getStrOrNull(location, "name");
            }
            // getDouble throws when a coordinate is missing; the catch then shows an internal
            // error and leaves the location unchanged.
            double latitude = location.getDouble("latitude");
            double longitude = location.getDouble("longitude");
            // The zoom falls back to SELECTED_POSITION_ZOOM_LEVEL, unlike createDraftFromMessage,
            // which uses DEFAULT_ZOOM_LEVEL.
            int zoom = Misc.getIntFromJSONObject(location, "zoom", Project.SELECTED_POSITION_ZOOM_LEVEL, false);
            // Only a search result with a positive id stays a search location. A search result
            // without an id is stored as a map point with id 0.
            if (action == LocationChooserActivity.ACTION_SAVE_SEARCH && locationId > 0) {
                locationView.setLocation(LocationView.MODE_SEARCH, name, locationId, true, latitude, longitude, zoom, true);
            } else {
                locationView.setLocation(LocationView.MODE_MAP, name, 0, true, latitude, longitude, zoom, true);
            }
        } catch (JSONException e) {
            ErrorHelper.warning(e);
            Misc.longPopup(this, R.string.common_error_message_internal);
        }
    }

    private void applyDraftLocation(Draft source) {
        // The draft's location mode selects the view mode; any mode other than search or map
        // leaves the location empty.
        switch (source.getLocationMode()) {
            case LocationView.MODE_SEARCH:
                // Search locations pass areKnownCoordinates, while map locations always claim
                // their coordinates as known.
                locationView.setLocation(LocationView.MODE_SEARCH, source.locationPlace, source.locationId, source.areKnownCoordinates(),
                        source.locationLatitude, source.locationLongitude, source.locationZoom, true);
                break;
            case LocationView.MODE_MAP:
                locationView.setLocation(LocationView.MODE_MAP, source.locationPlace, 0, true,
                        source.locationLatitude, source.locationLongitude, source.locationZoom, true);
                break;
            default:
                locationView.setInitEmptyLocation();
                break;
        }
    }

    /**
     * Drafts
     */

    /**
     * The published message as a draft (id 0), so both load through the same path.
     */
    private Draft createDraftFromMessage(Message message) {
        // The draft id stays 0, so saveDraft adds it as a new draft the first time the work
        // changes.
        Draft result = new Draft(tripId, message.id);
        result.title = message.title;
        result.content = message.text;

        JSONObject location = message.getJSONLocation();
        // An empty location object leaves every location field at its default.
        if (location.length() > 0) {
            result.locationPlace = Misc.getStrOrNull(location, "name");
            long locationId = Misc.getLongFromJSONObject(location, "id", 0);
            // Coordinates and zoom are copied only when both keys exist; a JSONException is only
            // logged, so the name and id are still kept.
            if (location.has("latitude") && location.has("longitude")) {
                try {
                    result.locationLatitude = location.getDouble("latitude");
                    result.locationLongitude = location.getDouble("longitude");
                    result.locationZoom = Misc.getIntFromJSONObject(location, "zoom", Project.DEFAULT_ZOOM_LEVEL, false);
                } catch (JSONException e) {
                    ErrorHelper.notice(e);
                }
            }
            // A non-positive id is not copied, so the draft field keeps its default.
            if (locationId > 0) {
                result.locationId = locationId;
            }
        }

        JSONObject bubble = message.getJSONBubble();
        result.bubbleIconName = Misc.getStrOrNull(bubble, "icon");
        result.bubbleDistance = message.getBubbleDistance();
        // The absolute date is copied only when the bubble holds a day or a month.
        if (bubble.has("day") || bubble.has("month")) {
            result.bubbleAbsDay = message.getBubbleAbsoluteDay();
            result.bubbleAbsMonth = message.getBubbleAbsoluteMonth();
        }
        String day2 = message.getBubbleRelativeDay2();
        // A non-empty second day marks a range of two days; otherwise the single day and period
        // are copied.
        if (day2 != null && !day2.isEmpty()) {
            result.bubbleRelDay1 = message.getBubbleRelativeDay1();
            result.bubbleRelDay2 = day2;
        } else {
            result.bubbleRelDay = message.getBubbleRelativeDay();
            result.bubbleRelPeriod = message.getBubbleRelativePeriod();
        }
        return result;
    }

    private String buildContent(boolean isDraft) {
        // The isDraft flag is true when saving a draft and false when publishing.
        StringBuilder xml = new StringBuilder("<main>");
        editorAdapter.write(xml, isDraft, false);
        xml.append("</main>");
        return xml.toString();
    }

    private Draft buildDraftFromViews() {
        // The id is 0 here; saveDraft copies the stored draft's id in after comparing states.
        Draft result = new Draft(tripId, messageId);
        result.title = titleView.getText().toString();
        result.content = buildContent(true);

        // A reset location adds no location fields.
        switch (locationView.getMode()) {
            case LocationView.MODE_SEARCH:
                result.locationId = locationView.getLocationId();
                result.locationPlace = locationView.getName();
                result.locationLatitude = locationView.getLatitude();
                result.locationLongitude = locationView.getLongitude();
                result.locationZoom = locationView.getZoom();
                break;
            case LocationView.MODE_MAP:
                result.locationPlace = locationView.getName();
                result.locationLatitude = locationView.getLatitude();
                result.locationLongitude = locationView.getLongitude();
                result.locationZoom = locationView.getZoom();
                break;
        }

        // The icon name is set only for a positive resource id, so a step without an icon keeps
        // the default.
        if (bubbleView.getIconResourceId() > 0) {
            result.bubbleIconName = BubbleIconHelper.getIconNameByResId(bubbleView.getIconResourceId());
        }
        // Every bubble value is copied whatever the bubble's mode.
        result.bubbleDistance = bubbleView.getDistance();
        result.bubbleAbsDay = bubbleView.getDay();
        result.bubbleAbsMonth = bubbleView.getMonth();
        result.bubbleRelDay = bubbleView.getSingleDay();
        result.bubbleRelPeriod = bubbleView.getPeriod();
        result.bubbleRelDay1 = bubbleView.getMultiDay1();
        result.bubbleRelDay2 = bubbleView.getMultiDay2();
        return result;
    }

    /**
     * The draft's fields without its id and date.
     */
    private String stateOf(Draft source) {
        // The id and date are blanked only while toString runs and are restored afterwards, so two
        // drafts with the same content give the same state even if one has id 5.
        int id = source.id;
        String date = source.date;
        source.id = 0;
        source.date = "";
        String state = source.toString();
        source.id = id;
        source.date = date;
        return state;
    }

    /**
     * Stores the work as a local draft when it changed. An empty work removes its draft.
     */
    private void saveDraft() {
        // Skipped when the editor was never built or when the step was published or deleted.
        if (editorAdapter == null || isFinished) {
            return;
        }
        Draft current = buildDraftFromViews();
        String state = stateOf(current);
        // Nothing is written when the work is unchanged, including an untouched new step.
        if (state.equals(lastSavedState)) {
            return;
        }
        current.id = draft.id;
        // Emptied work deletes any stored draft and is not stored again; the id goes back to 0.
        if (current.isEmpty()) {
            if (current.id > 0) {
                DraftDatabaseHelper.getInstance().deleteDraftById(current.id);
                current.id = 0;
            }
        } else if (current.id > 0) {
            // A draft that already has an id is updated; otherwise a new draft is added.
            DraftDatabaseHelper.getInstance().updateDraft(current);
        } else {
            DraftDatabaseHelper.getInstance().addDraft(current);
        }
        // The next save reuses this draft's id, and the next comparison uses this state.
        draft = current;
        lastSavedState = state;
    }

    private void dropDraft() {
        // isFinished is set first, so any save triggered while the drafts are deleted returns at
        // once.
        isFinished = true;
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
        if (draft != null && draft.id > 0) {
            DraftDatabaseHelper.getInstance().deleteDraftById(draft.id);
        }
        if (messageId > 0) {
            // Removes every draft of this message as well, so none of them is loaded the next time
            // the message is opened.
            DraftDatabaseHelper.getInstance().deleteDraftByMessage(messageId);
        }
    }

    /**
     * Publish and delete
     */
    private void publish() {
        // Ignored after a publish or delete has finished and when the editor was never built.
        if (editorAdapter == null || isFinished) {
            return;
        }
        closeSoftKeyboard();

        // Every photo must be on the server before the step is sent.
        boolean pendingUpload = false;
        // Every image not yet sent is uploaded again; startUpload skips those already running.
        for (ProportionTag proportionTag : editorAdapter.getAllProportionTags()) {
            if (proportionTag instanceof ImageTag && !((ImageTag) proportionTag).isUploadEnded()) {
                pendingUpload = true;
                startUpload((ImageTag) proportionTag);
            }
        }
        if (pendingUpload) {
            Misc.longPopup(this, R.string.message_editor_message_upload_pending);
            return;
        }
        // A step with no content anywhere is refused before any request is sent.
        if (buildDraftFromViews().isEmpty()) {
            Misc.longPopup(this, R.string.message_editor_message_empty);
            return;
        }

        // Disabled while the request runs, so tapping again does not send the step twice.
        if (publishButton != null) {
            publishButton.setEnabled(false);
        }

        RequestParams params = new RequestParams();
        params.put("publication", tripId);
        params.put("structure", "trip");
        if (messageId > 0) {
            params.put("id", messageId);
        }
        params.put("title", titleView.getText().toString());
        // The published XML is built with isDraft false, unlike the content of a saved draft.
        params.put("message", buildContent(false));
        bubbleView.addRequestParams(params);
        locationView.addRequestParams(params);

        // A step with a message id updates it; a new step creates one.
        String url = messageId > 0 ? "paper/push:doUpdate" : "paper/push:doCreate";
        AsyncRestClient.getInstance().post(this, url, params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The draft is dropped before the cache refresh, so a pause during the refresh
                // cannot store it again.
                dropDraft();
                // The trip's messages are read again before the reader shows them.
                TripDataHelper.updateDataForTrip(MessageEditorActivity.this, tripId, new AfterCacheUpdate() {
                    @Override
                    public void succeeded() {
                        returnToReader();
                    }

                    @Override
                    public void failed(int reason) {
                        returnToReader();
                    }
                }, true);
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the button is usable again after an error.
                super.onFinish();
                if (publishButton != null) {
                    publishButton.setEnabled(true);
                }
            }
        });
    }

    private void showDeleteConfirmation() {
        // Only an existing message can be deleted, and no dialog opens while the activity is
        // finishing.
        if (messageId <= 0 || isFinishing()) {
            return;
        }
        Misc.showConfirm(this, null, getString(R.string.message_editor_popup_delete_message), new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                deleteMessage();
            }
        });
    }

    private void deleteMessage() {
        RequestParams params = new RequestParams();
        params.put("publication", tripId);
        params.put("structure", "trip");
        params.put("id", messageId);
        AsyncRestClient.getInstance().post(this, "paper/push:doDelete", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The message also leaves the local cache; messageId is cleared so returnToReader
                // does not try to open the deleted message.
                dropDraft();
                TripDataHelper.removeMessage(tripId, messageId);
                messageId = 0;
                returnToReader();
            }
        });
    }

    /**
     * Back to the trip's reader, at the edited message. An open reader below is reused.
     */
    private void returnToReader() {
        Intent intent = new Intent(this, TripReaderActivity.class);
        intent.putExtra(TripReaderActivity.EXTRA_TRIP_ID, tripId);
        // A new or deleted step has no message id, so the reader opens without moving to a
        // message.
        if (messageId > 0) {
            intent.putExtra(TripReaderActivity.EXTRA_SLIDE_TO_MESSAGE, messageId);
        }
        intent.putExtra(TripReaderActivity.EXTRA_NATURAL_NAVIGATION, true);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an open reader, and this editor
        // finishes right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Navigation.goTo(intent, Navigation.AnimatedTransition.RIGHT, this);
        finish();
    }
}

/*
 * Shows one trip (an article or a notebook) as a vertical list of messages, with a side drawer
 * that lists its sections and an author header. The two stay in step: scrolling the list
 * highlights the matching drawer entry, and tapping a drawer entry scrolls the list to it.
 * onCreate binds the views and then calls initActivity. It does so either at once, using the trip
 * id from the intent, or, when a real URL was passed, only after TripDataHelper resolves that URL
 * into a cached trip id. initActivity needs both the trip and its author in the local cache, and
 * otherwise finishes and navigates home. The buttons and options menu depend on authorship,
 * ownership, trip status and message and draft counts, and onRestart recomputes them.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.adapters.DrawerListAdapter;
import com.renratix.adapters.ReaderAdapter;
import com.renratix.components.CustomSwipeGestureListener;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Share;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterGetTripData;
import com.renratix.interfaces.SynchronizedLikeWidgetActivity;
import com.renratix.interfaces.SynchronizedSubscribeWidgetActivity;
import com.renratix.models.Draft;
import com.renratix.models.Trip;
import com.renratix.models.User;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.AvatarView;
import com.renratix.view.DraftListView;
import com.renratix.view.MaterialIconView;
import com.renratix.view.ReaderRecycler;

import java.util.List;

import org.json.JSONException;

/**
 * Implements the two widget-sync interfaces through updateLikeWidgets and updateSubscribeWidgets,
 * which push like and subscribe state into the header and footer rows that are currently attached.
 */
public class TripReaderActivity extends CommonActivity implements
    SynchronizedLikeWidgetActivity,
    SynchronizedSubscribeWidgetActivity {
  /**
   * Id of the trip in the local cache. It defaults to 0 when absent, and the exploration path
   * replaces it with the id returned by the data helper.
   */
  public final static String EXTRA_TRIP_ID = "tripId";
  /**
   * A non-empty value switches onCreate to the exploration path, which resolves the trip remotely
   * before initActivity runs.
   */
  public final static String EXTRA_REAL_URL = "realUrl";
  /**
   * Read with a default of true. It selects which branch of onBackPressed is used.
   */
  public final static String EXTRA_NATURAL_NAVIGATION = "naturalNavigation";
  /**
   * Message to scroll to once the list is built. A value of 0 or below means no scroll.
   */
  public final static String EXTRA_SLIDE_TO_MESSAGE = "slideToMessageId";

  private DrawerLayout drawerLayout;
  private LinearLayout drawerPane;
  private ListView drawerList;
  private ReaderRecycler readerRecycler;
  private TextView draftButton;
  private MaterialIconView newMessageButton;
  private ActionBarItemView seeFollowerButton;
  private ActionBarItemView seeLikerButton;
  private ActionBarItemView tripEndButton;

  private LinearLayout infoPanel;
  private TextView userLoginView;
  private TextView userDetailsView;
  private AvatarView avatarView;
  private TextView menuTripTitle;
  private ProgressBar progressBar;
  private ProgressBar waitingBar;

  private User authorUser;
  private Trip trip;
  /**
   * Set in initActivity when the trip's author id equals the current user id. It governs the
   * bottom tab, the new-message button and the back navigation.
   */
  private boolean isAuthor;
  /**
   * A stricter flag than isAuthor that gates the edit, end, follower and liker actions.
   */
  private boolean isOwner;
  private boolean isFromExploration;
  private boolean naturalNavigation;

  private ReaderAdapter readerAdapter;
  private LinearLayoutManager linearLayoutManager;
  private int tripId;
  private String tripRealUrl;
  /**
   * Last drawer index pushed to the drawer adapter from scrolling, so repeated scroll events at
   * the same section do not re-select it.
   */
  private int selectedMenuItem = -1; //-1: no selection
  private DrawerListAdapter drawerListAdapter;

  /**
   * Kept so updateMenuButtons can add or remove items after onCreateOptionsMenu. It stays null
   * until the framework builds the menu, and updateMenuButtons does nothing while it is null.
   */
  private Menu menu;

  /**
   * Ids shared by menu.add and onOptionsItemSelected, so a value changed here must stay unique
   * among the seven.
   */
  private final static int MENU_ITEM_EDIT = 1001;
  private final static int MENU_ITEM_SHARE = 1002;
  private final static int MENU_ITEM_TOGGLE = 1003;
  private final static int MENU_ITEM_COPY = 1004;
  private final static int MENU_ITEM_END = 1005;
  private final static int MENU_ITEM_FOLLOWER = 1006;
  private final static int MENU_ITEM_LIKER = 1007;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both redirects return before setContentView, so every view field is left null on these
    // paths.
    if (redirectNotConnected()) {
      return;
    }
    if (redirectDeprecatedAppVersion()) {
      return;
    }

    setContentView(R.layout.activity_trip_reader);

    // Must run before the branch below, which reads isFromExploration.
    computeExtraData();

    drawerLayout = findViewById(R.id.trip_drawer_layout);
    drawerPane = findViewById(R.id.trip_drawer_pane);
    drawerList = findViewById(R.id.trip_menu_nav_list);
    progressBar = findViewById(R.id.trip_progress);
    waitingBar = findViewById(R.id.trip_progress_bar_waiting);
    readerRecycler = findViewById(R.id.trip_message_list);
    infoPanel = findViewById(R.id.trip_menu_user_info_panel);
    userLoginView = findViewById(R.id.trip_menu_author_login);
    userDetailsView = findViewById(R.id.trip_menu_author_details);
    avatarView = findViewById(R.id.trip_menu_author_avatar);
    menuTripTitle = findViewById(R.id.trip_menu_trip_title);
    draftButton = findViewById(R.id.trip_reader_button_draft);
    newMessageButton = findViewById(R.id.trip_button_floating_add_message);

    // A downward swipe on the list behaves like the back action.
    CustomSwipeGestureListener customSwipeGestureListener = new CustomSwipeGestureListener() {
      @Override
      public void onDownCustomSwipe() {
        onBackPressed();
      }
    };
    GestureDetectorCompat detector = new GestureDetectorCompat(this, customSwipeGestureListener);
    readerRecycler.setDetector(detector);
    readerRecycler.setCustomSwipeGestureListener(customSwipeGestureListener);
    readerRecycler.setHasFixedSize(true);

    drawerList.setOnItemClickListener(
        new ListView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItemFromDrawer(position);
          }
        }
    );

    // On success, the id returned by the helper overwrites the intent id before initActivity reads
    // the cache. On failure the screen falls back to exploration and initActivity never runs, so
    // both adapters stay null.
    if (isFromExploration) {
      // The waiting bar stays visible until initActivity hides it after the trip and author are
      // validated.
      showProgressWait(true);
      TripDataHelper.updateOtherUserTripData(this,
          tripRealUrl,
          new AfterGetTripData() {
            @Override
            public void success(int tripId) {
              TripReaderActivity.this.tripId = tripId;
              initActivity();
            }

            @Override
            public void failure() {
              Navigation.handleInternalExploration(TripReaderActivity.this, false);
            }
          });
    } else {
      initActivity();
    }
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The adapter is null until initActivity completes, for example while exploration data is
    // still loading, so only the shared post-change hook runs then.
    if (readerAdapter != null) {
      readerAdapter.generateInternalData();
      readerAdapter.notifyDataSetChanged();
    }
    afterConfigurationChanged();
  }

  private void computeExtraData() {
    tripId = getIntent().getIntExtra(TripReaderActivity.EXTRA_TRIP_ID, 0);
    tripRealUrl = getIntent().getStringExtra(EXTRA_REAL_URL);
    // A null or empty URL both mean the trip is opened from the local cache.
    isFromExploration = tripRealUrl != null && !tripRealUrl.isEmpty();
    naturalNavigation =
        getIntent().getBooleanExtra(TripReaderActivity.EXTRA_NATURAL_NAVIGATION, true);
  }

  /**
   * Builds everything that needs the trip. The order matters: validation first, then the flags,
   * adapters, header and toolbar, and slideToMessage last, because that step needs both the
   * adapter and the layout manager.
   */
  protected void initActivity() {
    trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
    if (!checkTripValid()) {
      return;
    }

    authorUser = CacheDatabaseHelper.getInstance().getUserById(trip.authorId);
    if (!checkUserValid()) {
      return;
    }

    final int userId = UserHelper.getId(this);
    isAuthor = trip.authorId == userId;
    // Worked example: authorId 5, current user 5, ownerId 0 gives author and owner. ownerId 7
    // gives author but not owner. ownerId 5 gives owner again.
    isOwner = isAuthor && (trip.ownerId == 0 || trip.ownerId == userId);
    if (isAuthor) {
      setBottomBar(R.id.tab_timeline);
    } else {
      setBottomBar(R.id.tab_explore);
    }

    showProgressWait(false);

    // One count is shared by both button updates, so they judge the trip from the same snapshot.
    final int nbMessages = CacheDatabaseHelper.getInstance().countMessageByTrip(trip.id);

    updateNewMessageButtonVisibility(trip, nbMessages);

    linearLayoutManager = new LinearLayoutManager(this);
    readerRecycler.setLayoutManager(linearLayoutManager);
    readerAdapter = new ReaderAdapter(this, trip.id);
    readerRecycler.setAdapter(readerAdapter);
    drawerListAdapter = new DrawerListAdapter(this, trip);
    drawerList.setAdapter(drawerListAdapter);
    setMenuHeader();

    // Tapping the toolbar scrolls the list back to its first row.
    prepareToolBar(R.id.trip_toolbar, true,
        trip.isArticle() ? getString(R.string.trip_reader_title_article) : getString(R.string.trip_reader_title_notebook),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            readerRecycler.scrollToPosition(0);
          }
        },
        R.color.grey_dark);

    readerRecycler.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateProgressBarState();
            final int visibleMessagePosition = linearLayoutManager.findFirstVisibleItemPosition();
            // findFirstVisibleItemPosition returns -1 when no row is laid out. The adapter also
            // returns -1 for rows with no drawer entry, and the drawer is left unchanged in that
            // case.
            if (visibleMessagePosition > -1) {
              final int menuIndex = readerAdapter.getMenuIndexFromReaderIndex(visibleMessagePosition);
              if (menuIndex > -1) {
                updateSelectedMenuItem(menuIndex);
              }
            }
          }
        }
    );
    updateDraftButton(trip, nbMessages);

    slideToMessage();
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Runs only from initActivity. Removing the extra means any later read of the intent finds 0 and
   * does not jump again.
   */
  private void slideToMessage() {
    final int messageId = getIntent().getIntExtra(EXTRA_SLIDE_TO_MESSAGE, 0);
    if (messageId > 0) {
      final int position = readerAdapter.getReaderIndexByMessageId(messageId);
      // A negative index means the message is not in this adapter, so the list keeps its position.
      if (position >= 0) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
      }
      getIntent().removeExtra(EXTRA_SLIDE_TO_MESSAGE);
    }
  }

  private void showProgressWait(boolean show) {
    if (show) {
      waitingBar.setVisibility(View.VISIBLE);
    } else {
      waitingBar.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Both adapters are null when initActivity never completed, and then there is nothing to
    // refresh.
    if (drawerListAdapter != null && readerAdapter != null) {
      trip = CacheDatabaseHelper.getInstance().getTripById(tripId);

      // The trip may have been deleted or evicted while the screen was stopped. In that case
      // checkTripValid finishes the activity and the refresh is skipped.
      if (!checkTripValid()) {
        return;
      }
      drawerListAdapter.checkDataSetChanged();
      readerAdapter.checkDataSetChanged();
      final int nbMessages = CacheDatabaseHelper.getInstance().countMessageByTrip(trip.id);

      // Only header holders that are currently attached get onRestart. A header that is scrolled
      // away is not touched here.
      final int childCount = readerRecycler.getChildCount();
      for (int i = 0; i < childCount; i++) {
        final View child = readerRecycler.getChildAt(i);
        final RecyclerView.ViewHolder childViewHolder = readerRecycler.getChildViewHolder(child);
        if (childViewHolder != null && childViewHolder instanceof ReaderAdapter.HeaderViewHolder) {
          ((ReaderAdapter.HeaderViewHolder) childViewHolder).onRestart();
        }
      }
      updateNewMessageButtonVisibility(trip, nbMessages);
      updateDraftButton(trip, nbMessages);
      updateMenuButtons();
    }
  }

  /**
   * The button shows only for the author of a non-article trip in preview that already has at
   * least one message.
   */
  private void updateNewMessageButtonVisibility(Trip trip, int nbMessages) {
    // The click handler disables the button to block double taps, so each call re-enables it, for
    // example when onRestart returns from the new-message screen.
    newMessageButton.setEnabled(true);
    if (isAuthor && nbMessages > 0 && trip.isStatusPreview() && !trip.isArticle()) {
      newMessageButton.setVisibility(View.VISIBLE);
      newMessageButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              newMessageButton.setEnabled(false);
              goNewMessage(tripId);
            }
          }
      );
    } else {
      newMessageButton.setVisibility(View.GONE);
      newMessageButton.setOnClickListener(null);
    }
  }

  /**
   * Uses the same preview, non-article and has-messages gate as the new-message button, plus at
   * least one saved draft. Example: 1 draft opens it directly, and 3 drafts open a dialog listing
   * them.
   */
  private void updateDraftButton(final Trip trip, int nbMessages) {
    if (nbMessages > 0 && trip.isStatusPreview() && !trip.isArticle()) {
      final int nbDrafts = DraftDatabaseHelper.getInstance().countDraftByTrip(trip.id);
      if (nbDrafts > 0) {
        draftButton.setEnabled(true);
        draftButton.setText(Lang.t(getResources().getQuantityString(R.plurals.draft_current, nbDrafts), "number", nbDrafts));
        draftButton.setVisibility(View.VISIBLE);
        if (nbDrafts == 1) {
          final List<Draft> drafts = DraftDatabaseHelper.getInstance().getDraftByTrip(trip.id, false);
          // The list can be empty even though the count was 1. In that case the click starts a new
          // message instead of opening a draft.
          final Draft draft = drafts.size() > 0 ? drafts.get(0) : null;
          draftButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                             draftButton.setEnabled(false);
                                             if (draft != null && draft.id > 0) {
                                               goDraft(trip.id, draft.id);
                                             } else {
                                               goNewMessage(trip.id);
                                             }
                                           }
                                         }
          );
        } else {
          draftButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                             final DraftListView draftListView = new DraftListView(TripReaderActivity.this);
                                             final AlertDialog.Builder builder = new AlertDialog.Builder(TripReaderActivity.this);
                                             builder.setView(draftListView);
                                             final AlertDialog alertDialog = builder.create();
                                             draftListView.setData(TripReaderActivity.this, alertDialog, trip.id);
                                             alertDialog.show();
                                             // getWindow can return null, so the dim amount is
                                             // only set when a window exists.
                                             if (alertDialog.getWindow() != null) {
                                               alertDialog.getWindow().setDimAmount(0.7F);
                                             }
                                           }
                                         }
          );
        }
      } else {
        draftButton.setVisibility(View.GONE);
      }
    } else {
      draftButton.setVisibility(View.GONE);
    }
  }

  /**
   * The bar tracks how far the list has scrolled through its scrollable length. Example: range
   * 5000 and extent 1000 give max 4000, so offset 2000 sets progress 2000, which is half.
   */
  private void updateProgressBarState() {
    if (progressBar != null) {
      final int verticalScroll = readerRecycler.computeVerticalScrollOffset();
      final int range = readerRecycler.computeVerticalScrollRange();
      final int extent = readerRecycler.computeVerticalScrollExtent();

      progressBar.setProgress(verticalScroll);
      progressBar.setMax(range - extent);
    }
  }

  /**
   * Only calls the drawer adapter when the section actually changes. Scroll events fire many times
   * per gesture.
   */
  private void updateSelectedMenuItem(int selection) {
    if (selectedMenuItem != selection) {
      selectedMenuItem = selection;
      if (selection == 0) {
        drawerListAdapter.changeItemSelected(0);
      } else {
        drawerListAdapter.changeItemSelected(selection);
      }
    }
  }

  /**
   * Highlights the tapped entry, then maps the drawer index to a list index. A negative result
   * leaves the scroll unchanged. The drawer closes in either case.
   */
  private void selectItemFromDrawer(int position) {
    drawerListAdapter.changeItemSelected(position);
    final int readerIndex = readerAdapter.getReaderIndexByMenuIndex(position);
    if (readerIndex >= 0) {
      linearLayoutManager.scrollToPositionWithOffset(readerIndex, 0);
    }
    drawerLayout.closeDrawer(drawerPane);
  }

  /**
   * With natural navigation, a trip from exploration simply closes. Otherwise the timeline for
   * this trip opens. Without natural navigation, authors go to the timeline and other readers go
   * to exploration without this activity finishing.
   */
  public void onBackPressed() {
    if (naturalNavigation) {
      if (isFromExploration) {
        finish();
      } else {
        finish();
        goTimeline(tripId, false);
      }
    } else if (isAuthor) {
      finish();
      goTimeline(tripId, false);
    } else {
      goExploration(true);
    }
  }

  /**
   * Requires authorUser and trip to be set, so it is only called after both checks in
   * initActivity. An avatar JSON error logs a warning and navigates home.
   */
  public void setMenuHeader() {
    userLoginView.setText(authorUser.login);
    userDetailsView.setText(UserHelper.prepareDetailsString(userDetailsView.getContext(), authorUser));

    try {
      avatarView.prepareWithUser(authorUser, "large");
    } catch (JSONException e) {
      ErrorHelper.warning(e);
      Navigation.handleInternalHome(this);
    }

    infoPanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goProfile(authorUser.id, true);
      }
    });

    menuTripTitle.setText(trip.title);
  }

  /**
   * On false, the activity is already finishing and home is opened, so callers must return
   * immediately.
   */
  public boolean checkTripValid() {
    if (trip == null || trip.isStatusDeleted()) {
      finish();
      Navigation.handleInternalHome(this);
      return false;
    }
    return true;
  }

  public boolean checkUserValid() {
    if (authorUser == null) {
      finish();
      Navigation.handleInternalHome(this);
      return false;
    }
    return true;
  }

  /**
   * isOwner is false until initActivity runs, so a menu built before the trip loads gets only
   * share, info and copy. The trip-dependent items need a later updateMenuButtons call with a trip
   * set, which in this class comes from onRestart.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    this.menu = menu;

    // Articles never get the edit action, even for their owner.
    if (isOwner && (trip == null || !trip.isArticle())) {
      final ActionBarItemView editView = new ActionBarItemView(this);
      editView.setText(getString(R.string.common_material_ico_gear));
      editView.setTextMode(false);
      editView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          goPublicationEdition(tripId, null, null);
        }
      });
      menu.add(0, MENU_ITEM_EDIT, 0, getString(R.string.trip_button_edit)).
          setActionView(editView).
          setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    final ActionBarItemView shareView = new ActionBarItemView(this);
    shareView.setText(getString(R.string.common_material_ico_share));
    shareView.setTextMode(false);
    shareView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Share.sendShareIntent(tripId, TripReaderActivity.this, isOwner);
      }
    });
    menu.add(0, MENU_ITEM_SHARE, 0, getString(R.string.trip_button_share)).setActionView(shareView).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    final ActionBarItemView infoView = new ActionBarItemView(this);
    infoView.setText(getString(R.string.common_material_ico_info));
    infoView.setTextMode(false);
    infoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleDrawer();
      }
    });
    menu.add(0, MENU_ITEM_TOGGLE, 0, getString(R.string.trip_button_infos)).setActionView(infoView).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    final ActionBarItemView copyView = new ActionBarItemView(this);
    copyView.setText(getString(R.string.common_material_ico_copy));
    copyView.setTextMode(false);
    copyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        copyLink();
      }
    });
    menu.add(0, MENU_ITEM_COPY, 0,
        getString(R.string.trip_edition_after_content_item_copy_link)).
        setActionView(copyView).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


    updateMenuButtons();

    return true;
  }

  /**
   * Each action view is created once and reused. Every item is added only if absent and removed
   * only if present, so repeated calls leave at most one copy of each.
   */
  private void updateMenuButtons() {

    if (menu != null && trip != null) {
      if (tripEndButton == null) {
        tripEndButton = new ActionBarItemView(this);
        tripEndButton.setText(getString(R.string.common_material_ico_luggage));
        tripEndButton.setTextMode(false);
        tripEndButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goCloseTrip();
          }
        });
      }
      // Ending the trip is offered only to the owner of a trip in preview that has at least one
      // cached message.
      if (isOwner && trip.isStatusPreview()
          && CacheDatabaseHelper.getInstance().countMessageByTrip(tripId) > 0) {
        if (menu.findItem(MENU_ITEM_END) == null) {
          menu.add(0, MENU_ITEM_END, 0, getString(R.string.trip_button_trip_end)).setActionView(tripEndButton).
              setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
      } else {
        if (menu.findItem(MENU_ITEM_END) != null) {
          menu.removeItem(MENU_ITEM_END);
        }
      }
      if (seeFollowerButton == null) {
        seeFollowerButton = new ActionBarItemView(this);
        seeFollowerButton.setText(getString(R.string.common_material_ico_peoples));
        seeFollowerButton.setTextMode(false);
        seeFollowerButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goFollowerActivity(tripId);
          }
        });
      }

      // Followers are listed only for an owner whose trip is in preview and in live format.
      if (isOwner && trip.isStatusPreview() && trip.isFormatLive()) {
        if (menu.findItem(MENU_ITEM_FOLLOWER) == null) {
          menu.add(0, MENU_ITEM_FOLLOWER, 0, getString(R.string.trip_button_follower)).setActionView(seeFollowerButton).
              setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
      } else {
        if (menu.findItem(MENU_ITEM_FOLLOWER) != null) {
          menu.removeItem(MENU_ITEM_FOLLOWER);
        }
      }

      if (seeLikerButton == null) {
        seeLikerButton = new ActionBarItemView(this);
        seeLikerButton.setText(getString(R.string.common_material_ico_like_full));
        seeLikerButton.setTextMode(false);
        seeLikerButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goLikerActivity(tripId);
          }
        });
      }
      // Likers are listed only once the owned trip is published.
      if (isOwner && trip.isStatusPublished()) {
        if (menu.findItem(MENU_ITEM_LIKER) == null) {
          menu.add(0, MENU_ITEM_LIKER, 0, getString(R.string.trip_button_liker)).setActionView(seeLikerButton).
              setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
      } else {
        if (menu.findItem(MENU_ITEM_LIKER) != null) {
          menu.removeItem(MENU_ITEM_LIKER);
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each case repeats what the matching action view's click listener does, so an item triggers
    // the same action whichever path handles it.
    switch (item.getItemId()) {
      case MENU_ITEM_EDIT:
        goPublicationEdition(tripId, null, null);
        return true;

      case MENU_ITEM_SHARE:
        Share.sendShareIntent(tripId, this, isOwner);
        return true;

      case MENU_ITEM_TOGGLE:
        toggleDrawer();
        return true;

      case MENU_ITEM_COPY:
        copyLink();
        return true;

      case MENU_ITEM_END:
        goCloseTrip();
        return true;

      case MENU_ITEM_FOLLOWER:
        goFollowerActivity(tripId);
        return true;

      case MENU_ITEM_LIKER:
        goLikerActivity(tripId);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens the drawer when it is closed and closes it when it is open.
   */
  private void toggleDrawer() {
    if (drawerLayout.isDrawerOpen(drawerPane)) {
      drawerLayout.closeDrawer(drawerPane);
    } else {
      drawerLayout.openDrawer(drawerPane);
    }
  }

  /**
   * Copies the full URL built from the trip's relative real URL, then confirms with a short popup.
   */
  private void copyLink() {
    Device.putInClipBoard(this, getString(R.string.common_app_name), AsyncRestClient.buildUrl(trip.realUrl));
    Misc.shortPopup(this, R.string.trip_edition_message_link_copied);
  }


  /**
   * Only currently attached children are updated. Header and footer rows may both be present, so
   * both checks run for each child.
   */
  public void updateLikeWidgets() {
    final int childCount = readerRecycler.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = readerRecycler.getChildAt(i);
      final RecyclerView.ViewHolder childViewHolder = readerRecycler.getChildViewHolder(child);
      if (childViewHolder != null && childViewHolder instanceof ReaderAdapter.HeaderViewHolder) {
        ((ReaderAdapter.HeaderViewHolder) childViewHolder).updateLikeWidgetState();
      }
      if (childViewHolder != null && childViewHolder instanceof ReaderAdapter.FooterViewHolder) {
        ((ReaderAdapter.FooterViewHolder) childViewHolder).updateLikeWidgetState();
      }
    }
  }

  public void updateSubscribeWidgets() {
    final int childCount = readerRecycler.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = readerRecycler.getChildAt(i);
      final RecyclerView.ViewHolder childViewHolder = readerRecycler.getChildViewHolder(child);
      if (childViewHolder != null && childViewHolder instanceof ReaderAdapter.HeaderViewHolder) {
        ((ReaderAdapter.HeaderViewHolder) childViewHolder).updateSubscribeWidgetState();
      }
      if (childViewHolder != null && childViewHolder instanceof ReaderAdapter.FooterViewHolder) {
        ((ReaderAdapter.FooterViewHolder) childViewHolder).updateSubscribeWidgetState();
      }
    }
  }

  /**
   * Opens the trip-end screen with the same extra key this activity reads its trip id from.
   */
  private void goCloseTrip() {
    Intent intent = new Intent(this, TripEndActivity.class);
    intent.putExtra(EXTRA_TRIP_ID, tripId);
    Navigation.goTo(intent, this);
  }

}

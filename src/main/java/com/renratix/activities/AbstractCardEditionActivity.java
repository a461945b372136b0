package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.fragments.WorkaroundMapFragment;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.MapHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.interfaces.AfterRequest;
import com.renratix.interfaces.TimePeriodModifier;
import com.renratix.models.Pair;
import com.renratix.models.Triplet;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Currency;
import com.renratix.models.journey.Journey;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.journey.StatusEditionView;
import com.renratix.view.journey.TimePeriodEditionView;
import com.renratix.view.journey.TimePeriodView;
import com.renratix.view.journey.TransportModeEditionView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared base for the card editor screens. Subclasses supply prepareActivity, save and
 * refreshPageComponents, bind the view fields and the map fragment, and call the helpers here. The
 * base reads the intent extras, loads the journey and card from the cache, builds the save and
 * delete buttons, runs the time-period dialogs and the place autocomplete flow, and redraws the
 * map whenever a place changes.
 */
abstract public class AbstractCardEditionActivity
    extends CommonActivity
    implements
    TimePeriodModifier,
    OnMapReadyCallback {

  /**
   * Intent extra keys read by getExtra. When the extra is missing, the ids default to 0 and the
   * day index defaults to -1.
   */
  public static final String EXTRA_JOURNEY_ID = "journeyId";
  public static final String EXTRA_CARD_ID = "cardId";
  public static final String EXTRA_DAY_INDEX = "dayIndex";
  //Menu item ids
  private static final int MENU_ITEM_SAVE = 0;
  /**
   * These ids are used both when the items are added in onCreateOptionsMenu and when they are
   * dispatched in onOptionsItemSelected, so the two places must stay in step.
   */
  private static final int MENU_ITEM_DELETE = 1;
  /**
   * Day the editor was opened from, or -1 when not given. It only preselects the date spinners
   * when there is no card.
   */
  int dayIndex;
  View priceHeader;
  TextView descriptionView;
  TextView urlView;
  EditText titleView;
  EditText priceView;
  Spinner priceSpinner;
  Spinner startDateSpinner;
  Spinner finishDateSpinner;
  StatusEditionView statusEditionView;
  TransportModeEditionView transportModeEditionView;
  TextView startInPlaceSelector;
  TextView startOutPlaceSelector;
  TextView finishInPlaceSelector;
  TextView finishOutPlaceSelector;
  View startInPlaceClearer;
  View startOutPlaceClearer;
  View finishInPlaceClearer;
  View finishOutPlaceClearer;
  View placeSelectorLabel;
  View placeSelectorLine;
  View timePeriodStartInContainer;
  View timePeriodStartInTriggerView;
  TimePeriodView timePeriodStartInView;
  View timePeriodStartOutContainer;
  View timePeriodStartOutTriggerView;
  TimePeriodView timePeriodStartOutView;
  View timePeriodFinishInTriggerView;
  TimePeriodView timePeriodFinishInView;
  View timePeriodFinishOutTriggerView;
  TimePeriodView timePeriodFinishOutView;
  View statusLabel;
  View urlLabel;
  View urlLine;
  View descriptionLabel;
  View descriptionLine;
  View priceContainer;
  View priceLine;
  /**
   * Set by loadDataFromIds. The card stays null when creating a new card. The currency is the
   * card's cost currency, looked up in availableCurrencies, and may be null if its id is not in
   * that map.
   */
  Journey journey;
  Card card;
  Currency currency;
  /**
   * Currencies of the journey keyed by id. The iteration order of its values fixes the order of
   * entries in the price spinner.
   */
  Map<Integer, Currency> availableCurrencies;
  /**
   * Kept parallel to the spinner's labels, so a spinner position is also an index into this list.
   * getCostCurrencyIdFromSelectedPosition relies on that match.
   */
  List<Currency> currenciesInSpinner;
  /**
   * Chosen by whichever init*PlaceSelector method the subclass calls. mapStateAutoUpdate switches
   * on it to decide which points to draw.
   */
  MapMode mapMode;
  /**
   * Null until onMapReady runs. Each map helper checks for null, so place changes made before then
   * only toggle the fragment's visibility.
   */
  GoogleMap map;
  WorkaroundMapFragment mapFragment;
  /**
   * Coordinates of the four place slots. The value 0.0 means "no place": a slot counts as set only
   * when both its latitude and its longitude are non-zero.
   */
  double selectedStartInLatitude;
  double selectedStartInLongitude;
  double selectedStartOutLatitude;
  double selectedStartOutLongitude;
  double selectedFinishInLatitude;
  double selectedFinishInLongitude;
  double selectedFinishOutLatitude;
  double selectedFinishOutLongitude;
  String selectedStartInLocationName;
  String selectedStartOutLocationName;
  String selectedFinishInLocationName;
  String selectedFinishOutLocationName;
  /**
   * Place ids are copied from the card when editing. They are set to an empty string when a place
   * is chosen through autocomplete or cleared.
   */
  String selectedStartInPlaceId;
  String selectedStartOutPlaceId;
  String selectedFinishInPlaceId;
  String selectedFinishOutPlaceId;
  ActionBarItemView saveButton;
  ScrollView scrollView;
  /**
   * Derived in getExtra from cardId being positive; it decides between loading an existing card
   * and clearing the fields.
   */
  boolean isEditCard;
  int journeyId;
  int cardId;
  /**
   * Held in a field so the TimePeriodEditionView can be handed the dialog it lives in. Each
   * trigger click replaces it with a new dialog.
   */
  private AlertDialog timePeriodMenuDialog;
  /**
   * Request codes 1 to 4 tie each autocomplete launch to the place slot that should receive the
   * result. onActivityResult only accepts these four values.
   */
  private final int PLACE_AUTOCOMPLETE_REQUEST_START_IN = 1;
  private final int PLACE_AUTOCOMPLETE_REQUEST_START_OUT = 2;
  private final int PLACE_AUTOCOMPLETE_REQUEST_FINISH_IN = 3;
  private final int PLACE_AUTOCOMPLETE_REQUEST_FINISH_OUT = 4;
  /**
   * Set while a delete request is in flight so repeated taps don't send it twice. It is reset only
   * on failure, because success finishes the activity.
   */
  private boolean isDeleting = false;

  public AbstractCardEditionActivity() {
  }

  /**
   * SINGLE_POINT draws only the start-in place. MULTI_POINT draws every set slot and frames them
   * together.
   */
  public enum MapMode {
    SINGLE_POINT,
    MULTI_POINT
  }

  /**
   * Names one of the four slots; it is used both to route time-period results and to pick which
   * place selector to launch, clear or fill.
   */
  public enum TimePeriodReference {
    START_IN,
    START_OUT,
    FINISH_IN,
    FINISH_OUT
  }

  /**
   * Called by subclasses to set up their own screen; the base never calls it itself.
   */
  abstract void prepareActivity();

  /**
   * Must run before loadDataFromIds, which needs journeyId, cardId and isEditCard. For example, an
   * intent without a card id gives cardId 0, so isEditCard is false and the screen creates a new
   * card.
   */
  protected void getExtra() {
    this.journeyId = getIntent().getIntExtra(EXTRA_JOURNEY_ID, 0);
    this.cardId = getIntent().getIntExtra(EXTRA_CARD_ID, 0);
    this.dayIndex = getIntent().getIntExtra(EXTRA_DAY_INDEX, -1);
    this.isEditCard = this.cardId > 0;
  }

  /**
   * Returns false when the journey fails the date validity check or an edited card is not in the
   * cache. In the missing-card case it also navigates home, so callers should just stop setting up
   * the screen on false.
   */
  protected boolean loadDataFromIds() {
    journey = CacheDatabaseHelper.getInstance().getJourneyById(journeyId);
    if (!JourneyDataHelper.checkJourneyValidWithDate(this, journey)) {
      return false;
    }
    availableCurrencies = CacheDatabaseHelper.getInstance().getCurrencyMap(journeyId);
    if (isEditCard) {
      card = CacheDatabaseHelper.getInstance().getCardById(cardId);
      Log.d("RenraTix", "Card loaded for display : " + card);
      if (card == null) {
        ErrorHelper.notice("Couldn't find card " + cardId);
        Navigation.handleInternalHome(this);
        return false;
      }
      currency = availableCurrencies.get(card.costCurrencyId);
    }
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    afterConfigurationChanged();
  }

  /**
   * Both buttons are custom action views whose own click listeners call delete and save. The
   * delete button is added only when editing, because a new card has nothing to delete.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    if (isEditCard) {
      ActionBarItemView deleteButton = new ActionBarItemView(this);
      deleteButton.setText(getString(R.string.common_material_ico_delete));
      deleteButton.setTextMode(false);
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          delete();
        }
      });
      MenuItem delete = menu.add(0, MENU_ITEM_DELETE, Menu.NONE,
          getString(R.string.editor_toolbar_button_delete));
      delete.setActionView(deleteButton);
      delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    // Save button
    saveButton = new ActionBarItemView(this);
    saveButton.setText(getString(R.string.common_button_save));
    saveButton.setTextMode(true);
    saveButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
    saveButton.setEnabled(true);
    MenuItem save = menu.add(0, MENU_ITEM_SAVE, Menu.NONE, getString(R.string.common_button_save));
    save.setActionView(saveButton);
    save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    // Return
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case MENU_ITEM_SAVE:
        save();
        return true;
      case MENU_ITEM_DELETE:
        delete();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  abstract void save();

  /**
   * Works only on a loaded card. On success the activity finishes; on failure the flag is cleared
   * so the user can try again.
   */
  void delete() {
    if (card != null) {
      if (!isDeleting) {
        isDeleting = true;
        JourneyHelper.deleteCard(this, card, new AfterRequest() {
          @Override
          public void succeeded() {
            finish();
          }

          @Override
          public void failed(int statusCode) {
            isDeleting = false;
          }
        });
      }
    } else {
      ErrorHelper.notice("Can't delete null card.");
    }
  }

  // Set fields and click listener to handle time period modification
  protected void preparePeriodTimeEditionMenu(View timePeriodTriggerView, final TimePeriodReference reference, String initialTime) {
    // Reads "HH:mm" from the first five characters: "09:45" gives hour 9 and minute 45. A null or
    // shorter string leaves 00:00, and a part Misc.parseInt can't read falls back to 0.
    int initHour = 0;
    int initMinute = 0;
    if (initialTime != null && initialTime.length() >= 5) {
      String hourString = initialTime.substring(0, 2);
      String minuteString = initialTime.substring(3, 5);
      initHour = Misc.parseInt(hourString, 0);
      initMinute = Misc.parseInt(minuteString, 0);
    }
    // Final copies so the anonymous listener can capture the parsed values.
    final int finalInitHour = initHour;
    final int finalInitMin = initMinute;
    timePeriodTriggerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Builds a fresh view and dialog on every click, so picker state does not carry over from
        // a previous dialog. The initial time stays the one parsed when the listener was set.
        TimePeriodEditionView timePeriodEditionView = new TimePeriodEditionView(AbstractCardEditionActivity.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(AbstractCardEditionActivity.this);
        builder.setView(timePeriodEditionView);
        timePeriodMenuDialog = builder.create();
        // Set up view
        timePeriodEditionView.setMenuDialog(timePeriodMenuDialog);
        timePeriodEditionView.setReference(reference);
        timePeriodEditionView.setPickerHourMinute(finalInitHour, finalInitMin);
        // Show dialog
        timePeriodMenuDialog.show();
        if (timePeriodMenuDialog.getWindow() != null) {
          timePeriodMenuDialog.getWindow().setDimAmount(0.7f);
        }
      }
    });
  }

  @Override
  public void onTimePeriodChosen(String at, String period, TimePeriodReference timePeriodReference) {
    switch (timePeriodReference) {
      case START_IN: {
        timePeriodStartInView.updateContent(at, period);
        break;
      }
      case START_OUT: {
        timePeriodStartOutView.updateContent(at, period);
        break;
      }
      case FINISH_IN: {
        timePeriodFinishInView.updateContent(at, period);
        break;
      }
      case FINISH_OUT: {
        timePeriodFinishOutView.updateContent(at, period);
        break;
      }
    }
  }

  abstract void refreshPageComponents();

  /**
   * Fills the spinner and currenciesInSpinner in the same order and preselects the card's currency
   * only when the card has a cost above -1. Example: values A (id 3) then B (id 7) and a card
   * currency of 7 give selection index 1; otherwise index 0 is used.
   */
  void preparePriceSpinner() {
    int index = 0;
    int selectedCurrencyIndex = 0;
    currenciesInSpinner = new ArrayList<>();
    List<String> monies = new ArrayList<>();
    for (Currency elem : availableCurrencies.values()) {
      currenciesInSpinner.add(elem);
      monies.add(elem.getSymbolOrQName());
      if (card != null
          && card.cost > -1
          && currency != null
          && currency.id == elem.id) {
        selectedCurrencyIndex = index;
      }
      index += 1;
    }
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_item_grey, monies);
    spinnerAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
    priceSpinner.setAdapter(spinnerAdapter);
    // An empty adapter has no position to select, so selection is skipped.
    if (monies.size() > 0) {
      priceSpinner.setSelection(selectedCurrencyIndex);
    }
  }

  int getCostCurrencyIdFromSelectedPosition() {
    // The spinner gives a negative position when nothing is selected; that case, or a list not yet
    // built, returns -1 as the "no currency" id.
    int selectedCurrencyIndex = priceSpinner.getSelectedItemPosition();
    int costCurrencyId = -1;
    if (currenciesInSpinner != null && selectedCurrencyIndex >= 0) {
      Currency currency = currenciesInSpinner.get(selectedCurrencyIndex);
      if (currency != null) {
        costCurrencyId = currency.id;
      }
    }
    return costCurrencyId;
  }

  // Add the protocol if not present in url
  String getUrl() {
    // An empty URL stays empty and gets no protocol. The value is written back so the field shows
    // exactly what will be saved.
    String url = urlView.getText().toString();
    if (!url.isEmpty()) {
      url = AsyncRestClient.addProtocolIfMissing(url);
    }
    // Update url view just in case we modified it
    urlView.setText(url);
    return url;
  }

  /**
   * Maps the slot to its request code, so onActivityResult can tell which field to fill, then
   * starts the autocomplete activity. If Play services is missing or needs repair, the exception
   * is logged and a generic error popup is shown instead.
   */
  private void launch(TimePeriodReference timePeriodReference) {
    int request;
    switch (timePeriodReference) {
      case START_IN: {
        request = PLACE_AUTOCOMPLETE_REQUEST_START_IN;
        break;
      }
      case START_OUT: {
        request = PLACE_AUTOCOMPLETE_REQUEST_START_OUT;
        break;
      }
      case FINISH_IN: {
        request = PLACE_AUTOCOMPLETE_REQUEST_FINISH_IN;
        break;
      }
      case FINISH_OUT: {
        request = PLACE_AUTOCOMPLETE_REQUEST_FINISH_OUT;
        break;
      }
      default: {
        request = 0;
      }
    }

    boolean error = false;
    try {
      Intent intent = new PlaceAutocomplete.IntentBuilder(2).build(this);
      startActivityForResult(intent, request);
    } catch (GooglePlayServicesRepairableException e) {
      ErrorHelper.notice(e);
      error = true;
    } catch (GooglePlayServicesNotAvailableException e) {
      ErrorHelper.notice(e);
      error = true;
    }
    if (error) {
      Misc.longPopup(this, R.string.common_error_message_internal);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_START_IN
        || requestCode == PLACE_AUTOCOMPLETE_REQUEST_START_OUT
        || requestCode == PLACE_AUTOCOMPLETE_REQUEST_FINISH_IN
        || requestCode == PLACE_AUTOCOMPLETE_REQUEST_FINISH_OUT) {
      if (resultCode == RESULT_OK) {
        Place place = PlaceAutocomplete.getPlace(this, data);
        if (place != null) {
          registerPlaceResult(requestCode, place);
        } else {
          ErrorHelper.notice("PlaceAutocomplete search failed with nul palce returned");
        }
      } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
        Misc.longPopup(this, R.string.common_error_message_internal);
        Status status = PlaceAutocomplete.getStatus(this, data);
        if (status != null) {
          ErrorHelper.notice("PlaceAutocomplete search failed with status: " + status.getStatusMessage());
        }
      }
    } else {
      ErrorHelper.notice("Unhandled request code " + requestCode + " in "
          + this.getClass().getSimpleName() + ".onActivityResult()");
    }
  }

  /**
   * Writes the place name into the selector and the slot state, then redraws the map so the new
   * point appears at once.
   */
  private void registerPlaceResult(int request, Place place) {
    switch (request) {
      case PLACE_AUTOCOMPLETE_REQUEST_START_IN: {
        startInPlaceSelector.setText(place.getName().toString());
        selectedStartInLatitude = place.getLatLng().latitude;
        selectedStartInLongitude = place.getLatLng().longitude;
        selectedStartInLocationName = place.getName().toString();
        selectedStartInPlaceId = "";
        break;
      }
      case PLACE_AUTOCOMPLETE_REQUEST_START_OUT: {
        startOutPlaceSelector.setText(place.getName().toString());
        selectedStartOutLatitude = place.getLatLng().latitude;
        selectedStartOutLongitude = place.getLatLng().longitude;
        selectedStartOutLocationName = place.getName().toString();
        selectedStartOutPlaceId = "";
        break;
      }
      case PLACE_AUTOCOMPLETE_REQUEST_FINISH_IN: {
        finishInPlaceSelector.setText(place.getName().toString());
        selectedFinishInLatitude = place.getLatLng().latitude;
        selectedFinishInLongitude = place.getLatLng().longitude;
        selectedFinishInLocationName = place.getName().toString();
        selectedFinishInPlaceId = "";
        break;
      }
      case PLACE_AUTOCOMPLETE_REQUEST_FINISH_OUT: {
        finishOutPlaceSelector.setText(place.getName().toString());
        selectedFinishOutLatitude = place.getLatLng().latitude;
        selectedFinishOutLongitude = place.getLatLng().longitude;
        selectedFinishOutLocationName = place.getName().toString();
        selectedFinishOutPlaceId = "";
        break;
      }
    }
    mapStateAutoUpdate();
  }

  /**
   * Start-in-only layout in single-point mode. A tap opens autocomplete, a long press copies the
   * text and the clearer resets the slot. Needs the card loaded and the views bound first, since
   * editing copies the card's start-in values.
   */
  void initStartInPlaceSelector() {
    mapMode = MapMode.SINGLE_POINT;
    startInPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.START_IN);
      }
    });
    startInPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(startInPlaceSelector);
      }
    });
    startInPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.START_IN);
      }
    });
    if (isEditCard) {
      selectedStartInLatitude = card.startInLatitude;
      selectedStartInLongitude = card.startInLongitude;
      selectedStartInLocationName = card.startInLocationName;
      selectedStartInPlaceId = card.startInPlaceId;
    } else {
      cleanPlaceResult(TimePeriodReference.START_IN);
    }
    mapStateAutoUpdate();
  }

  /**
   * Start-in and finish-in layout in multi-point mode. The out slots are never set here, so only
   * these two points can appear on the map.
   */
  void initInPlaceSelector() {
    mapMode = MapMode.MULTI_POINT;
    startInPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.START_IN);
      }
    });
    startInPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(startInPlaceSelector);
      }
    });
    finishInPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.FINISH_IN);
      }
    });
    finishInPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(finishInPlaceSelector);
      }
    });
    startInPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.START_IN);
      }
    });
    finishInPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.FINISH_IN);
      }
    });
    if (isEditCard) {
      selectedStartInLatitude = card.startInLatitude;
      selectedStartInLongitude = card.startInLongitude;
      selectedStartInLocationName = card.startInLocationName;
      selectedStartInPlaceId = card.startInPlaceId;
      selectedFinishInLatitude = card.finishInLatitude;
      selectedFinishInLongitude = card.finishInLongitude;
      selectedFinishInLocationName = card.finishInLocationName;
      selectedFinishInPlaceId = card.finishInPlaceId;
    } else {
      cleanPlaceResult(TimePeriodReference.START_IN);
      cleanPlaceResult(TimePeriodReference.FINISH_IN);
    }
    mapStateAutoUpdate();
  }

  /**
   * Layout with all four slots in multi-point mode. Editing copies all four places from the card,
   * while a new card has every slot cleared, which also hides the map.
   */
  void initAllPlaceSelector() {
    mapMode = MapMode.MULTI_POINT;
    startInPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.START_IN);
      }
    });
    startInPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(startInPlaceSelector);
      }
    });
    startOutPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.START_OUT);
      }
    });
    startOutPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(startOutPlaceSelector);
      }
    });
    finishInPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.FINISH_IN);
      }
    });
    finishInPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(finishInPlaceSelector);
      }
    });
    finishOutPlaceSelector.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launch(TimePeriodReference.FINISH_OUT);
      }
    });
    finishOutPlaceSelector.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return copyContent(finishOutPlaceSelector);
      }
    });
    startInPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.START_IN);
      }
    });
    startOutPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.START_OUT);
      }
    });
    finishInPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.FINISH_IN);
      }
    });
    finishOutPlaceClearer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cleanPlaceResult(TimePeriodReference.FINISH_OUT);
      }
    });
    if (isEditCard) {
      selectedStartInLatitude = card.startInLatitude;
      selectedStartInLongitude = card.startInLongitude;
      selectedStartInLocationName = card.startInLocationName;
      selectedStartInPlaceId = card.startInPlaceId;
      selectedStartOutLatitude = card.startOutLatitude;
      selectedStartOutLongitude = card.startOutLongitude;
      selectedStartOutLocationName = card.startOutLocationName;
      selectedStartOutPlaceId = card.startOutPlaceId;
      selectedFinishInLatitude = card.finishInLatitude;
      selectedFinishInLongitude = card.finishInLongitude;
      selectedFinishInLocationName = card.finishInLocationName;
      selectedFinishInPlaceId = card.finishInPlaceId;
      selectedFinishOutLatitude = card.finishOutLatitude;
      selectedFinishOutLongitude = card.finishOutLongitude;
      selectedFinishOutLocationName = card.finishOutLocationName;
      selectedFinishOutPlaceId = card.finishOutPlaceId;
    } else {
      cleanPlaceResult(TimePeriodReference.START_IN);
      cleanPlaceResult(TimePeriodReference.START_OUT);
      cleanPlaceResult(TimePeriodReference.FINISH_IN);
      cleanPlaceResult(TimePeriodReference.FINISH_OUT);
    }
    mapStateAutoUpdate();
  }

  /**
   * Returns true only when something was copied, so the long press is consumed. An empty field
   * returns false and lets the default long-press handling run.
   */
  private boolean copyContent(TextView textView) {
    if (textView != null) {
      String textContent = textView.getText().toString();
      if (!textContent.isEmpty()) {
        // Copy to clipboard
        Device.putInClipBoard(this, getString(R.string.common_app_name), textContent);
        // Warn user that content was placed in clipboard
        Misc.shortPopup(this, R.string.common_copied_to_clipboard);
        return true;
      }
    }
    return false;
  }

  /**
   * Resets the slot to the "no place" values (0.0 coordinates, empty name and id), blanks its
   * selector, and redraws the map, which may hide it.
   */
  private void cleanPlaceResult(TimePeriodReference timePeriodReference) {
    switch (timePeriodReference) {
      case START_IN: {
        startInPlaceSelector.setText(null);
        selectedStartInLatitude = 0.0;
        selectedStartInLongitude = 0.0;
        selectedStartInLocationName = "";
        selectedStartInPlaceId = "";
        break;
      }
      case START_OUT: {
        startOutPlaceSelector.setText(null);
        selectedStartOutLatitude = 0.0;
        selectedStartOutLongitude = 0.0;
        selectedStartOutLocationName = "";
        selectedStartOutPlaceId = "";
        break;
      }
      case FINISH_IN: {
        finishInPlaceSelector.setText(null);
        selectedFinishInLatitude = 0.0;
        selectedFinishInLongitude = 0.0;
        selectedFinishInLocationName = "";
        selectedFinishInPlaceId = "";
        break;
      }
      case FINISH_OUT: {
        finishOutPlaceSelector.setText(null);
        selectedFinishOutLatitude = 0.0;
        selectedFinishOutLongitude = 0.0;
        selectedFinishOutLocationName = "";
        selectedFinishOutPlaceId = "";
        break;
      }
    }
    mapStateAutoUpdate();
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    mapStateAutoUpdate();
  }

  /**
   * Rebuilds the map from the slot fields on every change. It clears old markers and lines, adds a
   * marker per set slot, frames the camera, and hides the fragment when no slot is set.
   */
  private void mapStateAutoUpdate() {
    switch (mapMode) {
      case SINGLE_POINT: {
        // Only the start-in slot matters here; for example, a start-in point at 48.85, 2.35 shows
        // the map with one marker at zoom 10.
        if (selectedStartInLatitude != 0 && selectedStartInLongitude != 0) {
          showMap();
          eraseAllPoints();
          moveCameraTo(selectedStartInLatitude, selectedStartInLongitude, 10);
          showPointTo(selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName);
        } else {
          hideMap();
        }
        break;
      }
      case MULTI_POINT: {
        // The map is shown if any of the four slots has both coordinates non-zero.
        if (((selectedStartInLatitude != 0) && (selectedStartInLongitude != 0))
            || ((selectedStartOutLatitude != 0) && (selectedStartOutLongitude != 0))
            || ((selectedFinishInLatitude != 0) && (selectedFinishInLongitude != 0))
            || ((selectedFinishOutLatitude != 0) && (selectedFinishOutLongitude != 0))) {
          showMap();
          // Ensure that we do not display old points
          eraseAllPoints();
          // Markers, bounds and lines need the map object; before onMapReady only the fragment is
          // shown.
          if (map != null) {
            List<LatLng> allPoints = new ArrayList<>();
            List<LatLng> departurePoints = new ArrayList<>();
            List<LatLng> arrivalPoints = new ArrayList<>();
            // Departure points
            if ((selectedStartInLatitude != 0) && (selectedStartInLongitude != 0)) {
              showPointTo(selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName);
              LatLng point = new LatLng(selectedStartInLatitude, selectedStartInLongitude);
              allPoints.add(point);
              departurePoints.add(point);
            }
            if ((selectedStartOutLatitude != 0) && (selectedStartOutLongitude != 0)) {
              showPointTo(selectedStartOutLatitude, selectedStartOutLongitude, selectedStartOutLocationName);
              LatLng point = new LatLng(selectedStartOutLatitude, selectedStartOutLongitude);
              allPoints.add(point);
              departurePoints.add(point);
            }
            // Arrival points
            if ((selectedFinishInLatitude != 0) && (selectedFinishInLongitude != 0)) {
              showPointTo(selectedFinishInLatitude, selectedFinishInLongitude, selectedFinishInLocationName);
              LatLng point = new LatLng(selectedFinishInLatitude, selectedFinishInLongitude);
              allPoints.add(point);
              arrivalPoints.add(point);
            }
            if ((selectedFinishOutLatitude != 0) && (selectedFinishOutLongitude != 0)) {
              showPointTo(selectedFinishOutLatitude, selectedFinishOutLongitude, selectedFinishOutLocationName);
              LatLng point = new LatLng(selectedFinishOutLatitude, selectedFinishOutLongitude);
              allPoints.add(point);
              arrivalPoints.add(point);
            }
            // Focus map
            if (allPoints.size() == 1) {
              LatLng position = allPoints.get(0);
              if (position != null) {
                moveCameraTo(position.latitude, position.longitude, 10);
              }
            } else {
              LatLngBounds.Builder builder = new LatLngBounds.Builder();
              for (LatLng point : allPoints) {
                builder.include(point);
              }
              final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                  builder.build(),
                  getResources().getDimensionPixelSize(R.dimen.form_spacer)
              );
              // A bounds camera update needs the map to have been laid out, so the move waits for
              // the map-loaded callback.
              map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                  map.moveCamera(cameraUpdate);
                }
              });
              // Draw departure line
              if (departurePoints.size() == 2) {
                MapHelper.drawLine(map, departurePoints, Color.BLUE);
              }
              // Draw arrival line
              if (arrivalPoints.size() == 2) {
                MapHelper.drawLine(map, arrivalPoints, Color.BLUE);
              }
            }
          }
        } else {
          hideMap();
        }
        break;
      }
      default: {
        hideMap();
      }
    }
  }

  private void showMap() {
    // Visibility goes through fragment transactions on mapFragment, which the subclass must have
    // set before any map update runs.
    getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
  }

  private void hideMap() {
    getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
  }

  private void moveCameraTo(double latitude, double longitude, int zoom) {
    LatLng position = new LatLng(latitude, longitude);
    if (map != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }
  }

  private void showPointTo(double latitude, double longitude, String title) {
    LatLng position = new LatLng(latitude, longitude);
    if (map != null) {
      map.addMarker(new MarkerOptions().position(position).title(title));
    }
  }

  private void eraseAllPoints() {
    if (map != null) {
      map.clear();
    }
  }

  /**
   * Builds one label per journey day, from offset 0 to days - 1, counted from journey.beginAt. The
   * same labels fill both spinners. A parse error logs the problem and keeps the labels built so
   * far.
   */
  void prepareDateSpinners() {
    List<String> startDateStringList = new ArrayList<>();
    List<String> endDateStringList = new ArrayList<>();
    try {
      for (int i = 0; i < journey.days; i++) {
        Triplet dayMonthYear = DateHelper.getDayMonthYearFromSQLDate(journey.beginAt, i);
        Pair date = DateHelper.formatDayMonthAsReadable(
            (Integer)dayMonthYear.first,
            (Integer)dayMonthYear.second + 1, // Adjustment (month goes from 0 to 11)
            false,
            false
        );
        startDateStringList.add((String)date.first + " " + date.second);
        endDateStringList.add((String)date.first + " " + date.second);
      }
    } catch (ParseException e) {
      ErrorHelper.notice(e);
      ErrorHelper.notice("Can't generate date list from " + journey.beginAt + " for " + journey.days + " days");
    }
    // The subclass hook that may trim the lists only runs when both lists have entries.
    if (startDateStringList.size() > 0 && endDateStringList.size() > 0) {
      cbRemoveElementsFromSpinnerLists(startDateStringList, endDateStringList);
    }
    ArrayAdapter<String> spinnerAdapterStart = new ArrayAdapter<>(this, R.layout.view_spinner_item_grey, startDateStringList);
    ArrayAdapter<String> spinnerAdapterFinish = new ArrayAdapter<>(this, R.layout.view_spinner_item_grey, endDateStringList);
    spinnerAdapterStart.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
    spinnerAdapterFinish.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
    startDateSpinner.setAdapter(spinnerAdapterStart);
    finishDateSpinner.setAdapter(spinnerAdapterFinish);
    // An existing card selects its stored start and finish day indexes when they fall inside the
    // lists. Without a card, the day the editor was opened from is used for both spinners.
    if (card != null) {
      if (startDateStringList.size() > 0 && card.startInDay < startDateStringList.size()) {
        startDateSpinner.setSelection(card.startInDay);
      }
      if (endDateStringList.size() > 0 && card.finishInDay < endDateStringList.size()) {
        finishDateSpinner.setSelection(card.finishInDay);
      }
    } else {
      if (startDateStringList.size() > 0) {
        if (dayIndex < startDateStringList.size()) {
          startDateSpinner.setSelection(dayIndex);
        }
      }
      if (endDateStringList.size() > 0) {
        if (dayIndex < endDateStringList.size()) {
          finishDateSpinner.setSelection(dayIndex);
        }
      }
    }
  }

  /**
   * Allows to override date spinner
   * @param startDateList the list to remove some items from
   * @param endDateList the list to remove some items from
   */
  void cbRemoveElementsFromSpinnerLists(List<String> startDateList, List<String> endDateList) {
  }

}

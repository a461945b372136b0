/*
 * Lets the user pick a place either by typing a search, which queries the "place/search" endpoint
 * and lists the matches, or by panning a map. It then returns the choice to the caller as an
 * action code plus a JSON string through setResult. onCreate reads the caller's extras, starts
 * device position detection and asks for the map asynchronously, so location fixes, map readiness
 * and setMode can arrive in any order. The shared fields mode, locationJsonString, the loaded
 * coordinates and the detected-position flags decide where the camera goes. They also decide what
 * prepareResult returns when the user saves, deletes or cancels.
 */
package com.renratix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.JsonArrayResultAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the map-ready callback and as the listener the result adapter calls when a search
 * row is picked.
 */
public class LocationChooserActivity extends CommonActivity implements OnMapReadyCallback, JsonArrayResultAdapter.JsonItemSelectedListener {

   /**
    * Keys for the extras read in onCreate and for those written into the result Intent by
    * prepareResult.
    */
   public static final String EXTRA_RESULT_LOCATION_JSON = "locationJson";
   public static final String EXTRA_RESULT_ACTION        = "action";
   public static final String EXTRA_START_IN_MODE        = "startMode";
   public static final String EXTRA_TITLE_HINT           = "hint";
   public static final String EXTRA_FILTER_COUNTRY_LIST  = "countries";
   public static final String EXTRA_LOADED_LOCATION_ID   = "loadedLocationId";
   public static final String EXTRA_LOADED_NAME          = "loadedName";
   public static final String EXTRA_LOADED_LATITUDE      = "loadedLatitude";
   public static final String EXTRA_LOADED_LONGITUDE     = "loadedLongitude";
   public static final String EXTRA_LOADED_ZOOM          = "loadedZoom";

   /**
    * Values stored under EXTRA_RESULT_ACTION. SAVE_SEARCH carries a search result or the loaded
    * location, while SAVE_MAP carries JSON built from the map camera.
    */
   public static final int ACTION_DELETE     = 0;
   public static final int ACTION_SAVE_SEARCH  = 1;
   public static final int ACTION_SAVE_MAP     = 2;

   /**
    * Used both as the EXTRA_START_IN_MODE value and as the key for every mode switch in this
    * class.
    */
   public static final int MODE_SEARCH = 0;
   public static final int MODE_MAP    = 1;

   /**
    * A nonzero id means the caller passed an existing location, so search mode opens with the map
    * already shown on it.
    */
   private long    loadedLocationId;

   private String loadedName;

   private String countries;

   private int loadedZoom;

   private double  loadedLatitude;
   private double  loadedLongitude;

   private SupportMapFragment mapFragment;
   private GoogleMap          map;

   private TextView   searchModeButton;
   private TextView   mapModeButton;
   private EditText   searchField;
   private ListView   results;
   private TextView   pinIndicator;
   private View       focusStealer;

   private int         mode;
   /**
    * The payload saved in search mode; while it is null, a save in that mode is turned into a
    * delete.
    */
   private String      locationJsonString;
   private LocationManager locationManager;
   private LocationListener gpsLocationListener;
   private LocationListener networkLocationListener;

   /**
    * Set by the first accepted location fix and never reset.
    */
   private boolean knowDetectedPosition = false;
   private double deviceLatitude;
   private double deviceLongitude;

   /**
    * When set, the initial camera uses the loaded coordinates instead of the device position.
    */
   private boolean knownLoadedPosition = false;

   /**
    * Only the first setMode call may keep loadedName in the search field.
    */
   private boolean firstLoad = true;

   /**
    * Gate for the text watcher, turned off around programmatic setText calls so they don't start a
    * search.
    */
   private boolean searchEnabled = false;
   /**
    * Accuracy radius of the kept fix, where smaller is better; it starts at MAX_VALUE so any first
    * fix is accepted.
    */
   private float currentAccuracy = Float.MAX_VALUE;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      if( redirectNotConnected() )
         return;

      if( redirectDeprecatedAppVersion() )
         return;

      setContentView( R.layout.activity_location_chooser );

      // MODE_MAP falls into MODE_SEARCH. In map mode the loaded position counts as known even
      // without an id; an id, when present, re-reads the extras with a default zoom of 10 and
      // prebuilds the JSON.
      int startMode = getIntent().getIntExtra( EXTRA_START_IN_MODE, MODE_SEARCH );
      switch( startMode ) {

         case MODE_MAP:
            loadedLatitude   = getIntent().getDoubleExtra( EXTRA_LOADED_LATITUDE, 0 );
            loadedLongitude  = getIntent().getDoubleExtra( EXTRA_LOADED_LONGITUDE, 0 );
            loadedZoom       = getIntent().getIntExtra( EXTRA_LOADED_ZOOM, 0 );
            loadedName       = getIntent().getStringExtra( EXTRA_LOADED_NAME );
            knownLoadedPosition = true;
            // pas de break : l'emplacement chargé est aussi lu en mode carte

         case MODE_SEARCH:
            loadedLocationId = getIntent().getLongExtra( EXTRA_LOADED_LOCATION_ID, 0 );
            if( loadedLocationId != 0 ) {
               loadedLatitude   = getIntent().getDoubleExtra( EXTRA_LOADED_LATITUDE, 0 );
               loadedLongitude  = getIntent().getDoubleExtra( EXTRA_LOADED_LONGITUDE, 0 );
               loadedZoom       = getIntent().getIntExtra( EXTRA_LOADED_ZOOM, 10 );
               loadedName       = getIntent().getStringExtra( EXTRA_LOADED_NAME );

               // Prebuilt so that saving in search mode without picking a new result returns the
               // loaded location unchanged.
               locationJsonString = buildLocationStringFrom( loadedLocationId, loadedLatitude, loadedLongitude, loadedZoom, loadedName );

               knownLoadedPosition = true;
            }
            break;

      }

      mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.location_chooser_map );
      // onMapReady comes later; until then map is null and every camera or gesture call is a
      // no-op.
      mapFragment.getMapAsync( this );

      pinIndicator = (TextView) findViewById( R.id.location_chooser_pin_indicator );
      focusStealer = findViewById( R.id.location_chooser_focus_stealer );

      countries = getIntent().getStringExtra( EXTRA_FILTER_COUNTRY_LIST );
      String hint = getIntent().getStringExtra( EXTRA_TITLE_HINT );
      // Fixes may arrive before the map is ready; onMapReady then uses knowDetectedPosition to
      // place the camera.
      detectPosition();

      searchModeButton =  ( TextView ) findViewById( R.id.location_chooser_button_mode_search );
      searchModeButton.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setMode( MODE_SEARCH );
         }
      });

      mapModeButton = (TextView) findViewById( R.id.location_chooser_button_mode_map );
      mapModeButton.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setMode( MODE_MAP );
         }
      });

      searchField = (EditText) findViewById( R.id.location_chooser_search );
      View blankSpace = findViewById( R.id.location_chooser_blank_space );
      blankSpace.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick( View v ) {
            searchField.requestFocus();
         }
      });

      results = (ListView) findViewById( R.id.location_chooser_results );

      Button cancelButton = (Button) findViewById( R.id.location_chooser_button_cancel );
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick( View v ) {
            cancelLocation();
         }
      });

      TextView deleteButton = (TextView) findViewById( R.id.location_chooser_button_delete );
      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick( View v ) {
            deleteLocation();
         }
      });

      Button saveButton = (Button) findViewById( R.id.location_chooser_button_save );
      saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick( View v ) {
            saveLocation();
         }
      });

      if( hint != null )
         searchField.setHint( hint );

      // Ajout d'un listener sur la récupération de résultats
      searchField.addTextChangedListener(
         new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
               if( searchEnabled == false ) {
                  return;
               }

               String searchedString = s.toString();

               // The length test uses the trimmed text, but the untrimmed text is sent; for
               // example " ab " trims to 2 characters and clears the list instead of searching.
               if( searchedString.trim().length() >= 3 ) {
                  // Interrompt les requetes en cours
                  AsyncRestClient.getInstance().cancelRequestsByTAG(LocationChooserActivity.this, true);

                  searchFor( searchedString );
               } else {
                  cleanList();
               }
            }
         }
      );

      // Called last, because setMode touches the buttons, the field and the list bound above.
      setMode( startMode );
   }


   @Override
   public void onMapReady( GoogleMap googleMap ) {

      map = googleMap;

      // Camera priority is loaded position, then detected position, then a fixed point. A loaded
      // zoom of 0 (the map-mode default) becomes 10.
      if( knownLoadedPosition ) {
         int initZoom = (loadedZoom > 0)?loadedZoom:10;
         moveCameraTo( loadedLatitude, loadedLongitude, initZoom );

      } else if( knowDetectedPosition ){

         placeOnDetectedPosition();

      } else {
         // fallback arbitraire, sera déjà à jour si knownDetectedPosition = true
         moveCameraTo(48.85341, 2.3488, 10);
      }
   }


   /**
    * Gesture settings are reapplied for the current mode after each move. Without a map the move
    * is dropped, not queued.
    */
   private void moveCameraTo( double latitude, double longitude, int zoom ) {

      if( map != null  ) {

         LatLng target = new LatLng( latitude, longitude );
         map.moveCamera( CameraUpdateFactory.newLatLngZoom( target, zoom ) );

         switch( mode ) {
            case MODE_SEARCH:
               setGestureForSearch();
               break;
            case MODE_MAP:
               setGestureForMap();
               break;
         }
      }
   }


   /**
    * Search mode makes the map display-only: every gesture is off and only the on-screen zoom
    * buttons work.
    */
   private void setGestureForSearch() {

      if( map != null ) {
         map.getUiSettings().setAllGesturesEnabled( false );
         map.getUiSettings().setZoomControlsEnabled(true);
      }
   }

   /**
    * Map mode allows only zoom and scroll gestures, so rotation and tilt stay off while the user
    * pans under the pin.
    */
   private void setGestureForMap() {

      if( map != null ) {
         map.getUiSettings().setAllGesturesEnabled( false );
         map.getUiSettings().setZoomControlsEnabled( true );
         map.getUiSettings().setZoomGesturesEnabled( true );
         map.getUiSettings().setScrollGesturesEnabled( true );
      }
   }


   /**
    * searchEnabled is cleared before setText so the watcher ignores the text change, and only the
    * search branch turns it back on. Example: opened in map mode with a loaded name, the field
    * first shows that name, and a later switch to search empties it and the list.
    */
   private void setMode( int mode ) {

      this.mode         = mode;
      this.searchEnabled = false;

      if( firstLoad == true && loadedName != null && !loadedName.isEmpty() ) {
         searchField.setText( loadedName );
      } else {
         searchField.setText( "" );
         cleanList();
      }

      switch( mode ) {

         case MODE_SEARCH:
            this.searchEnabled = true;

            searchModeButton.setTextColor( ContextCompat.getColor( this, R.color.blue_light ) );
            mapModeButton.setTextColor( ContextCompat.getColor(this, R.color.grey_light) );

            if( loadedLocationId > 0 ) {

               // Montre directement la carte sur l'emplacement chargé
               showMap();

               // loadedZoom here is the search-branch value, 10 by default.
               moveCameraTo( loadedLatitude, loadedLongitude, loadedZoom );

            } else {
               hideMap();
            }

            setGestureForSearch();

            searchField.requestFocus();
            Device.showKeyboard( this, searchField );
            break;

         case MODE_MAP:
            this.searchEnabled = false;

            mapModeButton.setTextColor( ContextCompat.getColor( this, R.color.blue_light ) );
            searchModeButton.setTextColor( ContextCompat.getColor( this, R.color.grey_light ) );

            showMap();

            // Each switch to map mode recenters on the device position when one is known, even
            // over a loaded location.
            if( knowDetectedPosition )
               placeOnDetectedPosition();

            setGestureForMap();

            // Pending searches are cancelled by this activity's tag so a late response can't fill
            // the list in map mode.
            AsyncRestClient.getInstance().cancelRequestsByTAG( this, true );
            // Moving focus to the hidden view lets the keyboard be dismissed from the search
            // field.
            focusStealer.requestFocus();
            Device.hideKeyboard( this, focusStealer );
            break;
      }

      // Cleared after the first call, so later mode switches always clear the field.
      firstLoad = false;
   }


   /**
    * The device position is always shown at zoom 10.
    */
   private void placeOnDetectedPosition() {

      moveCameraTo(deviceLatitude, deviceLongitude, 10);
   }


   /**
    * The pin overlay is shown and hidden together with the map fragment.
    */
   private void showMap() {

      getSupportFragmentManager().beginTransaction().show( mapFragment ).commit();
      pinIndicator.setVisibility( View.VISIBLE );
   }


   private void hideMap() {

      getSupportFragmentManager().beginTransaction().hide( mapFragment ).commit();
      pinIndicator.setVisibility( View.GONE );
   }


   @Override
   protected void onDestroy() {

      // Listeners remove themselves after their first fix; this covers the case where no fix came
      // in. A SecurityException without location permission is only logged.
      try {
         if( locationManager != null ) {

            if( gpsLocationListener != null ) {
               locationManager.removeUpdates( gpsLocationListener );
            }

            if( networkLocationListener != null ) {
               locationManager.removeUpdates(networkLocationListener);
            }
         }
      } catch( SecurityException e ) {
         Log.d( "RenraTix", e.toString() );
      }
      super.onDestroy();
   }


   /**
    * Back never saves; it returns RESULT_CANCELED like the cancel button.
    */
   @Override
   public void onBackPressed() {

      cancelLocation();
   }


   /**
    * Accepts "delete", "save" or "cancel"; any other string sets no result. Save falls back to
    * delete in search mode with no JSON, and to cancel in map mode without a map or JSON. The
    * return after each recursive call keeps the outer setResult from overwriting it.
    */
   public void prepareResult( String action ) {

      Intent resultIntent = new Intent();

      switch( action ) {
         case "delete":
            resultIntent.putExtra( EXTRA_RESULT_ACTION, ACTION_DELETE );
            setResult( Activity.RESULT_OK, resultIntent );
            break;
         case "save":
            String locationJson;

            switch( mode ) {
               case MODE_SEARCH:
                  if( locationJsonString == null ) {
                     prepareResult("delete");
                     return;
                  }

                  locationJson = locationJsonString;
                  resultIntent.putExtra( EXTRA_RESULT_ACTION, ACTION_SAVE_SEARCH );
                  resultIntent.putExtra( EXTRA_RESULT_LOCATION_JSON, locationJson );
                  break;

               case MODE_MAP:
                  if( map == null ) {
                     prepareResult("cancel");
                     return;
                  }

                  CameraPosition cameraPosition = map.getCameraPosition();

                  // Rounded, then clamped to 1..20; for example 21.6 rounds to 22 and becomes 20,
                  // and 0.4 rounds to 0 and becomes 1.
                  int correctedZoom = Math.round( cameraPosition.zoom );
                  correctedZoom = Math.min( correctedZoom, 20 );
                  correctedZoom = Math.max( correctedZoom, 1 );

                  // The name is whatever the field holds: typed text, the loaded name or empty.
                  String name = searchField.getText().toString();

                  // Id 0 makes the JSON omit the "id" key, marking a map-picked place.
                  locationJson = buildLocationStringFrom( 0, cameraPosition.target.latitude, cameraPosition.target.longitude, correctedZoom, name );
                  if( locationJson == null ) {
                     prepareResult("cancel");
                     return;
                  }

                  resultIntent.putExtra( EXTRA_RESULT_ACTION, ACTION_SAVE_MAP );
                  resultIntent.putExtra( EXTRA_RESULT_LOCATION_JSON, locationJson );
                  break;
            }

            setResult( Activity.RESULT_OK, resultIntent );
            break;

         case "cancel":
            setResult( Activity.RESULT_CANCELED, resultIntent );
            break;
      }
   }


   /**
    * Builds the result JSON with keys name, text, zoom, latitude, longitude, plus id when nonzero;
    * a null name becomes "". Example: (0, 1.5, 2.5, 10, null) gives name and text "" and no id. It
    * returns null if JSONException occurs.
    */
   private String buildLocationStringFrom( long id, double latitude, double longitude, int zoom, String name ) {

      if( name == null )
         name = "";

      try {
         JSONObject location = new JSONObject();

         if( id != 0 )
            location.put( "id", id );

         location.put( "name", name );
         location.put( "text", name );
         location.put( "zoom", zoom );
         location.put( "latitude", latitude );
         location.put( "longitude", longitude );

         return location.toString();

      } catch( JSONException e ) {
         ErrorHelper.warning( e );
      }

      return null;
   }


   @Override
   public void onChosenArrayItem( JSONObject object ) {
      // The chosen search row is kept as it is and becomes the save payload, before its fields are
      // read.
      locationJsonString = object.toString();

      try {
         loadedLatitude     = object.getDouble( "latitude" );
         loadedLongitude    = object.getDouble( "longitude" );
         // A picked result is always shown at zoom 6, whatever zoom the row carries.
         loadedZoom         = 6;

         // Watcher is muted so writing the chosen text into the field doesn't start a new search.
         searchEnabled = false;
         searchField.setText( object.getString( "text" ) );
         searchEnabled = true;

      } catch ( JSONException e ) {
         // A row missing latitude, longitude or text shows an error popup and finishes the
         // activity.
         ErrorHelper.warning("Can't extract some value from chosen location : " + object.toString());
         ErrorHelper.warning(e);
         Misc.longPopup( this, getString( R.string.common_error_message_internal ) );
         finish();
      }

      cleanList();

      showMap();
      moveCameraTo( loadedLatitude, loadedLongitude, loadedZoom );

   }

   /**
    * Registers one listener per enabled provider, network and then GPS, with a 1000 ms minimum
    * interval and no minimum distance. Each listener unregisters itself after its first fix, so
    * each provider gives at most one fix. Without permission the SecurityException is logged and
    * no position is ever known.
    */
   private void detectPosition() {

      // Acquire a reference to the system Location Manager
      locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );

      if( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
         // Define a listener that responds to location updates
         networkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged( Location location ) {

               onLocationDetected( location, "Network" );

               try {
                  locationManager.removeUpdates( this );
               } catch( SecurityException e ) {
                  Log.d( "RenraTix", e.toString() );
               }
            }

            @Override
            public void onStatusChanged( String provider, int status, Bundle extras ) {
            }

            @Override
            public void onProviderEnabled( String provider ) {
            }

            @Override
            public void onProviderDisabled( String provider ) {
            }
         };

         // Register the listener with the Location Manager to receive location updates
         try {
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, networkLocationListener );
         } catch( SecurityException e ) {
            Log.d( "RenraTix", e.toString() );
         }
      }

      if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
         // Define a listener that responds to location updates
         gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged( Location location ) {

               onLocationDetected( location, "GPS" );

               try {
                  locationManager.removeUpdates( this );
               } catch( SecurityException e ) {
                  Log.d("RenraTix", e.toString());
               }
            }

            @Override
            public void onStatusChanged( String provider, int status, Bundle extras ) {
            }

            @Override
            public void onProviderEnabled( String provider ) {
            }

            @Override
            public void onProviderDisabled( String provider ) {
            }
         };

         // Register the listener with the Location Manager to receive location updates
         try {
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener );
         } catch( SecurityException e ) {
            Log.d( "RenraTix", e.toString() );
         }
      }
   }


   /**
    * Keeps a fix only if it is more accurate than the kept one. Example: network at 500 m is
    * accepted, then GPS at 20 m replaces it; in the reverse order the 500 m fix is ignored. The
    * camera moves only for the first accepted fix, and only when no loaded position exists.
    */
   private void onLocationDetected( Location location, String locationManagerName ) {

      float accuracy = location.getAccuracy();
      if( accuracy < currentAccuracy ) {

         deviceLatitude = location.getLatitude();
         deviceLongitude = location.getLongitude();

         if( knowDetectedPosition == false && !knownLoadedPosition )
            placeOnDetectedPosition();

         knowDetectedPosition = true;
         currentAccuracy = accuracy;

         Log.i( "RenraTix", "Location detected [" + locationManagerName + "] deviceLatitude / deviceLongitude [" + deviceLatitude + ";" + deviceLongitude + "]" );
         Log.i( "RenraTix", "Location detected [" + locationManagerName + "] Accuracy " + location.getAccuracy() );
      }
   }


   /**
    * Sends the search text, an optional country filter passed as it is, and the device position
    * once one is known.
    */
   private void searchFor( final String searchedString ) {

      // Préparation des paramètres de la requête
      RequestParams params = new RequestParams();
      params.put( "source", "all" );
      params.put( "search", searchedString );

      if( countries != null && !countries.isEmpty() )
         params.put( "country", countries );

      if( knowDetectedPosition == true ) {
         Log.i("RenraTix", "Used [" + deviceLatitude + ";" + deviceLongitude + "] with accuracy " + currentAccuracy);
         params.put( "position[deviceLatitude]", deviceLatitude );
         params.put("position[deviceLongitude]", deviceLongitude);
      }

      // Récupération des données et remplissage de la liste
      CommonResponseHandler resultHandler = new CommonResponseHandler( true ) {
         @Override
         protected void handleSuccessCall( JSONObject response ) throws JSONException {

            // A response is shown only if the field still holds the text it was made for, so stale
            // replies from earlier keystrokes are dropped.
            if( searchedString != null && searchedString.equals( searchField.getText().toString() ) ) {
               JsonArrayResultAdapter adapter = new JsonArrayResultAdapter(
                  LocationChooserActivity.this,
                  LocationChooserActivity.this,
                  response.getJSONArray( "results" ),
                  "name",
                  searchedString
               );

               results.setAdapter( adapter );
               results.setVisibility( View.VISIBLE );
            }
         }
      };

      // The tag lets cancelRequestsByTAG stop this request when the text changes or map mode
      // starts.
      resultHandler.setTag( this );

      AsyncRestClient.getInstance().get(
            this,
            "place/search",
            params,
            true,
            resultHandler
      );

   }


   /**
    * Empties the list with a null-array adapter and hides it.
    */
   private void cleanList() {

      JsonArrayResultAdapter adapter = new JsonArrayResultAdapter(
         this,
         this,
         null,
         "name",
         null
      );
      results.setAdapter( adapter );
      results.setVisibility( View.GONE );
   }


   /**
    * Each of these three sets the result through prepareResult before finishing, so the caller
    * always receives one.
    */
   private void deleteLocation() {

      prepareResult( "delete" );
      finish();
   }


   private void saveLocation() {

      prepareResult( "save" );
      finish();
   }


   private void cancelLocation() {

      prepareResult( "cancel" );
      finish();
   }
}

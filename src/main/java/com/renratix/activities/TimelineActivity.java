package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.TimelineAdapter;
import com.renratix.components.CustomRecycler;
import com.renratix.components.CustomSwipeGestureListener;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.OpenWeatherHelper;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.filter.MaxLengthFilter;
import com.renratix.interfaces.AfterAction;
import com.renratix.interfaces.AfterCacheUpdate;
import com.renratix.interfaces.AfterRequestCallback;
import com.renratix.interfaces.TimelineSizeListener;
import com.renratix.view.IconTextButton;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivity extends CommonActivity implements TimelineSizeListener {

    /**
     * Identifiant du voyage qui doit être visible dans la liste
     */
    public static final String EXTRA_SCROLL_TRIP_ID = "scrollTripId";

    /**
     * Adapter utilisé pour la liste
     */
    private TimelineAdapter timelineAdapter;

    /**
     * Recycler correspondant à la liste à afficher;
     */
    private CustomRecycler recyclerView;

    /**
     * Container de la liste à afficher
     */
    private View pageContainer;

    /**
     * Champ de titre du nouveau libellé et son container
     */
    private EditText titleInput;
    private FrameLayout newTripContainer;

    /**
     * Prépare l'affichage pour mettre en avant un trip
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing extra reads as 0, and only a positive id triggers a scroll; a trip that is not
        // in the adapter (position below 0) is ignored.
        int tripIdToFocus = intent.getIntExtra(EXTRA_SCROLL_TRIP_ID, 0);
        if (tripIdToFocus > 0) {

            int position = timelineAdapter.getPositionOfTrip(tripIdToFocus);
            if (position >= 0) {

                // Permet de scroller directement sur le trip souhaité
                recyclerView.scrollToPosition(position + 1);
            }
        }
    }

    /**
     * Initialise la page
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both redirects return before prepareActivity runs, so the adapter and views stay null on
        // these paths; the onStart callbacks test the adapter for null for this reason.
        if (redirectNotConnected()) {
            return;
        }

        if (redirectDeprecatedAppVersion()) {
            return;
        }

        // Prépare l'activité
        prepareActivity();

        // Complète la préparation des elements qui changent avec l'orientation
        prepareOrientationChangingElements();
    }

    /**
     * Permet de refresh le timeline quand on reviens sur la pile
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Rafraîchit la liste si l'adapter existe
        if (timelineAdapter != null) {
            // Refreshes the list on return from another activity, since trips may have changed
            // there.
            timelineAdapter.checkDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the requests started with this activity as context, such as the restore call,
        // before the activity is destroyed, so their callbacks do not update views of a finished
        // page.
        AsyncRestClient.getInstance().cancelRequests(this, true);

        // Appelle le parent
        super.onDestroy();
    }

    /**
     * Quand l'écran évolue on recharge les éléments qui en dpendent
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Force le rechargement des vues
        timelineAdapter.notifyDataSetChanged();

        // Complète la préparation des elements qui changent avec l'orientation
        prepareOrientationChangingElements();

        // Appelle la méthode parent
        afterConfigurationChanged();
    }

    /**
     * Gère l'affichage des bonnes informations en fonction des données déjà en cache
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Charges les voyages & journées et optimise la vue
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        // Cache emptiness is read once, before either refresh starts, and the same value goes to
        // both the trip and journey updates.
        boolean hasData = cacheDatabaseHelper.countTripWithoutArticles(this) != 0 ||
                cacheDatabaseHelper.countJourney() != 0;

        // Charge les trips
        TripDataHelper.updateAllTrip(this, new AfterCacheUpdate() {
            @Override
            public void succeeded() {
                if (timelineAdapter != null) {
                    timelineAdapter.checkDataSetChanged();
                }
            }

            @Override
            public void failed(int statusCode) {

            }
        }, hasData, true);

        // Charges les journées
        JourneyDataHelper.updateAll(this, new AfterAction() {
            @Override
            public void succeeded() {
                if (timelineAdapter != null) {
                    timelineAdapter.checkDataSetChanged();
                }

                // Lance la mise en cache des données OpenWeather si nécéssaire
                OpenWeatherHelper.buildCacheForAllJourney(TimelineActivity.this);
            }

            // The weather cache is built on failure as well as success, so it still runs from
            // cached journeys when the journey refresh fails.
            @Override
            public void failed() {

                // Lance la mise en cache des données OpenWeather si nécéssaire
                OpenWeatherHelper.buildCacheForAllJourney(TimelineActivity.this);
            }
        }, hasData, true);

        // se souvient bien d'être sur cet onglet
        Navigation.registerLastTabSelected(Navigation.TAB_TIMELINE, this);
    }

    /**
     * Prépare l'activité courante
     */
    private void prepareActivity() {

        // Charge la vue et réalise le binding
        setContentView(R.layout.activity_timeline);

        // Charge la navigation principale et coche l'onglet courant
        setBottomBar(R.id.tab_timeline);

        // Prépare la top bar
        prepareToolBar(R.id.timeline_toolbar, false, getString(R.string.timeline_page_title), null, R.color.grey_dark);

        // Charge les différents containers
        pageContainer = findViewById(R.id.timeline_page_container);
        newTripContainer = findViewById(R.id.timeline_new_trip_container);

        // Charge la recycler view et paramètre l'adapter
        recyclerView = findViewById(R.id.timeline_recycler);
        recyclerView.setHasFixedSize(true);

        // Si l'adapter n'est pas encore crée, on le crée
        if (timelineAdapter == null) {
            timelineAdapter = new TimelineAdapter(this);
        }

        recyclerView.setAdapter(timelineAdapter);

        // Paramètre le gestionnaire de layout
        if (linearLayoutManager == null) {
            // The layout manager is created and attached only once; later calls reuse the existing
            // instance.
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        // Gestion des gestes
        recyclerView.setGestureDetector(new GestureDetectorCompat(this, new CustomSwipeGestureListener() {
            @Override
            public void onLeftCustomSwipe() {
                // A left swipe on the list opens trip creation with a left transition.
                goNewTrip(Navigation.AnimatedTransition.LEFT);
            }
        }));
    }

    private LinearLayoutManager linearLayoutManager;

    /**
     * Prépare les élément dont l'affichage dépend de l'orientation
     */
    private void prepareOrientationChangingElements() {

        // Supprime tous les elements déjà créés
        newTripContainer.removeAllViews();

        // Charge la vue pour la définition du nouveau trip
        View tripTitle = getLayoutInflater().inflate(R.layout.layout_new_trip_title, null);
        newTripContainer.addView(tripTitle);

        // Charge l'input titre
        titleInput = tripTitle.findViewById(R.id.new_trip_title_input);

        // Force la longueur maximale
        setMaxLength(Data.getSharedPreferences(this).getInt("confTitleSizeMax", 50));

        // Action sur le clic du bouton
        IconTextButton button = tripTitle.findViewById(R.id.new_trip_title_button_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // Ferme le clavier
        Device.hideKeyboard(this);
    }

    /**
     * Méthode appelée quand l'utilisateur clique sur "Suivant"
     */
    private void next() {

        // Récupère la longueur du titre saisi et la longueur maximale autorisée
        int length = titleInput.getText().toString().length();
        int maxLength = Data.getSharedPreferences(this).getInt("confTitleSizeMax", 50);

        // Vérifie que la taille est OK
        if (length == 0 || length > maxLength) {

            // Affiche un message d'erreur
            String error = getResources().getQuantityString(R.plurals.error_title_wrong_length, maxLength);
            Misc.longPopup(this, Lang.t(error, "number", String.valueOf(maxLength)));
        }
        else {

            // Ouvre la page suivante et passe le titre en paramètre
            Intent intent = new Intent(this, NewTripDateActivity.class);
            // NewTripDateActivity reads the title under this extra key, so the two must stay
            // identical.
            intent.putExtra("NEW_TRIP_TITLE", titleInput.getText().toString());
            Navigation.goTo(intent, this);
        }
    }

    /**
     * Mise en place d'un maximum de caractères sur la zone de texte
     */
    private void setMaxLength(int length) {

        // Définition d'un MaxLength contextuel
        MaxLengthFilter filter = new MaxLengthFilter(length) {
            @Override
            public void onMaxLengthReached(int maxLength) {

                // Prepare le message et l'affiche
                String error = getResources().getQuantityString(R.plurals.error_title_max_length_reached, maxLength);
                Misc.longPopup(TimelineActivity.this, Lang.t(error, "number", String.valueOf(maxLength)));
            }
        };

        // Application du filtre
        titleInput.setFilters(new InputFilter[]{filter});
    }

    /**
     * Permet de restaurer un trip supprimé
     */
    public void restoreTrip(final int tripId, final AfterRequestCallback afterRestoreAction) {

        // commande au serveur et met à jour l'affichage
        RequestParams params = new RequestParams();
        params.put("publication", tripId);
        AsyncRestClient.getInstance().post(this, "paper/trip:doUnDelete", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {

                // Si c'est OK, restaure ce voyage en base de données
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "status", "published");
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "deletedAt", null);

                // Met à jour l'adapter
                timelineAdapter.checkDataSetChanged();
            }

            @Override
            public void onFinish() {

                // S'exécute dans tous les cas
                afterRestoreAction.execute();
            }
        });
    }

    /**
     * Méthode appelée quand la taille du timeline change
     * (appelée par l'adapter)
     *
     * @param size : nouvelle taille du timeline
     */
    @Override
    public void onSizeChanged(int size) {
        // An empty timeline shows the new-trip form in place of the list; any other size shows the
        // list.
        if (size == 0) {
            showCreateTrip();
        }
        else {
            showTimeline();
        }
    }

    /**
     * Affiche le timeline
     */
    private void showTimeline() {

        // Change la couleur de fond
        pageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.journey_secondary));

        recyclerView.setVisibility(View.VISIBLE);
        newTripContainer.setVisibility(View.GONE);

        // Affiche la top bar
        showTopBar();
    }

    /**
     * Affiche la vue pour la création d'un trip
     */
    private void showCreateTrip() {

        // Change la couleur de fond
        pageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

        recyclerView.setVisibility(View.GONE);
        newTripContainer.setVisibility(View.VISIBLE);

        // Cache la top bar
        hideTopBar();
    }
}

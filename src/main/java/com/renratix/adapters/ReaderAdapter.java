package com.renratix.adapters;

import android.content.Intent;
import android.text.SpannedString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.renratix.R;
import com.renratix.activities.PublicationEditionActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.MosaicHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.PictureSizeWizard;
import com.renratix.helpers.ReadableViewBuilder;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UrlHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.helpers.ViewBuilder;
import com.renratix.helpers.ViewHelper;
import com.renratix.helpers.XMLParser;
import com.renratix.helpers.XMLParserException;
import com.renratix.models.Message;
import com.renratix.models.Pair;
import com.renratix.models.Trip;
import com.renratix.models.Triplet;
import com.renratix.models.User;
import com.renratix.models.tag.FigureTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.view.AvatarView;
import com.renratix.view.BubbleView;
import com.renratix.view.CountryTagView;
import com.renratix.view.HelpEmptyTripView;
import com.renratix.view.LikeWidgetView;
import com.renratix.view.LocationView;
import com.renratix.view.SubscribeWidgetView;
import com.renratix.view.TripProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_MESSAGE_ELEMENT = 2;
    private static final int VIEW_TYPE_MESSAGE_HEADER = 3;
    private static final int VIEW_TYPE_COMMENT_BAR = 4;
    private static final int VIEW_TYPE_MOSAIC_LINE = 5;
    private static final int VIEW_TYPE_INNER_SEPARATOR = 6;


    private int tripId;

    private User authorUser;
    private User ownerUser;

    private Trip trip;
    private boolean isOwner;
    private boolean isAuthor;
    private int messageCount = 0;
    private TripReaderActivity tripReaderActivity;
    private String defaultAuthorLicense;
    private ViewBuilder viewBuilder;

    private long dataVersion = 0;

    // Ce tableau interne contient les données sous une forme exploitable par l'adapter.
    // Une donnée est composée de 3 éléments :
    //      1 - un type de view : il est utilisé pour déterminer le type de ViewHolder à utiliser
    //      2 - l'index du message dans la liste des messages (-1 pour l'en-tête et le pied de page),
    //          utilisé par getMenuIndexFromReaderIndex()
    //      3 - la donnée en elle-même, sous la forme d'un Object (selon le view type : View dans le cas d'un VIEW_TYPE_MESSAGE_ELEMENT et j'en passe)
    private List<Triplet<Integer, Integer, Object>> internalData;


    private static class InnerSeparatorViewHolder extends RecyclerView.ViewHolder {

        private View container;

        InnerSeparatorViewHolder(View v) {
            super(v);
            container  = v.findViewById(R.id.tripreader_inner_separator_container);
        }

        void bind(InnerSeparatorSize innerSeparatorSize) {
            // Stays 0 only if no case matches. A null size would throw a NullPointerException at
            // the switch, but generateInternalData never stores one.
            int forcedHeightSize = 0;

            switch (innerSeparatorSize){
                case ELEMENT:
                    forcedHeightSize = (int)container.getContext().getResources().getDimension(R.dimen.editor_elements_vertical_margin);
                    break;
                case MOSAIC:
                    forcedHeightSize = (int)container.getContext().getResources().getDimension(R.dimen.editor_figure_mosaic_margin);
                    break;
            }

            // Overwrites the height every time, because a recycled holder may still carry the
            // other separator size.
            container.getLayoutParams().height = forcedHeightSize;
        }
    }


    private static class MosaicLineViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout imageContainer1;
        private FrameLayout imageContainer2;
        private FrameLayout imageContainer3;
        private View separator1;
        private View separator2;

        MosaicLineViewHolder(View v) {
            super(v);
            imageContainer1 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_1);
            imageContainer2 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_2);
            imageContainer3 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_3);
            separator1 = (View) v.findViewById(R.id.mosaic_separator_1);
            separator2 = (View) v.findViewById(R.id.mosaic_separator_2);
        }

        void bind(List<ProportionTag> lineProportionTags, FigureTag figureTag, ViewBuilder viewBuilder) {
            setLineNbImages(lineProportionTags);
            adjustLineAndImages(lineProportionTags, viewBuilder);
        }

        /**
         * Cette méthode adapte les images au ratio de la ligne pour qu'elles couvrent 100% du viewport.
         * @param lineProportionTags
         * @param viewBuilder
         */
        private void adjustLineAndImages(List<ProportionTag> lineProportionTags, ViewBuilder viewBuilder) {
            // On récupère la lageur de l'écrán et les marges autour des images.
            int screenWidth = Device.getScreenWidth(itemView.getContext());
            int horizontalMargins = (int)itemView.getContext().getResources().getDimension(R.dimen.editor_figure_mosaic_margin);

            // Avec ces valeurs, on calcule la hauteur de la future image pour remplir la totalité de la ligne en fonction de la ratio des images.
            // Une seule valeur est renvoyée puisque nous voulons tous les images de la mēme hauteur
            float height = PictureSizeWizard.computeMagicHeight(screenWidth, horizontalMargins, lineProportionTags);

            // On n'unifie que la hauteur, chaque image garde un ratio zoomé.
            switch (lineProportionTags.size()){
                // The cases fall through on purpose. A line of three prepares containers 3, 2 and
                // 1, and a line of two prepares 2 and 1. Every image gets the same height, so each
                // width is that height times the image's own ratio. For example, a height of 200
                // px with ratios 1.5 and 0.75 gives widths of 300 px and 150 px.
                case 3:
                    prepareImageWithTag(imageContainer3, lineProportionTags.get(2), height, viewBuilder);
                case 2:
                    prepareImageWithTag(imageContainer2, lineProportionTags.get(1), height, viewBuilder);
                case 1:
                    prepareImageWithTag(imageContainer1, lineProportionTags.get(0), height, viewBuilder);
                default:
                    // Plus de trois images par ligne n'est pas géré : on ne fait rien.
            }
        }

        /**
         * Cette méthode assigne une largeur à chacun des ViewContainer en fonction de la hauteur unique obtenue
         * précédemment (afin que ce soit toujours aligné sur le bord droit.
         * @param viewContainer
         * @param proportionTag
         * @param height
         * @param viewBuilder
         */
        private void prepareImageWithTag(FrameLayout viewContainer, ProportionTag proportionTag, float height, ViewBuilder viewBuilder){

            // On calcule la largeur de l'image par rapport a sa hauteur et le ratio de l'image
            float width = height * proportionTag.getWidthByHeightRatio();
            // On créé les LayoutParam en arrondissant la hauteur et la largeur. (peut générer un pixel de plus mais la mosaique est controlée dans la largeur par se calcul théorique,
            // et il est préférable que l'image soit légérement trop grande plutot que pas 'atteigne' pas le bord final.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(width), Math.round(height));
            // New LayoutParams on every bind, so a recycled container never keeps the previous
            // line's size.
            viewContainer.setLayoutParams(params);

            // On génère la vue en fonction du tag de l'image.
            View v = viewBuilder.createViewFromProportionTag(proportionTag);

            // Enfin on ajoute l'image dans son conteneur. On doit supprimer les vues eventuelles precendentes qui s'y trouvaient.
            viewContainer.removeAllViews();
            viewContainer.addView(v);
        }

        private void setLineNbImages(List<ProportionTag> lineProportionTags) {
            // On affiche au minimum le premier container (par construction, une ligne contient au minimum une image)
            imageContainer1.setVisibility(View.VISIBLE);

            // Sizes other than 1, 2 or 3 leave containers 2 and 3 and both separators as they were
            // on the previous bind.
            switch (lineProportionTags.size()){
                case 3:
                    imageContainer2.setVisibility(View.VISIBLE);
                    imageContainer3.setVisibility(View.VISIBLE);
                    separator1.setVisibility(View.VISIBLE);
                    separator2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    imageContainer2.setVisibility(View.VISIBLE);
                    imageContainer3.setVisibility(View.GONE);
                    separator1.setVisibility(View.VISIBLE);
                    separator2.setVisibility(View.GONE);
                    break;
                case 1:
                    imageContainer2.setVisibility(View.GONE);
                    imageContainer3.setVisibility(View.GONE);
                    separator1.setVisibility(View.GONE);
                    separator2.setVisibility(View.GONE);
                    break;
            }
        }
    }


    private static class CommentBarViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private View icon;
        private TextView countValue;

        CommentBarViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.comment_bar_container);
            icon      = v.findViewById(R.id.comment_bar_icon);
            countValue = (TextView) v.findViewById(R.id.comment_bar_value);
        }

        void bind(Message message, Trip trip, TripReaderActivity tripReaderActivity) {
            // getQuantityString picks the plural form matching the count, and Lang.t then injects
            // the count under "countAnswer". For example, 1 selects the singular pattern and 2 the
            // plural.
            setNbComment(message.answer);
            setClickOnComment(message.id, trip.id, tripReaderActivity);
            reapplyMargins();
        }

        /**
         * Affiche un texte décrivant le nombre de commentaire(s) (traduit)
         * (ex: 2 commentaires)
         * @param data
         */
        private void setNbComment(int data) {
            // On génère la valeur en fonction de la valeur au pluriel et on l'injecte dans le pattern recupéré
            String commentValue = Lang.t(countValue.getResources().getQuantityString(R.plurals.label_comment, data), "countAnswer", data);
            // Enfin on affiche le texte formaté
            countValue.setText(commentValue);
        }

        private void setClickOnComment(final int messageId, final int tripId, final TripReaderActivity tripReaderActivity) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message's and trip's own ids are captured at bind time, so a recycled
                    // bar always opens the answers of the message it currently shows.
                    tripReaderActivity.goToAnswerList(tripId, messageId, 0, null, true);
                }
            });
        }

        /**
         * Only the icon's left margin is forced; the container keeps its layout margins.
         */
        private void reapplyMargins() {
            int leftMargin = (int)container.getResources().getDimension(R.dimen.editor_elements_horizontal_margin);
            ViewHelper.forceLeftMargin(this.icon, leftMargin);
        }
    }

    private static class MessageElementViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout container;

        MessageElementViewHolder(View v) {
            super(v);
            container = (FrameLayout) v.findViewById(R.id.message_element_container);
        }

        void bind(Object previousElement, View messageElement, Object nextElement) {
            // Clears whatever this holder showed on its previous bind, so one container never
            // holds two elements.
            this.container.removeAllViews();
            // internalData keeps the same View object and hands it out on every bind. After
            // recycling, that View can still sit in another holder's container. Android refuses to
            // add a child that already has a parent, so the View is detached from its old parent
            // before addView.
            if (messageElement.getParent() != null){
                if (messageElement.getParent() instanceof ViewGroup) {
                    ((ViewGroup)messageElement.getParent()).removeView(messageElement);
                }
                else {
                    ErrorHelper.notice("Can't remove parent view. View=" + messageElement.getClass().getCanonicalName() + " Parent=" + messageElement.getParent().getClass().getCanonicalName());
                }
            }
            this.container.addView(messageElement);

            // Puis on ajuste les marges de l'élément en fonction des éléments qui le précèdent et le suivent
            ViewBuilder.autoSetMarginsTrip(messageElement.getContext(), previousElement, messageElement, nextElement);



        }
    }

    private static class MessageHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LinearLayout bubbleLine;
        private BubbleView bubbleView;
        private LocationView locationView; // Permet éventuellement d'afficher la destination du point concerné
        private RelativeLayout editButton; // Sert à afficher le bouton éditer du point concerné


        MessageHeaderViewHolder(View v) {
            super(v);
            titleView    = (TextView) v.findViewById(R.id.message_title);
            bubbleLine   = (LinearLayout) v.findViewById(R.id.message_bubble_line);
            bubbleView   = (BubbleView) v.findViewById(R.id.message_bubble);
            locationView = (LocationView) v.findViewById(R.id.message_location);
            editButton   = (RelativeLayout) v.findViewById(R.id.message_edit_button);
        }

        void bind(final Message message, final Trip trip, boolean isAuthor, final TripReaderActivity tripReaderActivity){
            setBubble(trip, message);
            setLocation(message.getJSONLocation());
            setEditableButton(trip, message, isAuthor, tripReaderActivity);
            // This must run after setBubble, setLocation and setEditableButton. It reads the
            // visibility those three have just set, and hides the whole line only when all three
            // are GONE.
            autoShowBubbleLine();
            setTitle(message.title);
            reapplyMargins();
        }

        /**
         * Affiche le titre du message, ou masque la vue si le titre est vide.
         */
        private void setTitle(String title){
            if(title == null || title.trim().isEmpty()){
                titleView.setText("");
                titleView.setVisibility(View.GONE);
            }
            else {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cette méthode sert à reapliquer les marges horizontales sur les différents élements qui ont
         * pu être modifié par des processus extérieurs (Markdown ?), et cela afin de maintenir le rendu
         * demandé.
         */
        private void reapplyMargins() {
            // Récupération des valeurs de leftMargin & rightMargin
            int leftMargin = (int)bubbleLine.getResources().getDimension(R.dimen.editor_elements_horizontal_margin);

            // Applications de ces marges à la ligne de bulle
            ViewHelper.forceRightLeftMargins(bubbleLine, leftMargin);
            // Applications de ces marges au titre du message (si jamais c'est affiché (car également gérable)
            ViewHelper.forceRightLeftMargins(titleView, leftMargin);
        }

        /**
         * Cette méthode se charge d'afficher ou non la ligne bubbleLine en fonction de la présence ou non des
         * éléments qu'elle contient.
         * (exemple 1 : une bulle - la ligne est visible
         * exemple 2 : aucune des bulles + rien d'autre - la ligne est invisible
         * etc...
         */
        private void autoShowBubbleLine(){
            if(bubbleView.getVisibility() == View.GONE && locationView.getVisibility() == View.GONE && editButton.getVisibility() == View.GONE) {
                bubbleLine.setVisibility(View.GONE);
            }
            else{
                bubbleLine.setVisibility(View.VISIBLE);
            }
        }



        /**
         * Cette méthode est la seule fonction gérant la visibilité de la bulle.
         * Si l'information fournie est vide, alors on se contente de masquer la vue.
         * @param trip Le trip contenant le message qui est la source de la donnée.
         * @param message Le message qui est la source de la donnée.
         */
        private void setBubble(Trip trip, Message message){
            bubbleView.setBubble(trip, message);
        }


        /**
         * Affiche la localisation du message (nom, coordonnées et zoom) si elle est renseignée.
         *
         * (exemple : {
         "name": "Example Place",
         "latitude": 0.0,
         "longitude": 0.0,
         "zoom": 10
         }
         *
         * @param jsonLocation Le JsonObject décrivant la localisation, vide si non utilisée.
         */
        private void setLocation(JSONObject jsonLocation){

            // Hidden first, so an empty location or a recycled holder never keeps the previous
            // message's location.
            locationView.setVisibility(View.GONE);

            // An empty JSON object means the message has no location.
            if (jsonLocation.length() > 0) {
                String placeName = Misc.getStrOrNull(jsonLocation, "name");
                boolean coordinatesOk = true;
                double latitude = 0d;
                double longitude = 0d;
                // The zoom defaults to 10 when the key is missing.
                int zoom = Misc.getIntFromJSONObject(jsonLocation, "zoom", 10, false);

                try {
                    latitude = jsonLocation.getDouble("latitude");
                    longitude = jsonLocation.getDouble("longitude");
                } catch (JSONException e) {
                    ErrorHelper.notice(e);
                    ErrorHelper.notice("Can't extract coordinates from location. Malformed json: " + jsonLocation.toString());
                    coordinatesOk = false;
                }

                locationView.setLocation(0, placeName, 0, coordinatesOk, latitude, longitude, zoom, false);
                locationView.setVisibility(View.VISIBLE);
            };
        }

        private void setEditableButton(Trip trip, final Message message, boolean isAuthor, final TripReaderActivity tripReaderActivity) {
            // On n'affiche le bouton editable que si le point est modifiable et si le trip n'est pas un article (si c'est un article, la seule édition est celle du trip)
            if (isAuthor && trip.isArticle() == false) {
                // On rend visible le bouton edition
                editButton.setVisibility(View.VISIBLE);

                // The blue background requires the message to be both editable and parsed. A parse
                // failure turns even an editable message grey, matching the order of checks in the
                // click handler.
                if (message.isEditable() && ! message.hasErrorAtParsing()) {
                    // Si le message est considéré modifiable, on utilise le background du label "blue light"
                    editButton.setBackground(ContextCompat.getDrawable(editButton.getContext(), R.drawable.label_blue_light));
                }
                else {
                    // Sinon on utilise le background du label "grey". On le fait par sécurité afin que l'on garde toujours la 100% maitrise de ce qui est affiché, et ce même
                    // si un jour le backgroud par défaut de la vue était modifié.
                    editButton.setBackground(ContextCompat.getDrawable(editButton.getContext(), R.drawable.label_grey));
                }

                // Puis on lui accroche un onclick !
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The parse error is checked before editability, so a malformed message
                        // always shows the malformed alert, whatever isEditable() returns.
                        if (message.hasErrorAtParsing()){
                            // Si le message n'a pas pu être parsé, on n'ouvre pas l'édition et on affiche une alerte.
                            Misc.longPopup(editButton.getContext(), R.string.common_error_message_malformed);
                        }
                        else {
                            // On charge classiquement vers l'éditeur de message si considéré comme modifiable.
                            if (message.isEditable()){
                                tripReaderActivity.goToMessageEdition(message);
                            }
                            // Sinon, on affiche une petite bande popup indiquant la raison pour laquelle on n'edit pas.
                            else {
                                Misc.longPopup(editButton.getContext(), R.string.common_error_message_web_message);
                            }
                        }
                    }
                });
            }
            else{
                editButton.setVisibility(View.GONE);
            }
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private LikeWidgetView likeWidget;
        private SubscribeWidgetView subscribeWidget;

        FooterViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.footer_label_do_like);
            likeWidget = v.findViewById(R.id.footer_like_widget);
            subscribeWidget = v.findViewById(R.id.footer_subscribe_widget);
        }

        void bind(final Trip trip, int msgCountFromAdapter) {
            // The like and subscribe widgets need both their trip flag and at least one message.
            // Each widget still receives the trip data while hidden.
            if (trip.canLike && msgCountFromAdapter > 0) {
                likeWidget.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            }
            else{
                likeWidget.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
            likeWidget.setData(trip);

            if (trip.canSubscribe && msgCountFromAdapter > 0) {
                subscribeWidget.setVisibility(View.VISIBLE);
            }
            else{
                subscribeWidget.setVisibility(View.GONE);
            }
            subscribeWidget.setData(trip);

        }

        public void updateLikeWidgetState() {
            likeWidget.updateSelfState();
        }

        public void updateSubscribeWidgetState() {
            subscribeWidget.updateSelfState();
        }
    }


    /**
     * En-tête du reader : résumé du trip, auteur, widgets et pays.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView background; // L'image qui sert de background
        private View backgroundMask; // L'image qui recouvre le background au cas où

        private View likeWidgetContainer; // La vue qui gére la visibilité de l'intégralité de l'encart du like widget. C'est lui qui est masqué si le trip n'est pas considéré "likable"
        private View subscribeWidgetContainer; // La vue qui gère la visibilité de la globalité de l'encart du widget de subscribe. C'est lui qui est masqué si on ne peut pas s'abonner au trip
        private LikeWidgetView likeWidget; // Le widget du like
        private SubscribeWidgetView subscribeWidget;//Le widget du subscribe

        private TextView titleView;
        private TextView dateLabel;
        private TextView summaryView;
        private TripProgressView tripProgressView;
        private HelpEmptyTripView helpEmptyTripView;

        private LinearLayout userPanel;
        private TextView userLoginView;
        private TextView userDetailsView;
        private AvatarView avatarView;
        private TextView nbComment;
        private LinearLayout followersButton;
        private TextView followersCount;
        private TextView followersLabel;

        private FlexboxLayout countries;

        private View infoContainer; //La vue contenant toutes les infos cliquables du trips
        private View notOwnerMessage; //Le message indiquant que l'utilisateur courant n'est pas l'owner ce qui indique que le trip courant appartient à un autre utilisateur (et affiché dans ce cas le owner plutot que l'author )

        HeaderViewHolder(View v) {
            super(v);
            background         = (ImageView) v.findViewById(R.id.trip_summary_background);
            backgroundMask     = (View)      v.findViewById(R.id.trip_summary_background_mask);

            likeWidgetContainer = (View) v.findViewById(R.id.trip_summary_like_widget_container);
            likeWidget         = (LikeWidgetView) v.findViewById(R.id.trip_summary_like_widget);

            subscribeWidgetContainer = (View) v.findViewById(R.id.trip_summary_subscribe_widget_container);
            subscribeWidget         = (SubscribeWidgetView) v.findViewById(R.id.trip_summary_subscribe_widget);

            titleView          = (TextView)  v.findViewById(R.id.trip_summary_title);
            dateLabel          = (TextView)  v.findViewById(R.id.trip_summary_date);
            summaryView        = (TextView)  v.findViewById(R.id.trip_summary_summary);
            tripProgressView   = (TripProgressView)     v.findViewById(R.id.trip_progress_trip);
            helpEmptyTripView  = (HelpEmptyTripView) v.findViewById(R.id.trip_empty_block);

            userPanel          = (LinearLayout) v.findViewById(R.id.trip_summary_user_panel);
            userLoginView      = (TextView)     v.findViewById(R.id.trip_summary_author_login);
            userDetailsView    = (TextView)     v.findViewById(R.id.trip_summary_author_details);
            avatarView         = (AvatarView)    v.findViewById(R.id.trip_summary_author_avatar);
            nbComment          = (TextView)     v.findViewById(R.id.trip_summary_comment_nb);
            followersButton    = (LinearLayout) v.findViewById(R.id.trip_summary_button_followers_container);
            followersCount     = (TextView)     v.findViewById(R.id.trip_summary_follower_count);
            followersLabel     = (TextView)     v.findViewById(R.id.trip_summary_follower_label);

            countries          = (FlexboxLayout) v.findViewById(R.id.trip_summary_countries_container);

            infoContainer      = (View)        v.findViewById(R.id.trip_summary_info_container);

            notOwnerMessage    = (View)        v.findViewById(R.id.trip_summary_message_not_owner);

        }

        void bind(final Trip trip, final User authorUser, final User ownerUser, int msgCountFromAdapter, boolean isAuthor, boolean isOwner, final TripReaderActivity tripReaderActivity) {
            titleView.setText(trip.title);
            dateLabel.setText(trip.dateString);


            // Owner details replace author details only when the current user is the author but
            // not the owner, and the owner record was found. A null ownerUser falls back to the
            // author.
            if (isAuthor && isOwner == false && ownerUser!= null){
                // Si l'utilisateur courant est l'auteur mais pas le owner, on affiche les détails du owner plutot que ceux de l'author
                setUserBlock(ownerUser, tripReaderActivity);
                showNotOwnerMessage(true);

            }
            else {
                // Dans tous les autres cas, on affiche les détails habituels de l'auteur
                setUserBlock(authorUser, tripReaderActivity);
                showNotOwnerMessage(false);
            }

            setSummary(trip, isOwner, tripReaderActivity);
            setBackground(trip);
            setLikeWidget(trip);
            setSubscribeWidget(trip);
            setFollower(trip, isOwner, tripReaderActivity);
            setComment(trip);
            prepareAndDisplayTags(trip); // Pays associés au trip
            setHelpEmptyTripViewTripId(trip.id);
            // Receives the adapter's message count, not a count stored on the trip.
            setProgressTripViewData(trip, msgCountFromAdapter, isOwner);
            setEmptyTripViewVisibility(trip, msgCountFromAdapter, isAuthor);

            reapplyMargins();
        }

        /**
         * Affiche le widget d'information comme quoi ce n'est pas l'auteur qui est affiché dans cette vue, mais que les détails du owner sont affichés.
         */
        private void showNotOwnerMessage(boolean b) {
            if (b){
                notOwnerMessage.setVisibility(View.VISIBLE);
            }
            else{
                notOwnerMessage.setVisibility(View.GONE);
            }
        }

        void setHelpEmptyTripViewTripId(int tripId) {
            helpEmptyTripView.setTripId(tripId);
        }

        void setEmptyTripViewVisibility(Trip trip, int msgCountFromAdapter, boolean isAuthor) {
            // The help block is shown only to the author, only when there are no messages, and
            // never for an article.
            if (isAuthor && msgCountFromAdapter <= 0 && trip.isArticle() == false){
                helpEmptyTripView.setVisibility(View.VISIBLE);
            }
            else {
                helpEmptyTripView.setVisibility(View.GONE);
            }
        }

        public void onRestart() {
            helpEmptyTripView.onRestart();
        }

        void setProgressTripViewData(Trip trip, int msgCountFromAdapter, boolean isOwner) {
            tripProgressView.setTripData(trip, msgCountFromAdapter, isOwner);
        }

        public void updateLikeWidgetState() {
            likeWidget.updateSelfState();
        }

        public void updateSubscribeWidgetState() {
            subscribeWidget.updateSelfState();
        }

        private void setComment(Trip data) {
            nbComment.setText(String.valueOf(data.answer));
        }

        private void setFollower(final Trip trip, boolean isOwner, final TripReaderActivity tripReaderActivity) {
            // Hidden at the start of each bind, so a recycled header never keeps the button. It is
            // shown only to the owner, for a preview-status trip in the "live" format.
            followersButton.setVisibility(View.GONE);

            if(isOwner && trip.isStatusPreview() && "live".equals(trip.format)) {
                // The label's plural form follows nSubscription. The trailing space in the count
                // text separates it from the label.
                followersLabel.setText(followersLabel.getResources().getQuantityString(R.plurals.timeline_button_followers, trip.nSubscription));

                String txt = String.valueOf(trip.nSubscription) + " ";
                followersCount.setText(txt);

                followersButton.setVisibility(View.VISIBLE);
                followersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tripReaderActivity.goFollowerActivity(trip.id);
                    }
                });
            }
        }

        /**
         * Cette méthode sert uniquement à afficher ou masquer la globalité de la vue de like widget selon que
         * le trip est considéré "likable" ou non. Le widget en lui-même reçoit ses données dans tous les cas.
         */
        private void setLikeWidget(Trip trip){
            if (trip.canLike){
                likeWidgetContainer.setVisibility(View.VISIBLE);
            }
            else {
                likeWidgetContainer.setVisibility(View.GONE);
            }
            likeWidget.setData(trip);
        }

        private void setSubscribeWidget(Trip trip){
            if (trip.canSubscribe){
                subscribeWidgetContainer.setVisibility(View.VISIBLE);
            }
            else {
                subscribeWidgetContainer.setVisibility(View.GONE);
            }
            subscribeWidget.setData(trip);
        }
        /**
         * Affichage du résumé du voyage.
         */
        private void setSummary(final Trip trip, boolean isOwner, final TripReaderActivity tripReaderActivity) {
            // A null or empty summary counts as no summary. Every branch resets the click
            // listener, so a recycled header never keeps the owner's edit listener.
            if (trip.summary != null && ! trip.summary.isEmpty()){
                //summary
                summaryView.setOnClickListener(null);
                summaryView.setText(trip.summary);
            }
            else if (isOwner) {
                // Pas de résumé : le owner peut cliquer pour en saisir un.
                TextView tempSummaryView = summaryView;
                summaryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On lance l'activité permettant d'éditer le résumé du voyage.
                        Intent intent = new Intent(tripReaderActivity, PublicationEditionActivity.class);
                        intent.putExtra("tripId", trip.id);
                        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, tripReaderActivity);
                    }
                });
                tempSummaryView.setText(tempSummaryView.getContext().getString(R.string.trip_summary_label_set_summary));
            }
            else {
                summaryView.setOnClickListener(null);
                summaryView.setText("");
            }
        }

        private void setBackground(Trip data){
            //background
            String imageUrl = data.getAutoImageUrl();
            if (imageUrl != null && ! imageUrl.isEmpty()){
                String imageUrlRedim;
                // Tablets request a 1500x1500 image and other devices 750x750, from the same
                // source URL.
                if(Device.isTablet(background.getContext())){
                    imageUrlRedim = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(imageUrl), "1500x1500");
                }
                else{
                    imageUrlRedim = UrlHelper.resizeVignetteUrl(AsyncRestClient.buildUrl(imageUrl), "750x750");
                }
                String color = Misc.intToHexString(ContextCompat.getColor(background.getContext(), R.color.grey_lightest));
                // The image falls back to the lightest grey if loading fails. The mask is shown
                // only when there is an image URL.
                ImageHelper.displayWithColorOnFail(imageUrlRedim, background, color);
                backgroundMask.setVisibility(View.VISIBLE);
            }
            else {
                // Cleared so a recycled header never shows the previous trip's background.
                background.setImageDrawable(null);
                backgroundMask.setVisibility(View.GONE);
            }

        }

        /**
         * Cette méthode sert à afficher le block d'informations sur l'utilisateur donné.
         */

        private void setUserBlock(final User user, final TripReaderActivity tripReaderActivity) {


            userLoginView.setText(user.login);
            String details = UserHelper.prepareDetailsString(userLoginView.getContext(), user);
            userDetailsView.setText(details);
            // An empty details string hides the line instead of leaving a blank row.
            if (details.isEmpty()) {
                userDetailsView.setVisibility(View.GONE);

            } else {
                userDetailsView.setVisibility(View.VISIBLE);
            }

            // Set visible before preparing, because a previous failed bind may have hidden the
            // avatar. A JSONException hides it again and is only logged.
            try {
                avatarView.setVisibility(View.VISIBLE);
                avatarView.prepareWithUser(user, "large");
            } catch (JSONException e) {
                ErrorHelper.warning(e);
                avatarView.setVisibility(View.GONE);
            }

            userPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user passed in, author or owner, is the one whose profile opens.
                    tripReaderActivity.goProfile(user.id, true);
                }
            });
        }

        private void prepareAndDisplayTags(Trip trip) {
            // Cleared first, so binding the header again never duplicates the country tags.
            countries.removeAllViews();

            JSONArray allCountries = trip.getJSONArrayCountryList();
            for (int i = 0; i < allCountries.length(); i++){
                try {
                    // An entry that is not an object or has no "name" throws here, is logged, and
                    // the loop continues. Entries with empty names add no tag.
                    String countryName = allCountries.getJSONObject(i).getString("name");
                    if (! countryName.isEmpty()){
                        CountryTagView ctv = new CountryTagView(countries.getContext());
                        ctv.setLabel(countryName);
                        countries.addView(ctv);
                    }
                }
                catch (JSONException e){
                    ErrorHelper.warning(e);
                }
            }

        }

        /* Cette méthode sert à reapliquer les marges horizontales sur les différents éléments qui ont
          * pu être modifié par des processus extérieurs (Markdown ~ ?) et cela afin de maintenir le rendu
          * demandé.
          */
        private void reapplyMargins() {
            // Récupération des valeurs de leftMargin & rightMargin
            int horizontalMargin = (int) infoContainer.getResources().getDimension(R.dimen.editor_elements_horizontal_margin);

            // Applications des marges uniquement sur les éléments qui ont pu etre modifiés (en outrepassant les template XML)
            ViewHelper.forceRightLeftMargins(countries, horizontalMargin);

            // Et on refait de même pour les autres éléments qui headerLayout qui sont hors countries
            ViewHelper.forceRightLeftMargins(titleView, horizontalMargin);
            ViewHelper.forceRightLeftMargins(userPanel, horizontalMargin);
            ViewHelper.forceRightLeftMargins(summaryView, horizontalMargin);
            ViewHelper.forceRightLeftMargins(infoContainer, horizontalMargin);

        }
    }

    public enum InnerSeparatorSize {
        ELEMENT,
        MOSAIC
    }


    public ReaderAdapter(TripReaderActivity tripReaderActivity, int tripId) {
        this.tripReaderActivity = tripReaderActivity;
        this.tripId = tripId;

        // The builder must exist before generateInternalData runs. parseMessage passes it to the
        // XML parser, and MosaicLineViewHolder later uses it to create the image views.
        this.viewBuilder = new ReadableViewBuilder(tripReaderActivity, defaultAuthorLicense);

        this.generateInternalData();
    }

    /**
     * Génére la donnée interne (la liste) à partir des données du cache et la stocke dans internalData.
     */
    public void generateInternalData() {

        CacheDatabaseHelper cacheDb = CacheDatabaseHelper.getInstance();

        // Logs the version currently displayed next to the latest one in the cache.
        Log.d("RenraTix", "[TripReaderAdapter] Data regenerated for trip " + this.tripId);
        Log.d("RenraTix", "               \\_ displayed:" + this.dataVersion);
        Log.d("RenraTix", "                \\_ latest:" + cacheDb.getTripDataVersion());

        // A fresh list replaces the old one; rows and Views from the previous build are no longer
        // referenced by the adapter.
        this.internalData = new ArrayList<>();

        this.trip = cacheDb.getTripById(this.tripId);

        // When the trip is missing, internalData stays empty. getItemCount then returns 0, and no
        // holder is bound against a null trip.
        if (this.trip == null) {
            // Le trip n'existe plus dans le cache : plutot que de crasher l'app, on redirige vers l'accueil.
            Navigation.handleInternalHome(this.tripReaderActivity);
        }
        else {

            this.defaultAuthorLicense = TripDataHelper.getDefaultLicence(this.trip.authorId);

            // On determine si l'utilisation courant est l'auteur du point
            int userID = UserHelper.getId(this.tripReaderActivity);
            this.isAuthor = trip.authorId == userID;
            // isOwner is only ever true when isAuthor is true. An ownerId of 0 means there is no
            // separate owner, so the author counts as owner.
            this.isOwner = this.isAuthor && (trip.ownerId == 0 || trip.ownerId == userID);

            this.authorUser = cacheDb.getUserById(this.trip.authorId);

            // Only a positive ownerId triggers a cache lookup; the result can still be null if
            // that user is not cached.
            if (this.trip.ownerId > 0){
                this.ownerUser = cacheDb.getUserById(this.trip.ownerId);
            }

            List<Message> messageList = cacheDb.getMessageByTrip(this.tripId, false);
            this.messageCount = messageList.size();

            // When the trip exists, the header is always row 0, even with zero messages. The
            // footer is added only when there is at least one message.
            this.internalData.add(new Triplet<>(VIEW_TYPE_HEADER, -1, null));

            // Pour chaque point qui étaient dans la liste,
            for (int i = 0; i < this.messageCount; i++) {
                Message message = messageList.get(i);
                // messageId is the position i in this message list, not Message.id.
                // getMenuIndexFromReaderIndex returns this value as the menu index.
                Integer messageId = i;
                boolean isLastMessage = (i == messageCount -1);

                this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_HEADER, messageId, message));
                // The header row above is added before parsing, but it is bound later. So the
                // parse-failure flag set below is already visible when the header's edit button
                // reads hasErrorAtParsing().
                Stack<Object> stack = parseMessage(message.text); // on parse le message qui sert de source à la donnée. (c'est super gourmand le parsing...)

                if (stack != null) {
                    int n = stack.size();
                    for (int j = 0; j < n; j++) {
                        // On recupere le précendent élément et le suivant (ce qui nous permettra de savoir si on doit (dé)visualiser ou non un séparateur inter-élément, ou quelle taille d'élément pour les mosaiques)
                        Object previousLine = (j-1)>=0?stack.elementAt(j-1):null;
                        Object currentLine = stack.elementAt(j);
                        Object nextLine = (j+1)<n?stack.elementAt(j+1):null;

                        if(currentLine instanceof View){
                            // Si c'est une vue, on ajoute à la liste avec le type VIEW_TYPE_MESSAGE_ELEMENT
                            this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_ELEMENT, messageId, currentLine));
                        }
                        else if(currentLine instanceof Pair){


                            // A run of consecutive Pairs (mosaic images and their label) is framed
                            // as one block. It gets one ELEMENT separator before its first Pair,
                            // and a MOSAIC then an ELEMENT separator after its last Pair. For the
                            // stack View, Pair(list), Pair(TextView), View, the rows are: element,
                            // ELEMENT, mosaic lines, label, MOSAIC, ELEMENT, element.
                            if(! (previousLine instanceof Pair) ){
                                // Si la ligne precedente n'était pas un pair (donc pas une image), on ajoute un séparateur !
                                this.internalData.add(new Triplet<>(VIEW_TYPE_INNER_SEPARATOR, messageId, InnerSeparatorSize.ELEMENT));
                            }

                            Pair<Object, Object> pair = (Pair<Object, Object>) currentLine;
                            // A List first element holds the images of one mosaic; a TextView
                            // first element is the images' label. Anything else is logged and
                            // skipped.
                            if (pair.first instanceof List) {
                                // Si la première donnée du pair est une liste, c'est qu'il s'agit d'une liste de jpg.
                                // on les traite tous et on les splitte en liste de mosaic line (3 images)
                                MosaicHelper.setHighQualityFlag(tripReaderActivity, (List) pair.first);
                                List<List<ProportionTag>> fullList = MosaicHelper.makeLinesFromFullList(tripReaderActivity, (List<ProportionTag>) pair.first);

                                // Puis on ajoute chaque pair<List<ProportionTag>> à la liste du rendu avec le tag VIEW_TYPE_MOSAIC_LINE
                                for(List<ProportionTag> lineList : fullList){
                                    // Each mosaic-line row keeps the Pair's second value next to
                                    // its own slice of images, so every line of one mosaic shares
                                    // it.
                                    this.internalData.add(new Triplet<>(VIEW_TYPE_MOSAIC_LINE, messageId, new Pair<>(lineList, pair.second)));
                                }
                            }
                            else if(pair.first instanceof TextView){
                                // Si la première donnée n'est pas une liste, mais un TextView, c'est qu'il s'agit du label des jpg.
                                // on ajoute cet élément à la liste du rendu avec le tag VIEW_TYPE_MESSAGE_ELEMENT
                                this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_ELEMENT, messageId, pair.first));
                            }
                            else {
                                // Unexpected content adds no row. It is only logged together with
                                // the whole stack, and the loop moves on to the next line.
                                Log.e("RenraTix", "Unexpected element found on stack: Pair<" + (pair.first!=null?pair.first.getClass().getSimpleName():"null") + "," + (pair.second!=null?pair.second.getClass().getSimpleName():"null") + ">");
                                ErrorHelper.debugPrintStack(stack);
                            }

                            // Closes the block only after its last Pair. An image list followed
                            // directly by its label therefore gets no separator between the two.
                            if(! (nextLine instanceof Pair) ){
                                // Si ligne suivante n'est pas un pair (donc une autre image), on ajoute un séparateur !
                                this.internalData.add(new Triplet<>(VIEW_TYPE_INNER_SEPARATOR, messageId, InnerSeparatorSize.MOSAIC));
                                this.internalData.add(new Triplet<>(VIEW_TYPE_INNER_SEPARATOR, messageId, InnerSeparatorSize.ELEMENT));
                            }
                        }
                        else {
                            Log.e("RenraTix", "Unexpected element found on stack: " + (currentLine!=null?currentLine.getClass().getSimpleName():"null"));
                            ErrorHelper.debugPrintStack(stack);
                        }
                    }
                }
                else {

                    // Dans ce cas, le message d'origine était mal formé : on affiche à sa place un texte expliquant le problème.

                    // on ajoute un marqueur pour pouvoir tester cette particularité lors du processus d'affichage du menu.
                    message.setErrorAtParsing(true);

                    // Ajout du petit séparateur avant l'élément qui sert à afficher une alerte expliquant ce qui se passe.
                    this.internalData.add(new Triplet<>(VIEW_TYPE_INNER_SEPARATOR, messageId, InnerSeparatorSize.ELEMENT));


                    // Placeholder views come from a separate builder whose second argument is null
                    // rather than the adapter's licence value.
                    ReadableViewBuilder viewBuilder = new ReadableViewBuilder(tripReaderActivity, null);

                    View placeHolderBlock = null;

                    // ajout d'une petite séparation avant l'affichage du texte en placeholder
                    placeHolderBlock = viewBuilder.createSeparator();
                    this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_ELEMENT, messageId, placeHolderBlock));

                    // Ajout du petit panneau de texte expliquant ce qu'il se passe.
                    placeHolderBlock = viewBuilder.createTextView(new SpannedString(tripReaderActivity.getString(R.string.reader_placeholder_malformed_message)));
                    this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_ELEMENT, messageId, placeHolderBlock));

                    // ajout d'une petite séparation après l'affichage du texte en placeholder
                    placeHolderBlock = viewBuilder.createSeparator();
                    this.internalData.add(new Triplet<>(VIEW_TYPE_MESSAGE_ELEMENT, messageId, placeHolderBlock));

                    this.internalData.add(new Triplet<>(VIEW_TYPE_INNER_SEPARATOR, messageId, InnerSeparatorSize.ELEMENT));
                }

                // On ajoute l'encart contenant le nombre de réponses après chaque message.
                // Dans le cas d'un article, seul le dernier message en a un.
                if (this.trip.isArticle() == false || isLastMessage) {
                    this.internalData.add(new Triplet<>(VIEW_TYPE_COMMENT_BAR, messageId, message));
                }
            }

            if (this.messageCount > 0){
                this.internalData.add(new Triplet<>(VIEW_TYPE_FOOTER, -1, null));
            }

            // The version is recorded only after the list is fully rebuilt. checkDataSetChanged
            // compares against it, so any newer cache version triggers a rebuild.
            this.dataVersion = cacheDb.getTripDataVersion();
        }
    }

    /**
     * Cette méthode sert à determiner si les données internes étaient rendues obsolètes ou non, et alors
     * recalcule si nécessaire la liste du reader afin d'actualiser l'affichage de celui-ci en conséquence.
     */
    public void checkDataSetChanged() {
        // Rebuilds and notifies only when the cache is strictly newer. An equal version keeps the
        // current rows and the View objects they hold.
        if (dataVersion < CacheDatabaseHelper.getInstance().getTripDataVersion()) {
            generateInternalData();
            notifyDataSetChanged();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_header, parent, false);
                vh = new HeaderViewHolder(v);
                break;
            case VIEW_TYPE_FOOTER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_footer, parent, false);
                vh = new FooterViewHolder(v);
                break;
            case VIEW_TYPE_MESSAGE_ELEMENT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_message_element, parent, false);
                vh = new MessageElementViewHolder(v);
                break;
            case VIEW_TYPE_MESSAGE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_message_header, parent, false);
                vh = new MessageHeaderViewHolder(v);
                break;
            case VIEW_TYPE_COMMENT_BAR:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_comment_bar, parent, false);
                vh = new CommentBarViewHolder(v);
                break;

            case VIEW_TYPE_MOSAIC_LINE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_mosaic_line, parent, false);
                vh = new MosaicLineViewHolder(v);
                break;
            case VIEW_TYPE_INNER_SEPARATOR:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_tripreader_inner_separator, parent, false);
                vh = new InnerSeparatorViewHolder(v);
                break;
            default:
                // internalData only ever stores the seven types above.
                vh = null;
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { // Remplissage des viewHolders propres à chaque objet de la list
        // third is null only for the header and footer rows, and their binds never read it.
        Object data = internalData.get(position).third;
        switch (holder.getItemViewType()){
            case VIEW_TYPE_HEADER:
                ((HeaderViewHolder) holder).bind(
                        this.trip,
                        this.authorUser,
                        this.ownerUser,
                        this.messageCount,
                        this.isAuthor,
                        this.isOwner,
                        tripReaderActivity
                );
                break;
            case VIEW_TYPE_FOOTER:
                ((FooterViewHolder) holder).bind(this.trip, this.messageCount);
                break;
            case VIEW_TYPE_MESSAGE_ELEMENT:
                Object previousMessageElement = null;
                Object nextMessageElement = null;

                int previousIndex = position-1;
                int nextIndex = position+1;

                // On vérifie si l'objet précédent est un élément à prendre en compte pour le calcul des marges. Si oui, on le récupère.
                if (previousIndex >= 0){
                    int viewType = getItemViewType(previousIndex);
                    if (viewType == VIEW_TYPE_MESSAGE_ELEMENT || viewType == VIEW_TYPE_INNER_SEPARATOR || viewType == VIEW_TYPE_MOSAIC_LINE){
                        previousMessageElement = internalData.get(previousIndex).third;
                    }
                }

                // On vérifie si l'objet suivant est un élément à prendre en compte pour le calcul des marges. Si oui, on le récupère.
                if (nextIndex < internalData.size()){
                    int viewType = getItemViewType(nextIndex);
                    if (viewType == VIEW_TYPE_MESSAGE_ELEMENT || viewType == VIEW_TYPE_INNER_SEPARATOR || viewType == VIEW_TYPE_MOSAIC_LINE){
                        nextMessageElement = internalData.get(nextIndex).third;
                    }
                }


                ((MessageElementViewHolder) holder).bind(previousMessageElement, (View)data, nextMessageElement);
                break;
            case VIEW_TYPE_MESSAGE_HEADER:
                ((MessageHeaderViewHolder) holder).bind((Message) data, this.trip, this.isAuthor, this.tripReaderActivity);
                break;
            case VIEW_TYPE_COMMENT_BAR:
                ((CommentBarViewHolder) holder).bind((Message)data, this.trip, this.tripReaderActivity);
                break;
            case VIEW_TYPE_MOSAIC_LINE:
                ((MosaicLineViewHolder) holder).bind((List<ProportionTag>)((Pair)data).first, (FigureTag)((Pair)data).second, viewBuilder);
                break;
            case VIEW_TYPE_INNER_SEPARATOR:
                ((InnerSeparatorViewHolder) holder).bind((InnerSeparatorSize)data);
                break;
        }

    }

    /**
     * Cette méthode crée une Stack représentant les éléments d'un message.
     *
     * @param message Le message à afficher dans la vue
     * @return La Stack correspondant aux éléments à afficher, ou null si le message était corrompu au point qu'il ne peut être parsé.
     */
    private Stack parseMessage(String message){

        // Hack pour supprimer le paragraphe vide '<p></p>' qui apparait a la fin de chaque message, sinon l'element
        // se retrouve collé au suivant (collé sous) sans espace. C'est peut etre possible a regler autrement ?
        String whBegin = "</main>";
        String cleanedMessage = message;
        // Targets only an empty paragraph right before the closing tag at the very end of the
        // message. Both the <p></p> and the self-closing <p/> spellings are handled.
        if (cleanedMessage.endsWith("<p></p>"+whBegin)){
            cleanedMessage = cleanedMessage.replace("<p></p>"+whBegin, whBegin);
        }
        else if (cleanedMessage.endsWith("<p/>"+whBegin)){
            cleanedMessage = cleanedMessage.replace("<p/>"+whBegin, whBegin);
        }
// Fin du Hack

        String clearMessage = cleanedMessage.replace(("" + ((char) 6)), ""); // clear caractère invisible d'aperçu

        Stack elements = null;
        try {
            // A parse failure yields null, which makes generateInternalData show the
            // malformed-message placeholder instead of the message's elements.
            elements = XMLParser.buildViewListString(clearMessage, viewBuilder, ViewBuilder.MarginMode.NONE);
        } catch (XMLParserException e){
            ErrorHelper.warning("Cannot convert malformed message " + message + " into views.");
            elements = null;
        }

        return elements;
    }


    @Override
    public int getItemViewType(int position) {
        // The row type is the triplet's first field, the same value onCreateViewHolder switches
        // on.
        return internalData.get(position).first;
    }

    @Override
    public int getItemCount() {
        return internalData.size();
    }

    public int getReaderIndexByMessageId(int messageId){
        int result = -1;
        Triplet<Integer, Integer, Object> data;

        for(int i=0 ; i<internalData.size() ; i++){
            data = internalData.get(i);

            // Returns the row of the first message header whose Message id matches. It returns -1
            // if no message has that id, including when the list is empty.
            if (data.first == VIEW_TYPE_MESSAGE_HEADER && ((Message) data.third).id == messageId) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * The n-th MESSAGE_HEADER row is message n, because exactly one header is added per message,
     * in list order. For example, menuIndex 0 maps to row 1, since the trip header takes row 0. A
     * negative or too-large menuIndex returns -1.
     */
    public int getReaderIndexByMenuIndex(int menuIndex){
        int readerIndex = -1;
        Triplet<Integer, Integer, Object> data;

        int menuIndexCursor = -1;

        for(int i=0 ; i<internalData.size() ; i++){
            data = internalData.get(i);

            if (data.first == VIEW_TYPE_MESSAGE_HEADER ) {
                menuIndexCursor++;

                if(menuIndex == menuIndexCursor){
                    readerIndex = i;
                    break;
                }
            }
        }

        return readerIndex;
    }

    /**
     * Returns the 0-based message index stored in the triplet's second field, or -1 for header and
     * footer rows. readerIndex must lie within 0..getItemCount()-1, or List.get throws
     * IndexOutOfBoundsException.
     */
    public int getMenuIndexFromReaderIndex(int readerIndex){
        int menuIndex = -1;

        Triplet<Integer, Integer, Object> data = internalData.get(readerIndex);
        if (data != null){
            menuIndex = data.second;
        }
        return menuIndex;
    }

}

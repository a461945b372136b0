/*
 * Builds the rows of the journey converter screen as a flat list of view-type/payload pairs, read
 * from the cached journey and its currency map. The rows are a spacer, a budget title, a budget
 * row or a no-budget message, a converter title, one converter row per non-reference currency or a
 * no-currency message, and a closing spacer. The currency for which isEuro() is true is the
 * reference: budget amounts carry its symbol, and each converter row converts between it and one
 * other currency. The row list is rebuilt only when the cache's journey data version moves past
 * the version captured at the last build.
 */
package com.renratix.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.ConverterActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.BudgetHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.Misc;
import com.renratix.models.Pair;
import com.renratix.models.journey.Currency;
import com.renratix.models.journey.Journey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConverterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These ints are the first element of every row pair and are also handed to RecyclerView as
     * view types, so each must stay distinct and must have a case in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_BUDGET = 1;
    private static final int VIEW_TYPE_MESSAGE_NO_BUDGET = 2;
    private static final int VIEW_TYPE_CONVERTER = 3;
    private static final int VIEW_TYPE_MESSAGE_NO_CURRENCY = 4;
    private static final int VIEW_TYPE_SPACER = 5;

    private ConverterActivity converterActivity;
    private int journeyId;

    /**
     * Cache journey data version at the last rebuild; the rows are stale once the cache reports a
     * higher value.
     */
    private long dataVersion = 0;
    /**
     * Ordered rows: first is a VIEW_TYPE_* constant and second is the payload that
     * onBindViewHolder casts according to that type.
     */
    private List<Pair<Integer, ConverterRecyclerData>> internalData;

    public ConverterAdapter(ConverterActivity converterActivity, int journeyId) {
        this.converterActivity = converterActivity;
        this.journeyId = journeyId;
        generateInternalData();
    }

    /**
     * Called from outside to refresh lazily: the list is rebuilt and fully redrawn only when the
     * cache version is strictly greater, so a repeated call with no cache change does nothing.
     */
    public void checkDataSetChanged() {
        if (dataVersion < CacheDatabaseHelper.getInstance().getJourneyDataVersion()) {
            generateInternalData();
            notifyDataSetChanged();
        }
    }

    /**
     * Always starts from a new empty list, so a rebuild never keeps rows from the previous build.
     */
    public void generateInternalData() {
        ConverterRecyclerData foundCurrency = null;
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        internalData = new ArrayList<>();
        // The version is stored before the validity check, so an invalid journey leaves an empty
        // list that checkDataSetChanged will not retry until the cache version rises again.
        dataVersion = cacheDatabaseHelper.getJourneyDataVersion();

        Journey journey = cacheDatabaseHelper.getJourneyById(this.journeyId);
        // On failure getItemCount returns 0 and the screen shows no rows at all.
        if (!JourneyDataHelper.checkJourneyValidWithDate(converterActivity, journey)) {
            // Invalid journey: leave the data list empty.
            return;
        }
        Map<Integer, Currency> currencyList = cacheDatabaseHelper.getCurrencyMap(this.journeyId);

        // Extract euro currency for budget display.
        Currency euroCurrency = null;
        // The loop does not stop at the first match, so if several currencies report isEuro() the
        // last one in the map's iteration order becomes the reference.
        for (Map.Entry<Integer, Currency> mapEntry : currencyList.entrySet()) {
            if (mapEntry.getValue().isEuro()) {
                euroCurrency = mapEntry.getValue();
            }
        }
        if (euroCurrency != null) {
            // Removing the reference by its id key keeps it from getting a converter row against
            // itself and makes the emptiness check below count only the other currencies.
            currencyList.remove(euroCurrency.id);
        } else {
            ErrorHelper.warning("Can't find default currency in journey " + this.journeyId + " data.");
        }

        // Spacer.
        internalData.add(new Pair<>(VIEW_TYPE_SPACER, foundCurrency));

        // Budget title.
        internalData.add(new Pair<>(VIEW_TYPE_TITLE, new TitleData(converterActivity.getString(R.string.journey_converter_label_budget))));

        // Budget.
        if (BudgetHelper.isZero(journey.getJSONObjectBudgetDetails())) {
            // foundCurrency is never assigned, so message and spacer rows carry a null payload,
            // and onBindViewHolder never reads a payload for these types.
            internalData.add(new Pair<>(VIEW_TYPE_MESSAGE_NO_BUDGET, foundCurrency));
        } else {
            // euroCurrency may be null here; BudgetViewHolder then shows the bare numbers without
            // a currency symbol.
            internalData.add(new Pair<>(VIEW_TYPE_BUDGET, new BudgetData(journey.getJSONObjectBudgetDetails(), euroCurrency)));
        }

        // Converter title.
        internalData.add(new Pair<>(VIEW_TYPE_TITLE, new TitleData(converterActivity.getString(R.string.journey_converter_label_converter))));

        // Converter.
        if (currencyList.size() == 0 || euroCurrency == null) {
            // Shown when no currency is left besides the reference or when no reference currency
            // exists, because a converter row needs both ends.
            internalData.add(new Pair<>(VIEW_TYPE_MESSAGE_NO_CURRENCY, foundCurrency));
        } else {
            // Row order follows the map's iteration order, not any sort.
            for (Map.Entry<Integer, Currency> currencyEntry : currencyList.entrySet()) {
                internalData.add(new Pair<>(VIEW_TYPE_CONVERTER, new ConverterData(euroCurrency, currencyEntry.getValue())));
            }
        }

        // Spacer.
        internalData.add(new Pair<>(VIEW_TYPE_SPACER, foundCurrency));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View cellView;

        // Each case inflates a separate layout without attaching it to the parent, as RecyclerView
        // expects; a view type with no case falls through to the null return.
        switch (viewType) {
            case VIEW_TYPE_TITLE:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter_title, parent, false);
                return new TitleViewHolder(cellView);
            case VIEW_TYPE_BUDGET:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter_budget, parent, false);
                return new BudgetViewHolder(cellView);
            case VIEW_TYPE_MESSAGE_NO_BUDGET:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter_message_no_budget, parent, false);
                return new MessageNoBudgetViewHolder(cellView);
            case VIEW_TYPE_CONVERTER:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter, parent, false);
                return new ConverterViewHolder(cellView);
            case VIEW_TYPE_MESSAGE_NO_CURRENCY:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter_message_no_currency, parent, false);
                return new MessageNoCurrencyViewHolder(cellView);
            case VIEW_TYPE_SPACER:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_converter_spacer, parent, false);
                return new SpacerViewHolder(cellView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // - get element from your data set at this position
        // - replace the contents of the view with that element
        switch (holder.getItemViewType()) {
            // The cast is sound because getItemViewType reads the same pair's first element, so
            // the holder type and the payload type were chosen together in generateInternalData.
            case VIEW_TYPE_TITLE:
                ((TitleViewHolder) holder).bind((TitleData) internalData.get(position).second);
                break;
            case VIEW_TYPE_BUDGET:
                ((BudgetViewHolder) holder).bind((BudgetData) internalData.get(position).second);
                break;
            case VIEW_TYPE_CONVERTER:
                ((ConverterViewHolder) holder).bind(converterActivity, (ConverterData) internalData.get(position).second);
                break;
            // This row binds the journey id rather than a payload; spacer and no-budget rows have
            // no case because their holders keep no view to fill.
            case VIEW_TYPE_MESSAGE_NO_CURRENCY:
                ((MessageNoCurrencyViewHolder) holder).bind(converterActivity, journeyId);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position indexes internalData directly, so it must stay in range of getItemCount.
        return internalData.get(position).first;
    }

    @Override
    public int getItemCount() {
        return this.internalData.size();
    }

    /**
     * Marker type that lets the title, budget and converter payloads share one list with the null
     * payloads of message and spacer rows.
     */
    private interface ConverterRecyclerData {
    }


    private class TitleData implements ConverterRecyclerData {
        private String titleValue;

        TitleData(String title) {
            this.titleValue = title;
        }
    }


    private class BudgetData implements ConverterRecyclerData {
        private int accommodationAmount, activityAmount, rentalAmount, siteAmount, transportAmount;
        private Currency referenceCurrency;

        /**
         * Each missing key falls back to 0, which bindContainer later hides, so a partial budget
         * object shows only the categories it contains.
         */
        BudgetData(JSONObject budgetDetails, Currency referenceCurrency) {
            this.accommodationAmount = Misc.getIntFromJSONObject(budgetDetails, "accommodation", 0, false);
            this.activityAmount = Misc.getIntFromJSONObject(budgetDetails, "activity", 0, false);
            this.transportAmount = Misc.getIntFromJSONObject(budgetDetails, "transport", 0, false);
            this.siteAmount = Misc.getIntFromJSONObject(budgetDetails, "site", 0, false);
            this.rentalAmount = Misc.getIntFromJSONObject(budgetDetails, "rental", 0, false);
            this.referenceCurrency = referenceCurrency;
        }
    }


    private class ConverterData implements ConverterRecyclerData {
        private Currency from, to;

        ConverterData(Currency from, Currency to) {
            this.from = from;
            this.to = to;
        }
    }


    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        TitleViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.converter_title_title);
        }

        /**
         * Holders are recycled, so the text is set on every bind instead of once at creation.
         */
        void bind(TitleData titleData) {
            titleView.setText(titleData.titleValue);
        }
    }


    public static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(View v) {
            super(v);
        }
    }


    public static class BudgetViewHolder extends RecyclerView.ViewHolder {
        private TextView transportValue, accommodationValue, rentalValue, siteValue, activityValue, totalValue;
        private View transportContainer, accommodationContainer, rentalContainer, siteContainer, activityContainer, totalContainer;

        BudgetViewHolder(View v) {
            super(v);

            transportValue = v.findViewById(R.id.budget_transport_value);
            transportContainer = v.findViewById(R.id.budget_transport_container);
            accommodationValue = v.findViewById(R.id.budget_accommodation_value);
            accommodationContainer = v.findViewById(R.id.budget_accommodation_container);
            rentalValue = v.findViewById(R.id.budget_rental_value);
            rentalContainer = v.findViewById(R.id.budget_rental_container);
            siteValue = v.findViewById(R.id.budget_site_value);
            siteContainer = v.findViewById(R.id.budget_site_container);
            activityValue = v.findViewById(R.id.budget_activity_value);
            activityContainer = v.findViewById(R.id.budget_activity_container);
            totalValue = v.findViewById(R.id.budget_total_value);
            totalContainer = v.findViewById(R.id.budget_total_container);
        }

        /**
         * Example: transport 120, accommodation 300 and the other three 0 show two category lines,
         * hide the three zero lines, and show a total of 420 followed by the reference symbol or
         * name.
         */
        void bind(BudgetData budgetData) {
            final int total;
            bindContainer(transportValue, transportContainer, budgetData.transportAmount, budgetData.referenceCurrency);
            bindContainer(accommodationValue, accommodationContainer, budgetData.accommodationAmount, budgetData.referenceCurrency);
            bindContainer(rentalValue, rentalContainer, budgetData.rentalAmount, budgetData.referenceCurrency);
            bindContainer(siteValue, siteContainer, budgetData.siteAmount, budgetData.referenceCurrency);
            bindContainer(activityValue, activityContainer, budgetData.activityAmount, budgetData.referenceCurrency);

            /* Compute total. */
            total = budgetData.accommodationAmount + budgetData.activityAmount + budgetData.rentalAmount + budgetData.siteAmount + budgetData.transportAmount;

            /* Update display. */
            bindContainer(totalValue, totalContainer, total, budgetData.referenceCurrency);
        }

        /**
         * Any value of 0 or below hides the whole container, including the total line when the
         * amounts add up to 0 or less; the GONE branch leaves the old text, which is harmless
         * because the view is hidden.
         */
        private void bindContainer(TextView valueView, View containerView, int value, Currency referenceCurrency) {
            if (value > 0) {
                containerView.setVisibility(View.VISIBLE);
                String text = String.valueOf(value);
                if (referenceCurrency != null) {
                    text = text + " " + referenceCurrency.getSymbolOrQName();
                }
                valueView.setText(text);
            } else {
                containerView.setVisibility(View.GONE);
            }
        }
    }


    public static class MessageNoBudgetViewHolder extends RecyclerView.ViewHolder {
        MessageNoBudgetViewHolder(View v) {
            super(v);
        }
    }


    public static class MessageNoCurrencyViewHolder extends RecyclerView.ViewHolder {
        private View goConfigButton;

        MessageNoCurrencyViewHolder(View v) {
            super(v);
            goConfigButton = v.findViewById(R.id.converter_message_button);
        }

        /**
         * A new listener replaces the previous one each bind, so a recycled holder always sends
         * the user to the journey id of its current row.
         */
        void bind(final ConverterActivity converterActivity, final int journeyId) {
            goConfigButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    converterActivity.goJourneyEdition(journeyId);
                }
            });
        }


    }


    public static class ConverterViewHolder extends RecyclerView.ViewHolder {
        private TextView title, fromAmount1, toAmount1, fromAmount2, toAmount2, fromUnit1, toUnit1, fromUnit2, toUnit2;
        private EditText amountChosen;
        private TextWatcher amountWatcher;
        private Currency from, to;

        ConverterViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.converter_title);
            amountChosen = v.findViewById(R.id.converter_amount_chosen);
            fromAmount1 = v.findViewById(R.id.converter_amount_from_1);
            fromUnit1 = v.findViewById(R.id.converter_unit_from_1);
            toAmount1 = v.findViewById(R.id.converter_amount_to_1);
            toUnit1 = v.findViewById(R.id.converter_unit_to_1);
            fromAmount2 = v.findViewById(R.id.converter_amount_from_2);
            fromUnit2 = v.findViewById(R.id.converter_unit_from_2);
            toAmount2 = v.findViewById(R.id.converter_amount_to_2);
            toUnit2 = v.findViewById(R.id.converter_unit_to_2);

            // Makes the keyboard's action key show Done for the amount field.
            amountChosen.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        /**
         * Sets from and to before prepareUnits and prepareValue because both read those fields;
         * each bind resets the displayed amounts to those for 1.0.
         */
        void bind(final ConverterActivity converterActivity, final ConverterData converterData) {
            this.from = converterData.from;
            this.to = converterData.to;

            title.setText(to.name);
            prepareUnits();
            prepareValue(1.0);

            // Without this removal every rebind of a recycled holder would add one more watcher,
            // and a single edit would recompute the row several times.
            amountChosen.removeTextChangedListener(amountWatcher);
            amountChosen.addTextChangedListener(amountWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Nothing.
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Nothing.
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the field itself rather than s; both hold the same text once the edit
                    // is finished.
                    String inputValue = amountChosen.getText().toString();
                    try {
                        double doubleInputValue = Double.parseDouble(inputValue);
                        prepareValue(doubleInputValue);
                    } catch (NumberFormatException ex) {
                        // An empty field also throws and is ignored silently, leaving the last
                        // computed amounts on screen, while any other unparsable text shows a
                        // short error popup.
                        if (!inputValue.isEmpty()) {
                            Misc.shortPopup(amountChosen.getContext(), R.string.journey_converter_error_message_input);
                        }
                    }
                }
            });

            amountChosen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss the keyboard is hidden through the activity's focus-stealer
                    // view.
                    if (!hasFocus) {
                        Device.hideKeyboard(converterActivity, converterActivity.getFocusStealer());
                    }
                }
            });
        }

        // Compute the two rates. The input value informs on the base value.
        private void prepareValue(double amountValue) {
            // Both lines show the same typed amount: the first converts it with computeRate's
            // division, the second with its multiplication; with amount 10 and rate 2 the first
            // line shows 10 and 5, the second 10 and 20.
            fromAmount1.setText(Misc.formatNumber(amountValue));
            toAmount1.setText(computeRate(amountValue, to, true));
            fromAmount2.setText(Misc.formatNumber(amountValue));
            toAmount2.setText(computeRate(amountValue, to, false));
        }

        // Compute the rate from the currency rate and the given value.
        // Example,
        //    value = 2
        //    rate = 3
        //    then result = 6
        //
        //    value = 6
        //    rate = 3
        //    then result = 2
        private String computeRate(double amountValue, Currency currency, boolean inverse) {
            // The result is "???" when the rate is null or empty, when it does not parse as a
            // double, or when a division is requested with a rate of 0 or below.
            if (currency.rate != null && !currency.rate.isEmpty()) {
                try {
                    double doubleRate = Double.parseDouble(currency.rate);
                    // The rate used is always that of the currency passed in, which prepareValue
                    // sets to the non-reference currency.
                    if (inverse) {
                        if (doubleRate > 0) {
                            return Misc.formatNumber(amountValue / doubleRate);
                        }
                    } else {
                        return Misc.formatNumber(amountValue * doubleRate);
                    }
                } catch (NumberFormatException ex) {
                    ErrorHelper.warning("Can't use currency " + currency.toString());
                    ErrorHelper.warning(ex);
                }
            }
            return "???";
        }

        private void prepareUnits() {
            fromUnit1.setText(from.getUnit());
            toUnit1.setText(to.getUnit());

            fromUnit2.setText(to.getUnit());
            toUnit2.setText(from.getUnit());
        }
    }


}

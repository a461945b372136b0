/*
 * Checks the planner's currency converter, opened from the planner's menu. Its list holds a budget
 * row with each card kind's total in euros and a row per currency, where a typed amount is
 * converted both ways. A second test leaves the journey with a single currency and expects a
 * message row whose button opens the journey edition form.
 */
package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.ConverterActivity;
import com.renratix.activities.JourneyActivity;
import com.renratix.activities.JourneyEditionActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The planner's converter: the budget by kind in euros, an amount converted both ways; without euros, its message. */
public class ConverterTest extends JourneyJobTestCase {

    /**
     * Menu item id that the planner handles by opening the converter.
     */
    private static final int CONVERTER = 1003;

    @Test
    public void budgetByKindAndAmountConvertedBothWays() {
        JourneyActivity planner = openAlicePlanner();
        planner.onOptionsItemSelected(new RoboMenuItem(CONVERTER));
        ConverterActivity converter = openFromPlanner(ConverterActivity.class);
        RecyclerView list = converter.findViewById(R.id.converter_adapter);

        // Row 2 holds the budget. The activity amount is 35 × 0.92 = 32.2, shown as 32 €, and the
        // total is 180 + 335 + 32 + 90 = 637 €.
        View budget = rowAt(list, 2);
        assertEquals("180 €", text(budget, R.id.budget_transport_value));
        assertEquals("335 €", text(budget, R.id.budget_accommodation_value));
        assertEquals("32 €", text(budget, R.id.budget_activity_value)); // 35 $ at 0.92
        assertEquals("90 €", text(budget, R.id.budget_rental_value));
        assertEquals(View.GONE, budget.findViewById(R.id.budget_site_container).getVisibility());
        assertEquals("637 €", text(budget, R.id.budget_total_value));

        View dollar = rowWithText(list, R.id.converter_title, "US dollar");
        ((EditText) dollar.findViewById(R.id.converter_amount_chosen)).setText("10");
        // With 10 typed, 10 / 0.92 = 10.869… is shown as 10,87 and 10 × 0.92 as 9,20: two decimals
        // with a comma.
        assertEquals("10,87", text(dollar, R.id.converter_amount_to_1)); // 10 € in $
        assertEquals("$ (USD)", text(dollar, R.id.converter_unit_to_1));
        assertEquals("9,20", text(dollar, R.id.converter_amount_to_2)); // 10 $ in €
        assertEquals("€ (EUR)", text(dollar, R.id.converter_unit_to_2));
    }

    @Test
    public void journeyWithoutEuroOffersItsEdition() throws Exception {
        synchronized (server.state()) {
            // Journey 20 is left with currency code 4 alone; the change is made under the state's
            // lock.
            server.state().journeys.get(20).put("currencies", new JSONArray("[4]"));
        }
        JourneyActivity planner = openAlicePlanner();
        planner.onOptionsItemSelected(new RoboMenuItem(CONVERTER));
        ConverterActivity converter = openFromPlanner(ConverterActivity.class);
        RecyclerView list = converter.findViewById(R.id.converter_adapter);
        // The message takes row 4 here, and no US dollar row is listed.
        View message = rowAt(list, 4);
        message.findViewById(R.id.converter_message_button).performClick();
        assertEquals(JourneyEditionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(-1, positionOf(list, R.id.converter_title, "US dollar"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

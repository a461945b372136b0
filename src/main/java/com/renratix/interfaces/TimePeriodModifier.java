package com.renratix.interfaces;

import com.renratix.activities.AbstractCardEditionActivity;

/**
 * Receives the chosen period and start date as strings, tagged with the reference they apply to.
 */
public interface TimePeriodModifier {

    void onTimePeriodChosen(
            String timePeriod,
            String startDate,
            AbstractCardEditionActivity.TimePeriodReference timePeriodReference);
}

/*
 * Supplies a Crossroad list to choose from and is told which Crossroad was chosen.
 */
package com.renratix.interfaces;

import com.renratix.models.journey.Crossroad;

import java.util.List;

public interface CrossroadListModifier {

    List<Crossroad> getCrossroadList();

    void onCrossroadChosen(Crossroad crossroad);
}

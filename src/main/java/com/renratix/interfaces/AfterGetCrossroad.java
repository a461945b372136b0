/*
 * Callback that receives a Crossroad list on success, or a bare failure signal.
 */
package com.renratix.interfaces;

import com.renratix.models.journey.Crossroad;

import java.util.List;

public interface AfterGetCrossroad {

    void failed();

    void succeeded(List<Crossroad> crossroadList);
}

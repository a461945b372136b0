package com.renratix.interfaces;

import org.json.JSONObject;

/**
 * Supplies the precision country ids as one string and receives the chosen location as JSON.
 */
public interface LocationSelectorHandler {

    String getPrecisionCountryIdList();

    void onLocationChosen(JSONObject content);
}

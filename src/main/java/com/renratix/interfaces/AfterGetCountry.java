/*
 * Callback that receives a Country list on success or an int code on failure.
 */
package com.renratix.interfaces;

import com.renratix.models.Country;

import java.util.List;

public interface AfterGetCountry {

    void failed(int code);

    void succeeded(List<Country> countryList);
}

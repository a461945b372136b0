/*
 * Supplies a Country list to choose from and is told which Country was chosen.
 */
package com.renratix.interfaces;

import com.renratix.models.Country;

import java.util.List;

public interface CountryListModifier {

    List<Country> getCountryList();

    void onCountryChosen(Country country);
}

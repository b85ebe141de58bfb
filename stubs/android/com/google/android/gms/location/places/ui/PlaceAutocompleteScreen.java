/*
 * The stand-in's place autocomplete screen (see PlaceAutocomplete): the user types a place's name,
 * latitude and longitude; OK hands them back with RESULT_OK in the extras PlaceAutocomplete.getPlace
 * reads. A coordinate that is not a number is refused on its field.
 */
package com.google.android.gms.location.places.ui;

import android.content.Intent;

import com.google.android.gms.common.StandInScreen;

public class PlaceAutocompleteScreen extends StandInScreen {

    public PlaceAutocompleteScreen() {
        super("Place name", "Latitude", "Longitude");
    }

    @Override
    protected void onOk() {
        double[] latLng = new double[2];
        for (int i = 0; i < 2; i++) {
            try {
                latLng[i] = Double.parseDouble(text(i + 1));
            } catch (NumberFormatException e) {
                refuse(i + 1, "Type a number");
                return;
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_NAME, text(0))
                .putExtra(PlaceAutocomplete.EXTRA_LAT, latLng[0]).putExtra(PlaceAutocomplete.EXTRA_LNG, latLng[1]));
        finish();
    }
}

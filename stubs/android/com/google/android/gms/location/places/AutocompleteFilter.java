/*
 * Stand-in for com.google.android.gms.location.places.AutocompleteFilter (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * Only records the type filter the app asks for.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    public static final int TYPE_FILTER_ADDRESS = 2;

    private final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public static class Builder {
        private int typeFilter;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}

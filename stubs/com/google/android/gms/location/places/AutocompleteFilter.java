/* Stand-in for Google Play services places' AutocompleteFilter. */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}

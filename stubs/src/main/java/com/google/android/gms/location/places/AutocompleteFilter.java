// Stand-in for Google Play services' legacy Places
// com.google.android.gms.location.places.AutocompleteFilter (only ever passed as null).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}

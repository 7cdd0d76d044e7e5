/* Stand-in for Play services' LocationCallback: receives each delivery of fixes. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

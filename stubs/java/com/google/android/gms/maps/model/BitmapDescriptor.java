// Stands in for Google Play services' BitmapDescriptor: pins show as text, so it holds nothing.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}

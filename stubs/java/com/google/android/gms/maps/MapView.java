// Stands in for Google Play services' MapView, which the app only creates and destroys to warm up
// the maps library: there is nothing to warm up, so it is a plain object.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;

public class MapView {
    public MapView(Context context) { }

    public void onCreate(Bundle savedInstanceState) { }

    public void onPause() { }

    public void onDestroy() { }
}

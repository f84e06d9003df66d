// Stand-in for AMap's MapsInitializer (the 3D map SDK's global settings): plain stand-in that keeps
// the offline-map folder the app sets.
package com.amap.api.maps;

public final class MapsInitializer {

    public static String sdcardDir = "";

    private MapsInitializer() {
    }
}

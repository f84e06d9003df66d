// Stand-in for AMap's GeocodeResult (the AMap search SDK's address-to-point result): plain stand-in,
// a type only; the app makes no forward geocode, so none is ever made.
package com.amap.api.services.geocoder;

public class GeocodeResult {

    private GeocodeResult() {
    }
}

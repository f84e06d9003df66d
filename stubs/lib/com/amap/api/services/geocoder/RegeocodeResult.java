// Stand-in for AMap's RegeocodeResult (the AMap search SDK's reverse-geocode result): plain
// stand-in, the address answered for the query.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeAddress address) {
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}

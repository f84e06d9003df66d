// Stand-in for AMap's RegeocodeAddress (a reverse-geocode answer of the AMap search SDK): plain
// stand-in that holds what the backend stand-in's place table answered: the address, province,
// city, district and the places near the point, nearest first.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {

    private String formatAddress;
    private String province;
    private String city;
    private String district;
    private List<PoiItem> pois = new ArrayList<PoiItem>();

    RegeocodeAddress() {
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getProvince() {
        return province;
    }

    void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    void setDistrict(String district) {
        this.district = district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    void setPois(List<PoiItem> pois) {
        this.pois = pois;
    }
}

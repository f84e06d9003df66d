// Stand-in for AMap's LocalWeatherLiveResult (the AMap search SDK's live-weather result): plain
// stand-in, the live weather answered for the query.
package com.amap.api.services.weather;

public class LocalWeatherLiveResult {

    private final LocalWeatherLive live;

    LocalWeatherLiveResult(LocalWeatherLive live) {
        this.live = live;
    }

    public LocalWeatherLive getLiveResult() {
        return live;
    }
}

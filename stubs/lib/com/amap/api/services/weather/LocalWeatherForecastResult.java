// Stand-in for AMap's LocalWeatherForecastResult (the AMap search SDK's forecast result): plain
// stand-in, the forecast answered for the query.
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {

    private final LocalWeatherForecast forecast;

    LocalWeatherForecastResult(LocalWeatherForecast forecast) {
        this.forecast = forecast;
    }

    public LocalWeatherForecast getForecastResult() {
        return forecast;
    }
}

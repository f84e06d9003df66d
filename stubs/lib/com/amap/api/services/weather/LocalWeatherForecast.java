// Stand-in for AMap's LocalWeatherForecast (a forecast from the AMap search SDK): plain stand-in
// that holds the city, report time and the days the backend stand-in answered, first day first.
package com.amap.api.services.weather;

import java.util.ArrayList;
import java.util.List;

public class LocalWeatherForecast {

    private final String city;
    private final String reportTime;
    private final List<LocalDayWeatherForecast> weatherForecast;

    LocalWeatherForecast(String city, String reportTime, List<LocalDayWeatherForecast> weatherForecast) {
        this.city = city;
        this.reportTime = reportTime;
        this.weatherForecast = weatherForecast == null
                ? new ArrayList<LocalDayWeatherForecast>() : weatherForecast;
    }

    public String getCity() {
        return city;
    }

    public String getReportTime() {
        return reportTime;
    }

    public List<LocalDayWeatherForecast> getWeatherForecast() {
        return weatherForecast;
    }
}

/*
 * Chains two weather searches on one listener. doInBackground starts the live search. A usable
 * live result is stored in weatherLive, and the forecast search starts, so
 * onWeatherForecastSearched can hand both to the caller. The worker thread only starts the first
 * search; both results come through the listener methods.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.brivoro.cattle.app.CamelApp;

/**
 * Weather of a city from the map's weather search: first the live report, then the forecast.
 * forcastSuccess gets both (the forecast is null when only that search failed); forcastFailed
 * comes when the live report cannot be had.
 */
public class WeatherForcastTask extends AsyncTask<Void, Void, Void> implements WeatherSearch.OnWeatherSearchListener {
    private IWeatherForcast iWeatherForcast;
    private String cityName;
    /**
     * Set only by a successful live search and read by the forecast callback; it is the state the
     * two steps share.
     */
    private LocalWeatherLive weatherLive;

    public interface IWeatherForcast {
        void forcastSuccess(LocalWeatherLive weatherlive, LocalWeatherForecast weatherForecast);

        void forcastFailed();
    }

    public WeatherForcastTask(IWeatherForcast iWeatherForcast, String cityName) {
        this.iWeatherForcast = iWeatherForcast;
        this.cityName = cityName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        search(WeatherSearchQuery.WEATHER_TYPE_LIVE);
        return null;
    }

    /**
     * Each call makes a fresh WeatherSearch for the same city with this task as listener, so the
     * type decides which of the two callbacks follows.
     */
    private void search(int type) {
        WeatherSearchQuery query = new WeatherSearchQuery(cityName, type);
        WeatherSearch weatherSearch = new WeatherSearch(CamelApp.context);
        weatherSearch.setOnWeatherSearchListener(this);
        weatherSearch.setQuery(query);
        weatherSearch.searchWeatherAsyn();
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
        // A success code alone is not enough: a null result or a null live report also fails, and
        // the forecast is then never requested.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && weatherLiveResult != null
                && weatherLiveResult.getLiveResult() != null) {
            weatherLive = weatherLiveResult.getLiveResult();
            search(WeatherSearchQuery.WEATHER_TYPE_FORECAST);
        } else {
            if (iWeatherForcast != null)
                iWeatherForcast.forcastFailed();
        }
    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int rCode) {
        LocalWeatherForecast forecast = null;
        if (rCode == AMapException.CODE_AMAP_SUCCESS && weatherForecastResult != null) {
            forecast = weatherForecastResult.getForecastResult();
        }
        // The null check lets a task built without a callback run both searches without reporting.
        if (iWeatherForcast != null)
            iWeatherForcast.forcastSuccess(weatherLive, forecast);
    }
}

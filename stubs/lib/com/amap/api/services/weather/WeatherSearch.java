// Stand-in for AMap's WeatherSearch (the AMap search SDK, a web service): answers from the backend
// stand-in's data. searchWeatherAsyn GETs {cattle.amap.url}/weather?city=..&type=live|forecast off
// the main thread and calls onWeatherLiveSearched or onWeatherForecastSearched (as the query's type
// says) on the main looper, with rCode 1000 on success, or a null result and an AMapException
// client code on failure.
package com.amap.api.services.weather;

import android.content.Context;

import com.amap.api.services.core.StandInBackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeatherSearch {

    private OnWeatherSearchListener listener;
    private WeatherSearchQuery query;

    public WeatherSearch(Context context) {
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    public void searchWeatherAsyn() {
        final WeatherSearchQuery q = query;
        if (q == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("city", q.getCity());
        if (q.getType() == WeatherSearchQuery.WEATHER_TYPE_FORECAST) {
            params.put("type", "forecast");
            StandInBackend.getAsync("/weather", params, new StandInBackend.Call<LocalWeatherForecastResult>() {
                @Override
                public LocalWeatherForecastResult parse(JSONObject json) throws JSONException {
                    return new LocalWeatherForecastResult(forecast(json));
                }

                @Override
                public void deliver(LocalWeatherForecastResult result, int rCode) {
                    if (listener != null) {
                        listener.onWeatherForecastSearched(result, rCode);
                    }
                }
            });
        } else {
            params.put("type", "live");
            StandInBackend.getAsync("/weather", params, new StandInBackend.Call<LocalWeatherLiveResult>() {
                @Override
                public LocalWeatherLiveResult parse(JSONObject json) throws JSONException {
                    return new LocalWeatherLiveResult(live(json));
                }

                @Override
                public void deliver(LocalWeatherLiveResult result, int rCode) {
                    if (listener != null) {
                        listener.onWeatherLiveSearched(result, rCode);
                    }
                }
            });
        }
    }

    private static LocalWeatherLive live(JSONObject json) {
        LocalWeatherLive live = new LocalWeatherLive();
        live.setCity(json.optString("city"));
        live.setWeather(json.optString("weather"));
        live.setTemperature(json.optString("temperature"));
        live.setWindDirection(json.optString("windDirection"));
        live.setWindPower(json.optString("windPower"));
        live.setHumidity(json.optString("humidity"));
        live.setReportTime(json.optString("reportTime"));
        return live;
    }

    private static LocalWeatherForecast forecast(JSONObject json) throws JSONException {
        List<LocalDayWeatherForecast> days = new ArrayList<LocalDayWeatherForecast>();
        JSONArray array = json.optJSONArray("forecasts");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                days.add(new LocalDayWeatherForecast(o.optString("date"), o.optString("week"),
                        o.optString("dayWeather"), o.optString("nightWeather"),
                        o.optString("dayTemp"), o.optString("nightTemp"),
                        o.optString("dayWindDirection"), o.optString("nightWindDirection"),
                        o.optString("dayWindPower"), o.optString("nightWindPower")));
            }
        }
        return new LocalWeatherForecast(json.optString("city"), json.optString("reportTime"), days);
    }

    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }
}

// Stand-in for AMap's LocalDayWeatherForecast (one day of a forecast from the AMap search SDK):
// plain stand-in that holds what the backend stand-in answered for that day.
package com.amap.api.services.weather;

public class LocalDayWeatherForecast {

    private String date;
    private String week;
    private String dayWeather;
    private String nightWeather;
    private String dayTemp;
    private String nightTemp;
    private String dayWindDirection;
    private String nightWindDirection;
    private String dayWindPower;
    private String nightWindPower;

    LocalDayWeatherForecast(String date, String week, String dayWeather, String nightWeather,
                            String dayTemp, String nightTemp, String dayWindDirection,
                            String nightWindDirection, String dayWindPower, String nightWindPower) {
        this.date = date;
        this.week = week;
        this.dayWeather = dayWeather;
        this.nightWeather = nightWeather;
        this.dayTemp = dayTemp;
        this.nightTemp = nightTemp;
        this.dayWindDirection = dayWindDirection;
        this.nightWindDirection = nightWindDirection;
        this.dayWindPower = dayWindPower;
        this.nightWindPower = nightWindPower;
    }

    public String getDate() {
        return date;
    }

    public String getWeek() {
        return week;
    }

    public String getDayWeather() {
        return dayWeather;
    }

    public String getNightWeather() {
        return nightWeather;
    }

    public String getDayTemp() {
        return dayTemp;
    }

    public String getNightTemp() {
        return nightTemp;
    }

    public String getDayWindDirection() {
        return dayWindDirection;
    }

    public String getNightWindDirection() {
        return nightWindDirection;
    }

    public String getDayWindPower() {
        return dayWindPower;
    }

    public String getNightWindPower() {
        return nightWindPower;
    }
}

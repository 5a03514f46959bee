/*
 * Keeps four process-wide string values (temperature, aqi, weather, aqiLevel) in static fields
 * with defaults. The static getters and setters read and replace them directly, and creating any
 * instance puts all four back to their defaults, which affects every other reader.
 */
package com.renvolor.util;

public class AppConfig {

    /**
     * These initial values match the ones the constructor restores, so change both places
     * together.
     */
    private static String temperature = "30";
    private static String aqi = "100";
    private static String weather = "多云";
    private static String aqiLevel = "2";

    // 重置为默认值
    public AppConfig() {
        temperature = "30";
        aqi = "100";
        weather = "多云";
        aqiLevel = "2";
    }


    public static String getTemperature() {
        return temperature;
    }

    public static void setTemperature(String temperature) {
        AppConfig.temperature = temperature;
    }

    public static String getAqi() {
        return aqi;
    }

    public static void setAqi(String aqi) {
        AppConfig.aqi = aqi;
    }

    public static String getWeather() {
        return weather;
    }

    public static void setWeather(String weather) {
        AppConfig.weather = weather;
    }

    public static String getAqiLevel() {
        return aqiLevel;
    }

    public static void setAqiLevel(String aqiLevel) {
        AppConfig.aqiLevel = aqiLevel;
    }

}

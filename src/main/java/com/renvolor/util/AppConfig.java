package com.renvolor.util;

/**
 * All four values are static and shared process-wide. Creating any instance resets them to the
 * defaults, discarding earlier setter calls.
 */
public class AppConfig {

    /**
     * Setters store values as given, without checks.
     */
    private static String firstValue = "30";
    private static String secondValue = "100";
    private static String thirdValue = "多云";
    private static String fourthValue = "2";

    // 重置为默认值
    public AppConfig() {
        firstValue = "30";
        secondValue = "100";
        thirdValue = "多云";
        fourthValue = "2";
    }


    public static String getFirstValue() {
        return firstValue;
    }

    public static void setFirstValue(String firstValue) {
        AppConfig.firstValue = firstValue;
    }

    public static String getSecondValue() {
        return secondValue;
    }

    public static void setSecondValue(String secondValue) {
        AppConfig.secondValue = secondValue;
    }

    public static String getThirdValue() {
        return thirdValue;
    }

    public static void setThirdValue(String thirdValue) {
        AppConfig.thirdValue = thirdValue;
    }

    public static String getFourthValue() {
        return fourthValue;
    }

    public static void setFourthValue(String fourthValue) {
        AppConfig.fourthValue = fourthValue;
    }

}

/*
 * Converts medical readings between units and turns them into display strings, reading the user's
 * unit choices and height from shared preferences. Values come in base units: pressure in mmHg,
 * weight in kg and temperature in Celsius. The get*Value methods convert with the raw converters,
 * then format through MathUtils.convertValueToString with half-up rounding. The converters
 * themselves truncate or round in different ways, so a round trip can drift, e.g. 125 mmHg gives
 * 16.6 kPa, which converts back to 124 mmHg.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.content.res.Resources;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class MedicalRecordUtils {

    //mg/dL 轉 mmol/L
    public static double convertMgdlToMmol(double mgdlValue) {
        // Divides by 18 and truncates to one decimal, e.g. 100 gives 5.555…, then 55.55, floored
        // to 55, so 5.5.
        return (Math.floor(mgdlValue / 18 * 10) / 10d);
    }

    public static double convertMmhgToKpa(double mmhgValue) {
        // Truncates to one decimal, e.g. 125 gives 16.666…, then 166.66, floored to 166, so 16.6.
        return (Math.floor(mmhgValue / 7.5 * 10) / 10d);
    }

    public static double convertKpaToMmhg(double kpaValue) {
        // Truncates to whole mmHg, e.g. 16.6 × 7.5 = 124.5 gives 124.
        return (Math.floor(kpaValue * 7.5));
    }

    public static double convertKgToLb(double kgValue) {
        // Rounds half up to one decimal, e.g. 70 kg gives 154.323…, then 1543.23, rounded to 1543,
        // so 154.3.
        return Math.round(kgValue * 2.20462262 * 10) / 10d;
    }

    // Input value based on Pound
    public static double convertLbToKg(double lbValue) {
        // Rounds to whole kilograms, e.g. 154.3 lb gives 69.99, so 70.
        return Math.round((lbValue / 2.20462262));
    }

    public static double calculateBmi(Context context, float weight) {
        // Height is read in cm and defaults to 170; the stored value must be an Integer, or the
        // cast throws ClassCastException.
        int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", 170);
        double bmi = 0;
        if (height > 0) {
            // For 70 kg at 170 cm: 70 / 1.7² = 24.22, times 10 is 242.2, rounded to 242, so 24.2;
            // a height of zero or less leaves the BMI at 0.
            bmi = Math.round(weight / Math.pow((double) height / 100, 2) * 10) / 10d;
        }
        return bmi;
    }

    public static int convertCelsiusToFahrenheit(double celsiusValue) {
        // c × 180 + 3200 is a hundred times the Fahrenheit value; the int cast and integer
        // division drop the fraction, e.g. 36.6 gives 9788, so 97, not 98.
        return (((int) (celsiusValue * 100 * 18 / 10 + 3200) / 100));
    }

    public static float convertCelsiusToFahrenheitFor1035(double celsiusValue) {
        float result = (float) (celsiusValue * 100 * 18 / 10 + 3200);
        // Multiplying and dividing by 100f cancel out, so the result keeps two decimals of the
        // hundredfold value, e.g. 36.6 gives 9788, so 97.88.
        return (float) Math.floor(result / 100f * 100f) / 100f;
    }

    public static PCLinkLibraryEnum.BloodGlucoseType getBloodGlucoseType(int bloodGlucoseType) {
        PCLinkLibraryEnum.BloodGlucoseType glucoseType = null;
        // Codes 0 to 3 map to General, AC, PC and QC; any other code returns null.
        switch (bloodGlucoseType) {
            case 0:
                glucoseType = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
            case 1:
                glucoseType = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                glucoseType = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                glucoseType = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
        }
        return glucoseType;
    }

    public static TDLinkEnum.TemperatureUnit getTMUnitSetting(Context context) {
        String unitStr = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "TM_UNIT", "0"));
        TDLinkEnum.TemperatureUnit unit;
        // Only an exact "0", which is also the default when nothing is stored, means Celsius; any
        // other stored value means Fahrenheit.
        if (unitStr.equals("0")) {
            unit = TDLinkEnum.TemperatureUnit.Celsius;
        } else {
            unit = TDLinkEnum.TemperatureUnit.Fahrenheit;
        }

        return unit;
    }

    public static String getPressureValue(double value, TDLinkEnum.PressureUnit unit, Resources resource) {
        String result = "";
        switch (unit) {
            case mmHg:
                // "###" shows no decimals, e.g. 120.5 shows as "121" with half-up rounding.
                result = MathUtils.convertValueToString(value, MathUtils.PATTERN_1);
                break;
            case Kpa:
                // The kPa value is already truncated to one decimal, so "#0.0" only pads it, e.g.
                // 120 shows as "16.0".
                result = MathUtils.convertValueToString((convertMmhgToKpa(value)), MathUtils.PATTERN_2);
                break;
        }
        return result;
    }

    public static TDLinkEnum.WeightUnit getWeightUnitSetting(Context context) {
        String unitStr = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "WEIGHT_UNIT", "0"));
        TDLinkEnum.WeightUnit unit;
        if (unitStr.equals("0")) {
            unit = TDLinkEnum.WeightUnit.kg;
        } else {
            unit = TDLinkEnum.WeightUnit.lb;
        }

        return unit;
    }

    /**
     * show value based on its own unit.
     *
     * @param value
     * @param unit
     * @param resource
     * @return
     */
    public static String getWeightValue(double value, TDLinkEnum.WeightUnit unit, Resources resource) {
        String result = "";
        switch (unit) {
            case kg:
                // Kilograms get at least one integer digit and one decimal, e.g. 70 shows as
                // "70.0".
                result = MathUtils.convertValueToString(value, MathUtils.PATTERN_4);
                break;
            case lb:
                result = MathUtils.convertValueToString(convertKgToLb(value), MathUtils.PATTERN_2);
                break;
        }
        return result;
    }

    public static String getTemperatureValue(Context context, double value, TDLinkEnum.TemperatureUnit unit,
                                             boolean moreDigit) {
        String result = "";
        TDLinkEnum.TemperatureUnit temMode = unit;
        if (unit == null) {
            // A null unit falls back on the stored temperature setting.
            temMode = MedicalRecordUtils.getTMUnitSetting(context);
        }

        switch (temMode) {
            case Celsius:
                result = MathUtils.convertValueToString(value, moreDigit ? MathUtils.PATTERN_5 : MathUtils.PATTERN_2);
                break;
            case Fahrenheit:
                // The Fahrenheit value is truncated to two decimals, then "###" rounds it half up
                // to a whole number, e.g. 36.6 shows as "98", but as "97.88" with moreDigit.
                result = MathUtils.convertValueToString(convertCelsiusToFahrenheitFor1035(value), moreDigit ? MathUtils.PATTERN_5 : MathUtils.PATTERN_1);
                break;
        }

        return result;
    }

    public static String getWeightValue(double value, TDLinkEnum.WeightUnit unit, Resources resource, String pattern) {
        String result = "";
        switch (unit) {
            case kg:
                // The caller's pattern is used for both units; for lb it is applied after
                // convertKgToLb has already rounded to one decimal.
                result = MathUtils.convertValueToString(value, pattern);
                break;
            case lb:
                result = MathUtils.convertValueToString(convertKgToLb(value), pattern);
                break;
        }
        return result;
    }

    public static String getBmiValue(Context context, float weight) {
        // BMI is already rounded to one decimal, so "#0.0" mainly pads it, e.g. 24 shows as "24.0"
        // and a missing height shows as "0.0".
        String value = MathUtils.convertValueToString(MedicalRecordUtils.calculateBmi(context, weight),
                MathUtils.PATTERN_2);

        return value;
    }

}

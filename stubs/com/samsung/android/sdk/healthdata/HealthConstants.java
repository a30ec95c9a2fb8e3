// Stand-in for the health-data store SDK's property and data-type names, written from this app's callers.
package com.samsung.android.sdk.healthdata;

public final class HealthConstants {

    private HealthConstants() {
    }

    public interface Common {
        String START_TIME = "start_time";
        String TIME_OFFSET = "time_offset";
    }

    public interface BloodGlucose {
        /**
         * The library gives its data types a package-style prefix, so these bare names only match
         * records kept by this stub's own store.
         */
        String HEALTH_DATA_TYPE = "blood_glucose";
        String GLUCOSE = "glucose";
        String MEASUREMENT_TYPE = "measurement_type";
        String MEAL_TYPE = "meal_type";
        String SAMPLE_SOURCE_TYPE = "sample_source_type";
    }

    public interface BloodPressure {
        String HEALTH_DATA_TYPE = "blood_pressure";
        String SYSTOLIC = "systolic";
        String DIASTOLIC = "diastolic";
        String MEAN = "mean";
        String PULSE = "pulse";
        String CUSTOM = "custom";
    }

    public interface Weight {
        String HEALTH_DATA_TYPE = "weight";
        String WEIGHT = "weight";
        String CUSTOM = "custom";
    }

    public interface BodyTemperature {
        String HEALTH_DATA_TYPE = "body_temperature";
        String TEMPERATURE = "temperature";
        String CUSTOM = "custom";
    }

    public interface OxygenSaturation {
        String HEALTH_DATA_TYPE = "oxygen_saturation";
        String END_TIME = "end_time";
        String SPO2 = "spo2";
        String HEART_RATE = "heart_rate";
    }
}

/*
 * Collects the app's enumerations as nested types, several of which carry a fixed int, float or
 * string returned by getValue. That value is not always the ordinal: MeasureSlot.Morning has
 * ordinal 0 but value 1, while AlertKind values equal their ordinals. Code must therefore persist
 * and read back the same one. Enums without a value are used only by constant.
 */
package com.cyrobex.tdlink.bm.constant;

public class TDLinkEnum
{
    public enum LeavePageState {
        Back, Tab, CurrentTab, Register
    }

    /**
     * Chart spans of 7, 14 and 30 days; constant names are used as spelled.
     */
    public enum ScaleDay {
        Seven(7), Foruteen(14), Thirdty(30);

        private final int mValue;

        ScaleDay(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Year counts 360 days, twice SixMonth's 180.
     */
    public enum WeightScaleDay {
        Seven(7), Thirdty(30), SixMonth(180), Year(360);

        private final int mValue;

        WeightScaleDay(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum SlotType {
        All, Gen, AC, PC
    }

    public enum TargetSettingType {
        BG, BP, Weight
    }

    public enum UploadParamErrorCode {
        UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord
    }

    /**
     * Server status codes held as strings. Codes such as 200 and 2000 share a prefix, so a reply
     * must be matched by whole-string equality.
     */
    public enum UploadStatusEnum {
        Successful("200"),
        DiarySuccessful("2000"),
        NoMappingAccount("2002"),
        AlreadyExistRecord("2003"),
        MeasureDateFormatInvaild("2004"),
        RecordContentFormatError("400"),
        RecordContentFail("4001"),
        DataTypeInvaild("4004"),
        ParsingContentFail("4005"),
        ParamsEmpty("4006"),
        NeedParams("4007"),
        DecryptionFail("4008"),
        OtherError("4010"),
        ServerFail("500");

        private final String mValue;

        UploadStatusEnum(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum Alignment {
        Left, Center, Right
    }

    public enum PressureType {
        Sys, Dia, Pulse
    }

    public enum WeightUnit {
        kg, lb
    }

    public enum PressureUnit {
        mmHg, Kpa
    }

    public enum GlucoseUnit {
        mgdL, mmolL
    }

    public enum TemperatureUnit {
        Celsius, Fahrenheit
    }

    /**
     * Values run 1 to 9, each one above the ordinal.
     */
    public enum MeasureSlot {
        Morning(1), BeforeBreakfast(2), AfterBreakfast(3), BeforeLaunch(4),
        AfterLaunch(5), BeforeDinner(6), AfterDinner(7), BedTime(8), Midnight(9);

        private final int mValue;

        MeasureSlot(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values 1 to 5, each one above the ordinal.
     */
    public enum NoteCategory {
        Diet(1), Exercise(2), InsulinAndPill(3), Medication(4), Other(5);

        private final int mValue;

        private NoteCategory(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * None maps to 0, and the others map to their hour counts.
     */
    public enum ScaleTime {
        None(0), Hour1(1), Hour4(4), Hour12(12);

        private final int mValue;

        private ScaleTime(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum AlertKind {
        Immediately(0), TooHigh(1), TooLow(2), Normally(3);

        private final int mValue;

        AlertKind(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * A float, so HalfHour can hold 0.5; OneHour and TwoHours widen to 1.0 and 2.0.
     */
    public enum EatTime {
        HalfHour(0.5f), OneHour(1), TwoHours(2);

        private final float mValue;

        EatTime(float value) {
            this.mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    public enum ShareBtnResult {
        Email, Cancel
    }

    public enum ImportStatus {
        ImportSuccess, NoNeedImport, ImportFail
    }

    /**
     * Value equals ordinal; the names match the 32-to-41 and 14-to-41 label sets in TDLinkConst.
     */
    public enum TemperatureRangeType {
        Celsius32To41(0), Celsius14To41(1);

        private final int mValue;

        TemperatureRangeType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum TemperatureUnitType {
        /**
         * Each value is the unit symbol with a degree sign, a non-ASCII character, so the source
         * must be compiled with the encoding it was saved in.
         */
        C("°C"), F("°F");

        private final String mValue;

        TemperatureUnitType(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }


}

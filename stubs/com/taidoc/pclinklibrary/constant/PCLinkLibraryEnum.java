// Stand-in for the Bluetooth thermometer SDK's enum holder, written from this app's callers.
package com.taidoc.pclinklibrary.constant;

public final class PCLinkLibraryEnum {

    private PCLinkLibraryEnum() {
    }

    /** Kind of a measurement; the value is what the app stores in its m_type column. */
    public enum MeasurementType {
        BG(1), BP(2), BodyWeight(3), Ear(60), ForHead(61);

        private final int mValue;

        MeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Meter user; the value goes into one command byte. */
    public enum User {
        CurrentUser(0);

        private final int mValue;

        User(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** What a temperature was taken of; the value fills the top two bits of a command byte. */
    public enum ObjectType {
        ForeHead(1);

        private final int mValue;

        ObjectType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BloodGlucoseType {
        General, AC, PC, QC
    }

    public enum IHB {
    }
}

package com.cyrobex.tdlink.bm.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MathUtils {

    /**
     * "#" drops leading zeros and "0" forces a digit. For example, 5 gives "5" with PATTERN_1 and
     * "5.0" with PATTERN_2.
     */
    public static final String PATTERN_1 = "###";
    public static final String PATTERN_5 = "#0.00";
    public static final String PATTERN_2 = "#0.0";
    public static final String PATTERN_3 = "##";
    public static final String PATTERN_4 = "##0.0";


    /**
     * convert float value with specific pattern to integers.
     *
     * @param value
     * @param digits
     * @return
     */
    public static int convertPercentToInt(double value, int digits) {
        // The formatted text is parsed as an int, so digits must be 0 or less. For example, 0.456
        // gives 45.
        return Integer.parseInt(convertPercentToString(value, digits, false));
    }

    /**
     * convert bytes array to String
     *
     * @param arrbytes
     * @return
     */
    public static String convertBytesToStr(byte[] arrbytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : arrbytes) {
            // b & 0xff prints bytes as unsigned 0..255, so -1 becomes "255".
            sb.append(String.valueOf(b & 0xff));
            sb.append(",");
        }
        // Removes the trailing comma and requires a non-empty array. For example, {1, -2} gives
        // "1,254".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * convert string to bytes array
     *
     * @param str
     * @return
     */
    public static byte[] convertStrToBytes(String str) {
        int len = str.length();
        List<Integer> tempList = new ArrayList<>();

        int fromIndex = 0, endIndex = 0;
        while (fromIndex < len) {
            // The inverse of convertBytesToStr. An empty part between two commas fails
            // Integer.valueOf.
            endIndex = str.indexOf(',', fromIndex);
            if (endIndex == -1) {
                endIndex = len;
            }
            String sub = str.substring(fromIndex, endIndex);
            int value = Integer.valueOf(sub);
            tempList.add(value);
            fromIndex = endIndex + 1;
        }

        byte[] bytes = new byte[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            Integer value = tempList.get(i);
            // Keeps only the low 8 bits, so "255" comes back as -1.
            byte b = value.byteValue();
            bytes[i] = b;
        }

        return bytes;
    }

    public static double calcPercent(double curValue, double baseValue) {
        double result = 0;
        // A zero or negative value on either side gives 0 instead of dividing.
        if (!(curValue <= 0) && !(baseValue <= 0)) {
            result = curValue / baseValue;
        }
        return result;
    }

    /**
     * convert float value with specific pattern to string.
     *
     * @param value
     * @param digits
     * @param hasSign if has sign, the mark "%" should be add to the String value.
     * @return
     */
    public static String convertPercentToString(double value, int digits, boolean hasSign) {
        String result;
        // The percent format multiplies by 100 and uses fixed US symbols. FLOOR truncates, so
        // 0.12345 with digits 1 gives "12.3%".
        NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.US);
        percentFormat.setRoundingMode(RoundingMode.FLOOR);
        if (digits > 0) {
            percentFormat.setMaximumFractionDigits(digits);
            percentFormat.setMinimumFractionDigits(digits);
        } else {
            // The percent instance formats without fraction digits by default, so this branch
            // yields a whole number.
            percentFormat.setParseIntegerOnly(true);
        }

        result = percentFormat.format(value);
        if (!hasSign) {
            result = result.replace("%", "");
        }

        return result;
    }

    /**
     * convert string with digits to  double .
     *
     * @param value
     * @return the parsed value, or -1 if it cannot be parsed
     */
    public static double convertStringToValue(String value) {
        double result = -1;
        // Follows the device locale, so "1,5" reads as 1.5 where the comma is the decimal mark. A
        // value of -1 cannot be told apart from failure.
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        try {
            result = nf.parse(value).doubleValue();
        } catch (Exception ex) {
            // ignore
        }

        return result;
    }

    /**
     * convert from imperial to metric
     *
     * @param ft length in feet
     * @param in length in inches
     * @return length in cm
     */
    public static float convertImperialToMetric(int ft, int in) {
        float result = 0f;
        // One inch is 2.54 cm. For example, 5 ft 10 in is 70 in, giving 177.8.
        double tmpResult = (ft * 12 + in) * 2.54;
        result = (float) round(tmpResult, 1);
        return result;
    }

    /**
     * convert metric value (cm) to imperial (ft,inch)
     *
     * @param cm cm
     * @return key value for ft | in
     */
    public static HashMap<String, Integer> convertMetricToImperial(int cm) {
        HashMap<String, Integer> result = new HashMap<>();
        double cmValue = (double) cm;
        // One foot is 30.48 cm, and both parts truncate. For example, 178 cm gives 5 ft, and the
        // remaining 25.6 cm gives 10 in.
        int ft = (int) (cmValue / 30.48);
        int in = (int) (cmValue % 30.48 / 2.54);
        result.put("FT", ft);
        result.put("IN", in);

        return result;
    }

    public static String convertValueToString(double value, String pattern) {
        String result;
        DecimalFormat df = new DecimalFormat(pattern);
        // For example, 2.25 with "#0.0" gives "2.3".
        df.setRoundingMode(RoundingMode.HALF_UP);
        result = df.format(value);

        return result;
    }

    public static void quick(int[] a) {
        sort(a, 0, a.length - 1);
    }

    public static double round(double value, int scale) {
        if (scale > 0) {
            // Adds 0.5 and truncates, so positive halves round up. For example, 1.25 at scale 1
            // gives 1.3.
            return (long) (value * Math.pow(10, scale) + 0.5) / Math.pow(10, scale);
        } else if (scale == 0) {
            return Math.round(value);
        } else {
            throw new RuntimeException("scale parameter must be positive or zero");
        }
    }

    private static void sort(int[] a, int low, int high) {
        int i = low, j = high + 1;
        if (low < high) {
            int key = a[low];
            while (true) {
                // 从前到后找到第一个比key大的数的下标
                while (i + 1 < a.length && a[++i] < key) ;
                // 从后到前找到第一个比key小的数的下标
                while (j - 1 > -1 && a[--j] > key) ;
                if (i >= j) {
                    break;
                }
                // 交换两个数在数组中的位置
                swap(a, i, j);
            }
            swap(a, low, j);
            // 对左子序列进行快速排序
            sort(a, low, j - 1);
            // 对右子序列进行快速排序
            sort(a, j + 1, high);
        }
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

}

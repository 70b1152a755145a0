package com.velvoza.ltsb.ux;

import java.util.Set;

public class SettingsUtils {
    /**
     * An empty set gives ""; order follows the set's iteration, e.g. {a, b} gives "a,b".
     */
    public static String joinWithCommas(Set<String> strings) {
        String result = "";

        for (String str : strings) {
            result = result + (result.isEmpty() ? "" : ",") + str;
        }

        return result;
    }

    /**
     * Wrap the given number into the range between min and max.
     */
    public static double wrapToRange(double min, double max, double value) {
        // For min 0 and max 360: 370 gives 10, -30 gives 330, and -360 gives 360.
        double diff = max - min;
        long multiplier = (long) ((value - min) / diff);

        // The cast truncates toward zero, so values below min need one more step
        if (value < min) {
            multiplier -= 1;
        }

        return value - diff * multiplier;
    }
}

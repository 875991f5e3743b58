/*
 * Packs a non-negative double into an int with one decimal place: the value is scaled by 10,
 * rounded and capped at Short.MAX_VALUE. decode reverses this, and isClamped reports values
 * sitting at that cap.
 */
package minelio.hundred_years_war.main.supply;

public final class SupplyDataEncoding {
    private static final int DATA_SCALE = 10;
    private static final int MAX_ENCODED_VALUE = Short.MAX_VALUE;

    private SupplyDataEncoding() {
    }

    public static int encode(double value) {
        if (Double.isNaN(value) || value <= 0) {
            return 0;
        }
        // For example, 12.34 becomes 123, which decodes to 12.3, while 5000.0 would scale to 50000
        // and is capped at 32767, which decodes to 3276.7.
        int scaled = (int) Math.round(value * DATA_SCALE);
        return Math.min(MAX_ENCODED_VALUE, scaled);
    }

    public static double decode(int encoded) {
        int clamped = Math.max(0, Math.min(encoded, MAX_ENCODED_VALUE));
        return clamped / (double) DATA_SCALE;
    }

    public static boolean isClamped(int encoded) {
        return encoded >= MAX_ENCODED_VALUE;
    }

    public static double getClampValue() {
        return MAX_ENCODED_VALUE / (double) DATA_SCALE;
    }
}

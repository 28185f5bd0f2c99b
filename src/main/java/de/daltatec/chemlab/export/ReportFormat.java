package de.daltatec.chemlab.export;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Number and value formatting for reports: at least 4 significant digits,
 * scientific notation for very small or very large magnitudes (for example
 * 9.302781316799999E-7 becomes 9.303e-07), and readable durations.
 */
public final class ReportFormat {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all calls.
     */
    private static final DateTimeFormatter timestampFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    /**
     * Formats a floating-point value with at least 4 significant digits,
     * dropping trailing zeros.
     *
     * @param value the value to format
     * @return the formatted value
     */
    public static String formatDouble(double value) {
        return formatDecimal(value, true);
    }

    /**
     * Formats any number for a table cell: whole numbers without a decimal
     * point, all other numbers with at least 4 significant digits, keeping
     * trailing zeros. Null formats as an empty string.
     *
     * @param number the number to format
     * @return the formatted value
     */
    public static String formatNumber(Number number) {
        if (number == null) {
            return "";
        }
        // Integral types skip the double conversion, so longs beyond 2^53 stay exact. Other Number
        // types go through doubleValue().
        if (number instanceof Integer
                || number instanceof Long
                || number instanceof Short
                || number instanceof Byte) {
            return Long.toString(number.longValue());
        }
        return formatDecimal(number.doubleValue(), false);
    }

    private static String formatDecimal(double value, boolean trimTrailingZeros) {
        if (Double.isNaN(value)) {
            return "n/a";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "Inf" : "-Inf";
        }
        if (value == 0.0) {
            return "0";
        }
        double magnitude = Math.abs(value);
        // Whole values print as integers before the scientific check, so 5e9 gives "5000000000".
        // The 1e15 bound keeps the long cast exact.
        if (value == Math.rint(value) && magnitude < 1e15) {
            return Long.toString((long) value);
        }
        if (magnitude < 1e-3 || magnitude >= 1e9) {
            // "%.3e" yields four significant digits. Only the mantissa is trimmed, so 1.500e+10
            // becomes "1.5e+10".
            String scientific = String.format(Locale.ROOT, "%.3e", value);
            int exponent = scientific.indexOf('e');
            return trimTrailingZeros(scientific.substring(0, exponent))
                    + scientific.substring(exponent);
        }
        // Counts integer digits so they are never rounded away. For example, 123456.7 keeps 6
        // digits and becomes 123457. Values below 1 count 0 and get 4 digits.
        int decimalPlaces = magnitude >= 1.0
                ? (int) Math.floor(Math.log10(magnitude)) + 1 : 0;
        int significantDigits = Math.max(4, decimalPlaces);
        // BigDecimal(double) holds the exact binary value, so HALF_UP applies to that value, not
        // to its shortest decimal form.
        BigDecimal result = new BigDecimal(value)
                .round(new MathContext(significantDigits, RoundingMode.HALF_UP));
        if (trimTrailingZeros) {
            return trimTrailingZeros(result.toPlainString());
        }
        // pad with zeros so the value shows all significant digits
        if (result.precision() < significantDigits) {
            // Raising the scale adds zeros, so 0.5 becomes 0.5000 and 1.2 becomes 1.200.
            result = result.setScale(
                    result.scale() + significantDigits - result.precision());
        }
        return result.toPlainString();
    }

    /**
     * Formats any number: whole numbers without a decimal point, all other
     * numbers as {@link #formatDouble(double)}. Null formats as an empty
     * string.
     *
     * @param number the number to format
     * @return the formatted value
     */
    public static String formatPlainNumber(Number number) {
        if (number == null) {
            return "";
        }
        if (number instanceof Integer
                || number instanceof Long
                || number instanceof Short
                || number instanceof Byte) {
            return Long.toString(number.longValue());
        }
        return formatDouble(number.doubleValue());
    }

    /**
     * Formats a timestamp as {@code yyyy-MM-dd HH:mm}.
     *
     * @param time the timestamp to format
     * @return the formatted value
     */
    public static String formatDateTime(LocalDateTime time) {
        return time == null ? "" : timestampFormatter.format(time);
    }

    /**
     * Formats a duration human-readably: under a minute in seconds, under an
     * hour in minutes and seconds, longer ones in hours and minutes.
     *
     * @param duration the duration to format
     * @return the formatted value
     */
    public static String formatDuration(Duration duration) {
        if (duration == null) {
            return "";
        }
        // Negative durations also fall into the seconds branch.
        double seconds = duration.toNanos() / 1e9;
        if (seconds < 60) {
            // For example, 3.456 s gives "3.46 s", and 12.0 s gives "12 s".
            String number = seconds < 10
                    ? String.format(Locale.ROOT, "%.2f", seconds)
                    : String.format(Locale.ROOT, "%.1f", seconds);
            return trimTrailingZeros(number) + " s";
        }
        // Rounding comes before the split, so 125.4 s gives "2 min 05 s". The hour form drops
        // seconds: 3725 s gives "1 h 02 min".
        long total = Math.round(seconds);
        if (total < 3600) {
            return String.format(Locale.ROOT, "%d min %02d s", total / 60, total % 60);
        }
        return String.format(Locale.ROOT, "%d h %02d min", total / 3600, (total % 3600) / 60);
    }

    private static String trimTrailingZeros(String digits) {
        // Without a '.', zeros are significant, so "100" stays unchanged.
        if (digits.indexOf('.') < 0) {
            return digits;
        }
        int end = digits.length();
        while (end > 0 && digits.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && digits.charAt(end - 1) == '.') {
            end--;
        }
        return digits.substring(0, end);
    }
}

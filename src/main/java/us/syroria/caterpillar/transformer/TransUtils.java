package us.syroria.caterpillar.transformer;

import org.joda.time.DateTime;

public class TransUtils {

    /**
     * Returns the date in VA FileMan internal form YYYMMDD, where YYY is the year less 1700.
     */
    public static String toVistaDate(DateTime date) {
        // Year 2024 becomes 324, and month and day are zero-padded to two digits, giving seven
        // characters.
        return String.format("%03d%02d%02d", date.getYear() - 1700, date.getMonthOfYear(), date.getDayOfMonth());
    }
}

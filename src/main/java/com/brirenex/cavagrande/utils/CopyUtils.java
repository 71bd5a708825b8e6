package com.brirenex.cavagrande.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CopyUtils {

    public static String capitalizeFirst(String s) {
        if (s == null || s.isEmpty())
            return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * A price with two decimals and the Italian comma, e.g. 12.5 gives "12,50"; the caller adds
     * the currency sign.
     */
    public static String getVal(double price) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ITALY)).format(price);
    }
}

package com.landarel.util;

/** Provides useful string functionality. */
public class Strings {

    /** Words for the numbers below twenty */
    private static final String[] ONES = {
        "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
        "seventeen", "eighteen", "nineteen"
    };

    /** Words for the multiples of ten */
    private static final String[] TENS = {
        "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
    };

    /** Words for the powers of a thousand */
    private static final String[] THOUSANDS = {
        "", "thousand", "million", "billion", "trillion", "quadrillion", "quintillion"
    };

    private Strings() {
        // does nothing
    }

    /**
     * Turns a constant-style or upper case name into
     * words that each begin with a capital letter,
     * for example {@code CREDIT_DEBIT} becomes
     * {@code Credit Debit}.
     *
     * @param string the string
     * @return the converted string, or null if
     * the string is null
     */
    public static String toCamelCase(final String string) {
        if (string == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();

        for (final String word : string.trim().split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(word.charAt(0)))
                .append(word.substring(1).toLowerCase());
        }

        return builder.toString();
    }

    /**
     * Returns the string with its first
     * letter in upper case.
     *
     * @param string the string
     * @return the capitalized string, or null
     * if the string is null
     */
    public static String toCapitalized(final String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }

        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * Writes an amount of money out in words as
     * it stands on a check, for example 123.45
     * becomes {@code one hundred twenty-three and 45/100}.
     *
     * @param amount the amount of money
     * @return the amount in words
     */
    public static String checkString(final double amount) {
        final long cents = Math.round(Math.abs(amount) * 100d);
        final long dollars = cents / 100;

        return (amount < 0 && cents > 0 ? "minus " : "") + words(dollars)
            + " and " + String.format("%02d", cents % 100) + "/100";
    }

    /**
     * Writes a whole number out in words.
     *
     * @param number the non-negative number
     * @return the number in words
     */
    private static String words(long number) {
        if (number == 0) {
            return ONES[0];
        }

        String result = "";

        for (int i = 0; number > 0; i++, number /= 1000) {
            final int group = (int) (number % 1000);

            if (group == 0) {
                continue;
            }

            String part = hundreds(group);

            if (i > 0) {
                part += " " + THOUSANDS[i];
            }

            result = result.isEmpty() ? part : part + " " + result;
        }

        return result;
    }

    /**
     * Writes a number below one thousand out in words.
     *
     * @param number the number, from 1 to 999
     * @return the number in words
     */
    private static String hundreds(final int number) {
        final StringBuilder builder = new StringBuilder();
        final int rest = number % 100;

        if (number >= 100) {
            builder.append(ONES[number / 100]).append(" hundred");
        }

        if (rest > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }

            if (rest < 20) {
                builder.append(ONES[rest]);
            } else {
                builder.append(TENS[rest / 10]);

                if (rest % 10 > 0) {
                    builder.append('-').append(ONES[rest % 10]);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Escapes the backslashes, line breaks and
     * tabs in a string so that a field stays
     * on one line of a text file.
     *
     * @param string the string
     * @return the escaped string, or null
     * if the string is null
     */
    public static String escape(final String string) {
        if (string == null) {
            return null;
        }

        return string.replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t");
    }


    /**
     * Reads the digits of a scanned id as a row id.
     *
     * @param digits the digits after a scan's prefix
     * @return the id, or -1, which names no row,
     * when the digits do not fit an int
     */
    public static int scannedId(final String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

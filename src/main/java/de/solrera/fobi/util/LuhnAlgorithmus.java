/*
 * Checks digit strings with the Luhn checksum. isVNR requires 19 characters starting with 276, and
 * isEFN requires 15 starting with 8. Both return false for null and test length and prefix before
 * the checksum.
 */
package de.solrera.fobi.util;

public class LuhnAlgorithmus {

    public static final String VNR_PREFIX = "276";
    public static final String VNR_PREFIX_HESSEN = "276060";
    public static final String EFN_PREFIX = "8";

    public static final String CONFIG_PARAMETER_EMPFANGSBESTAETIGUNG_FUER_FOBI_B_EINGANG = "fobi.b.send.pam.reciept";

    public static boolean isValidNumberAccordingLuhn(String numberOfString) {
        try {
            // A string reaches the checksum only if it parses as a long, so an empty string or any
            // non-digit character yields false here.
            Long.parseLong(numberOfString);
        } catch (NumberFormatException e) {
            System.out.println(numberOfString);
            return false;
        }

        int sum = 0;
        boolean isPreSummand = false;
        for (int i = numberOfString.length() - 1; i >= 0; i--) {
            int summand = Integer.parseInt(numberOfString.substring(i, i + 1));

            // Every second digit from the right is doubled, starting left of the check digit. For
            // "18", 8 stays, 1 becomes 2, the sum is 10, so the string is valid.
            if (isPreSummand) {

                summand *= 2;
                if (summand > 9) {
                    // For doubled values 10 to 18, adding 1 to the value mod 10 gives the digit
                    // sum, e.g. 7*2 = 14 becomes 5.
                    summand = summand % 10 + 1;
                }

            }
            sum += summand;
            isPreSummand = !isPreSummand;
        }

        if (sum % 10 == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isVNR(String vnr) {
        // eine VNR ist 19 lang und hat die Prüfziffer
        if (vnr == null) {
            return false;
        } else if (vnr.length() == 19
                && vnr.startsWith(VNR_PREFIX)
                && isValidNumberAccordingLuhn(vnr)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEFN(String efn) {
        if (efn == null) {
            return false;
        } else if (efn.length() == 15
                && efn.startsWith(EFN_PREFIX)
                && isValidNumberAccordingLuhn(efn)) {
            return true;
        } else {
            return false;
        }
    }

}

package de.solrera.fobi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parset einen iso-Format-String zu einem String im Format "dd.MM.yyyy HH:mm" oder ausformuliert,
 * je nach Übergabeparameter
 */
public class DateParser {

    private String isoDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Parset ein String im Format "yyyy-MM-dd'T'HH:mm:ss" nach dem übergebenen Parameter
     * @param string String im Format "yyyy-MM-dd'T'HH:mm:ss".
     * @param style Das String wird nach diesem Style geparsed
     * @return String geparsed nach dem Parameter style, bei Fehler der Eingabewert
     */
	public String convertStringToAppString(String string, DateTimeFormatterStyle style) {
        // Iso-Format
        SimpleDateFormat sdf = new SimpleDateFormat(isoDateTimeFormat);
        // On a parse failure the input is returned unchanged, so callers always get some string to
        // display.
        try {
            Date date = sdf.parse(string);
            return convertDateToString(date, style);
        } catch (ParseException e) {
            e.printStackTrace();
            return string;
        }
	}

    /**
     * Parsing and formatting both use the default time zone, so the clock time passes through
     * unchanged.
     */
    private String convertDateToString(Date date, DateTimeFormatterStyle style) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Any style other than LanguageStyle keeps "dd.MM.yyyy HH:mm". A null style throws
        // NullPointerException at the switch.
        switch(style) {
            case LanguageStyle: sdf = new SimpleDateFormat("'Am' dd.MM.yyyy 'um' HH:mm 'Uhr'");
        }
        return sdf.format(date);
    }

    /**
     * enum für convertStringToAppString() zum Setzen des Parseformates
     */
    public enum DateTimeFormatterStyle {
        MediumShortStyle, // 12.03.2014 12:00
        LanguageStyle   //  Am 12.03.2014 um 12:00 Uhr
    }

}

package de.solrera.fobi.util;

public class DateFormater {
	/**
	 * Wandelt ein Datum z.B. 04.06.2013 in 2013-06-04 um
	 * @param d Datum im Format dd.MM.yyyy
	 * @return String
	 */
	public static String dateToIsoDate(String d) {
		// Dots become dashes so one split covers both separators. For example, "04.06.2013" gives
		// "2013-06-04".
		d = d.replace(".", "-");
		String[] dSplit = d.split("-");
		String newDate = "";

		for (int i = dSplit.length-1; i >= 0; i--) {
			newDate += dSplit[i] + "-";
		}

		return newDate.substring(0, newDate.length() - 1);
	}

	/**
	 * Wandelt ein Datum z.B. 2013-06-04 in 04.06.2013 für die Darstellung
	 * innerhalb der App um
	 * @param d Datum im Format yyyy-MM-dd
	 * @return String
	 */
	public static String isoDateToDate(String d) {
		String[] dSplit = d.split("-");
		String newDate = "";

		// The parts are reversed, so "2013-06-04" becomes "04.06.2013".
		for (int i = dSplit.length-1; i >= 0; i--) {
			newDate += dSplit[i] + ".";
		}

		return newDate.substring(0, newDate.length() - 1);
	}
}

/*
 * Reads and writes one private preferences file holding the first-run flag, the EFN, the token,
 * user data for the barcode, a list of hash values and a date range. Every write uses commit,
 * which stores the change before returning. When a key is absent, the getters return defaults: an
 * empty string for text, true for the first-run flag, and for the date range five years ago up to
 * now. removeUserSettings clears the token, the dates and the hash values, but keeps the EFN and
 * the first-run flag.
 */
package de.solrera.fobi;

import android.content.Context;
import android.content.SharedPreferences;

import de.solrera.fobi.domain.efn.BarcodeDataModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stores EFN, token and punktekonto settings in the shared preferences.
 */
public class SharedPreferencesManager {
    private static final String FIRST_RUN = "firstRun";

    private static final String EFN = "EFN";

    private static final String TOKEN = "Token";

    private static final String PUNKTEKONTO_HASH_VALUES = "punktekontoHashValues";

    private static final String PUNKTEKONTO_DATUM_VON = "punktekontoDatumVon";

    private static final String PUNKTEKONTO_DATUM_BIS = "punktekontoDatumBis";

    /**
     * Public so that other classes can open the same file by name, as the main activity does when
     * it reads the token.
     */
    public static final String SHARED_PREFERENCES_NAME = "PUNKTE_TOKEN";

    Context mContext;
    SharedPreferences mSharedPreferences;

    public SharedPreferencesManager(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getFirstRun() {
        //Check via SharedPreferences if it is the first app start
        return mSharedPreferences.getBoolean(FIRST_RUN, true);
    }

    public void setFirstRunFalse() {
        mSharedPreferences.edit().putBoolean(FIRST_RUN, false).commit();
    }

    public String getToken() {
        return mSharedPreferences.getString(TOKEN, "");
    }

    public void removeUserSettings() {
        mSharedPreferences.edit().remove(TOKEN).commit();
        removePunktekontoDatumVon();
        removePunktekontoDatumBis();
        removePunktekontoHashValues();
    }

    public String getEfn() {
        return mSharedPreferences.getString(EFN, "");
    }

    public void setEfn(String efn) {
        mSharedPreferences.edit().putString(EFN, efn).commit();
    }

    public BarcodeDataModel getBarcodeDataPreferences() {
        BarcodeDataModel barcodeDataModel = new BarcodeDataModel();

        barcodeDataModel.efn = mSharedPreferences.getString(EFN, "");
        barcodeDataModel.titel = mSharedPreferences.getString("Titel", "");
        barcodeDataModel.vorname = mSharedPreferences.getString("Vorname", "");
        barcodeDataModel.nachname = mSharedPreferences.getString("Nachname", "");
        barcodeDataModel.email = mSharedPreferences.getString("EMail", "");

        return barcodeDataModel;
    }

    public List<String> getPunktekontoHashValues() {
        // Java's split drops trailing empty strings, so the stored "a,b," gives ["a","b"]. An
        // absent key gives "", which splits to [""], a list holding one empty entry rather than an
        // empty list.
        String[] linkDetailsSplit = mSharedPreferences.getString(PUNKTEKONTO_HASH_VALUES, "").split(",");
        List<String> linkDetails = new ArrayList<>();
        Collections.addAll(linkDetails, linkDetailsSplit);
        return linkDetails;
    }

    public void setPunkteKontoHashValues(List<String> punkteKontoHashValues) {
        StringBuilder hashValuesStringBuilder = new StringBuilder();

        // Each value is followed by a comma, so ["a","b"] is stored as "a,b,".
        // getPunktekontoHashValues loses the last empty piece again when it splits the string.
        for (String hashValue : punkteKontoHashValues) {
            hashValuesStringBuilder.append(hashValue).append(",");
        }

        mSharedPreferences.edit().putString(PUNKTEKONTO_HASH_VALUES, hashValuesStringBuilder.toString()).commit();
    }

    public void removePunktekontoHashValues() {
        mSharedPreferences.edit().remove(PUNKTEKONTO_HASH_VALUES).commit();
    }


    public Date getPunktekontoDatumVon() {
        // The default is worked out anew on each call: the current moment minus five years. The
        // window moves with the clock until a date is stored.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, -5);
        Date defaultDate = calendar.getTime();
        // Dates are stored as epoch milliseconds, the value written by setPunktekontoDatumVon.
        long date = mSharedPreferences.getLong(PUNKTEKONTO_DATUM_VON, defaultDate.getTime());
        return new Date(date);
    }

    public void setPunktekontoDatumVon(Date date) {
        mSharedPreferences.edit().putLong(PUNKTEKONTO_DATUM_VON, date.getTime()).commit();
    }

    public void removePunktekontoDatumVon() {
        mSharedPreferences.edit().remove(PUNKTEKONTO_DATUM_VON).commit();
    }

    public Date getPunktekontoDatumBis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        Date defaultDate = calendar.getTime();
        // Without a stored value, the end of the range is the moment of this call.
        long date = mSharedPreferences.getLong(PUNKTEKONTO_DATUM_BIS, defaultDate.getTime());
        return new Date(date);
    }

    public void setPunktekontoDatumBis(Date date) {
        mSharedPreferences.edit().putLong(PUNKTEKONTO_DATUM_BIS, date.getTime()).commit();
    }

    public void removePunktekontoDatumBis() {
        mSharedPreferences.edit().remove(PUNKTEKONTO_DATUM_BIS).commit();
    }
}

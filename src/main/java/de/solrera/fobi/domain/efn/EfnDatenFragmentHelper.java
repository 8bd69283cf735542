package de.solrera.fobi.domain.efn;

import android.content.Context;

import de.solrera.fobi.SharedPreferencesManager;

/**
 * Helper-Klasse für das EfnDatenFragment.
 * Im EfnDatenFragment lassen sich die EFN-Daten eintragen und bearbeiten.
 * Diese Hilfsklasse übernimmt die Aufbereitung der Daten.
 */
public class EfnDatenFragmentHelper {
    public SharedPreferencesManager mPreferencesManager;
    public BarcodeDataModel mBarcodeData;

    public EfnDatenFragmentHelper(Context context) {
        mPreferencesManager = new SharedPreferencesManager(context);
        mBarcodeData = mPreferencesManager.getBarcodeDataPreferences();
    }

    /**
     * Lädt die Barcode-Daten aus den SharedPreferences neu
     */
    public void reloadBarcodeData() {
        mBarcodeData = mPreferencesManager.getBarcodeDataPreferences();
    }

    /**
     * Beschriftung für das EFN-Feld
     */
    public String getLabelEFN() {
        if(hasEFN())
            return "EFN: " + mBarcodeData.efn;
        else
            return "EFN";
    }

    /**
     * Beschriftung für die Zeile Titel, Vorname, Nachname, Email
     */
    public String getLabelTitelVornameNachnameEmail() {
        if(hasDetails()) {
            String s = "";
            if(hasTitel()) {
                s += mBarcodeData.titel + " ";
            }
            if(hasVorname()) {
                s += mBarcodeData.vorname + " ";
            }
            if(hasNachname()) {
                s += mBarcodeData.nachname + " ";
            }
            // Each part keeps a trailing space. For example "Dr.", "V" and "N" give "Name Dr. V N
            // ".
            return "Name " + s;
        } else {
            return "Titel, Vorname und Nachname";
        }
    }

    /**
     * Baut aus den EFN-Daten einen zusammengefassten String.
     * @param umzug Angabe ob mit allen Details oder nur EFN
     */
    public String getBarcodeContent(boolean umzug) {
        // Example: efn "E", titel "Dr.", vorname "V", nachname "N" and email "m@x" give "E#;#Dr. V
        // N#;#m@x" for umzug, and "E" otherwise. With no details, umzug gives "E#;#".
        StringBuilder result = new StringBuilder();

        // Alles mit #;# separieren
        result.append(mBarcodeData.efn);
        if(hasDetails()) {
            if(umzug) {
                result.append("#;#");
            }
        }
        if(umzug) {
            if (hasTitel()) {
                result.append(mBarcodeData.titel);
                result.append(" ");
            }
            if (hasVorname()) {
                result.append(mBarcodeData.vorname);
                // The space is added only when a nachname follows, so the name part has no
                // trailing space.
                if(hasNachname())
                    result.append(" ");
            }
            if(hasNachname()) {
                result.append(mBarcodeData.nachname);
            }
            // The second separator is always written for umzug, even when the e-mail is empty.
            result.append("#;#");
            if (hasEmail()) {
                result.append(mBarcodeData.email);
            }
        }

        return result.toString();
    }

    /**
     * Prüft, ob EFN bereits eingetragen wurde
     */
    public boolean hasEFN() {
        return !mBarcodeData.efn.isEmpty();
    }

    /**
     * Prüft, ob Daten außer der EFN eingetragen wurden
     */
    public boolean hasDetails() {
        // True as soon as any one of titel, vorname, nachname or email is non-empty.
        return !(mBarcodeData.titel.isEmpty() &&
                mBarcodeData.vorname.isEmpty() &&
                mBarcodeData.nachname.isEmpty() &&
                mBarcodeData.email.isEmpty());
    }

    public boolean hasTitel() {
        return !mBarcodeData.titel.isEmpty();
    }
    public boolean hasVorname() {
        return !mBarcodeData.vorname.isEmpty();
    }
    public boolean hasNachname() {
        return !mBarcodeData.nachname.isEmpty();
    }
    public boolean hasEmail() {
        return !mBarcodeData.email.isEmpty();
    }

}

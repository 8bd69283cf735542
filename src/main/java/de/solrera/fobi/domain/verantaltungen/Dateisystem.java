/*
 * Reads and overwrites one text file held in the datei field. This class never assigns datei, so
 * callers must set it before calling either method. Reading joins lines without separators and
 * yields an empty string when the file is missing. Read and write failures are printed and then
 * rethrown.
 */
package de.solrera.fobi.domain.verantaltungen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Dateisystem {
    String VERZEICHNISNAME = "VeranstaltungsDaten";
    String DATEINAME = "EIV-UPLOAD-ANDROID.XML";
    String DATEI_VERANSTALTUNG = "mksr66.xml";
    File verzeichnis;
    File datei;

    public String dateiLesen() throws IOException {
        String zeile = "";
        String resultat_in = "";
        try {
            FileInputStream in = new FileInputStream(datei);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                while ((zeile = reader.readLine()) != null) {
                    // Line breaks are dropped: lines "a" and "b" give "ab".
                    resultat_in = resultat_in+zeile;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Partial contents are not returned as if they were whole.
                throw e;
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return resultat_in;
    }

    public void dateiSpeichern(String dateiInhalt) throws IOException {
        // FileOutputStream truncates the file first, so the old content is replaced rather than
        // appended to; the writer uses the platform default charset.
        FileOutputStream out = new FileOutputStream(this.datei);
        OutputStreamWriter writer = new OutputStreamWriter(out);
        try {
            writer.write(dateiInhalt);
        } catch (IOException e) {
            e.printStackTrace();
            // The caller learns that the contents were not saved.
            throw e;
        } finally {
            // Closing flushes the writer's buffer; without it the text may never reach the file.
            writer.close();
        }
    }
}

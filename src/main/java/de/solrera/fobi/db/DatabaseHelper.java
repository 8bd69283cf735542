/*
 * Stores events (Veranstaltungen) and their participants (Teilnehmer) in a local SQLite database,
 * and deletes participants' signature images from app storage. The two tables are linked only by
 * the shared vnr text column, so reads, updates and deletes of participants are keyed by an
 * event's vnr. Most public methods open a readable or writable database, run one query, and close
 * it again before returning. The methods that take an SQLiteDatabase argument use the caller's
 * connection instead, and some of them close it. Rows from version 1 of the schema can hold NULL
 * in columns added later, and the load methods turn these into empty strings.
 */
package de.solrera.fobi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.solrera.fobi.domain.teilnehmer.TeilnehmerModel;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungModelDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "FobiAmk.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String TABLE_VERANSTALTUNGEN = "veranstaltungen";
    public static final String TABLE_TEILNEHMER = "Teilnehmer";

    //Schema Veranstaltungen
    public static final String V_ID = "_vid";
    public static final String V_VNR = "vnr";
    public static final String V_PASSWORT = "passwort";
    public static final String V_EMAIL = "email";
    public static final String V_TITEL = "titel";
    public static final String V_BEGINN = "beginn";
    public static final String V_ENDE = "ende";
    public static final String V_PLZ = "plz";
    public static final String V_ORT = "ort";
    public static final String V_BASIS_PUNKTE = "basispunkte";
    public static final String V_LEITER = "leiter";
    /**
     * Only the create statement uses this column; no column list or ContentValues in this class
     * reads or writes it.
     */
    public static final String V_MELDEART = "meldeart";
    /**
     * The order sets the cursor indexes in loadVeranstaltungByVnr and loadAllVeranstaltungen:
     * index 0 is vnr, index 9 is leiter. Reordering entries without changing those getString calls
     * would load values into the wrong fields.
     */
    public static String[] V_ALL_COLUMNS = {
            V_VNR,
            V_PASSWORT,
            V_EMAIL,
            V_TITEL,
            V_BEGINN,
            V_ENDE,
            V_PLZ,
            V_ORT,
            V_BASIS_PUNKTE,
            V_LEITER
    };

    //Schema Teilnehmer
    public static final String T_ID = "_tid";
    public static final String T_VNR = "vnr";
    public static final String T_EFN = "efn";
    /**
     * The column is named anrede but is read and written through the participant's getName and
     * setName.
     */
    public static final String T_NAME = "anrede";
    public static final String T_EMAIL = "email";
    /**
     * The order sets the cursor indexes in loadTeilnehmerByVnr: index 0 is the integer id and
     * index 4 is email.
     */
    public static final String[] T_ALL_COLUMNS = {T_ID, T_VNR, T_EFN, T_NAME, T_EMAIL};

    //Create & Alter Table Strings
    public final String CREATE_TABLE_VERANSTALTUNGEN = "create table " + TABLE_VERANSTALTUNGEN + " " +
            "(_vid integer primary key AUTOINCREMENT, " +
            "vnr TEXT, " +
            "passwort TEXT, " +
            "email TEXT, " +
            "meldeart TEXT, " +
            "titel TEXT, " +
            "beginn TEXT) ";

    public final String CREATE_TABLE_TEILNEHMER = "create table " + TABLE_TEILNEHMER + " " +
            "(_tid integer primary key AUTOINCREMENT, " +
            "vnr TEXT, " +
            "efn TEXT) ";

    /**
     * Each ALTER adds one column. onCreate and onUpgrade both run these, so new and upgraded
     * databases end up with the same columns.
     */
    public final String ALTER_TABLE_VERANSTALTUNGEN_01 = "alter table " + TABLE_VERANSTALTUNGEN +
            " add column " + V_PLZ + " TEXT; ";
    public final String ALTER_TABLE_VERANSTALTUNGEN_02 = "alter table " + TABLE_VERANSTALTUNGEN +
            " add column " + V_ORT + " TEXT; ";
    public final String ALTER_TABLE_VERANSTALTUNGEN_03 = "alter table " + TABLE_VERANSTALTUNGEN +
            " add column " + V_BASIS_PUNKTE + " TEXT; ";
    public final String ALTER_TABLE_VERANSTALTUNGEN_04 = "alter table " + TABLE_VERANSTALTUNGEN +
            " add column " + V_ENDE + " TEXT; ";
    public final String ALTER_TABLE_VERANSTALTUNGEN_05 = "alter table " + TABLE_VERANSTALTUNGEN +
            " add column " + V_LEITER + " TEXT; ";
    public final String ALTER_TABLE_TEILNEHMER_01 = "alter table " + TABLE_TEILNEHMER +
            " add column " + T_NAME + " TEXT; ";
    public final String ALTER_TABLE_TEILNEHMER_02 = "alter table " + TABLE_TEILNEHMER +
            " add column " + T_EMAIL + " TEXT; ";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables must exist before the ALTER statements that follow can add columns to them.
        db.execSQL(CREATE_TABLE_VERANSTALTUNGEN);
        db.execSQL(CREATE_TABLE_TEILNEHMER);
        db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_01);
        db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_02);
        db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_03);
        db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_04);
        db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_05);
        db.execSQL(ALTER_TABLE_TEILNEHMER_01);
        db.execSQL(ALTER_TABLE_TEILNEHMER_02);
        Log.i("DatabaseHelper", "Database successfully created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database has only the base columns, so it gets all seven added columns at
        // once. Rows that already exist keep NULL in them.
        if (oldVersion < 2) {
            db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_01);
            db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_02);
            db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_03);
            db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_04);
            db.execSQL(ALTER_TABLE_VERANSTALTUNGEN_05);
            db.execSQL(ALTER_TABLE_TEILNEHMER_01);
            db.execSQL(ALTER_TABLE_TEILNEHMER_02);
        }
        Log.i("DatabaseHelper", "Database successfully upgraded.");
    }

    /**
     * Returns a new empty model rather than null when no row matches. If several rows share the
     * vnr, only the first one the cursor returns is used.
     */
    public VeranstaltungModelDB loadVeranstaltungByVnr(String vnr) {
        VeranstaltungModelDB veranstaltung = new VeranstaltungModelDB();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor result = database.query(TABLE_VERANSTALTUNGEN, V_ALL_COLUMNS, V_VNR + "=?", new String[]{vnr}, null, null, null);
        if (result.moveToFirst()) {
            veranstaltung.setVnr(result.getString(0));
            veranstaltung.setPasswort(result.getString(1));
            veranstaltung.setEmail(result.getString(2));
            veranstaltung.setTitel(result.getString(3));
            veranstaltung.setBeginn(result.getString(4));
            veranstaltung.setEnde(result.getString(5));
            veranstaltung.setPlz(result.getString(6));
            veranstaltung.setOrt(result.getString(7));
            veranstaltung.setBasispunkte(result.getString(8));
            veranstaltung.setLeiter(result.getString(9));

            // Rows migrated from version 1 have NULL in plz, ort, basispunkte, ende and leiter.
            replaceNullForMigratedData(veranstaltung);
        }
        result.close();
        database.close();
        return veranstaltung;
    }

    public List<VeranstaltungModelDB> loadAllVeranstaltungen() {
        SQLiteDatabase database = this.getReadableDatabase();
        List<VeranstaltungModelDB> veranstaltungen = new ArrayList<VeranstaltungModelDB>();
        // Sorting by descending _vid lists the most recently inserted event first.
        Cursor result = database.query(TABLE_VERANSTALTUNGEN, V_ALL_COLUMNS, null, null, null, null, "_vid DESC");
        while (result.moveToNext()) {
            VeranstaltungModelDB veranstaltung = new VeranstaltungModelDB();
            veranstaltung.setVnr(result.getString(0));
            veranstaltung.setPasswort(result.getString(1));
            veranstaltung.setEmail(result.getString(2));
            veranstaltung.setTitel(result.getString(3));
            veranstaltung.setBeginn(result.getString(4));
            veranstaltung.setEnde(result.getString(5));
            veranstaltung.setPlz(result.getString(6));
            veranstaltung.setOrt(result.getString(7));
            veranstaltung.setBasispunkte(result.getString(8));
            veranstaltung.setLeiter(result.getString(9));

            replaceNullForMigratedData(veranstaltung);
            veranstaltungen.add(veranstaltung);
        }
        result.close();
        database.close();
        return veranstaltungen;
    }

    /**
     * Replace Nulls with "" cause of existing data from database-tables.
     *
     * @param veranstaltung VeranstaltungModelDB
     */
    private void replaceNullForMigratedData(VeranstaltungModelDB veranstaltung) {
        if (veranstaltung.getPlz() == null) {
            veranstaltung.setPlz("");
        }
        if (veranstaltung.getOrt() == null) {
            veranstaltung.setOrt("");
        }
        if (veranstaltung.getBasispunkte() == null) {
            veranstaltung.setBasispunkte("");
        }
        if (veranstaltung.getEnde() == null) {
            veranstaltung.setEnde("");
        }
        if (veranstaltung.getLeiter() == null) {
            veranstaltung.setLeiter("");
        }
    }

    /**
     * The titel column is filled from getThema, while both load methods put it back through
     * setTitel.
     */
    public void insertVeranstaltung(VeranstaltungModelDB veranstaltung) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(V_VNR, veranstaltung.getVnr());
        values.put(V_PASSWORT, veranstaltung.getPasswort());
        values.put(V_EMAIL, veranstaltung.getEmail());
        values.put(V_TITEL, veranstaltung.getThema());
        values.put(V_BEGINN, veranstaltung.getBeginn());
        values.put(V_ENDE, veranstaltung.getEnde());
        values.put(V_PLZ, veranstaltung.getPlz());
        values.put(V_ORT, veranstaltung.getOrt());
        values.put(V_BASIS_PUNKTE, veranstaltung.getBasispunkte());
        values.put(V_LEITER, veranstaltung.getLeiter());

        database.insert(TABLE_VERANSTALTUNGEN, null, values);
        database.close();
    }

    /**
     * vnr serves only as the key here and is not written. Every row with that vnr gets the same
     * values. To change the vnr itself, use updateVnr.
     */
    public void updateVeranstaltung(VeranstaltungModelDB veranstaltung) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(V_PASSWORT, veranstaltung.getPasswort());
        values.put(V_EMAIL, veranstaltung.getEmail());
        values.put(V_TITEL, veranstaltung.getThema());
        values.put(V_BEGINN, veranstaltung.getBeginn());
        values.put(V_ENDE, veranstaltung.getEnde());
        values.put(V_PLZ, veranstaltung.getPlz());
        values.put(V_ORT, veranstaltung.getOrt());
        values.put(V_BASIS_PUNKTE, veranstaltung.getBasispunkte());
        values.put(V_LEITER, veranstaltung.getLeiter());

        database.update(TABLE_VERANSTALTUNGEN, values, V_VNR + "=?", new String[]{veranstaltung.getVnr()});
        database.close();
    }

    /**
     * Signature files are deleted first because deleteUnterschriften looks up participant EFNs in
     * the Teilnehmer rows. If those rows were removed first, the lookup would find nothing and the
     * files would stay.
     */
    public void deleteVeranstaltung(Context context, String vnr) {
        deleteUnterschriften(context, vnr);
        SQLiteDatabase database = this.getWritableDatabase();
        // V_VNR works on the Teilnehmer table because it has the same value as T_VNR, which is
        // "vnr".
        database.delete(TABLE_TEILNEHMER, V_VNR + "=?", new String[]{vnr});
        database.delete(TABLE_VERANSTALTUNGEN, V_VNR + "=?", new String[]{vnr});
        database.close();
    }

    /**
     * Each participant's signature is stored as <efn>.png in the app's files directory. The
     * boolean from File.delete is ignored, so a file that is missing is simply skipped.
     * loadTeilnehmerByVnr closes its database before this returns.
     */
    private void deleteUnterschriften(Context context, String vnr) {
        List<TeilnehmerModel> teilnehmerList = loadTeilnehmerByVnr(vnr);
        for (TeilnehmerModel teilnehmer : teilnehmerList) {
            File dir = context.getFilesDir();
            File signature = new File(dir, teilnehmer.getEfn() + ".png");
            signature.delete();

        }
    }

    public boolean existsVeranstaltungWithVNR(String vnr) {
        return exists(TABLE_VERANSTALTUNGEN, V_VNR, vnr);
    }

    public boolean existsTeilnehmerWithEFN(String efn) {
        return exists(TABLE_TEILNEHMER, T_EFN, efn);
    }

    /**
     * Both conditions must hold. The same EFN registered under a different vnr does not count.
     */
    public boolean existsTeilnehmerWithEfnAndVnr(String efn, String vnr) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query(TABLE_TEILNEHMER,
                new String[]{T_EFN},
                T_EFN + "=?" + " and " + T_VNR + "=?",
                new String[]{efn, vnr},
                null,
                null,
                null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        database.close();
        return exists;
    }

    /**
     * Only searchString is bound as a parameter. The table and column names are concatenated into
     * the SQL, so they must be column constants from this class.
     */
    public boolean exists(String table, String column, String searchString) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query(table, new String[]{column}, column + "=?", new String[]{searchString}, null, null, null);
        // All matching rows are fetched only to be counted. Any count above zero counts as a
        // match.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        database.close();
        return exists;
    }

    public List<TeilnehmerModel> loadTeilnehmerByVnr(String vnr) {
        SQLiteDatabase database = this.getReadableDatabase();
        List<TeilnehmerModel> teilnehmerList = new ArrayList<TeilnehmerModel>();
        // Ascending _tid returns participants in the order they were inserted.
        Cursor result = database.query(TABLE_TEILNEHMER, T_ALL_COLUMNS, T_VNR + "=?", new String[]{vnr}, null, null, T_ID + " ASC");
        while (result.moveToNext()) {
            TeilnehmerModel teilnehmer = new TeilnehmerModel();
            // The integer id is read with getInt. The other four columns are read as strings.
            teilnehmer.setT_id(result.getInt(0));
            teilnehmer.setVnr(result.getString(1));
            teilnehmer.setEfn(result.getString(2));
            teilnehmer.setName(result.getString(3));
            teilnehmer.setEmail(result.getString(4));

            replaceNullForMigratedData(teilnehmer);
            teilnehmerList.add(teilnehmer);
        }
        result.close();
        database.close();
        return teilnehmerList;
    }

    /**
     * Replace Nulls with "" cause of existing data from database-tables.
     *
     * @param teilnehmer TeilnehmerModel
     */
    private void replaceNullForMigratedData(TeilnehmerModel teilnehmer) {
        if (teilnehmer.getName() == null) {
            teilnehmer.setName("");
        }
        if (teilnehmer.getEmail() == null) {
            teilnehmer.setEmail("");
        }
    }

    /**
     * Uses the connection the caller passes in and leaves it open, unlike the other read methods.
     * Results are sorted newest first, by descending _tid.
     */
    public ArrayList<String> selectTeilnehmerEFN(SQLiteDatabase dbConnection, String vnr) {
        ArrayList<String> teilnehmerEFN = new ArrayList<>();

        Cursor result = dbConnection.query(TABLE_TEILNEHMER, new String[]{T_EFN}, T_VNR + "=?", new String[]{String.valueOf(vnr)}, null, null, T_ID + " DESC");
        // Looks the index up by name, since only one column is selected. getColumnIndexOrThrow
        // throws if the column is absent.
        int columnIndex = result.getColumnIndexOrThrow(T_EFN);
        while (result.moveToNext()) {
            teilnehmerEFN.add(result.getString(columnIndex));
        }
        result.close();
        return teilnehmerEFN;
    }

    public void insertTeilnehmer(TeilnehmerModel teilnehmer) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(T_VNR, teilnehmer.getVnr());
        values.put(T_EFN, teilnehmer.getEfn());
        values.put(T_NAME, teilnehmer.getName());
        values.put(T_EMAIL, teilnehmer.getEmail());

        database.insert(TABLE_TEILNEHMER, null, values);
        database.close();
    }

    public void deleteTeilnehmer(SQLiteDatabase dbConnection, String vnr) {
        // Removes every participant row for the vnr. Their signature files are not touched.
        dbConnection.delete(TABLE_TEILNEHMER, T_VNR + "=?", new String[]{String.valueOf(vnr)});
        // Closes the connection the caller passed in, so the caller must not use it afterwards.
        dbConnection.close();
    }

    /**
     * Moves an event from oldVnr to its new vnr and carries its participants along. For example,
     * with oldVnr "A" and new vnr "B", the event row A gets vnr "B" together with the new passwort
     * and email, and then every Teilnehmer row with vnr "A" is set to "B".
     */
    public void updateVnr(SQLiteDatabase dbConnection, VeranstaltungModelDB veranstaltung, String oldVnr) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(V_VNR, veranstaltung.getVnr());
        contentValue.put(V_PASSWORT, veranstaltung.getPasswort());
        contentValue.put(V_EMAIL, veranstaltung.getEmail());

        Log.i("SQL T_VNR ", "Update " + contentValue.getAsString(V_VNR));

        // Only vnr, passwort and email are written. The other event columns keep their stored
        // values.
        dbConnection.update(TABLE_VERANSTALTUNGEN, contentValue, V_VNR + "=?", new String[]{String.valueOf(oldVnr)});


        contentValue = new ContentValues();
        contentValue.put(T_VNR, veranstaltung.getVnr());
        // Participants are re-keyed after the event row, so they stay linked to it by vnr. The
        // caller's connection is closed afterwards.
        dbConnection.update(TABLE_TEILNEHMER, contentValue, T_VNR + "=?", new String[]{String.valueOf(oldVnr)});

        dbConnection.close();
    }
}

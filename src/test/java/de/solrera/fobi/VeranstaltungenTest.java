/*
 * Drives the event screens through Robolectric: the stored list, the create and edit form with its
 * checks and scan, the details screen, deletion with what it removes along with the event, sending
 * to the EIV upload of StandInServer, and the Luhn rules for VNR and EFN. Each test seeds events
 * through DatabaseHelper before open() shows the list, so the list loads them. openSend() starts
 * again from the navigation item each time, so it can run in a loop. Send results are read from
 * the XML file the app leaves behind and from StandInServer.loggerCalls(), which reads a JVM-wide
 * system property, so calls handled on the server's threads are visible.
 */
package de.solrera.fobi;

import static de.solrera.fobi.util.LuhnAlgorithmus.isEFN;
import static de.solrera.fobi.util.LuhnAlgorithmus.isVNR;
import static de.solrera.fobi.util.LuhnAlgorithmus.isValidNumberAccordingLuhn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerModel;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerlisteFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungAnlegenFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungModelDB;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungSendenFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungenFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

public class VeranstaltungenTest extends AppTest {
    /**
     * VALID is also TeilnehmerTest's event number. EXPIRED, UNKNOWN and OTHER, the last stored
     * there with the password "falsch", bring out the three refusals of the send test; OTHER also
     * serves elsewhere as an event that already exists.
     */
    static final String VALID = "2760602099000000118", EXPIRED = "2760902023000000222", OTHER = "2761402027000000333";
    /**
     * EFN passes isEFN; MOVED is the number an edited event is moved to.
     */
    static final String UNKNOWN = "2761234567890123459", EFN = "802760000000009", MOVED = "2761502026000077779";
    /**
     * In the assertions, EVENT_ROW texts read date, title and then the event's VNR; TWO_LINES are
     * the two text lines of the details and send rows.
     */
    static final int[] EVENT_ROW = {R.id.textViewDatum, R.id.textViewTitel, R.id.textViewOrt}, TWO_LINES = {android.R.id.text1, android.R.id.text2};
    /**
     * The ten fields in the order of a scanned event code, as scanFillsTheFormOrSaysWhyNot shows:
     * VNR, password, e-mail, begin, topic, end, Basispunkte, PLZ, Ort, Leiter. Both fill() and
     * form() follow this order.
     */
    static final int[] FORM = {R.id.editTextVnr, R.id.editTextPasswort, R.id.editTextEmail, R.id.editTextBeginn, R.id.editTextThema,
            R.id.editTextEnde, R.id.editTextBasispunkte, R.id.editTextPlz, R.id.editTextOrt, R.id.editTextLeiter};

    private DatabaseHelper db() {
        return new DatabaseHelper(activity);
    }

    /** Starts the app with these events stored (vnr, password, e-mail, topic, begin each) and shows their list. */
    private ListView open(String... events) {
        // Events are stored after start() and before navigating, so the list shown loads them; the
        // varargs length must be a multiple of five.
        start();
        for (int i = 0; i < events.length; i += 5) {
            db().insertVeranstaltung(new VeranstaltungModelDB(events[i], events[i + 1], events[i + 2], events[i + 3], events[i + 4]));
        }
        navigate(R.id.navigation_item_3);
        assertTrue(active() instanceof VeranstaltungenFragment);
        return find(R.id.listView);
    }

    private void participants(String... efns) {
        // Each participant goes under VALID with the name "Dr. " + efn and no e-mail; an empty efn
        // stores a participant without EFN, which counts in the screens' totals but not in the
        // upload.
        for (String efn : efns) db().insertTeilnehmer(new TeilnehmerModel(VALID, efn, "Dr. " + efn, ""));
    }

    /** Opens an event of the list and its send screen, through the details' button or menu. */
    private void openSend(int row, boolean menu) {
        // Starting from the navigation item every time lets successive calls in a loop each begin
        // at the list.
        navigate(R.id.navigation_item_3);
        clickRow(find(R.id.listView), row);
        settle();
        if (menu) clickMenu(R.id.menuItemVeranstaltungsdatenSenden);
        else click(R.id.buttonVeranstaltungSenden);
        settle();
        assertTrue(active() instanceof VeranstaltungSendenFragment);
    }

    private void openForm() {
        // Stores OTHER first, with topic "Da" and no begin, so the form opens from a non-empty
        // list and an existing VNR is at hand for the duplicate check.
        open(OTHER, "x", "", "Da", "");
        click(R.id.buttonVeranstaltungAnlegen);
        assertTrue(active() instanceof VeranstaltungAnlegenFragment);
    }

    /** The texts of these views, joined by "|". */
    /** All rows of a list, joined by ", ". */
    private static String rows(ListView list, int... ids) {
        // Each row is built fresh from the adapter, with no view to reuse.
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = texts(list.getAdapter().getView(i, null, list), ids);
        return String.join(", ", rows);
    }

    private String form() {
        // All ten fields joined by "|"; an empty form gives nine bars.
        return texts(active().getView(), FORM);
    }

    /** Types these values into the first fields of the form, in FORM's order. */
    private void fill(String... values) {
        // Fields beyond the values given keep their text; e.g. fill(OTHER) changes only the VNR.
        for (int i = 0; i < values.length; i++) this.<EditText>find(FORM[i]).setText(values[i]);
    }

    private String uploadFile() throws Exception {
        // The XML the app leaves in its private "VeranstaltungsDaten" directory; the file name is
        // fixed.
        return Files.readString(new File(activity.getDir("VeranstaltungsDaten", Context.MODE_PRIVATE), "EIV-UPLOAD-ANDROID.XML").toPath());
    }

    @Test
    public void listShowsStoredEventsNewestFirst() {
        // OTHER, stored second and with the later begin, is listed first. VALID's ISO begin is
        // shown as its date alone, "12.03.2024", while "01.04.2025 10:00" is shown as stored.
        ListView list = open(VALID, "geheim1", "", "Alt", "2024-03-12T09:00:00+0100", OTHER, "x", "", "Neu", "01.04.2025 10:00");
        assertEquals("01.04.2025 10:00|Neu|" + OTHER + ", 12.03.2024|Alt|" + VALID, rows(list, EVENT_ROW));
    }

    @Test
    public void createSavesEventAndReturnsToList() {
        openForm();
        // Empty strings leave e-mail, end, Basispunkte and PLZ empty.
        fill(VALID, "geheim1", "", "12.03.2024 09:00", "Kurs", "", "", "", "Mainz", "Dr. Weiß");
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        settle();
        assertTrue(active() instanceof VeranstaltungenFragment);
        // VALID comes before OTHER, whose empty begin leaves the date column empty.
        assertEquals("12.03.2024 09:00|Kurs|" + VALID + ", |Da|" + OTHER, rows(find(R.id.listView), EVENT_ROW));
        // Password, Ort and Leiter are read back from the database, since the list does not show
        // them.
        VeranstaltungModelDB stored = db().loadVeranstaltungByVnr(VALID);
        assertEquals("geheim1|Mainz|Dr. Weiß", stored.getPasswort() + "|" + stored.getOrt() + "|" + stored.getLeiter());
    }

    @Test
    public void createShowsErrorsOnTheForm() {
        openForm();
        // An empty form marks VNR and password on their TextInputLayouts.
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        assertEquals("VNR fehlt.|Passwort fehlt.", this.<TextInputLayout>find(R.id.textInputLayoutVnr).getError() + "|"
                + this.<TextInputLayout>find(R.id.textInputLayoutPasswort).getError());
        // This VNR differs from VALID only in its last digit, so the check digit fails; this error
        // sits on the EditText itself.
        fill("2760602099000000119", "pw");
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        assertEquals("VNR ist ungültig.", String.valueOf(this.<EditText>find(R.id.editTextVnr).getError()));
        // Only the VNR changes and the password "pw" stays, so the existing VNR is what is left to
        // refuse, by toast; one event is still stored afterwards.
        fill(OTHER);
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        assertEquals("VNR existiert bereits!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().loadAllVeranstaltungen().size());
    }

    @Test
    public void scanFillsTheFormOrSaysWhyNot() {
        openForm();
        // The typed topic must survive a scan that is no event code as well as a cancelled one.
        fill(VALID, "", "", "", "getippt");
        clickMenu(R.id.menuItemScannen);
        // An EFN alone is refused with a toast and leaves the form unchanged.
        scan(EFN);
        assertEquals("Kein Veranstaltungsbarcode.", ShadowToast.getTextOfLatestToast());
        assertEquals(VALID + "||||getippt|||||", form());
        clickMenu(R.id.menuItemScannen);
        scan(null);
        assertEquals("Kein Barcode gescannt!", ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.menuItemScannen);
        // The ISO begin and end come out as "12.03.2024 09:00" and "12.03.2024 17:30"; all ten
        // values land in FORM order.
        scan(VALID + "#;#geheim1#;#k@x.de#;#2024-03-12T09:00:00#;#Kurs#;#2024-03-12T17:30:00#;#8#;#55116#;#Mainz#;#Dr. Weiß");
        assertEquals(VALID + "|geheim1|k@x.de|12.03.2024 09:00|Kurs|12.03.2024 17:30|8|55116|Mainz|Dr. Weiß", form());
        // a short code empties the fields it lacks; a date DateParser can't read stays as scanned
        clickMenu(R.id.menuItemScannen);
        // Four fields: OTHER, password Hörsaal7, an empty e-mail and the begin "morgen"; the topic
        // "Kurs" and every later field are emptied.
        scan(OTHER + "#;#Hörsaal7#;##;#morgen");
        assertEquals(OTHER + "|Hörsaal7||morgen||||||", form());
    }

    @Test
    public void detailsShowTheEventOpenParticipantsAndEdit() {
        ListView list = open(VALID, "geheim1", "k@x.de", "Kurs", "12.03.2024 09:00", OTHER, "x", "", "Da", "");
        // participants(EFN, "") adds two participants, one without EFN, so the details count 2.
        participants(EFN, "");
        // Row 1 is VALID, which was stored first; OTHER, stored later, is row 0.
        clickRow(list, 1);
        settle();
        ListView details = find(R.id.listViewVeranstaltungsDetails);
        // Empty fields give empty second lines; PLZ and Ort are joined by a space, and begin and
        // end by " - ", so empty parts leave " " and a trailing " - ".
        assertEquals("VNR / Passwort|" + VALID + " / geheim1, Thema|Kurs, Teilnehmer|2, Ärztlicher Leiter|, Basispunkte|, "
                + "PLZ Ort| , E-Mail-Adresse|k@x.de, Beginn - Ende|12.03.2024 09:00 - ", rows(details, TWO_LINES));
        // Both the Teilnehmer row and the menu item open the participant list, and back() returns
        // to the details each time.
        clickRow(details, 2);
        settle();
        assertTrue(active() instanceof TeilnehmerlisteFragment);
        back();
        clickMenu(R.id.menuItemTeilnehmerlisteAnzeigen);
        settle();
        assertTrue(active() instanceof TeilnehmerlisteFragment);
        back();
        clickMenu(R.id.menuItemBearbeiten);
        settle();
        // The edit form opens filled from the stored event; fields that were empty stay empty.
        assertEquals(VALID + "|geheim1|k@x.de|12.03.2024 09:00|Kurs|||||", form());
        fill(VALID, "geheim1", "k@x.de", "12.03.2024 09:00", "Reanimation");
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        settle();
        // The edited event keeps its place in the list, below OTHER.
        assertEquals("|Da|" + OTHER + ", 12.03.2024 09:00|Reanimation|" + VALID, rows(find(R.id.listView), EVENT_ROW));
        // a changed VNR moves the event and its participants, unless another event has it
        clickRow(find(R.id.listView), 1);
        settle();
        clickMenu(R.id.menuItemBearbeiten);
        settle();
        // Another event's VNR is refused with a toast.
        fill(OTHER);
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        assertEquals("VNR existiert bereits!", ShadowToast.getTextOfLatestToast());
        fill(MOVED);
        click(R.id.buttonVeranstaltungAnlegenSpeichern);
        settle();
        // MOVED replaces VALID in the same row, and both participants follow it.
        assertEquals("|Da|" + OTHER + ", 12.03.2024 09:00|Reanimation|" + MOVED, rows(find(R.id.listView), EVENT_ROW));
        assertEquals(2, db().loadTeilnehmerByVnr(MOVED).size());
    }

    @Test
    public void deleteRemovesEventParticipantsAndSignatures() throws Exception {
        ListView list = open(VALID, "geheim1", "", "Kurs", "", OTHER, "x", "", "Bleibt", "");
        // VALID, row 1, gets participant EFN and a signature file; one byte is enough, since only
        // the file's removal is checked.
        participants(EFN);
        File signature = new File(activity.getFilesDir(), EFN + ".png");
        Files.write(signature.toPath(), new byte[] {1});
        contextMenu(list, 1, R.id.menu_deleteVnr);
        // The toast text ends with a space.
        assertEquals("Veranstaltung gelöscht. ", ShadowToast.getTextOfLatestToast());
        assertEquals("|Bleibt|" + OTHER, rows(find(R.id.listView), EVENT_ROW));
        assertTrue(db().loadTeilnehmerByVnr(VALID).isEmpty());
        assertFalse(signature.exists());

        // deleteTeilnehmer called on its own clears one event's participants and leaves the event
        // stored.
        db().insertTeilnehmer(new TeilnehmerModel(OTHER, EFN, "", ""));
        db().deleteTeilnehmer(db().getWritableDatabase(), OTHER);
        assertTrue(db().loadTeilnehmerByVnr(OTHER).isEmpty());
        assertTrue(db().existsVeranstaltungWithVNR(OTHER));
    }

    @Test
    public void sendUploadsTheEivXmlAndLogsStatistics() throws Exception {
        open(VALID, "geheim1", "k@x.de", "Kurs", "");
        participants(EFN, "");
        openSend(0, false);
        // The send screen lists VNR, password, e-mail and the participant count of 2.
        assertEquals("VNR|" + VALID + ", VNR-Passwort|geheim1, E-Mail-Adresse|k@x.de, Teilnehmer|2", rows(find(R.id.listView), TWO_LINES));
        // The number of logged calls so far, so the check below looks only at what this send adds.
        int logged = StandInServer.loggerCalls().size();
        click(R.id.buttonVerSenden);
        // Waits for the success toast; the progress dialog must be closed by then.
        waitFor(() -> "Die Veranstaltung wurde erfolgreich übertragen.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String xml = uploadFile();
        // Teilnehmeranzahl is 1 although the screen counts 2, and the split gives two pieces, that
        // is one <Teilnehmer> element: the participant without EFN is left out of the upload.
        assertTrue(xml, xml.contains("<VNR>" + VALID + "</VNR><Meldungsart>N</Meldungsart><Teilnehmeranzahl>1</Teilnehmeranzahl>"
                + "<EMAIL>k@x.de</EMAIL><Teilnehmer><EFN>" + EFN + "</EFN>"));
        assertEquals(2, xml.split("<Teilnehmer>", -1).length);
        waitFor(() -> StandInServer.loggerCalls().size() > logged);
        // The logger address receives the first ten digits of VALID, not the whole VNR.
        assertEquals("2760602099", StandInServer.loggerCalls().get(logged));
    }

    @Test
    public void sendResultIsShownWhenTheScreenWasLeftMeanwhile() {
        open(VALID, "geheim1", "", "Kurs", "");
        openSend(0, false);
        // The held tasks are taken before sending, so the upload can be run by hand.
        List<Runnable> tasks = heldTasks();
        click(R.id.buttonVerSenden);
        tasks.get(0).run(); // the upload ends ...
        back(); // ... as the user leaves, before its result is shown
        // The result toast still appears after back().
        assertEquals("Die Veranstaltung wurde erfolgreich übertragen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendReportsTheServersVerdictsAndNeedsANetwork() throws Exception {
        // All three are stored with an empty begin and are listed in reverse order of storing,
        // OTHER, UNKNOWN, EXPIRED, which is the order of the expected toasts.
        open(EXPIRED, "alt2023", "", "Alt", "", UNKNOWN, "geheim1", "", "Fremd", "", OTHER, "falsch", "", "Hörsaal", "");
        String[] toasts = {"Das Passwort falsch ist falsch.", "Die VNR ist unbekannt.", "Die Veranstaltung ist abgelaufen."};
        for (int row = 0; row < toasts.length; row++) {
            // Here the send screen is reached through the details menu; elsewhere it is reached
            // through the button.
            openSend(row, true);
            click(R.id.buttonVerSenden);
            String toast = toasts[row];
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        // without an e-mail the XML has no EMAIL element
        assertTrue(uploadFile().endsWith("<Teilnehmeranzahl>0</Teilnehmeranzahl></Veranstaltung>"));
        // With the network off, sending stops at a toast and leaves no dialog showing.
        offline();
        openSend(0, false);
        click(R.id.buttonVerSenden);
        assertEquals("Keine Internet verfügbar.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void luhnRulesForVnrAndEfn() {
        // VALID passes; each case below breaks one rule: a changed last digit, one digit fewer,
        // other leading digits, a letter, and null.
        assertTrue(isVNR(VALID));
        assertFalse("check digit", isVNR("2760602099000000119"));
        assertFalse("length", isVNR("276123456789012343"));
        assertFalse("prefix", isVNR("1234567890123456785"));
        assertFalse("non-digits", isVNR("27606020990000001a8"));
        assertFalse(isVNR(null));
        // EFN passes; a changed last digit fails, as do null and, for the shared Luhn check, the
        // empty string.
        assertTrue(isEFN(EFN));
        assertFalse(isEFN("802760000000008"));
        assertFalse(isEFN(null));
        assertFalse(isValidNumberAccordingLuhn(""));
    }
}

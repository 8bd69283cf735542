/*
 * Drives the participant screens of one event through Robolectric: the list, the add form,
 * scanning, the signature screen, deletion, and the two PDF reports that are saved to Downloads
 * and opened in a viewer. Each test seeds the database through DatabaseHelper before open() walks
 * from the event list into the event's details and taps its Teilnehmer row, so the list loads the
 * seeded rows. rows() then sets what the list shows beside what is stored for VNR. started()
 * drains the queue of started activities, so each check sees only intents started since the one
 * before. PDF checks read the saved file back with PDFBox.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerAnlegenFragment;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerModel;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerlisteFragment;
import de.solrera.fobi.domain.unterschrift.DrawingView;
import de.solrera.fobi.domain.unterschrift.UnterschriftActivity;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungModelDB;
import de.solrera.fobi.util.EmailValidator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TeilnehmerTest extends AppTest {
    /**
     * VNR is the valid event number of VeranstaltungenTest. PDF_VNR is used only by the two tests
     * that read a PDF's text back; StandInServer keeps posted participants per event number, so a
     * number no other test posts under keeps the count in the list PDF at exactly the two seeded
     * here.
     */
    static final String VNR = VeranstaltungenTest.VALID, PDF_VNR = "2760801234000008881";
    /**
     * EFN1 and EFN2 pass the EFN check; BAD_EFN differs from EFN1 only in its last digit and is
     * refused as invalid by both the form and the list scan.
     */
    static final String EFN1 = "802760000000017", EFN2 = "802760000000025", BAD_EFN = "802760000000018";
    /**
     * Compared with the component class name of started intents to pick out signature screens.
     */
    static final String SIGN = UnterschriftActivity.class.getName();
    /**
     * View ids in the order EFN, name, e-mail; texts() joins their texts with "|" in this order,
     * so a row reads "efn|name|email" and an empty e-mail leaves a trailing bar.
     */
    static final int[] ROW = {R.id.textViewEfn, R.id.textViewName, R.id.textViewEmail};
    static final int[] FORM = {R.id.editTextEfn, R.id.editTextName, R.id.editTextEmail};

    /**
     * A fresh helper on each call; the tests keep no database object between steps.
     */
    private DatabaseHelper db() {
        return new DatabaseHelper(activity);
    }

    /**
     * Fills every field the two PDFs print; pdfJobsSayWhatIsMissing stores it again with empty
     * Basispunkte to get the notice dialog instead of a PDF.
     */
    private static VeranstaltungModelDB event(String vnr) {
        return new VeranstaltungModelDB(vnr, "geheim1", "k@x.de", "Kurs", "12.03.2024 09:00")
                .setEnde("12.03.2024 17:00").setOrt("Mainz").setBasispunkte("8").setLeiter("Dr. Weiß");
    }

    /** Starts the app with the event and participants (efn, name, e-mail each); opens its Teilnehmer row. */
    private ListView open(String vnr, String... participants) {
        // The event and participants are inserted after start() but before navigating, so the
        // lists opened below load them.
        start();
        db().insertVeranstaltung(event(vnr));
        // Participants come in triples, so the varargs length must be a multiple of three for
        // participants[i + 1] and [i + 2] to exist.
        for (int i = 0; i < participants.length; i += 3) {
            db().insertTeilnehmer(new TeilnehmerModel(vnr, participants[i], participants[i + 1], participants[i + 2]));
        }
        // This navigation item shows the event list, as VeranstaltungenTest asserts; row 0 is the
        // event just stored, the only one open() adds.
        navigate(R.id.navigation_item_3);
        clickRow(find(R.id.listView), 0);
        settle();
        // Row 2 of the details list is the Teilnehmer row, after "VNR / Passwort" and "Thema", in
        // the order VeranstaltungenTest's details test lists them.
        clickRow(find(R.id.listViewVeranstaltungsDetails), 2);
        settle();
        assertTrue(active() instanceof TeilnehmerlisteFragment);
        return find(R.id.listViewTeilnehmer);
    }

    private void openForm(String vnr, String... participants) {
        // Opens the list as open() does, then the add form from the list's button.
        open(vnr, participants);
        click(R.id.buttonTeilnehmerAnlegen);
        settle();
        assertTrue(active() instanceof TeilnehmerAnlegenFragment);
    }

    /** The shown rows, "/", the stored rows. */
    private String rows() {
        // Each shown row is built from the adapter with no view to reuse. The stored part reads
        // only participants of VNR, so it stays empty for PDF_VNR. Example: one participant E, N
        // without e-mail, shown and stored, gives "E|N|, /, E|N|".
        ListView list = find(R.id.listViewTeilnehmer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), ROW));
        rows.add("/");
        for (TeilnehmerModel t : db().loadTeilnehmerByVnr(VNR)) rows.add(t.getEfn() + "|" + t.getName() + "|" + t.getEmail());
        return String.join(", ", rows);
    }

    private void fill(String... values) {
        // Sets the first values.length fields in FORM order; fields beyond the values given keep
        // their text.
        for (int i = 0; i < values.length; i++) this.<EditText>find(FORM[i]).setText(values[i]);
    }

    /** The activities the app started since the last look, of this class or action. */
    private static List<Intent> started(String what) {
        // Takes every intent off the queue, also dropping those that do not match, so a later
        // call, whatever it looks for, sees only intents started after this one. Since && binds
        // tighter than ||, an intent matches either by its action or, when it has a component, by
        // that class name.
        List<Intent> found = new ArrayList<>();
        for (Intent i; (i = nextStartedActivity()) != null; ) {
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) found.add(i);
        }
        return found;
    }

    /** The EFNs of the signature screens started since the last look. */
    private static String signatureScreens() {
        // Gives e.g. "[802760000000017]" for one screen and "[]" for none, each entry being the
        // EFN extra the screen was started with.
        return started(SIGN).stream().map(i -> i.getStringExtra("EFN")).toList().toString();
    }

    private static void assertNotice() {
        // Checks that the latest alert is showing and is the notice about events without filled-in
        // fields, then dismisses it so it no longer shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Diese Funktion ist bei Veranstaltungen ohne ausgefüllte"));
        dialog.dismiss();
    }

    /** Waits for the viewer of Downloads/name and returns the PDF's text and image count. */
    private static String viewedPdf(String name) throws Exception {
        List<Intent> viewers = new ArrayList<>();
        // waitFor repeats the lambda until addAll reports a change, that is until at least one
        // ACTION_VIEW intent was found; because started() drains the queue, intents gathered over
        // the rounds are kept in viewers.
        waitFor(() -> viewers.addAll(started(Intent.ACTION_VIEW)));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // Only the first viewer is checked: its type must be application/pdf and its data the file
        // Uri of Downloads/name.
        assertEquals("application/pdf " + Uri.fromFile(file), viewers.get(0).getType() + " " + viewers.get(0).getData());
        try (PDDocument pdf = Loader.loadPDF(file)) {
            int images = 0;
            // Counts the XObject names in the resources of every page; the expected texts give the
            // result after the text as "images: n".
            for (var page : pdf.getPages()) for (var image : page.getResources().getXObjectNames()) images++;
            return new PDFTextStripper().getText(pdf) + "images: " + images;
        }
    }

    private static void grantStorage() {
        // Grants the permission on the application's shadow; without it, asking for the list PDF
        // first requests the permission, as
        // teilnehmerlisteWaitsForTheStoragePermissionAndOpensNoFailedDownload shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listShowsParticipantsInOrderAddedWithMailIconOnlyForAnEmail() {
        // EFN2 is stored before EFN1 and shown first, so the list keeps insertion order, not EFN
        // order.
        ListView list = open(VNR, EFN2, "Dr. Anna Berg", "a.berg@x.de", EFN1, "Bernd Kuhn", "");
        // startsWith stops at "/", so the stored part is left unchecked here.
        assertTrue(rows().startsWith(EFN2 + "|Dr. Anna Berg|a.berg@x.de, " + EFN1 + "|Bernd Kuhn|, /"));
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 has an e-mail, so its icon is visible; this same view object is then handed back
        // for row 1.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewEmail).getVisibility());
        // a recycled row loses the icon of its earlier participant
        assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.imageViewEmail).getVisibility());
    }

    @Test
    public void addTakesTheScannedCodeSavesEmptiesFormOpensSignatureAndUpdatesList() {
        openForm(VNR);
        click(R.id.buttonEfnScannen);
        // The scanned code carries EFN, name and e-mail separated by "#;#" and fills the three
        // fields in that order.
        scan(EFN1 + "#;#Dr. Anna Berg#;#a.berg@x.de");
        assertEquals(EFN1 + "|Dr. Anna Berg|a.berg@x.de", texts(active().getView(), FORM));
        click(R.id.buttonTeilnehmerAnlegenSpeichern);
        assertEquals("Teilnehmer erfolgreich gespeichert!", ShadowToast.getTextOfLatestToast());
        // After saving, all three fields are empty again ("||"), and exactly one signature screen
        // was started, for the saved EFN.
        assertEquals("||", texts(active().getView(), FORM));
        assertEquals("[" + EFN1 + "]", signatureScreens());
        back();
        assertTrue(active() instanceof TeilnehmerlisteFragment);
        String row = EFN1 + "|Dr. Anna Berg|a.berg@x.de";
        // One row, both shown and stored.
        assertEquals(row + ", /, " + row, rows());
    }

    @Test
    public void addRejectsMissingInvalidOrKnownEfnAndBadEmailAndHonoursSwitches() {
        // EFN1 already belongs to this event; EFN2 is then stored only under OTHER, directly in
        // the database while the form is open.
        openForm(VNR, EFN1, "Alt", "");
        db().insertTeilnehmer(new TeilnehmerModel(VeranstaltungenTest.OTHER, EFN2, "Anderswo", ""));
        clickMenu(R.id.menuItemScannen);
        // A cancelled scan (null) gives only a toast.
        scan(null);
        assertEquals("Kein Barcode gescannt!", ShadowToast.getTextOfLatestToast());
        // The toasts show the order of checks: a missing EFN, then an invalid one, then one
        // already in this event, and only then the e-mail. Only the EFN2 case types the bad
        // address "n@x", so the first three fail on the EFN alone, while EFN2, known only under
        // OTHER, gets past the duplicate check.
        String[][] cases = {{"", "EFN fehlt."}, {BAD_EFN, "Ungültige EFN"}, {EFN1, "EFN existiert bereits."}, {EFN2, "E-Mail ist ungültig"}};
        for (String[] c : cases) {
            fill(c[0], "Neu", c[0].equals(EFN2) ? "n@x" : "");
            click(R.id.buttonTeilnehmerAnlegenSpeichern);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // e-mail switch off: saved without e-mail; an EFN known only in another event is new here
        this.<Switch>find(R.id.switchEmail).setChecked(false);
        // A valid address is typed, but the row is stored without it because the e-mail switch is
        // off.
        fill(EFN2, "Ohne Mail", "o.mail@x.de");
        click(R.id.buttonTeilnehmerAnlegenSpeichern);
        // no-EFN switch: saved without EFN
        this.<Switch>find(R.id.switchEfn).setChecked(true);
        // The e-mail switch is still off here.
        fill("", "Gast", "");
        click(R.id.buttonTeilnehmerAnlegenSpeichern);
        back();
        String rows = EFN1 + "|Alt|, " + EFN2 + "|Ohne Mail|, |Gast|";
        // Comparing the whole string shows the four refused saves stored nothing: both lists hold
        // exactly the old row and the two new ones, in order.
        assertEquals(rows + ", /, " + rows, rows());
    }

    @Test
    public void signatureIsSavedAsPngOfTheViewWhenTheScreenIsLeft() throws Exception {
        // With no participants, the EFN scanned from the list menu is added and opens the
        // signature screen; its intent is taken from the queue to build the screen under test.
        open(VNR);
        clickMenu(R.id.menuItemScannen);
        scan(EFN1);
        Intent intent = started(SIGN).get(0);
        ActivityController<UnterschriftActivity> screen = Robolectric.buildActivity(UnterschriftActivity.class, intent).setup();
        DrawingView view = screen.get().findViewById(R.id.drawingView);
        // With ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2, the touch goes down at (10, 20),
        // moves to (110, 40) and lifts at (60, 30); the view must consume each event.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 50 * action, 20 + 10 * action, 0)));
        }
        screen.get().findViewById(R.id.button).performClick();
        assertTrue(screen.get().isFinishing());
        // The PNG is read only after pause and stop, when the test name says the signature is
        // saved; it lies in filesDir as EFN1 + ".png".
        screen.pause().stop();
        BufferedImage png = ImageIO.read(new File(activity.getFilesDir(), EFN1 + ".png"));
        // Requiring sizes above 1 keeps a degenerate view from matching a degenerate image.
        assertTrue(view.getWidth() > 1 && view.getHeight() > 1);
        assertEquals(view.getWidth() + "x" + view.getHeight(), png.getWidth() + "x" + png.getHeight());
    }

    @Test
    public void scanInTheListAddsANewValidEfnOnly() {
        open(VNR, EFN1, "Alt", "");
        // The first scan spells EFN2 in groups with spaces and is still taken as EFN2; the known
        // EFN1 and the invalid BAD_EFN are refused.
        String[][] scans = {{"8027 6000 0000 025", "Teilnehmer: " + EFN2 + " gescannt."}, {EFN1, "Teilnehmer existiert bereits!"},
                {BAD_EFN, "Kein Teilnehmer gescannt! EFN ist ungültig."}};
        for (String[] s : scans) {
            clickMenu(R.id.menuItemScannen);
            scan(s[0]);
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
        }
        // Only the accepted scan started a signature screen, and its new row has an empty name and
        // e-mail.
        assertEquals("[" + EFN2 + "]", signatureScreens());
        assertTrue(rows().startsWith(EFN1 + "|Alt|, " + EFN2 + "||, /"));
    }

    @Test
    public void deleteRemovesTheParticipantFromListAndDatabase() {
        ListView list = open(VNR, EFN1, "Alt", "", EFN2, "Bleibt", "b@x.de");
        // Deletes row 0, EFN1, through its context menu.
        contextMenu(list, 0, R.id.menu_delete);
        assertEquals("Teilnehmer gelöscht!", ShadowToast.getTextOfLatestToast());
        assertEquals(EFN2 + "|Bleibt|b@x.de, /, " + EFN2 + "|Bleibt|b@x.de", rows());
    }

    @Test
    public void teilnehmerlistePostsEveryParticipantWithSignatureAndOpensThePdf() throws Exception {
        grantStorage();
        open(PDF_VNR, EFN1, "Dr. Anna Berg", "", EFN2, "Bernd Kuhn", "b@x.de");
        // A 60 x 20 PNG is stored as the signature of EFN1 only, so the list PDF holds one image
        // and EFN2's line has none.
        ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", new File(activity.getFilesDir(), EFN1 + ".png"));
        clickMenu(R.id.teilnehmerliste);
        // "Teilnehmer: 2" and the two lines show that every stored participant went into the list,
        // in list order, together with the event fields from event().
        assertEquals("Teilnehmerliste\nVNR: " + PDF_VNR + "\nThema: Kurs\nBeginn: 12.03.2024 09:00\nEnde: 12.03.2024 17:00\nOrt: Mainz\n"
                + "Leiter: Dr. Weiß\nTeilnehmer: 2\nEFN: " + EFN1 + "   Name: Dr. Anna Berg\nEFN: " + EFN2 + "   Name: Bernd Kuhn\nimages: 1",
                viewedPdf("Teilnehmerliste-" + PDF_VNR + ".pdf"));
    }

    @Test
    public void teilnahmebescheinigungNeedsNameAndEmailAndHoldsTheValues() throws Exception {
        grantStorage();
        ListView list = open(PDF_VNR, EFN1, "Dr. Anna Berg", "", EFN2, "Bernd Kuhn", "b@x.de");
        // Row 0 has no e-mail, so only the notice appears; row 1 has one and gets the certificate,
        // with "Punkte: 8" taken from Basispunkte and no image.
        contextMenu(list, 0, R.id.menu_teilnahmebescheinigung);
        assertNotice();
        contextMenu(list, 1, R.id.menu_teilnahmebescheinigung);
        assertEquals("Teilnahmebescheinigung\nName: Bernd Kuhn\nEFN: " + EFN2 + "\nVNR: " + PDF_VNR + "\nThema: Kurs\nBeginn: 12.03.2024 09:00\n"
                + "Ende: 12.03.2024 17:00\nOrt: Mainz\nPunkte: 8\nLeiter: Dr. Weiß\nimages: 0",
                viewedPdf("Teilnahmebescheinigung-" + PDF_VNR + ".pdf"));
    }

    @Test
    public void teilnehmerlisteWaitsForTheStoragePermissionAndOpensNoFailedDownload() {
        open(VNR, EFN1, "Dr. Anna Berg", "");
        clickMenu(R.id.teilnehmerliste);
        // Without the permission, the first click only shows a toast and requests
        // WRITE_EXTERNAL_STORAGE.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Teilnehmerliste-" + VNR + ".pdf");
        assertTrue(pdf.mkdir()); // a folder where the file belongs: writing fails
        clickMenu(R.id.teilnehmerliste);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // delete() succeeds only on an empty folder, so this also shows that nothing was written
        // into it.
        assertTrue(pdf.delete());
        assertEquals("Die PDF-Datei konnte nicht gespeichert werden.", ShadowToast.getTextOfLatestToast());
        // The failed save started no viewer.
        assertTrue(started(Intent.ACTION_VIEW).isEmpty());
    }

    @Test
    public void pdfJobsOpenNothingOnceTheListWasLeft() {
        grantStorage();
        ListView list = open(VNR, EFN2, "Bernd Kuhn", "b@x.de");
        // The held tasks are taken before the two jobs start, and they are run by hand only after
        // back().
        List<Runnable> tasks = heldTasks();
        contextMenu(list, 0, R.id.menu_teilnahmebescheinigung);
        clickMenu(R.id.teilnehmerliste);
        back(); // the user leaves before the PDFs are fetched
        tasks.forEach(Runnable::run);
        idle();
        // The list PDF is still written to Downloads, but no viewer is opened for either job.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Teilnehmerliste-" + VNR + ".pdf").exists());
        assertTrue(started(Intent.ACTION_VIEW).isEmpty());
    }

    @Test
    public void pdfJobsSayWhatIsMissing() {
        grantStorage();
        ListView list = open(VNR, EFN1, "Dr. Anna Berg", "a@x.de");
        // From here on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves, so opening the viewer fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenu(R.id.teilnehmerliste);
        contextMenu(list, 0, R.id.menu_teilnahmebescheinigung);
        // Both jobs end with a toast; the latest one carries the viewer message.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No Application available to view PDF", ShadowToast.getTextOfLatestToast());
        // With Basispunkte emptied, the list PDF shows the notice instead of a file.
        db().updateVeranstaltung(event(VNR).setBasispunkte(""));
        clickMenu(R.id.teilnehmerliste);
        assertNotice();
        contextMenu(list, 0, R.id.menu_delete);
        // After the only participant is deleted, the list PDF is refused with a toast, although
        // Basispunkte is still empty.
        clickMenu(R.id.teilnehmerliste);
        assertEquals("Kein Teilnehmer vorhanden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailRule() {
        // Accepted: plus tags, underscores, apostrophes, upper case and hyphens in the domain.
        // Refused: a missing or one-letter top-level part, a space, a doubled @, an empty local
        // part or domain label, a dot at the start or end of the local part, and doubled dots in
        // either part.
        EmailValidator v = new EmailValidator();
        for (String ok : new String[] {"a.berg@x.de", "A_B+tag@sub.x-y.COM", "o'brien@x.ie"}) assertTrue(ok, v.validate(ok));
        for (String bad : new String[] {"a@x", "a@x.d", "a b@x.de", "a@@x.de", "@x.de", "a@.de", ".a@x.de", "a..b@x.de", "a.@x.de", "a@x..de"}) {
            assertFalse(bad, v.validate(bad));
        }
    }
}

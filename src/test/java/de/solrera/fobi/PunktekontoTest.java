/*
 * Exercises the points-account screens through the app's UI: unlocking by scanning an access code,
 * then showing, filtering, paging and leaving the account. Most tests reach the account through
 * openAccount, which writes a code and a fixed period into the app's shared preferences before
 * navigating, so the server answers with known rows and totals. reopen and loaded then navigate
 * and wait until the progress dialog has closed and the list holds the expected row count. row
 * turns one adapter row into a pipe-joined string with a leading star marker; stars and requests
 * count marked rows and shown progress dialogs for the first-view and paging checks.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.solrera.fobi.domain.info.InfoFragment;
import de.solrera.fobi.domain.punktekonto.PunktekontoFragment;
import de.solrera.fobi.domain.punktekonto.PunktekontoFreischaltenFragment;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PunktekontoTest extends AppTest {
    /**
     * Two access codes used as raw preference values or scan input: BAYERN drives the scan flow,
     * HESSEN the account views.
     */
    static final String HESSEN = "2760601234567890", BAYERN = "2760901111222233";
    /**
     * Row view ids in the order row joins them; the points column comes last, so row appends no
     * separator after it.
     */
    static final int[] ROW = {R.id.textViewDatum, R.id.textViewTitel, R.id.textViewOrt, R.id.textViewPunkte};

    /**
     * The same preferences file the app's SharedPreferencesManager uses, read directly so tests
     * can check or plant raw keys such as Token.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences(SharedPreferencesManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Opens the unlock screen and waits for the server's chambers. */
    private ListView openUnlock() {
        start();
        navigate(R.id.navigation_item_4);
        assertTrue(active() instanceof PunktekontoFreischaltenFragment);
        ListView chambers = find(R.id.listViewKammern);
        // The adapter is only set once the chambers have arrived; 8 is the count the server
        // delivers, and the unlock test reads position 7 as the last entry.
        waitFor(() -> chambers.getAdapter() != null && chambers.getAdapter().getCount() == 8);
        return chambers;
    }

    /** Starts the app with this access code and a fixed period stored and opens the account; waits for the first page. */
    private ListView openAccount(String token, int rows) {
        start();
        SharedPreferencesManager stored = new SharedPreferencesManager(activity);
        // A fixed period replaces the default of five years up to today, so the rows and totals
        // the tests expect do not depend on the day the test runs.
        stored.setPunktekontoDatumVon(Date.valueOf("2021-12-17"));
        stored.setPunktekontoDatumBis(Date.valueOf("2026-12-17"));
        // commit writes synchronously, so the code is stored before the navigation below reads it.
        prefs().edit().putString("Token", token).commit();
        return reopen(rows);
    }

    private ListView reopen(int rows) {
        // With a stored code this drawer item opens the account, not the unlock screen, which the
        // assertion below checks.
        navigate(R.id.navigation_item_4);
        assertTrue(active() instanceof PunktekontoFragment);
        return loaded(rows);
    }

    private ListView loaded(int rows) {
        ListView list = find(R.id.listViewDetails);
        // Both conditions are needed: the dialog closes when a request ends, and the row count
        // tells the awaited result apart from rows left by an earlier request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getCount() == rows);
        return list;
    }

    private String text(int viewId) {
        return this.<TextView>find(viewId).getText().toString();
    }

    /** A row as "date|title|place|points", with "*" ahead when it carries the star. */
    private static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh view, so each call reflects the
        // current data rather than a recycled row.
        View view = list.getAdapter().getView(position, null, list);
        // The star counts as present whenever the image view holds any drawable; e.g. a first-seen
        // entry yields "*25.11.2026|Kardiologie-Update|Frankfurt am Main|8 Punkte".
        StringBuilder s = new StringBuilder(((ImageView) view.findViewById(R.id.imageViewStar)).getDrawable() != null ? "*" : "");
        for (int id : ROW) s.append(((TextView) view.findViewById(id)).getText()).append(id == R.id.textViewPunkte ? "" : "|");
        return s.toString();
    }

    private static int stars(ListView list) {
        int n = 0;
        // Adds one for each row whose string starts with the star marker.
        for (int i = 0; i < list.getAdapter().getCount(); i++) n += row(list, i).startsWith("*") ? 1 : 0;
        return n;
    }

    /** The account requests made so far: each shows its progress dialog. */
    private static long requests() {
        // Counts ProgressDialog instances among every dialog shown during the test, so it also
        // counts dialogs that have since closed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    /** A swipe to the end of the list: the touch scroll first, then the list's own layout reports the scroll. */
    private void swipeToEnd(ListView list) {
        // The scroll listener is taken from the list's shadow and called directly, because no real
        // touch reaches the list under Robolectric.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Selecting the last position brings it into view; with 10 rows that is position 9.
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
    }

    @Test
    public void unlockScreenShowsTheStepAndTheActiveChambers() {
        ListView chambers = openUnlock();
        assertEquals("Punktekonto", activity.getTitle().toString());
        ListView steps = find(R.id.listViewSchritte);
        assertEquals("Scannen Sie Ihren Zugangscode (nicht die EFN) ein.\nDiesen erhalten Sie von Ihrer Ärztekammer", steps.getItemAtPosition(0));
        assertEquals("Ärztekammer Hamburg", chambers.getItemAtPosition(0));
        assertEquals("Sächsische Landesärztekammer", chambers.getItemAtPosition(7));
    }

    @Test
    public void scannedAccessCodeIsStoredAndOpensTheAccount() {
        openUnlock();
        click(R.id.buttonScannen);
        scan(BAYERN);
        // The scanned code is checked by a request; only after it succeeds does the unlock screen
        // give way to the account.
        waitFor(() -> active() instanceof PunktekontoFragment);
        assertEquals("Token gespeichert.", ShadowToast.getTextOfLatestToast());
        assertEquals(BAYERN, prefs().getString("Token", null));
        // a first opening shows the default period
        assertEquals(String.format("%1$td.%1$tm.%1$tY", LocalDate.now().minusYears(5)), text(R.id.textViewDatumVon));
        assertEquals(String.format("%1$td.%1$tm.%1$tY", LocalDate.now()), text(R.id.textViewDatumBis));
        // The account's first request must finish before navigating again.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        navigate(R.id.navigation_item_4); // the stored code opens the account
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Searches every log message of the test for the scanned code in clear text.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(BAYERN)));
    }

    @Test
    public void unknownCodeEfnAndCancelledScanStoreNothing() {
        openUnlock();
        click(R.id.buttonScannen);
        // The server does not know this code, so the app shows the invalid-token toast and stores
        // nothing.
        scan("2760609999999999");
        waitFor(() -> "Ungültiger Token!".equals(ShadowToast.getTextOfLatestToast()));

        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.buttonScannen);
        // The app treats this input as an EFN and answers with a toast before any request; the
        // dialog check below proves no new dialog appeared.
        scan("802760000000009");
        assertEquals("Der Zugangscode ist nicht Ihre EFN. Bitte scannen Sie den Zugangscode zur Freischaltung des Punktekontos.",
                ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog()); // no "Token prüfen ..." request

        click(R.id.buttonScannen);
        // A null scan result stands for a cancelled scan.
        scan(null);
        assertEquals("Kein Barcode gescannt!", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        // None of the three attempts left a code behind, and the unlock screen stays active.
        assertNull(prefs().getString("Token", null));
        assertTrue(active() instanceof PunktekontoFreischaltenFragment);
    }

    @Test
    public void accountShowsLogoTotalAndEntriesWithStarsOnlyTheFirstTime() {
        ListView list = openAccount(HESSEN, 10);
        assertEquals("Punktekonto", activity.getTitle().toString());
        // getCreatedFromResId reveals which resource the drawable was built from, so the logo is
        // checked by id rather than by pixels.
        assertEquals(R.mipmap.ic_punktekonto_logo_laekh, shadowOf(this.<ImageView>find(R.id.imageViewLogo).getDrawable()).getCreatedFromResId());
        assertEquals("85 Punkte", text(R.id.textViewPunkte));
        assertEquals("*25.11.2026|Kardiologie-Update|Frankfurt am Main|8 Punkte", row(list, 0));
        assertEquals("*06.07.2024|Schmerztherapie|Kassel|5 Punkte", row(list, 9));
        // On the first display every one of the 10 rows carries the star.
        assertEquals(10, stars(list));

        closeDrawer();
        // Holding the first fragment lets the test prove that reopening builds a new one.
        PunktekontoFragment first = active();
        list = reopen(10);
        assertTrue(active() != first);
        assertEquals("25.11.2026|Kardiologie-Update|Frankfurt am Main|8 Punkte", row(list, 0));
        // The reopened account shows the same entries without stars: they were remembered as seen,
        // stored under the key punktekontoHashValues that logging out removes.
        assertEquals(0, stars(list));
    }

    @Test
    public void pickedDatesAreStoredShownAndReloadTheList() {
        openAccount(HESSEN, 10);
        // Android date pickers count months from 0, so 2025, 0, 1 means the first of January and
        // shows as 01.01.2025.
        pickDate(R.id.textViewDatumBis, 2025, 0, 1);
        assertEquals("01.01.2025", text(R.id.textViewDatumBis));
        // The shorter period leaves 6 rows totalling 28 points.
        ListView list = loaded(6);
        assertEquals("28 Punkte", text(R.id.textViewPunkte));
        assertEquals("23.11.2024|Kardiologie kompakt|Wiesbaden|7 Punkte", row(list, 0));

        pickDate(R.id.textViewDatumVon, 2019, 0, 1);
        assertEquals("01.01.2019", text(R.id.textViewDatumVon));
        // Moving the start back adds one older entry: 7 rows, and 28 + 9 = 37 points.
        loaded(7);
        assertEquals("37 Punkte", text(R.id.textViewPunkte));
        assertEquals("*04.05.2019|Sportkardiologie|Bad Nauheim|9 Punkte", row(list, 6)); // only the entry not seen before
        assertEquals(1, stars(list));
        // A new manager reads the picked dates back from storage, proving they were persisted and
        // not only shown.
        SharedPreferencesManager stored = new SharedPreferencesManager(activity);
        // %tF formats a date as year-month-day with dashes.
        assertEquals("2019-01-01", String.format("%tF", stored.getPunktekontoDatumVon()));
        assertEquals("2025-01-01", String.format("%tF", stored.getPunktekontoDatumBis()));
    }

    @Test
    public void filterSetsTheTermAndReloads() {
        openAccount(HESSEN, 10);
        click(R.id.textViewFilter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Gießen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work queued by the button click before the label is read.
        idle();
        assertEquals("Filter: Gießen", text(R.id.textViewFilter));
        // The filter leaves 2 rows, 2 + 4 = 6 points.
        ListView list = loaded(2);
        assertEquals("6 Punkte", text(R.id.textViewPunkte));
        assertEquals("11.03.2026|Qualitätszirkel Allgemeinmedizin|Gießen|2 Punkte", row(list, 0));
        assertEquals("*02.12.2023|Ethik in der Medizin|Gießen|4 Punkte", row(list, 1)); // on page 2 before: not seen yet
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAnEmptyOne() {
        ListView list = openAccount(HESSEN, 10);
        swipeToEnd(list);
        // The second page adds 4 rows to the first 10, giving 14.
        loaded(14);
        assertEquals("*11.02.2023|Dermatologie am Nachmittag|Frankfurt am Main|3 Punkte", row(list, 13));

        swipeToEnd(list); // startRow 15: an empty page ends paging
        // Three requests: the first page, the second page and the empty third page that ends
        // paging.
        waitFor(() -> requests() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        swipeToEnd(list);
        // A further swipe after the empty page sends no request and adds no rows.
        assertEquals(3, requests());
        assertEquals(14, list.getAdapter().getCount());
    }

    @Test
    public void abmeldenRemovesCodePeriodAndSeenEntriesAndOpensUnlock() {
        openAccount(HESSEN, 10);
        SharedPreferencesManager stored = new SharedPreferencesManager(activity);
        // An EFN is stored first to show that logging out keeps it while removing the account
        // data.
        stored.setEfn("802761234567890");
        // Viewing the account stored the seen entries, so their removal below is meaningful.
        assertTrue(prefs().contains("punktekontoHashValues"));
        clickMenu(R.id.menuItemAbmelden);
        settle();
        assertTrue(active() instanceof PunktekontoFreischaltenFragment);
        for (String key : new String[] {"Token", "punktekontoDatumVon", "punktekontoDatumBis", "punktekontoHashValues"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertEquals("802761234567890", stored.getEfn());
    }

    @Test
    public void storedCodeWithoutNetworkKeepsTheDrawerOpen() {
        start();
        prefs().edit().putString("Token", HESSEN).commit();
        // The code is already stored; the connection is removed before the account would be
        // opened.
        offline();
        navigate(R.id.navigation_item_4);
        assertEquals("Kein Internet verfügbar.", ShadowToast.getTextOfLatestToast());
        // Without a network the account is not opened: the info screen stays active with the
        // drawer open.
        assertTrue(drawerOpen());
        assertTrue(active() instanceof InfoFragment);
    }
}

/*
 * Tests the event search: the form and the query URL it builds, the result list with its stars and
 * paging, the detail page and the map. @Before clears the static chamber list and opens the form,
 * then waits for the event count text and for the chamber list the form loads when it opens.
 * search() clicks Search and returns the result list once the result fragment has a view;
 * scrollToEnd drives paging, where 50 rows form a full page and a shorter page ends it.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.solrera.fobi.domain.suche.FobiSucheFragment;
import de.solrera.fobi.domain.suche.FobiSucheResultFragment;
import de.solrera.fobi.domain.suche.KarteActivity;
import de.solrera.fobi.domain.suche.VeranstaltungModelSuche;
import de.solrera.fobi.util.ImprovedWebViewFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SucheTest extends AppTest {

    @Before
    public void openForm() {
        FobiSucheFragment.activeAerztekammern = null; // a fresh app process has not loaded the active chambers yet
        start();
        navigate(R.id.navigation_item_2);
        // the form loads the event count and the active chambers when it opens
        waitFor(() -> text(R.id.textViewAktAnzVer).startsWith("Aktuell") && FobiSucheFragment.activeAerztekammern != null);
    }

    @Test
    public void formShowsTheServersEventCount() {
        assertTrue(active() instanceof FobiSucheFragment);
        assertEquals("Fortbildungssuche", activity.getTitle().toString());
        assertEquals("Aktuell 67 Veranstaltungen", text(R.id.textViewAktAnzVer));
    }

    @Test
    public void searchSendsEveryFieldAndOpensTheResults() {
        this.<EditText>find(R.id.editTextSuchbegriff).setText("kardiologie");
        this.<EditText>find(R.id.editTextOrt).setText("Saarbrücken");
        this.<Spinner>find(R.id.spinnerUmkreis).setSelection(1); // 10 Km
        this.<Spinner>find(R.id.spinnerKategorie).setSelection(4); // D - Fortbildung in Printmedien
        // Months count from 0, so 3 is April and 5 is June, which shows as 01.04.2027 and
        // 30.06.2027.
        pickDate(R.id.editTextDatumVon, 2027, 3, 1);
        pickDate(R.id.editTextDatumBis, 2027, 5, 30);
        assertEquals("01.04.2027", text(R.id.editTextDatumVon));
        assertEquals("30.06.2027", text(R.id.editTextDatumBis));

        ListView list = search();
        assertEquals("Fortbildungssuche", activity.getTitle().toString());
        // The result fragment receives the whole query URL as its "url" argument.
        String url = active().getArguments().getString("url");
        // Saarbrücken is URL-encoded as UTF-8, so ü becomes %C3%BC; the value after client= is not
        // checked.
        assertTrue(url, url.startsWith(Constants.urlFobiSuche() + "&suchbegriff=kardiologie&ort=Saarbr%C3%BCcken"
                + "&umkreis=10&kategorie=D&von=2027-04-01&bis=2027-06-30&client="));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Interventionelle Kardiologie", rowText(list, 0, R.id.textViewTitel));
        assertEquals("Saarbrücken", rowText(list, 0, R.id.textViewOrt));
    }

    @Test
    public void noHitShowsSnackbarAndClearedFormSearchesEverything() {
        this.<EditText>find(R.id.editTextSuchbegriff).setText("Zahnmedizin");
        this.<Spinner>find(R.id.spinnerKategorie).setSelection(2);
        pickDate(R.id.editTextDatumVon, 2027, 0, 1);
        click(R.id.buttonSuchen);
        // No hit keeps the form open and reports through a snackbar, so the test waits for its
        // text view.
        waitFor(() -> shown(activity.findViewById(com.google.android.material.R.id.snackbar_text)));
        assertEquals("Keine Veranstaltung gefunden.", snackbar());
        assertTrue(active() instanceof FobiSucheFragment);

        click(R.id.buttonFelderLeeren);
        assertEquals("", text(R.id.editTextSuchbegriff));
        assertEquals("", text(R.id.editTextDatumVon));
        assertEquals(0, this.<Spinner>find(R.id.spinnerKategorie).getSelectedItemPosition());
        assertEquals(50, search().getAdapter().getCount()); // first page of all 67 events
        String url = active().getArguments().getString("url");
        // Cleared date fields add no von or bis parameter to the URL.
        assertFalse(url, url.contains("&von=") || url.contains("&bis="));
    }

    @Test
    public void resultsOpenOnTheMainThreadOnly() throws Exception {
        // Tasks are collected in this list instead of running, so the test decides on which thread
        // the search runs.
        List<Runnable> tasks = heldTasks();
        this.<EditText>find(R.id.editTextSuchbegriff).setText("Kardiologie");
        click(R.id.buttonSuchen);
        // The first held task after the click is run on a separate thread to deliver the result
        // off the main thread.
        Thread worker = new Thread(tasks.get(0));
        worker.start();
        worker.join();
        // The result fragment is not opened from the worker thread; it appears only after idle
        // runs the main looper.
        assertTrue(active() instanceof FobiSucheFragment);
        idle();
        assertTrue(active() instanceof FobiSucheResultFragment);
    }

    @Test
    public void resultsOfInactiveChambersGetTheGreyStar() {
        ListView list = searchKardiologie();
        int grey = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The test takes the characters at indexes 3 to 5 of the number and treats "010" and
            // "030" as the inactive chambers.
            String chamber = ((VeranstaltungModelSuche) list.getAdapter().getItem(i)).getVnr().substring(3, 6);
            boolean inactive = chamber.equals("010") || chamber.equals("030");
            ImageView star = list.getAdapter().getView(i, null, list).findViewById(R.id.imageViewStar);
            assertEquals(chamber, inactive ? R.drawable.ic_star_outline_grey : R.drawable.ic_star_circle_blue_700,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
            grey += inactive ? 1 : 0;
        }
        // Both kinds of star must occur on the first page of 50, so the check covers both
        // branches.
        assertTrue(grey > 0 && grey < 50);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() {
        ListView list = searchKardiologie();
        assertEquals("01.10.2026", rowText(list, 0, R.id.textViewDatum));
        Dialog before = ShadowDialog.getLatestDialog();
        scrollToEnd(list);
        // A new dialog after the scroll shows that the next page was requested.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        // The second page adds 5 rows to the first 50, giving 55.
        waitFor(() -> list.getAdapter().getCount() == 55);
        assertEquals("24.07.2027", rowText(list, 54, R.id.textViewDatum));
        assertEquals("Kardiologie kompakt 3", rowText(list, 54, R.id.textViewTitel));

        Dialog afterLoad = ShadowDialog.getLatestDialog();
        scrollToEnd(list);
        assertSame(afterLoad, ShadowDialog.getLatestDialog()); // fewer than 50 arrived: no further request
        assertEquals(55, list.getAdapter().getCount());
    }

    @Test
    public void scrollingWithoutNetworkShowsToastAndTriesAgainLater() {
        ListView list = searchKardiologie();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline; the old value is kept
        // to restore it.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialog before = ShadowDialog.getLatestDialog();
        scrollToEnd(list);
        assertEquals("Keine Internet verfügbar.", ShadowToast.getTextOfLatestToast());
        // No progress dialog was shown, so no request started while offline.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(50, list.getAdapter().getCount());

        shadowOf(cm).setActiveNetworkInfo(network); // the next scroll tries again
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 55);
    }

    @Test
    public void tappingAResultOpensItsDetailPage() throws Exception {
        ListView list = searchKardiologie();
        // The number is read before the click, to compare with the detail page URL.
        String vnr = ((VeranstaltungModelSuche) list.getAdapter().getItem(2)).getVnr();
        clickRow(list, 2);
        settle();
        assertTrue(active() instanceof ImprovedWebViewFragment);
        assertEquals("Fortbildungssuche", activity.getTitle().toString());
        WebView webView = ((ImprovedWebViewFragment) active()).getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The detail URL is the base detail address followed by the event number.
        assertEquals(Constants.urlFobiSucheDetails() + vnr, url);
        // The page is fetched over HTTP to confirm it answers 200 and names the event.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains(vnr) && page.contains("Kardiologie"));
    }

    @Test
    public void karteMenuOpensTheMap() {
        clickMenu(R.id.menuItemKarte);
        Intent intent = nextStartedActivity();
        assertEquals(KarteActivity.class.getName(), intent.getComponent().getClassName());
        // The map activity is built from the recorded intent, because the intent alone starts
        // nothing.
        KarteActivity karte = Robolectric.buildActivity(KarteActivity.class, intent).setup().get();
        String url = shadowOf((WebView) karte.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.openstreetmap.org/export/embed.html?"));
    }

    private String text(int viewId) {
        return this.<TextView>find(viewId).getText().toString();
    }

    /**
     * A null convertView makes the adapter inflate a fresh row for each read.
     */
    private static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private ListView search() {
        click(R.id.buttonSuchen);
        // Waiting for a non-null view ensures the result list exists before find looks it up.
        waitFor(() -> active() instanceof FobiSucheResultFragment && active().getView() != null);
        settle();
        return find(R.id.listViewSuchanfrage);
    }

    private ListView searchKardiologie() {
        this.<EditText>find(R.id.editTextSuchbegriff).setText("Kardiologie");
        ListView list = search();
        // A search for Kardiologie fills a full first page of 50 rows, more than one page of hits.
        assertEquals(50, list.getAdapter().getCount());
        return list;
    }

    /** Scrolls so that the last row becomes visible, as the user's swipe would. */
    private void scrollToEnd(ListView list) {
        // Selecting the last position makes it visible, which is what the list's scroll handling
        // reacts to.
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
    }
}

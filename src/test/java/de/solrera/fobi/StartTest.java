/*
 * Covers the app's start and navigation: the start dialog and info list, the pages opened from
 * info rows and the drawer, export of stored data to the clipboard, the support, recommendation
 * and rating intents, Back through nested screens, and moving an EFN from a private file into
 * preferences. Each test launches the activity with start() and drives it through the AppTest
 * helpers. visibleScreens and assertScreen check that exactly one fragment is visible and that its
 * tag, the activity's mActiveFragment and the title agree.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.info.InfoFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungModelDB;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

public class StartTest extends AppTest {

    @Test
    public void appStartsWithWebDialogInfoAndOpenDrawer() {
        start();
        // The latest alert dialog right after start is the web dialog the app shows on launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fobiapp Web", shadowOf(dialog).getTitle().toString());
        assertTrue(active() instanceof InfoFragment);
        assertTrue(drawerOpen());
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        // The start screen is the one for navigation_item_5, so that drawer entry is the checked
        // one.
        assertTrue(navigationView.getMenu().findItem(R.id.navigation_item_5).isChecked());
        assertEquals("Anleitung", ((ListView) find(R.id.listView)).getItemAtPosition(0));

        // The neutral button opens the web address through an ACTION_VIEW intent and closes the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // nextStartedActivity yields the intent the activity tried to start, since no other app
        // runs under Robolectric.
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.newapp.example", intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpConceptAndImpressumShowTheirPages() {
        start();
        closeDrawer();
        clickRow(find(R.id.listView), 0);
        assertEquals("file:///android_asset/benutzer_hilfe.html", loadedUrl());
        // Back returns to the info list, so its next row can be clicked.
        back();
        clickRow(find(R.id.listView), 1);
        assertEquals("file:///android_asset/konzeption.html", loadedUrl());
        navigate(R.id.navigation_item_6);
        assertEquals("file:///android_asset/impressum.html", loadedUrl());
        assertEquals("Impressum", activity.getTitle());
    }

    @Test
    public void exportCopiesTheStoredDataAsJson() throws Exception {
        // The values are written before start, so the export reads them from storage.
        RuntimeEnvironment.getApplication().getSharedPreferences("PUNKTE_TOKEN", Context.MODE_PRIVATE).edit()
                .putString("EFN", "802761234567897").putString("Nachname", "Muster").putString("Token", "2760601234567890").commit();
        start();
        clickRow(find(R.id.listView), 2);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        JSONObject data = new JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("802761234567897", data.getString("efn"));
        assertEquals("Muster", data.getString("nachname"));
        assertEquals("2760601234567890", data.getString("zugangscode"));
        // Only the shape of zeitraumVon is checked, as year-month-day digits, not a particular
        // value.
        assertTrue(data.getString("zeitraumVon").matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("Ihre Daten wurden erfolgreich in die Zwischenablage kopiert.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shadow that holds system services belongs to the innermost ContextImpl, so all
        // ContextWrapper layers are unwrapped first.
        Context base = activity.getBaseContext();
        while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
        // Without a clipboard service the second export must report failure instead of success.
        Shadow.<ShadowContextImpl>extract(base).removeSystemService(Context.CLIPBOARD_SERVICE);
        clickRow(find(R.id.listView), 2);
        assertEquals("Ihre Daten konnten nicht in die Zwischenablage kopiert werden.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void supportRecommendationAndRatingOfferTheirApps() {
        start();
        ListView list = find(R.id.listView);
        clickRow(list, 3);
        // Support and recommendation are sent through a chooser, whose EXTRA_INTENT carries the
        // actual mail or share intent.
        Intent support = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("FobiApp Android Support", support.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message/rfc822", support.getType());
        clickRow(list, 5);
        Intent recommendation = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("App-Empfehlung FobiApp", recommendation.getStringExtra(Intent.EXTRA_SUBJECT));
        clickRow(list, 4);
        // Rating starts the store intent directly, so the data string is read from the started
        // intent itself.
        assertEquals("market://details?id=de.solrera.fobi", nextStartedActivity().getDataString());
    }

    @Test
    public void backReturnsToTheParentScreenThenOpensTheDrawerThenLeaves() {
        // A stored event gives the events list a row 0, which the nested screens below need.
        VeranstaltungModelDB event = new VeranstaltungModelDB();
        event.setVnr("2760602099000000118");
        event.setPasswort("geheim1");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertVeranstaltung(event);
        start();
        closeDrawer();
        back(); // the start screen: the drawer opens, the app stays
        assertFalse(activity.isFinishing());
        assertTrue(drawerOpen());
        closeDrawer();
        navigate(R.id.navigation_item_3);
        // Opening row 0 leads to the event details, and the menu item leads on to the participant
        // list.
        clickRow(find(R.id.listView), 0);
        clickMenu(R.id.menuItemTeilnehmerlisteAnzeigen);
        assertScreen("fragmentTeilnehmerliste", "Teilnehmerliste");
        back();
        assertScreen("fragmentVeranstaltungDetails", "Veranstaltungsdetails");
        // Back from the edit screen goes to the events list, not to the details.
        clickMenu(R.id.menuItemBearbeiten);
        back();
        assertScreen("fragmentVeranstaltungen", "Veranstaltungen");
        back();
        // Back on the events list opens the drawer and leaves exactly one visible screen.
        assertTrue(drawerOpen());
        assertEquals(1, visibleScreens().size());
        back();
        // Only a Back while the drawer is open on the top screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromTheFirstEfnFormShowsOnlyTheEfnTabs() {
        start();
        closeDrawer();
        navigate(R.id.navigation_item_1);
        assertScreen("fragmentEfnDaten", "Meine EFN Daten");
        back();
        assertScreen("fragmentEfn", "Meine EFN");
        // After Back from the first EFN form the tab layout is shown and the drawer stays closed.
        assertTrue(shown(activity.findViewById(R.id.tab_layout)));
        assertFalse(drawerOpen());
    }

    @Test
    public void eachDrawerEntrySetsItsTitle() {
        start();
        // items and titles are parallel arrays: the entry at each index must set the title at the
        // same index.
        int[] items = {R.id.navigation_item_2, R.id.navigation_item_3, R.id.navigation_item_4, R.id.navigation_item_5, R.id.navigation_item_6};
        String[] titles = {"Fortbildungssuche", "Veranstaltungen", "Punktekonto", "FobiApp", "Impressum"};
        for (int i = 0; i < items.length; i++) {
            navigate(items[i]);
            assertEquals(titles[i], activity.getTitle());
            // Each switch must leave exactly one fragment visible.
            assertEquals(1, visibleScreens().size());
        }
    }

    @Test
    public void efnMigratesAtStartWithoutAskingForStorageAndKeepsAStoredOne() throws Exception {
        writeOldEfnFile("802761234567897");
        start();
        // The EFN from the old file is moved into the preferences at start.
        assertEquals("802761234567897", new SharedPreferencesManager(activity).getEfn());
        assertNull(shadowOf(activity).getLastRequestedPermission()); // the app's own file needs no permission
        // A second file with another EFN does not overwrite the one already stored.
        writeOldEfnFile("800000000000006");
        start();
        assertEquals("802761234567897", new SharedPreferencesManager(activity).getEfn());
    }

    private void writeOldEfnFile(String efn) throws Exception {
        // openFileOutput writes into the app's private files directory, where start looks for the
        // old EFN file.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("EFN_MK.txt", Context.MODE_PRIVATE)) {
            out.write(efn.getBytes());
        }
    }

    private String loadedUrl() {
        return shadowOf((WebView) find(R.id.webView)).getLastLoadedUrl();
    }

    private List<Fragment> visibleScreens() {
        List<Fragment> screens = new ArrayList<>();
        // getFragments also returns hidden fragments, so only the visible ones are kept.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                screens.add(fragment);
            }
        }
        return screens;
    }

    private void assertScreen(String tag, String title) {
        List<Fragment> screens = visibleScreens();
        assertEquals(1, screens.size());
        assertEquals(tag, screens.get(0).getTag());
        // The activity's own record of the active fragment must match the visible one.
        assertEquals(tag, activity.mActiveFragment.getTag());
        assertEquals(title, activity.getTitle());
    }
}

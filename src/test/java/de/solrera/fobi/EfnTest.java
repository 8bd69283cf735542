/*
 * Tests the EFN screens through the UI. The first choice of drawer entry 1 in an activity opens
 * the data form, later ones the tab screen. Saving checks the EFN and e-mail, stores all five
 * fields in shared preferences and, with a network, has a background task write three images:
 * myEFN.png with the EFN as Code 128, efn2.png as a QR code of the EFN with name and e-mail, and
 * efn39.png as Code 39. Each image is decoded with ZXing and its text compared with the expected
 * content.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import de.solrera.fobi.domain.efn.BarcodeDataModel;
import de.solrera.fobi.domain.efn.BarcodeEAN39Activity;
import de.solrera.fobi.domain.efn.EfnDatenFragment;
import de.solrera.fobi.domain.efn.EfnDatenFragmentHelper;
import de.solrera.fobi.domain.efn.EfnFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class EfnTest extends AppTest {
    /**
     * EFN and BAD differ only in their last digit, so the EFN check digit is what rejects BAD.
     */
    static final String EFN = "802760012345673", EFN2 = "802760098765430", BAD = "802760012345674"; // BAD: wrong check digit
    /**
     * FULL is the QR content with details: EFN, name and e-mail joined by "#;#", with the name
     * built from title, first and last name.
     */
    static final String FULL = EFN + "#;#Dr. Jörg Müller#;#jm@praxis.example";

    /** Opens the form (first choice of "Meine EFN"), fills it and presses its button. */
    private void save(String efn, String titel, String vorname, String nachname, String email) {
        // Only the first call starts the activity; later calls fill whatever form the test has
        // opened meanwhile, such as the one reached through the floating button.
        if (activity == null) {
            start();
            navigate(R.id.navigation_item_1);
        }
        String[] values = {efn, titel, vorname, nachname, email};
        int[] ids = {R.id.editTextEfn, R.id.editTextTitel, R.id.editTextVorname, R.id.editTextNachname, R.id.editTextEmail};
        for (int i = 0; i < ids.length; i++) {
            this.<EditText>find(ids[i]).setText(values[i]);
        }
        // On the form the floating button saves; on the tab screen the same id opens the form
        // again.
        click(R.id.floatingActionButton);
    }

    private BarcodeDataModel stored() {
        return new SharedPreferencesManager(activity).getBarcodeDataPreferences();
    }

    private boolean written(String name) {
        // length() is 0 for a missing file too, so this checks at once that the file exists and
        // holds data.
        return activity.getFileStreamPath(name).length() > 0;
    }

    private static Result decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies the pixels as ARGB ints row by row with a stride of w, the layout that
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            // MultiFormatReader tries every supported format, and TRY_HARDER searches the image
            // more thoroughly; any failure to find a code gives null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Map.of(DecodeHintType.TRY_HARDER, true));
        } catch (Exception e) {
            return null;
        }
    }

    private static void assertBarcode(BarcodeFormat format, String content, Bitmap bitmap) {
        Result result = decode(bitmap);
        // Comparing the text first turns a missing barcode into an expected-versus-null failure
        // instead of a NullPointerException on the next line.
        assertEquals(content, result == null ? null : result.getText());
        assertEquals(format, result.getBarcodeFormat());
    }

    /** The text of the barcode the image view shows, null if none. */
    private String shownBarcode() {
        Bitmap bitmap = ((BitmapDrawable) this.<ImageView>find(R.id.imageViewEfnBarcode).getDrawable()).getBitmap();
        Result result = decode(bitmap);
        return result == null ? null : result.getText();
    }

    private List<String> rows() {
        ListView list = find(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListViewItemModel row = (ListViewItemModel) list.getAdapter().getItem(i);
            // Each row becomes "label: value", for example "EFN: 802760012345673".
            rows.add(row.data1 + ": " + row.data2);
        }
        return rows;
    }

    @Test
    public void firstChoiceOpensTheFormLaterOnesTheTabs() {
        start();
        navigate(R.id.navigation_item_1);
        // No data is stored yet, so this choice opens the form; the same choice again opens the
        // tabs.
        assertTrue(active() instanceof EfnDatenFragment);
        navigate(R.id.navigation_item_1);
        assertTrue(active() instanceof EfnFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertTrue(tabs.isShown());
        assertEquals(2, tabs.getTabCount());
        assertEquals("EFN", tabs.getTabAt(0).getText());
        assertEquals("EFN + Name", tabs.getTabAt(1).getText());
    }

    @Test
    public void savingStoresTheDataAndTheServersThreeBarcodes() {
        save(EFN, "Dr.", "Jörg", "Müller", "jm@praxis.example");
        BarcodeDataModel data = stored();
        // The five stored fields are joined with "|" to compare them in one assertion.
        assertEquals(EFN + "|Dr.|Jörg|Müller|jm@praxis.example",
                String.join("|", data.efn, data.titel, data.vorname, data.nachname, data.email));
        assertEquals("EFN-Barcode wird erzeugt...", snackbar());
        assertTrue(active() instanceof EfnFragment);
        assertTrue(activity.findViewById(R.id.tab_layout).isShown());
        // The images are written in the background, so waitFor runs the main looper until all
        // three files hold data.
        waitFor(() -> written("myEFN.png") && written("efn2.png") && written("efn39.png"));
        File dir = activity.getFilesDir();
        assertBarcode(BarcodeFormat.CODE_128, EFN, BitmapFactory.decodeFile(new File(dir, "myEFN.png").getPath()));
        assertBarcode(BarcodeFormat.QR_CODE, FULL, BitmapFactory.decodeFile(new File(dir, "efn2.png").getPath()));
        assertBarcode(BarcodeFormat.CODE_39, EFN, BitmapFactory.decodeFile(new File(dir, "efn39.png").getPath()));
    }

    @Test
    public void invalidEfnOrEmailShowsItsErrorAndSavesNothing() {
        start();
        navigate(R.id.navigation_item_1);
        EditText efn = find(R.id.editTextEfn);
        TextInputLayout efnLayout = find(R.id.textInputLayoutEfn), emailLayout = find(R.id.textInputLayoutEmail);
        assertTrue(efn.requestFocus());
        efn.setText(BAD);
        assertTrue(find(R.id.editTextTitel).requestFocus());
        // Leaving the EFN field checks it at once, with a message ending in "!".
        assertEquals("Keine gültige EFN!", efnLayout.getError());

        save(BAD, "", "Jörg", "Müller", "jm@praxis.example");
        // Pressing save with the bad EFN gives the message without "!", which tells the two checks
        // apart.
        assertEquals("Keine gültige EFN", efnLayout.getError());
        save(EFN, "", "Jörg", "Müller", "jm@praxis");
        assertNull(efnLayout.getError());
        // "jm@praxis" is rejected because the e-mail pattern needs a dot and at least two letters
        // at the end.
        assertEquals("Keine gültige E-Mail-Adresse", emailLayout.getError());
        assertTrue(active() instanceof EfnDatenFragment);
        // The concatenation is "" only if each field is the empty string, since a null field would
        // add "null"; so nothing was stored.
        assertEquals("", stored().efn + stored().vorname + stored().email);
    }

    @Test
    public void withoutNetworkSavesButFetchesNothing() {
        start();
        navigate(R.id.navigation_item_1);
        offline();
        AtomicInteger tasks = new AtomicInteger();
        // Tasks handed to this executor are only counted, never run, so a count of 0 proves no
        // download was started.
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.incrementAndGet());
        save(EFN, "", "Jörg", "Müller", "");
        // An empty e-mail is accepted and stored as "", which gives the trailing "|".
        assertEquals(EFN + "|Müller|", stored().efn + "|" + stored().nachname + "|" + stored().email);
        assertEquals("Kein Internet verfügbar.", snackbar());
        assertEquals(0, tasks.get());
        assertFalse(activity.getFileStreamPath("myEFN.png").exists());
        assertTrue(active() instanceof EfnFragment);
    }

    @Test
    public void tabsShowTheBarcodesAndFollowEdits() {
        save(EFN, "Dr.", "Jörg", "Müller", "jm@praxis.example");
        // The EFN tab is selected first, so its image decodes to the bare EFN.
        waitFor(() -> EFN.equals(shownBarcode()) && written("efn2.png") && written("efn39.png"));
        assertEquals(List.of("EFN: " + EFN), rows());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        assertEquals(FULL, shownBarcode());
        // The name row keeps a trailing space, while the QR content joins the same name without
        // one.
        assertEquals(List.of("EFN: " + EFN, "Name: Dr. Jörg Müller ", "E-Mail-Adresse: jm@praxis.example"), rows());

        click(R.id.floatingActionButton);
        assertTrue(active() instanceof EfnDatenFragment);
        assertEquals(EFN, this.<EditText>find(R.id.editTextEfn).getText().toString());
        assertEquals("Müller", this.<EditText>find(R.id.editTextNachname).getText().toString());
        assertEquals("jm@praxis.example", this.<EditText>find(R.id.editTextEmail).getText().toString());

        save(EFN2, "", "Anna", "Schulz", "as@praxis.example");
        assertTrue(active() instanceof EfnFragment);
        // The new data must reach the shown barcode, so the test waits for the new images.
        waitFor(() -> (EFN2 + "#;#Anna Schulz#;#as@praxis.example").equals(shownBarcode()));
        assertEquals(List.of("EFN: " + EFN2, "Name: Anna Schulz ", "E-Mail-Adresse: as@praxis.example"), rows());

        // the tab's view is made anew while its fragment lives on
        FragmentManager tab = ((EfnFragment) active()).getChildFragmentManager();
        Fragment barcode = tab.findFragmentById(R.id.efnTabContent);
        // Detaching and attaching recreate the tab fragment's view while the fragment itself lives
        // on, so the new view must load the barcode again.
        tab.beginTransaction().detach(barcode).commitNow();
        tab.beginTransaction().attach(barcode).commitNow();
        assertEquals(EFN2 + "#;#Anna Schulz#;#as@praxis.example", shownBarcode());
    }

    @Test
    public void code39MenuShowsTheCode39Barcode() {
        save(EFN, "", "Jörg", "Müller", "");
        waitFor(() -> written("efn39.png"));
        clickMenu(R.id.menuItemCode39);
        Intent intent = nextStartedActivity();
        assertEquals(BarcodeEAN39Activity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds it from that intent to check its image.
        BarcodeEAN39Activity code39 = Robolectric.buildActivity(BarcodeEAN39Activity.class, intent).setup().get();
        ImageView image = code39.findViewById(R.id.imageViewMeineEfnBarcode39);
        assertBarcode(BarcodeFormat.CODE_39, EFN, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void barcodeContentJoinsOnlyTheGivenParts() {
        Context context = RuntimeEnvironment.getApplication();
        String[][] cases = { // titel, vorname, nachname, email, content with details
                {"", "", "", "", EFN + "#;#"},
                {"", "Jörg", "", "", EFN + "#;#Jörg#;#"},
                {"Dr.", "", "Müller", "", EFN + "#;#Dr. Müller#;#"},
                {"", "", "", "jm@praxis.example", EFN + "#;##;#jm@praxis.example"},
        };
        for (String[] c : cases) {
            // commit writes synchronously, so the helper created next reads this case's values.
            context.getSharedPreferences(SharedPreferencesManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString("EFN", EFN).putString("Titel", c[0]).putString("Vorname", c[1])
                    .putString("Nachname", c[2]).putString("EMail", c[3]).commit();
            EfnDatenFragmentHelper helper = new EfnDatenFragmentHelper(context);
            // For example, "Dr." and "Müller" give the name part "Dr. Müller"; with only an e-mail
            // the name part is empty, which leaves "#;##;#" before it.
            assertEquals(c[4], helper.getBarcodeContent(true));
            // Without details the content is the bare EFN, whatever the other fields hold.
            assertEquals(EFN, helper.getBarcodeContent(false));
        }
    }
}

/*
 * Tests the document screen, reached through drawer entry 7. Each test first puts PNG files into
 * the app's private storage with storePng, then opens the screen. Typing an EFN and tapping Load
 * shows the PNG named after it, else signature.png. The PDF button checks for a network, fetches
 * the report in an AsyncTask, writes liste.pdf with the signature image embedded and opens a PDF
 * viewer, unless the screen was left by then.
 */
package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DokumentTest extends AppTest {

    @Test
    public void loadShowsTheSignatureOfTheEfnOrSignaturePngOrNothing() throws Exception {
        // The two files get different widths, so shownWidth can tell from the width alone which
        // file the screen loaded.
        storePng("802761234567897.png", 120, 40);
        storePng("signature.png", 90, 30);
        openDokument();
        assertEquals("fragmentDokument", active().getTag());
        assertEquals(120, shownWidth("802761234567897"));
        // An empty EFN falls back to signature.png, whose width is 90.
        assertEquals(90, shownWidth(""));
        // For an EFN with no PNG of its own, no image is shown and shownWidth gives -1.
        assertEquals(-1, shownWidth("800000000000006"));
    }

    @Test
    public void pdfHoldsTheServersReportAndGoesToAViewer() throws Exception {
        storePng("signature.png", 150, 50);
        openDokument();
        try (PDDocument pdf = viewedReport()) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("EFN: 12345"));
            PDResources resources = pdf.getPage(0).getResources();
            // The first XObject on page 0 is the embedded signature; its 150 by 50 size matches
            // the stored PNG pixel for pixel.
            COSName name = resources.getXObjectNames().iterator().next();
            PDImageXObject image = (PDImageXObject) resources.getXObject(name);
            assertEquals(150, image.getWidth());
            assertEquals(50, image.getHeight());
        }
    }

    @Test
    public void pdfWithoutSignaturePngIsTheReportWithoutImage() throws Exception {
        openDokument();
        try (PDDocument pdf = viewedReport()) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("EFN: 12345"));
            // A page without any XObject holds no image, so the report is written without a
            // signature.
            assertFalse(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void pdfWithoutNetworkOnlyToasts() throws Exception {
        storePng("signature.png", 150, 50);
        openDokument();
        // The executor is held before the tap, so any AsyncTask started would land in the list; an
        // empty list proves no download began.
        List<Runnable> started = heldTasks();
        offline();
        click(R.id.buttonGeneratePdf);
        assertEquals("Keine Internet verfügbar.", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());
        assertFalse(activity.getFileStreamPath("liste.pdf").exists());
        assertNull(nextStartedActivity());
    }

    @Test
    public void pdfOpensNothingOnceTheScreenWasLeft() throws Exception {
        openDokument();
        List<Runnable> started = heldTasks();
        click(R.id.buttonGeneratePdf);
        back(); // the user leaves before the report arrives
        // Running the held download only after leaving shows that liste.pdf is still written but
        // no viewer is started.
        started.get(0).run();
        idle();
        assertTrue(activity.getFileStreamPath("liste.pdf").exists());
        assertNull(nextStartedActivity());
    }

    private void openDokument() {
        start();
        navigate(R.id.navigation_item_7);
        assertTrue(active() instanceof DokumentFragment);
    }

    /** Taps the PDF button, waits for the viewer of liste.pdf and opens that file. */
    private PDDocument viewedReport() throws Exception {
        click(R.id.buttonGeneratePdf);
        AtomicReference<Intent> viewer = new AtomicReference<>();
        // getNextStartedActivity takes the intent off Robolectric's queue, so updateAndGet keeps
        // the first one found instead of polling again and getting null.
        waitFor(() -> viewer.updateAndGet(i -> i != null ? i : nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer.get().getAction());
        assertEquals("application/pdf", viewer.get().getType());
        // The viewer must get a file Uri that points at liste.pdf in the app's files directory.
        assertEquals(Uri.fromFile(activity.getFileStreamPath("liste.pdf")), viewer.get().getData());
        return Loader.loadPDF(activity.getFileStreamPath("liste.pdf"));
    }

    /** Types the EFN, taps Load and gives the width of the shown image, -1 for none. */
    private int shownWidth(String efn) {
        ((EditText) find(R.id.editTextEfn)).setText(efn);
        click(R.id.buttonLoadEfnBarcode);
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) find(R.id.imageViewEfnBarcode)).getDrawable();
        // With no drawable or no bitmap the result is -1, which no real PNG width can be.
        return drawable == null || drawable.getBitmap() == null ? -1 : drawable.getBitmap().getWidth();
    }

    private static void storePng(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // One black pixel sits in the middle of a white image, for example at 60,20 for a 120 by
        // 40 image.
        bitmap.setPixel(width / 2, height / 2, Color.BLACK);
        // openFileOutput writes into the same private files directory in which the app looks up
        // signatures.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

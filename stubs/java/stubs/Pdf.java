// Stand-in report writer for the report addresses of StandInServer: text lines and images, top to bottom,
// on as many A4 pages as needed (PDFBox, Standard 14 Helvetica).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

final class Pdf implements AutoCloseable {
    private static final float MARGIN = 50;
    private final PDDocument doc = new PDDocument();
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private PDPageContentStream out;
    private float y;

    void line(String text, float size) throws IOException {
        room(size * 1.6f);
        out.beginText();
        out.setFont(font, size);
        out.newLineAtOffset(MARGIN, y - size);
        out.showText(winAnsi(text));
        out.endText();
        y -= size * 1.6f;
    }

    /** Draws an image (PNG bytes) scaled to fit 300 x 60 points. */
    void image(byte[] png) throws IOException {
        PDImageXObject image = PDImageXObject.createFromByteArray(doc, png, "signature.png");
        float scale = Math.min(300f / image.getWidth(), 60f / image.getHeight());
        float w = image.getWidth() * scale, h = image.getHeight() * scale;
        room(h + 8);
        out.drawImage(image, MARGIN + 10, y - h, w, h);
        y -= h + 8;
    }

    byte[] bytes() throws IOException {
        room(0);
        out.close();
        out = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        doc.save(bytes);
        return bytes.toByteArray();
    }

    @Override
    public void close() throws IOException {
        doc.close();
    }

    /** Starts a new page when the current one has less than the given height left. */
    private void room(float height) throws IOException {
        if (out != null && y - height >= MARGIN) return;
        if (out != null) out.close();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        out = new PDPageContentStream(doc, page);
        y = page.getMediaBox().getHeight() - MARGIN;
    }

    /** Helvetica shows only WinAnsi characters; every other one becomes '?'. */
    private String winAnsi(String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().forEach(c -> {
            String s = Character.toString(c);
            try {
                font.encode(s);
                b.append(s);
            } catch (IllegalArgumentException | IOException e) {
                b.append('?');
            }
        });
        return b.toString();
    }
}

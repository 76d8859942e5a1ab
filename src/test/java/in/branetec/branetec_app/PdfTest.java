/*
 * Checks the two PDF calls of MainActivity. chooseDocumentPdf opens a picker for application/pdf
 * and answers the bytes of the picked file. renderDocumentPdf answers one page as PNG bytes. Both
 * answer later from another thread through runOnUiThread, so each call here ends with
 * Answer.await, which idles the main looper until the answer is posted. The sample document is
 * built with PDFBox, so its page sizes and colours are known.
 */
package in.branetec.branetec_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Two pages: an empty A4 one, then a 300x200 one with a blue square at (50, 50)-(150, 150). */
    private static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage(PDRectangle.A4));
            PDPage page = new PDPage(new PDRectangle(300, 200));
            document.addPage(page);
            // PDF y runs upward. On this 200-high page the square's rows 50 to 150 flip to bitmap
            // rows 200-150=50 through 200-50=150, so pixel (100, 100) lies inside it either way.
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(0f, 0f, 1f);
                content.addRect(50, 50, 100, 100);
                content.fill();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private Answer pick(byte[] file, int resultCode) throws Exception {
        File picked = File.createTempFile("picked", ".pdf");
        Files.write(picked.toPath(), file);
        Answer answer = Answer.call(activity, "chooseDocumentPdf", null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", picker.getType());
        // The result intent carries the file URI even for a cancel, so a cancelled pick is told
        // apart by the result code alone.
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(picked)));
        return answer.await();
    }

    private Answer render(Object bytes, Object page) throws Exception {
        // Map.of rejects null values, so when bytes is null the key is left out instead of mapped
        // to null.
        return Answer.call(activity, "renderDocumentPdf", bytes == null ? Map.of("page", page) : Map.of("bytes", bytes, "page", page)).await();
    }

    @Test
    public void pickingAPdfAnswersItsBytes() throws Exception {
        byte[] pdf = pdf();
        assertArrayEquals(pdf, (byte[]) pick(pdf, Activity.RESULT_OK).value);
    }

    @Test
    public void renderingAPageAnswersItAsPng() throws Exception {
        // Pages count from 0, so page 1 is the 300x200 page with the square.
        byte[] png = (byte[]) render(pdf(), 1).value;
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, page.getWidth());
        assertEquals(200, page.getHeight());
        assertEquals(Color.BLUE, page.getPixel(100, 100));
        // (250, 20) lies outside the square and shows the white the page was erased to before
        // rendering.
        assertEquals(Color.WHITE, page.getPixel(250, 20));
    }

    @Test
    public void pickerErrorsAnswer() throws Exception {
        assertNull(pick(pdf(), Activity.RESULT_CANCELED).value);
        Answer first = Answer.call(activity, "chooseDocumentPdf", null);
        // A second PDF pick is refused while the first picker is still open.
        assertEquals("busy", Answer.call(activity, "chooseDocumentPdf", null).code);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File("missing.pdf"))));
        assertEquals("bad_file", first.await().code);
        // 500,001 bytes is one byte over the 500,000 limit and answers too_large.
        assertEquals("too_large", pick(new byte[500_001], Activity.RESULT_OK).code);
    }

    @Test
    public void renderErrorsAnswerBadFile() throws Exception {
        byte[] pdf = pdf();
        // The cases are a missing bytes key, 500,001 bytes, page -1, page 2 (only 0 and 1 exist)
        // and bytes that are not a PDF. Oversized bytes give bad_file here, not too_large.
        for (Answer answer : new Answer[]{render(null, 0), render(new byte[500_001], 0), render(pdf, -1),
                render(pdf, 2), render("not a PDF".getBytes(), 0)}) {
            assertEquals("bad_file", answer.code);
        }
        // The temp PDF is deleted in finally, so none of the five failures leaves a .pdf in the
        // cache directory.
        assertEquals(0, activity.getCacheDir().list((directory, name) -> name.endsWith(".pdf")).length);
    }
}

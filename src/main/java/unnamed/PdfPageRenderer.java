/*
 * Renders one page of a PDF to PNG bytes on its own thread, at the page's own size on white, and
 * posts the answer to the UI thread. The PDF goes through a temp file in the cache directory,
 * deleted whatever happens.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import in.branetec.branetec_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public final class PdfPageRenderer implements Runnable {
    public final MainActivity activity;
    public final byte[] pdf;
    public final int page;
    public final ChannelResult result;
    public final int kind;

    public PdfPageRenderer(MainActivity activity, byte[] pdf, int page, ChannelResult result, int kind) {
        this.activity = activity;
        this.pdf = pdf;
        this.page = page;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        File file = null;
        try {
            file = File.createTempFile("document_", ".pdf", activity.getCacheDir());
            Files.write(file.toPath(), pdf);
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor);
                 PdfRenderer.Page pdfPage = renderer.openPage(page)) {
                Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                bitmap.recycle();
                activity.runOnUiThread(() -> result.success(png.toByteArray()));
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("bad_file", "Could not open this PDF.", null));
        } finally {
            if (file != null) file.delete();
        }
    }
}

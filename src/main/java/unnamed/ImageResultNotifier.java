/*
 * Answers a photo or PDF request; kind picks the work. 13 runs on the UI thread and hands over the
 * compressed photo, ending the photo flow. 12 runs on its own thread, reads the picked PDF and
 * posts the answer to the UI thread.
 */
package unnamed;

import android.net.Uri;

import in.branetec.branetec_app.MainActivity;

import java.io.InputStream;

public final class ImageResultNotifier implements Runnable {
    public final MainActivity activity;
    public final ChannelResult result;
    public final String base64;
    public final Uri pdfUri;
    public final int kind;

    public ImageResultNotifier(MainActivity activity, ChannelResult result, String base64, int kind) {
        this(activity, result, base64, null, kind);
    }

    public ImageResultNotifier(MainActivity activity, Uri pdfUri, ChannelResult result, int kind) {
        this(activity, result, null, pdfUri, kind);
    }

    private ImageResultNotifier(MainActivity activity, ChannelResult result, String base64, Uri pdfUri, int kind) {
        this.activity = activity;
        this.result = result;
        this.base64 = base64;
        this.pdfUri = pdfUri;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 13) {
            activity.photoInProgress = false;
            result.success(base64);
            return;
        }
        // renderDocumentPdf takes at most 500,000 bytes, so one more byte read is enough to refuse.
        try (InputStream stream = activity.getContentResolver().openInputStream(pdfUri)) {
            byte[] bytes = stream.readNBytes(500_001);
            if (bytes.length > 500_000) {
                activity.runOnUiThread(() -> result.error("too_large", "This PDF is over 500 KB.", null));
            } else {
                activity.runOnUiThread(() -> result.success(bytes));
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("bad_file", "Could not open this PDF.", null));
        }
    }
}

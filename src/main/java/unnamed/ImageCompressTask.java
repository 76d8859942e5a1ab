/*
 * Turns an image at a content URI into a Base64 JPEG string and posts the outcome to the
 * activity's UI thread through a result notifier or an error notifier. run opens the source three
 * times: once for bounds, once for a subsampled decode, and once for EXIF orientation. It then
 * rotates the image, scales it to the tier's longest edge and compresses it. Only the high-res
 * tier gets the up-front byte-size guard and the quality step-down loop that fits a byte budget.
 */
package unnamed;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import in.branetec.branetec_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import kotlin.io.CloseableKt;

public final class ImageCompressTask implements Runnable {
    public final boolean highRes;
    public final MainActivity activity;
    public final Uri sourceUri;
    /**
     * tempFile and grantedUri may each be null; run's finally block releases whichever is set,
     * whatever the outcome.
     */
    public final File tempFile;
    public final Uri grantedUri;
    public final ChannelResult callback;

    public ImageCompressTask(boolean highRes, MainActivity activity, Uri sourceUri,
                             File tempFile, Uri grantedUri, ChannelResult callback) {
        this.highRes = highRes;
        this.activity = activity;
        this.sourceUri = sourceUri;
        this.tempFile = tempFile;
        this.grantedUri = grantedUri;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Longest edge in pixels for the selected quality tier
        final int maxDimension = highRes ? 1600 : 400;

        try {
            // ── Size guard: raw bytes before any decode ──
            long sizeBytes = 0L;
            // Only the high-res tier measures the source, so the low-res tier keeps sizeBytes at 0
            // and always passes the guard. A null descriptor gives -1, which also passes and
            // leaves the decode steps to decide.
            if (highRes) {
                AssetFileDescriptor afd = activity.getContentResolver().openAssetFileDescriptor(this.sourceUri, "r");
                if (afd == null) {
                    sizeBytes = -1L;
                } else {
                    try {
                        sizeBytes = afd.getLength();
                    } catch (Throwable lengthError) {
                        CloseableKt.closeFinally(afd, lengthError);
                        throw lengthError;
                    }
                    afd.close();
                }
            }

            if (sizeBytes > 5242880L) {
                activity.runOnUiThread(new ImageErrorNotifier(activity, callback, 0));
                return;
            }

            // ── Bounds-only pass to compute inSampleSize ──
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;

            InputStream boundsStream = activity.getContentResolver().openInputStream(this.sourceUri);
            try {
                BitmapFactory.decodeStream(boundsStream, null, bounds);
            } catch (Throwable boundsError) {
                CloseableKt.closeFinally(boundsStream, boundsError);
                throw boundsError;
            }
            CloseableKt.closeFinally(boundsStream, null);

            // A source BitmapFactory cannot parse leaves these non-positive. The exception lands
            // in the outer catch and is reported with code 2.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // Pick a sample size that keeps the decode memory footprint modest
            int sampleSize = 1;
            // Halves until the longest edge is at most twice maxDimension, leaving the fine
            // reduction to the scaling step. For a 4000x3000 source, high-res (limit 3200) stops
            // at 2 and decodes about 2000x1500. Low-res (limit 800) goes 2, 4, 8 and decodes about
            // 500x375.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxDimension * 2) {
                sampleSize *= 2;
            }

            // ── Actual decode ──
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sampleSize;

            InputStream inputStream = activity.getContentResolver().openInputStream(this.sourceUri);
            Bitmap rawBitmap;
            try {
                rawBitmap = BitmapFactory.decodeStream(inputStream, null, bounds);
            } catch (Throwable decodeError) {
                CloseableKt.closeFinally(inputStream, decodeError);
                throw decodeError;
            }
            CloseableKt.closeFinally(inputStream, null);

            if (rawBitmap == null) {
                throw new IllegalStateException("Unreadable image");
            }

            // ── Apply EXIF orientation then scale to final size ──
            int rotation;
            try {
                // A fresh stream is needed because the bounds and decode streams have already been
                // read and closed.
                InputStream exifStream = activity.getContentResolver().openInputStream(this.sourceUri);
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    if (exifStream != null) {
                        orientation = new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                } catch (Throwable exifError) {
                    CloseableKt.closeFinally(exifStream, exifError);
                    throw exifError;
                }
                CloseableKt.closeFinally(exifStream, null);
                rotation = orientation;
            } catch (Throwable exifFailure) {
                // Unreadable EXIF data falls back to the normal orientation
                rotation = ExifInterface.ORIENTATION_NORMAL;
            }

            Matrix matrix = new Matrix();
            // Values follow the EXIF orientation tag: 3, 6 and 8 are rotations, 2 and 4 are
            // mirrors, and 5 and 7 rotate and then mirror horizontally. 1 and any other value
            // leave an identity matrix.
            switch (rotation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1.0f, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180.0f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1.0f, -1.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270.0f);
                    break;
            }

            Bitmap rotated = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);

            // Scale is capped at 1, so a small image is never enlarged. Continuing the example,
            // 2000x1500 gives 0.8 and 1600x1200, and 500x375 gives 400x300. Math.max(1, ...) keeps
            // a very thin image from collapsing to zero.
            float scale = Math.min(1.0f, (float) maxDimension / Math.max(rotated.getWidth(), rotated.getHeight()));
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotated,
                    Math.max(1, (int) (rotated.getWidth() * scale)),
                    Math.max(1, (int) (rotated.getHeight() * scale)),
                    true);

            // ── JPEG-compress; the high-res tier must fit the size budget ──
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final long TARGET_BYTES = 480000L;

            int quality = highRes ? 70 : 85;
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            // Only the high-res tier steps the quality down to fit the budget
            while (highRes && baos.size() > TARGET_BYTES && quality > 25) {
                quality -= 5;
                baos.reset();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            // Even quality 25 missed the budget, so the error notifier gets code 1 and no result
            // is sent.
            if (highRes && baos.size() > TARGET_BYTES) {
                activity.runOnUiThread(new ImageErrorNotifier(activity, callback, 1));
                // createBitmap and createScaledBitmap can return their input unchanged, so these
                // identity checks keep one bitmap from being recycled twice.
                if (scaledBitmap != rotated) {
                    scaledBitmap.recycle();
                }
                if (rotated != rawBitmap) {
                    rotated.recycle();
                }
                rawBitmap.recycle();
                return;
            }

            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            if (scaledBitmap != rotated) {
                scaledBitmap.recycle();
            }
            if (rotated != rawBitmap) {
                rotated.recycle();
            }
            rawBitmap.recycle();

            activity.runOnUiThread(new ImageResultNotifier(activity, callback, base64, 13));

        } catch (Exception e) {
            activity.runOnUiThread(new ImageErrorNotifier(activity, callback, 2));
        } finally {
            // Runs on every path, including both early returns, so the temporary file and the URI
            // grant are released however run ends.
            if (tempFile != null) {
                tempFile.delete();
            }
            if (grantedUri != null) {
                try {
                    activity.revokeUriPermission(grantedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Throwable revokeError) {
                    // Failing to revoke the temporary grant is ignored
                }
            }
        }
    }
}

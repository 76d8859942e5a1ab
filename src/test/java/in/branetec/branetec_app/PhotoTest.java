/*
 * Checks MainActivity's photo calls, chooseProfileImage and chooseDocumentPhoto, with photos from
 * the gallery and the camera. It covers scaling, EXIF rotation, the byte budget and the error
 * answers. It also checks that each answer clears the in-progress state, so a next request opens
 * its picker rather than answering busy. Source images come from jpeg(): 3000x2000 with a colour
 * gradient and a chosen EXIF orientation. Answers arrive base64-encoded from another thread, so
 * the tests await them before decoding.
 */
package in.branetec.branetec_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A 3000x2000 JPEG with a gradient, tagged with the given EXIF orientation. */
    private byte[] jpeg(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[3000 * 2000];
        // Pixel i sits at column i % 3000 and row i / 3000. Red grows with the column and blue
        // with the row. For example, column 1500, row 1000 gives red 1500*255/3000 = 127 and blue
        // 1000*255/2000 = 127.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (i % 3000 * 255 / 3000) << 16 | (i / 3000 * 255 / 2000);
        bitmap.setPixels(pixels, 0, 3000, 0, 0, 3000, 2000);
        File file = File.createTempFile("source", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the saved file afterwards, because Bitmap.compress
        // sets none.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private Answer request(String method, String source) {
        return Answer.call(activity, method, Map.of("source", source));
    }

    /** Plays the picker or camera app: answers the request it was started with. */
    private void answer(Intent data, int resultCode) {
        // Taking the started activity removes it from the queue, so the next request's intent is
        // the next one read.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
    }

    private Answer pickFromGallery(String method, byte[] image) throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Files.write(file.toPath(), image);
        Answer answer = request(method, "gallery");
        answer(new Intent().setData(Uri.fromFile(file)), Activity.RESULT_OK);
        return answer.await();
    }

    private static Bitmap decode(Answer answer) {
        // The error code serves as the failure message, so a failed call shows its code rather
        // than failing inside Base64.decode.
        assertNull(answer.code, answer.code);
        byte[] bytes = Base64.decode((String) answer.value, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A new photo request after an answer opens its picker instead of answering busy. */
    private void assertNextRequestGoesThrough() {
        Answer next = request("chooseProfileImage", "gallery");
        // Not done and a picker started: the call was accepted, not refused as busy.
        assertFalse(next.done);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void profilePhotoFromGalleryIsScaledTo400() throws Exception {
        Bitmap photo = decode(pickFromGallery("chooseProfileImage", jpeg(1)));
        assertEquals(400, photo.getWidth());
        // Orientation 1 means no turn, so 3000x2000 is scaled to width 400 and height
        // 2000*400/3000 = 266.67, cut to 266.
        assertEquals(266, photo.getHeight());
        assertNextRequestGoesThrough();
    }

    @Test
    public void documentPhotoFromCameraIsTurnedAndFitsTheBudget() throws Exception {
        Answer answer = request("chooseDocumentPhoto", "camera");
        // The camera source asks for permission first, and granting it starts the camera intent.
        Answer.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        Intent camera = shadowOf(activity).peekNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File capture = activity.pendingCameraFile;
        // The capture is written through the EXTRA_OUTPUT URI the camera was given, which is where
        // pendingCameraFile lives.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // EXIF orientation 6 is a quarter turn, so the 3000x2000 source becomes a 2000x3000
            // upright photo.
            out.write(jpeg(6));
        }
        answer(null, Activity.RESULT_OK);
        Bitmap photo = decode(answer.await());
        assertEquals(1066, photo.getWidth());
        // The long side 3000 is scaled to 1600, so the short side is 2000*1600/3000 = 1066.67, cut
        // to 1066.
        assertEquals(1600, photo.getHeight());
        // The decoded photo bytes must fit the 480,000-byte budget.
        assertTrue(Base64.decode((String) answer.value, Base64.DEFAULT).length <= 480_000);
        assertEquals(new File(activity.getCacheDir(), "student_camera"), capture.getParentFile());
        // The capture lived in the student_camera folder of the cache and is gone once the answer
        // came.
        assertFalse(capture.exists());
        assertNextRequestGoesThrough();
    }

    @Test
    public void badRequestsAndSourcesAnswerErrors() throws Exception {
        // An unknown source is refused at once and starts no flow.
        assertEquals("invalid_source", request("chooseProfileImage", "scanner").code);
        Answer first = request("chooseProfileImage", "gallery");
        // Profile and document photo calls are refused as busy across both methods while one photo
        // flow is pending.
        assertEquals("busy", request("chooseDocumentPhoto", "camera").code);
        answer(null, Activity.RESULT_CANCELED);
        assertTrue(first.done);
        assertNull(first.value);
        // 5*1024*1024 + 1 bytes is one over the 5 MB limit. It answers too_large although the
        // bytes are no image, so the size is checked before the image is read.
        assertEquals("too_large", pickFromGallery("chooseDocumentPhoto", new byte[5 * 1024 * 1024 + 1]).code);
        // Bytes of the allowed size that don't decode as an image answer bad_image.
        assertEquals("bad_image", pickFromGallery("chooseProfileImage", "not an image".getBytes()).code);
        assertNextRequestGoesThrough();
    }

    @Test
    public void cameraDeniedOrCancelledAnswersAndCleansUp() throws Exception {
        Answer denied = request("chooseProfileImage", "camera");
        Answer.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // A refused camera permission ends the call with camera_permission.
        assertEquals("camera_permission", denied.code);
        Answer cancelled = request("chooseProfileImage", "camera");
        Answer.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        File capture = activity.pendingCameraFile;
        // The capture file exists as soon as the camera starts, before any photo is taken.
        assertTrue(capture.exists());
        answer(null, Activity.RESULT_CANCELED);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
        // Cancelling the camera deletes the empty capture file.
        assertFalse(capture.exists());
    }
}

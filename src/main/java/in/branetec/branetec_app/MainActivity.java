/*
 * Answers named method calls through a ChannelResult. It opens system pickers, permission prompts,
 * settings screens and tone previews, and it reads the connected Wi-Fi network. A call that waits
 * on another screen stores its callback in a pending field, and onActivityResult or
 * onRequestPermissionsResult later answers it by request code and clears the field. Each kind of
 * request therefore allows only one at a time, and a second call gets a busy error. Camera
 * captures go to a temp file in the cache directory, shared through a content URI held in fields
 * until the result arrives, while PDF rendering and image compression run on new threads.
 */
package in.branetec.branetec_app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.BaseActivity;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.ImageCompressTask;
import unnamed.ImageResultNotifier;
import unnamed.PdfPageRenderer;
import unnamed.PermissionHelper;
import unnamed.SharedFileProvider;

/**
 * Every pending field is set when a request starts and set back to null when its result or failure
 * is delivered; a non-null field is what makes the next request of that kind fail with busy.
 */
public final class MainActivity extends BaseActivity {
    /**
     * Last tone preview started; it is stopped before a new preview starts and in onStop, so two
     * previews do not overlap.
     */
    public Ringtone currentRingtone;

    /**
     * Answered and cleared by the request code 4425 branch of onActivityResult.
     */
    public ChannelResult pendingPdfCallback;
    /**
     * Answered from onRequestPermissionsResult for request code 4421.
     */
    public ChannelResult pendingNotificationCallback;

    /**
     * Receives the picked document URI as a string, or null, from the 4422 branch of
     * onActivityResult.
     */
    public ChannelResult pendingImageCallback;
    /**
     * Shared by the gallery and camera flows; both of their request codes answer it in
     * onActivityResult.
     */
    public ChannelResult pendingPhotoCallback;
    /**
     * Held while the camera permission dialog is open, then reused to restart openPhotoPicker once
     * access is granted.
     */
    public ChannelResult pendingCameraPermissionCallback;
    /**
     * Temp capture file and its content URI, written by the camera app; both are deleted or
     * revoked if the capture is abandoned.
     */
    public File pendingCameraFile;
    public Uri pendingCameraUri;
    /**
     * Set when compression starts; openPhotoPicker refuses new requests while it is true.
     */
    public boolean photoInProgress;
    /**
     * Kept in a field so the choice survives the camera permission round trip, where
     * openPhotoPicker is called again without the original argument.
     */
    public boolean highRes;

    static final int GALLERY_PHOTO_REQUEST = 4423;
    static final int CAMERA_PHOTO_REQUEST = 4424;
    static final int CAMERA_PERMISSION_REQUEST = 4426;

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        handleMethodCall(this, call, result);
    }

    /**
     * Dispatches on call.method and answers result either directly, through a pending field, or by
     * handing it to a background task; unknown names get notImplemented.
     */
    public static void handleMethodCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        switch (call.method) {
            case "chooseStudentImage" -> {
                // Only a Boolean true enables PDFs; a missing or non-boolean argument means images
                // only.
                boolean pdf = Intrinsics.areEqual(call.argument("includePdf"), Boolean.TRUE);
                if (activity.pendingImageCallback != null) {
                    result.error("busy", "Photo picker is already open", null);
                    return;
                }
                activity.pendingImageCallback = result;
                try {
                    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(pdf ? "*/*" : "image/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, pdf
                            ? new String[]{"image/*", "application/pdf"}
                            : new String[]{"image/jpeg", "image/png"})
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(picker, 4422);
                } catch (Exception e) {
                    // Clearing the field on failure keeps later calls from being rejected as busy.
                    activity.pendingImageCallback = null;
                    result.error("unavailable", "Photo picker is unavailable", null);
                }
            }
            case "chooseProfileImage" -> {
                // A missing source falls back to the gallery; any other unknown value is rejected
                // inside openPhotoPicker.
                String source = call.argument("source");
                activity.openPhotoPicker(source == null ? "gallery" : source, result, false);
            }
            case "notifications" -> {
                // Before API 33, notifications need no runtime permission, so the answer is true
                // without asking.
                if (Build.VERSION.SDK_INT < 33 || PermissionHelper.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    result.success(true);
                    return;
                }
                if (activity.pendingNotificationCallback != null) {
                    result.error("busy", "A permission request is already open", null);
                    return;
                }
                activity.pendingNotificationCallback = result;
                // The answer arrives in onRequestPermissionsResult under the same request code.
                PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4421);
            }
            case "notificationStatus" -> result.success(Build.VERSION.SDK_INT < 33 || PermissionHelper.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
            case "schoolChannelSettings" -> {
                String channel = call.argument("channel");
                // Only the three listed channel IDs are accepted; null or anything else is
                // rejected before any settings screen opens.
                if (!CollectionsKt.contains(CollectionsKt.listOf(new String[]{"schoolapp_messages", "schoolapp_updates", "schoolapp_urgent"}), channel)) {
                    result.error("invalid", "Unknown notification category", null);
                    return;
                }
                // Per-channel settings exist only from Android O, so older versions fall back to
                // the app details screen.
                Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                // Success is sent as soon as the screen is launched, not when the user returns.
                result.success(null);
            }
            case "previewSchoolTone" -> {
                String selected = call.argument("sound");
                // A null sound maps to the empty string so the switch cannot throw; unmatched
                // names give 0, which no generated resource ID uses.
                int raw = switch (selected == null ? "" : selected) {
                    case "schoolapp_message" -> R.raw.schoolapp_message;
                    case "schoolapp_update" -> R.raw.schoolapp_update;
                    case "schoolapp_urgent" -> R.raw.schoolapp_urgent;
                    default -> 0;
                };
                if (raw == 0) {
                    result.error("invalid", "Unknown tone", null);
                    return;
                }
                // Stopping the previous preview first keeps two tones from playing at once.
                if (activity.currentRingtone != null) activity.currentRingtone.stop();
                Ringtone ringtone = RingtoneManager.getRingtone(activity,
                    Uri.parse("android.resource://" + activity.getPackageName() + "/" + raw));
                // Notification usage makes the preview follow the notification volume rather than
                // media volume.
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                activity.currentRingtone = ringtone;
                ringtone.play();
                // Only play a short preview of the tone
                new Handler(Looper.getMainLooper()).postDelayed(ringtone::stop, 2500);
                result.success(null);
            }
            case "chooseDocumentPhoto" -> {
                String source = call.argument("source");
                // Same as chooseProfileImage, except that highRes is true for the later
                // compression task.
                activity.openPhotoPicker(source == null ? "gallery" : source, result, true);
            }
            case "chooseDocumentPdf" -> {
                if (activity.pendingPdfCallback != null) {
                    result.error("busy", "The PDF picker is already open.", null);
                    return;
                }
                // Stored before launching so the result can find it; cleared again if no picker
                // app exists.
                activity.pendingPdfCallback = result;
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf"), 4425);
                } catch (ActivityNotFoundException error) {
                    activity.pendingPdfCallback = null;
                    result.error("unavailable", "Could not open the PDF picker.", null);
                }
            }
            case "renderDocumentPdf" -> {
                byte[] bytes = call.argument("bytes");
                Integer pageBox = call.argument("page");
                int page = pageBox == null ? 0 : pageBox;
                // Rejects missing data, payloads over 500,000 bytes and negative pages; a missing
                // page defaults to 0.
                if (bytes == null || bytes.length > 500_000 || page < 0) {
                    result.error("bad_file", "Could not open this PDF.", null);
                    return;
                }
                // Rendering runs on a new thread, and the renderer receives result to answer; the
                // trailing 0 is passed as given.
                new Thread(new PdfPageRenderer(activity, bytes, page, result, 0)).start();
            }
            case "currentWifi" -> {
                Map map;
                // Every failure is reported as a success whose map has an error key, so the caller
                // reads the reason from the map rather than from an error callback.
                if (PermissionHelper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    map = Collections.singletonMap("error", "permission");
                } else {
                    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    // isLocationEnabled exists only from API 28; earlier versions skip this check.
                    if (Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) {
                        map = Collections.singletonMap("error", "location_off");
                    } else {
                        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifiManager.getConnectionInfo();
                        if (info == null) {
                            map = Collections.singletonMap("error", "no_wifi");
                        } else {
                            String ssid = info.getSSID();
                            // A network ID of -1 means the device is not associated with any
                            // network.
                            if (info.getNetworkId() == -1) {
                                map = Collections.singletonMap("error", "no_wifi");
                            } else if (ssid != null && !ssid.equals("<unknown ssid>")) {
                                // The SSID is reported wrapped in double quotes
                                int start = 0;
                                // Example: "School" with its quotes has length 8, so start moves
                                // to 1 and end to 6, and substring(1, 7) gives School; a string of
                                // only quotes yields the empty string.
                                int end = ssid.length() - 1;
                                while (start <= end && ssid.charAt(start) == '"') start++;
                                while (end >= start && ssid.charAt(end) == '"') end--;
                                map = MapsKt.mapOf(new Pair[]{
                                    new Pair("ssid", ssid.substring(start, end + 1)),
                                    new Pair("bssid", info.getBSSID())});
                            } else {
                                // A null SSID or the unknown-SSID placeholder is reported as
                                // hidden.
                                map = Collections.singletonMap("error", "hidden");
                            }
                        }
                    }
                }
                result.success(map);
            }
            default -> result.notImplemented();
        }
    }

    /**
     * Starts either the camera or the gallery picker for one image, with both sharing
     * pendingPhotoCallback; if camera access is missing, it parks the callback and resumes here
     * from onRequestPermissionsResult.
     */
    public final void openPhotoPicker(String source, ChannelResult result, boolean highRes) {
        // Any of the three photo states being active rejects the call, so only one photo flow runs
        // at a time.
        if (pendingPhotoCallback != null || photoInProgress || pendingCameraPermissionCallback != null) {
            result.error("busy", "Another photo is being prepared. Please wait.", null);
            return;
        }
        // Source must be exactly camera or gallery; callers substitute gallery for null.
        if (!CollectionsKt.listOf(new String[]{"camera", "gallery"}).contains(source)) {
            result.error("invalid_source", "Choose camera or gallery.", null);
            return;
        }
        // Saved before the permission check so a resumed camera request keeps the same choice.
        this.highRes = highRes;
        if (source.equals("camera") && PermissionHelper.checkPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCameraPermissionCallback = result;
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        pendingPhotoCallback = result;
        try {
            if (source.equals("camera")) {
                File directory = new File(getCacheDir(), "student_camera");
                // The mkdirs result is ignored; if the directory cannot be made, createTempFile
                // throws and the generic handler below reports it.
                directory.mkdirs();
                File[] stale = directory.listFiles();
                if (stale != null) {
                    // Remove captures older than a day
                    for (File file : stale) {
                        // Only portrait_ files last modified more than 86,400,000 ms ago are
                        // deleted, and a failed delete is ignored.
                        if (StringsKt.startsWith(file.getName(), "portrait_", false) && file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
                    }
                }
                // createTempFile adds a unique middle part to the name, so earlier captures are
                // not overwritten.
                pendingCameraFile = File.createTempFile("portrait_", ".jpg", directory);
                // The authority is the package name plus .photos; the camera app writes through
                // this URI, not through the raw file path.
                pendingCameraUri = SharedFileProvider.uriForFile(this, getPackageName() + ".photos", pendingCameraFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                // ClipData carries the URI so that the grant flags below also reach the
                // EXTRA_OUTPUT target.
                intent.setClipData(ClipData.newRawUri("Student portrait", pendingCameraUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
                return;
            }
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(picker, GALLERY_PHOTO_REQUEST);
        } catch (ActivityNotFoundException error) {
            // Resetting the capture and callback fields lets the user retry at once with the other
            // source.
            cleanupPendingCapture();
            pendingPhotoCallback = null;
            result.error(source.equals("camera") ? "camera_unavailable" : "gallery_unavailable",
                source.equals("camera")
                    ? "No camera app is available. Choose a photo from gallery instead."
                    : "Photo picker is unavailable. Try the camera instead.", null);
        } catch (Exception error) {
            // Any other failure, such as createTempFile throwing, is reported with a generic
            // message.
            cleanupPendingCapture();
            pendingPhotoCallback = null;
            result.error("photo_unavailable", "Could not open photos. Try camera or gallery again.", null);
        }
    }

    /**
     * Deletes the temp capture and revokes its URI grants; the revoke is wrapped so that a failure
     * there still lets the fields be reset.
     */
    public final void cleanupPendingCapture() {
        if (pendingCameraFile != null) pendingCameraFile.delete();
        if (pendingCameraUri != null) {
            try {
                revokeUriPermission(pendingCameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
        }
        pendingCameraFile = null;
        pendingCameraUri = null;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4421) {
            // An empty grant array, as when the dialog is interrupted, is reported as false.
            if (pendingNotificationCallback != null) pendingNotificationCallback.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            pendingNotificationCallback = null;
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            ChannelResult result = pendingCameraPermissionCallback;
            if (result == null) return;
            // Cleared before calling openPhotoPicker, whose busy check would otherwise reject the
            // retry.
            pendingCameraPermissionCallback = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPhotoPicker("camera", result, highRes);
            } else {
                result.error("camera_permission", "Allow camera access or choose a photo from the gallery.", null);
            }
        }
    }

    /**
     * Routes results by request code; each flow's fields are moved into locals and nulled before
     * answering, so a new request can start while the current one finishes.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4422 && pendingImageCallback != null) {
            // A cancelled picker or missing URI answers null rather than an error.
            pendingImageCallback.success(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? data.getData().toString() : null);
            pendingImageCallback = null;
        }
        if (requestCode == 4425) {
            ChannelResult pdfResult = pendingPdfCallback;
            pendingPdfCallback = null;
            Uri pdf = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (pdf == null) {
                if (pdfResult != null) pdfResult.success(null);
            } else if (pdfResult != null) new Thread(new ImageResultNotifier(this, pdf, pdfResult, 12)).start();
        }
        if (requestCode != GALLERY_PHOTO_REQUEST && requestCode != CAMERA_PHOTO_REQUEST) return;
        ChannelResult result = pendingPhotoCallback;
        pendingPhotoCallback = null;
        // Camera fields belong only to CAMERA_PHOTO_REQUEST; a gallery result leaves them
        // untouched.
        File cameraFile = requestCode == CAMERA_PHOTO_REQUEST ? pendingCameraFile : null;
        Uri cameraUri = requestCode == CAMERA_PHOTO_REQUEST ? pendingCameraUri : null;
        if (requestCode == CAMERA_PHOTO_REQUEST) {
            pendingCameraFile = null;
            pendingCameraUri = null;
        }
        // The camera writes to the EXTRA_OUTPUT file, so the known URI is used instead of data;
        // RESULT_OK from the camera gives cameraUri, and any other result code gives null for
        // either source.
        Uri source = resultCode == Activity.RESULT_OK ? (requestCode == CAMERA_PHOTO_REQUEST ? cameraUri : data == null ? null : data.getData()) : null;
        // Cancellation or a missing callback discards the capture file and its grants, and answers
        // null if there is a callback to answer.
        if (result == null || source == null) {
            if (cameraFile != null) cameraFile.delete();
            if (cameraUri != null) revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (result != null) result.success(null);
            return;
        }
        // Marks the photo flow busy before the background task starts; cameraFile and cameraUri
        // are handed to the task.
        photoInProgress = true;
        new Thread(new ImageCompressTask(highRes, this, source, cameraFile, cameraUri, result)).start();
    }

    @Override
    public final void onStop() {
        // Stops any tone still playing when the activity leaves the screen, ahead of the delayed
        // 2.5 s stop.
        if (currentRingtone != null) currentRingtone.stop();
        super.onStop();
    }

    public static final int NONE = 0;
}

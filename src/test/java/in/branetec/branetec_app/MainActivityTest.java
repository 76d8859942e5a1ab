/*
 * Drives MainActivity's method-call handler under Robolectric: each call goes through Answer, and
 * the test checks the answer together with any screen or system state the call changed. Each test
 * starts from a fresh activity, with notification volume raised and a media player that reports
 * every tone as ten seconds long. Picker and permission flows run in a fixed order: make the call,
 * read the started intent from the activity's shadow, feed a result back to it, then assert. The
 * wifi helper sets the location permission, the location setting and the Wi-Fi connection before
 * asking currentWifi.
 */
package in.branetec.branetec_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the controller can later
        // pause and stop it, as the tone overlap test does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The device: notification volume up, and a media player that knows every tone as ten seconds long.
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // A ten-second tone can't end on its own within the 2.5 s preview, so a stop seen at 2500
        // ms must come from the activity.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    private String[] pickerTypes() {
        // Peeking leaves the intent queued, so the test can still take it with
        // getNextStartedActivity and answer it.
        return shadowOf(activity).peekNextStartedActivity().getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(Answer.call(activity, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void studentImageAnswersThePickedUri() {
        Answer answer = Answer.call(activity, "chooseStudentImage", null);
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pickerTypes());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://documents/7")));
        // The answer is read straight after receiveResult, without idling the looper, so the URI
        // has to be answered within the result callback.
        assertEquals("content://documents/7", answer.value);
    }

    @Test
    public void studentImagePdfOptionBusyAndCancel() {
        Answer answer = Answer.call(activity, "chooseStudentImage", Map.of("includePdf", true));
        // The first call's picker is still open, so a second photo call is refused while the first
        // stays pending.
        assertEquals("busy", Answer.call(activity, "chooseStudentImage", null).code);
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, pickerTypes());
        // A cancelled pick still completes the pending answer, only with no value.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(answer.done);
        assertNull(answer.value);
        // Only the Boolean true turns the PDF option on: the string "true" gives the plain JPEG
        // and PNG types. The call is also not refused as busy, because the cancel ended the first
        // flow.
        Answer.call(activity, "chooseStudentImage", Map.of("includePdf", "true"));
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pickerTypes());
    }

    @Test
    public void notificationsAskForThePermission() {
        // A fresh test app has not been granted the notification permission.
        assertEquals(false, Answer.call(activity, "notificationStatus", null).value);
        Answer answer = Answer.call(activity, "notifications", null);
        assertEquals("busy", Answer.call(activity, "notifications", null).code);
        Answer.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, answer.value);
        assertEquals(true, Answer.call(activity, "notificationStatus", null).value);
        // Once the permission is granted, the call answers true at once, without opening another
        // request screen.
        assertEquals(true, Answer.call(activity, "notifications", null).value);
    }

    @Test
    public void notificationsRefusedOrInterruptedAnswerFalse() {
        Answer refused = Answer.call(activity, "notifications", null);
        Answer.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(false, refused.value);
        Answer interrupted = Answer.call(activity, "notifications", null);
        // An empty result array stands for an interrupted permission screen. Nothing is granted,
        // and the pending call still ends with false.
        Answer.answerPermission(activity);
        assertEquals(false, interrupted.value);
    }

    @Test
    public void channelSettingsOpenOnlyTheSchoolChannels() {
        assertTrue(Answer.call(activity, "schoolChannelSettings", Map.of("channel", "schoolapp_updates")).done);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("schoolapp_updates", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Any other channel name, and a call with no arguments, answer invalid.
        assertEquals("invalid", Answer.call(activity, "schoolChannelSettings", Map.of("channel", "other")).code);
        assertEquals("invalid", Answer.call(activity, "schoolChannelSettings", null).code);
        // The settings intent was already taken at the start of the test, so null here shows the
        // two invalid calls opened nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tonePreviewPlaysForTwoAndAHalfSeconds() {
        assertTrue(Answer.call(activity, "previewSchoolTone", Map.of("sound", "schoolapp_urgent")).done);
        Ringtone tone = activity.currentRingtone;
        // The tone comes from the app's raw resource, so its URI ends with that resource id.
        assertTrue(tone.getUri().toString().endsWith("/" + R.raw.schoolapp_urgent));
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, tone.getAudioAttributes().getUsage());
        // idleFor moves the main looper's clock forward. The tone still plays at 2400 ms and has
        // stopped at 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertTrue(tone.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(tone.isPlaying());
    }

    @Test
    public void tonePreviewsDoNotOverlapAndStopWithTheScreen() {
        Answer.call(activity, "previewSchoolTone", Map.of("sound", "schoolapp_message"));
        Ringtone first = activity.currentRingtone;
        Answer.call(activity, "previewSchoolTone", Map.of("sound", "schoolapp_update"));
        // Starting a second preview stops the first, so at most one tone plays at a time.
        assertFalse(first.isPlaying());
        assertTrue(activity.currentRingtone.isPlaying());
        controller.pause().stop();
        // Stopping the screen stops the tone that is playing.
        assertFalse(activity.currentRingtone.isPlaying());
        assertEquals("invalid", Answer.call(activity, "previewSchoolTone", Map.of("sound", "ring")).code);
        assertEquals("invalid", Answer.call(activity, "previewSchoolTone", null).code);
    }

    /** Sets the device: location permission and setting, and the Wi-Fi connection (null for none). */
    private Object wifi(boolean permission, boolean location, String ssid, int networkId) {
        // Permissions are only granted here, never revoked, so a test must ask for its
        // no-permission case before any case that grants it.
        if (permission) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(location);
        // A networkId of 0 means no connection info at all. The value -1 keeps a WifiInfo, but
        // with that id.
        WifiInfo info = networkId == 0 ? null : ShadowWifiInfo.newInstance();
        if (info != null) {
            if (ssid != null) shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setNetworkId(networkId);
        }
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return Answer.call(activity, "currentWifi", null).value;
    }

    @Test
    public void currentWifiAnswersTheNetworkWithoutQuotes() {
        // A connected network answers a map with exactly the two keys ssid and bssid.
        assertEquals(Map.of("ssid", "School", "bssid", "02:00:00:00:00:01"), wifi(true, true, "School", 3));
    }

    @Test
    public void currentWifiReportsWhyThereIsNone() {
        // The reasons are checked in this order, permission first, because the grants made by
        // later calls stay for the rest of the test.
        assertEquals(Map.of("error", "permission"), wifi(false, true, "School", 3));
        assertEquals(Map.of("error", "location_off"), wifi(true, false, "School", 3));
        assertEquals(Map.of("error", "no_wifi"), wifi(true, true, "School", 0));
        assertEquals(Map.of("error", "no_wifi"), wifi(true, true, "School", -1));
        // A connection whose SSID was never set answers hidden.
        assertEquals(Map.of("error", "hidden"), wifi(true, true, null, 3));
    }
}

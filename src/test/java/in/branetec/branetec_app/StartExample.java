package in.branetec.branetec_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: plays the host's part. Launches MainActivity, sends the call named by -Dcall with the
 * arguments of -Dargs (key=value,...: true/false, whole numbers, @file for its bytes, else text)
 * and prints the answer and any screen the call opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (String pair : System.getProperty("args", "").split(",")) {
            if (pair.isEmpty()) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            arguments.put(key, value.equals("true") || value.equals("false") ? Boolean.valueOf(value)
                : value.matches("-?\\d+") ? Integer.valueOf(value)
                : value.startsWith("@") ? Files.readAllBytes(Path.of(value.substring(1))) : value);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's media player, which can play the tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Answer answer = Answer.call(activity, System.getProperty("call", ""), arguments).await();
        Object value = answer.value;
        if (value instanceof byte[] bytes) value = bytes.length + " bytes";
        if (value instanceof String text && text.length() > 200) value = text.length() + " characters";
        System.out.println(!answer.done ? "no answer within 10 s"
            : answer.notImplemented ? "not implemented"
            : answer.code != null ? "error " + answer.code + ": " + answer.message
            : "success " + value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) System.out.println("opened " + opened + " " + opened.getExtras());
    }
}

package in.branetec.branetec_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/** Records the answer to one call, as the UI engine would receive it. */
final class Answer implements ChannelResult {
    boolean done;
    boolean notImplemented;
    Object value;
    String code;
    String message;

    /** Sends the call as the UI engine does; await() then waits for an answer that comes later. */
    static Answer call(MainActivity activity, String method, Object arguments) {
        Answer answer = new Answer();
        activity.onMethodCall(new ChannelCall(method, arguments), answer);
        return answer;
    }

    /** Plays the system's permission screen: answers the newest permission request with these results. */
    static void answerPermission(MainActivity activity, int... results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main looper until the answer comes, at most 10 s. */
    Answer await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done) Thread.sleep(10);
        }
        return this;
    }

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = done = true;
    }
}

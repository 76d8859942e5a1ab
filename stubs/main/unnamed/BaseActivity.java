/*
 * Stand-in for the host activity of the app's UI engine, which can't be had here: the engine hands
 * each method call from the UI to onMethodCall, and a call that no subclass answers is not
 * implemented.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        result.notImplemented();
    }
}

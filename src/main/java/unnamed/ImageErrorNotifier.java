/*
 * Ends the photo flow with an error on the UI thread: reason 0 is a source over 5 MB, 1 a photo
 * still over the byte budget at the lowest quality, 2 a source that is not a readable image.
 */
package unnamed;

import in.branetec.branetec_app.MainActivity;

public final class ImageErrorNotifier implements Runnable {
    public final MainActivity activity;
    public final ChannelResult result;
    public final int reason;

    public ImageErrorNotifier(MainActivity activity, ChannelResult result, int reason) {
        this.activity = activity;
        this.result = result;
        this.reason = reason;
    }

    @Override
    public final void run() {
        activity.photoInProgress = false;
        switch (reason) {
            case 0 -> result.error("too_large", "This photo is over 5 MB. Choose a smaller one.", null);
            case 1 -> result.error("too_large", "This photo could not be made small enough. Choose another one.", null);
            default -> result.error("bad_image", "Could not read this image. Choose another one.", null);
        }
    }
}

/*
 * Two static checks decide whether the running device is a Google or Samsung model listed in the
 * sets held by ExtraSupportedSurfaceCombinationsQuirk. Each check first gates on the maker, then
 * tests the uppercased model name.
 */
package unnamed;

import android.os.Build;

import androidx.camera.camera2.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;

import java.util.Locale;

import kotlin.text.StringsKt;

public abstract class DeviceQuirks {

    public static boolean isExtraSupportedGoogleDevice() {
        // A case-insensitive match on either the manufacturer or the brand is enough to go on to
        // the model check.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Google")) {
            if (!Build.BRAND.equalsIgnoreCase("Google")) {
                return false;
            }
        }
        // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
        return ExtraSupportedSurfaceCombinationsQuirk.GOOGLE_MODELS.contains(Build.MODEL.toUpperCase(Locale.ROOT));
    }

    public static boolean isExtraSupportedSamsungDevice() {
        if (!Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            if (!Build.BRAND.equalsIgnoreCase("Samsung")) {
                return false;
            }
        }
        String upperCase = Build.MODEL.toUpperCase(Locale.ROOT);
        // The Google check needs exact membership in GOOGLE_MODELS. Here each Samsung prefix is
        // instead tested with StringsKt.startsWith, and the first hit returns true.
        for (String prefix : ExtraSupportedSurfaceCombinationsQuirk.SAMSUNG_MODEL_PREFIXES) {
            if (StringsKt.startsWith(upperCase, prefix, false)) {
                return true;
            }
        }
        return false;
    }
}

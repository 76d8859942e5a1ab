/*
 * Two static checks decide whether the running device is a Google or Samsung model listed in the
 * sets held by ExtraSupportedSurfaceCombinationsQuirk. Each check first gates on the maker, then
 * tests the uppercased model name.
 */
package unnamed;

import android.os.Build;

import androidx.camera.camera2.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;

import java.util.Locale;
import java.util.Set;

import kotlin.text.StringsKt;

public abstract class DeviceQuirks {

    public static boolean isExtraSupportedGoogleDevice() {
        String manufacturer = Build.MANUFACTURER;
        // A case-insensitive match on either the manufacturer or the brand is enough to go on to
        // the model check.
        if (!manufacturer.equalsIgnoreCase("Google")) {
            String brand = Build.BRAND;
            if (!brand.equalsIgnoreCase("Google")) {
                return false;
            }
        }
        // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
        String upperCase = Build.MODEL.toUpperCase(Locale.ROOT);
        return ExtraSupportedSurfaceCombinationsQuirk.c.contains(upperCase);
    }

    public static boolean isExtraSupportedSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (!manufacturer.equalsIgnoreCase("Samsung")) {
            String brand = Build.BRAND;
            if (!brand.equalsIgnoreCase("Samsung")) {
                return false;
            }
        }
        String upperCase = Build.MODEL.toUpperCase(Locale.ROOT);
        // The Google check needs exact membership in set c. Here each entry of d is instead tested
        // with StringsKt.startsWith, and the first hit returns true.
        for (String model : (Set<String>) ExtraSupportedSurfaceCombinationsQuirk.d) {
            if (StringsKt.startsWith(upperCase, model, false)) {
                return true;
            }
        }
        return false;
    }
}

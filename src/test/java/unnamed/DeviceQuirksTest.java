/*
 * Checks DeviceQuirks' two device tests against the model lists of the camera quirk. Before each
 * check, device() sets Build's manufacturer, brand and model through ShadowBuild. Google models
 * must match a list entry exactly, while Samsung models match by prefix. In the cases shown, brand
 * and model are compared without regard to case, and a different manufacturer doesn't stop a
 * match.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceQuirksTest {
    private static void device(String manufacturer, String brand, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
    }

    @Test
    public void googleModelsMatchExactly() {
        device("Google", "google", "Pixel 7 Pro");
        assertTrue(DeviceQuirks.isExtraSupportedGoogleDevice());
        // The lower-case "pixel 8" still matches "PIXEL 8", with manufacturer LGE and the brand in
        // capitals.
        device("LGE", "GOOGLE", "pixel 8");
        assertTrue(DeviceQuirks.isExtraSupportedGoogleDevice());
        // "Pixel 7a" starts with the listed "Pixel 7" but is refused, because Google models need
        // an exact match.
        device("Google", "google", "Pixel 7a");
        assertFalse(DeviceQuirks.isExtraSupportedGoogleDevice());
        // A listed model fails when the brand is not google.
        device("samsung", "samsung", "Pixel 7");
        assertFalse(DeviceQuirks.isExtraSupportedGoogleDevice());
    }

    @Test
    public void samsungModelsMatchByPrefix() {
        // SM-S921B matches because it begins with the listed prefix SM-S921.
        device("samsung", "samsung", "SM-S921B");
        assertTrue(DeviceQuirks.isExtraSupportedSamsungDevice());
        device("Other", "SAMSUNG", "sc-52e");
        assertTrue(DeviceQuirks.isExtraSupportedSamsungDevice());
        // SM-A525F begins with no listed prefix.
        device("samsung", "samsung", "SM-A525F");
        assertFalse(DeviceQuirks.isExtraSupportedSamsungDevice());
        // A matching Samsung model still fails under the google brand.
        device("Google", "google", "SM-S921B");
        assertFalse(DeviceQuirks.isExtraSupportedSamsungDevice());
    }
}

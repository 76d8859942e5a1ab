/*
 * Stand-in for the camera library's quirk that lists the devices supporting extra camera
 * configurations: Google models, and Samsung model prefixes.
 */
package androidx.camera.camera2.compat.quirk;

import java.util.Set;

public final class ExtraSupportedSurfaceCombinationsQuirk {
    public static final Set<String> GOOGLE_MODELS = Set.of("PIXEL 6", "PIXEL 6 PRO", "PIXEL 7", "PIXEL 7 PRO", "PIXEL 8", "PIXEL 8 PRO");
    public static final Set<String> SAMSUNG_MODEL_PREFIXES = Set.of("SM-S921", "SC-51E", "SCG25", "SM-S926", "SM-S928", "SC-52E", "SCG26");
}

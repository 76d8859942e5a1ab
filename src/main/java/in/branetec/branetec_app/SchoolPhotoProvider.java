/*
 * Adds nothing to SharedFileProvider; it only gives that provider its own class name.
 */
package in.branetec.branetec_app;

import unnamed.SharedFileProvider;

public final class SchoolPhotoProvider extends SharedFileProvider {}

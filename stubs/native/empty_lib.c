/*
 * Stands in for third-party native libraries that the suite loads but does not call through JNI
 * (FreeImage, and the IFC engine loaded by melvotra.cad.in.CadImporter): an empty library, so
 * that System.loadLibrary succeeds.
 */
int stand_in_library_present = 1;

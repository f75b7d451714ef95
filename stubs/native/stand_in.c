/*
 * Stands in for the native libraries of the suite: the 3D renderer and the native helpers that
 * the Java code reaches through JNI (libEltaBex, libPathfinder_jni: the renderer behind
 * melvotra.io.nativexfer.NativeManager and the render surfaces, the results viewer session, the
 * CAD importer (Teigha/FBX/IFC), the navigation mesh builder, the geodesic path planner and the
 * logging/installation hooks). Written from the Java declarations of this project.
 *
 * It draws nothing: render calls do nothing, every reply the Java side reads back is zeros (so a
 * view shows its blank background), off-screen pictures are white, the CAD importer and the video
 * encoder report that they are not available, a geodesic path is the straight segment.
 */
#include <jni.h>
#include <string.h>

/* ---- melvotra.io.nativexfer.NativeManager ---- */

/* Runs the buffered commands (ignored) and answers with zeros. */
JNIEXPORT jint JNICALL
Java_melvotra_io_nativexfer_NativeManager_nativeFlush( JNIEnv *env, jclass cls, jobject cmds, jint len, jobject reply )
{
    void *out = (*env)->GetDirectBufferAddress( env, reply );
    jlong cap = (*env)->GetDirectBufferCapacity( env, reply );
    if( out == NULL || cap < 0 )
        return 0;
    memset( out, 0, (size_t) cap );
    return (jint) cap;
}

/* ---- melvotra.scene3d.nativebuffered.RenderComponent ---- */

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_lock( JNIEnv *env, jobject self, jint key ) {}

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock( JNIEnv *env, jobject self, jint key ) {}

JNIEXPORT jboolean JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources( JNIEnv *env, jobject self, jint key,
    jint sharingKey, jint compositionType, jint multisamples, jint nSurfs, jintArray colorBits,
    jint accumBitPlanes, jintArray accumColorBits, jint depthBits, jint stencilBits )
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources( JNIEnv *env, jobject self, jint key ) {}

/* ---- melvotra.scene3d.nativebuffered.RenderFile ---- */

/* The off-screen picture: white. */
JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderFile_readPixels( JNIEnv *env, jobject self, jint key,
    jint width, jint height, jobject rgba )
{
    void *out = (*env)->GetDirectBufferAddress( env, rgba );
    jlong cap = (*env)->GetDirectBufferCapacity( env, rgba );
    if( out != NULL && cap > 0 )
        memset( out, 0xff, (size_t) cap );
}

/* ---- helpers ---- */

static jobject emptyArrayInfo( JNIEnv *env )
{
    jclass cls = (*env)->FindClass( env, "melvotra/io/nativexfer/NativeArrayInfo" );
    if( cls == NULL )
        return NULL;
    jmethodID ctor = (*env)->GetMethodID( env, cls, "<init>", "([I)V" );
    jintArray keys = (*env)->NewIntArray( env, 0 );
    return (*env)->NewObject( env, cls, ctor, keys );
}

static void throwIO( JNIEnv *env, const char *msg )
{
    jclass cls = (*env)->FindClass( env, "java/io/IOException" );
    if( cls != NULL )
        (*env)->ThrowNew( env, cls, msg );
}

/* ---- results.nativebuffered.session.Session ---- */

JNIEXPORT void JNICALL
Java_results_nativebuffered_session_Session_nativeBeginUpdate( JNIEnv *env, jobject self, jint key ) {}

/* No native animators: done. */
JNIEXPORT jboolean JNICALL
Java_results_nativebuffered_session_Session_nativeUpdateAnimators( JNIEnv *env, jobject self, jint key )
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_results_nativebuffered_session_Session_nativeUpdateViews( JNIEnv *env, jobject self, jint key ) {}

JNIEXPORT void JNICALL
Java_results_nativebuffered_session_Session_nativeEndUpdate( JNIEnv *env, jobject self, jint key, jboolean done ) {}

JNIEXPORT void JNICALL
Java_results_nativebuffered_session_Session_nativeWakeUp( JNIEnv *env, jobject self, jint key ) {}

JNIEXPORT jobject JNICALL
Java_results_nativebuffered_session_Session_nativeGetSelection( JNIEnv *env, jobject self, jint key )
{
    return emptyArrayInfo( env );
}

/* ---- results.nativebuffered.mv.ResultsSceneView ---- */

JNIEXPORT void JNICALL
Java_results_nativebuffered_mv_ResultsSceneView_createMovie( JNIEnv *env, jobject self, jint viewKey,
    jint sessionKey, jstring outfile, jobject progress, jint compressorKey, jint width, jint height,
    jdouble framerate, jdouble speed, jdouble begin, jdouble end, jboolean lod )
{
    throwIO( env, "No video encoder is available." );
}

/* ---- merlin.mv.displays.AgentRenderer ---- */

JNIEXPORT jobject JNICALL
Java_merlin_mv_displays_AgentRenderer_pickAgentsBox( JNIEnv *env, jobject self, jint key, jint cameraKey,
    jdoubleArray planeCoords )
{
    return emptyArrayInfo( env );
}

/* ---- merlin.actions.NavMeshGen ---- */

JNIEXPORT void JNICALL
Java_merlin_actions_NavMeshGen_setTaskProgress( JNIEnv *env, jobject self, jint key, jobject progress ) {}

/* An empty navigation mesh. */
JNIEXPORT jobject JNICALL
Java_merlin_actions_NavMeshGen_getResult( JNIEnv *env, jobject self, jint key )
{
    jclass cls = (*env)->FindClass( env, "merlin/actions/NavMeshGen$Result" );
    if( cls == NULL )
        return NULL;
    jmethodID ctor = (*env)->GetMethodID( env, cls, "<init>", "()V" );
    return (*env)->NewObject( env, cls, ctor );
}

/* ---- inferno.sim.steering.geodesics.GeodesicsJNI ---- */

JNIEXPORT void JNICALL
Java_inferno_sim_steering_geodesics_GeodesicsJNI_setMesh( JNIEnv *env, jobject self, jdoubleArray points,
    jintArray faces, jintArray forcedBoundaryEdges ) {}

/* The straight segment from start to target. */
JNIEXPORT jdoubleArray JNICALL
Java_inferno_sim_steering_geodesics_GeodesicsJNI_findPathDouble( JNIEnv *env, jobject self,
    jdouble sx, jdouble sy, jdouble sz, jint startTri, jdouble tx, jdouble ty, jdouble tz, jint targetTri )
{
    jdouble xyz[6] = { sx, sy, sz, tx, ty, tz };
    jdoubleArray r = (*env)->NewDoubleArray( env, 6 );
    (*env)->SetDoubleArrayRegion( env, r, 0, 6, xyz );
    return r;
}

JNIEXPORT jobjectArray JNICALL
Java_inferno_sim_steering_geodesics_GeodesicsJNI_findPath( JNIEnv *env, jobject self,
    jdouble sx, jdouble sy, jdouble sz, jint startTri, jdouble tx, jdouble ty, jdouble tz, jint targetTri )
{
    jclass cls = (*env)->FindClass( env, "javax/vecmath/Point3d" );
    if( cls == NULL )
        return NULL;
    jmethodID ctor = (*env)->GetMethodID( env, cls, "<init>", "(DDD)V" );
    jobjectArray r = (*env)->NewObjectArray( env, 2, cls, NULL );
    (*env)->SetObjectArrayElement( env, r, 0, (*env)->NewObject( env, cls, ctor, sx, sy, sz ) );
    (*env)->SetObjectArrayElement( env, r, 1, (*env)->NewObject( env, cls, ctor, tx, ty, tz ) );
    return r;
}

/* ---- melvotra.cad.in.CadImporter ---- */

JNIEXPORT void JNICALL
Java_melvotra_cad_in_CadImporter_create( JNIEnv *env, jobject self ) {}

JNIEXPORT void JNICALL
Java_melvotra_cad_in_CadImporter_destroy( JNIEnv *env, jobject self ) {}

JNIEXPORT jint JNICALL
Java_melvotra_cad_in_CadImporter_jniOpen( JNIEnv *env, jobject self, jstring filename, jobject progress )
{
    throwIO( env, "No CAD importer library is available to read this file." );
    return 0;
}

JNIEXPORT jint JNICALL
Java_melvotra_cad_in_CadImporter_jniGetLengthUnit( JNIEnv *env, jobject self )
{
    return 0;
}

JNIEXPORT jdoubleArray JNICALL
Java_melvotra_cad_in_CadImporter_jniGetModelBounds( JNIEnv *env, jobject self )
{
    return (*env)->NewDoubleArray( env, 6 );
}

JNIEXPORT void JNICALL
Java_melvotra_cad_in_CadImporter_jniImportCad( JNIEnv *env, jobject self, jobject session, jobject progress ) {}

JNIEXPORT jint JNICALL
Java_melvotra_cad_in_CadImporter_jniSetTriangulationParams( JNIEnv *env, jobject self, jdouble normTol, jint betweenKnots )
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_melvotra_cad_in_CadImporter_jniSetIfcParameters( JNIEnv *env, jobject self, jint grouping )
{
    return 0;
}

/* CadImporter.Exporter.UNKNOWN */
JNIEXPORT jint JNICALL
Java_melvotra_cad_in_CadImporter_jniDetectExporter( JNIEnv *env, jobject self )
{
    return 1;
}

/* ---- logging and installation hooks ---- */

JNIEXPORT void JNICALL
Java_melvotra_io_TeciLogging_setNativeLevel( JNIEnv *env, jclass cls, jint level ) {}

JNIEXPORT void JNICALL
Java_eltabex_EltaBex_setNativeInstallDir( JNIEnv *env, jclass cls, jstring dir ) {}

JNIEXPORT void JNICALL
Java_eltabex_EltaBex_addNativeResourceDir( JNIEnv *env, jclass cls, jstring dir ) {}

JNIEXPORT void JNICALL
Java_merlin_MerlinApp_setNativeInstallDir( JNIEnv *env, jclass cls, jstring dir ) {}

JNIEXPORT void JNICALL
Java_merlin_MerlinApp_addNativeResourceDir( JNIEnv *env, jclass cls, jstring dir ) {}

/*
 * Stands in for the native libraries of the suite: the 3D renderer and the native helpers that
 * the Java code reaches through JNI (the two JNI libraries that build.sh names: the renderer behind
 * melvotra.io.nativexfer.NativeManager and the render surfaces, the results viewer session, the
 * CAD importer (Teigha/FBX/IFC), the navigation mesh builder, the geodesic path planner and the
 * logging/installation hooks). Written from the Java declarations of this project.
 *
 * It draws nothing: render calls do nothing, every reply the Java side reads back is zeros (so a
 * view shows its blank background) except the render options, which are kept, off-screen
 * pictures are white, the CAD importer and the video
 * encoder report that they are not available, a geodesic path is the straight segment.
 */
#include <jni.h>
#include <string.h>

/* ---- melvotra.io.nativexfer.NativeManager ---- */

/*
 * The command stream (see NativeManager): int op, int body length, body; native byte order.
 * Only the render options are kept (SceneRenderOptions.setProp/getProp/removeProp/isDefined,
 * methods 0..3, by object key and property key), so that options read back what was set; every
 * other command is skipped and every other reply is zeros.
 */
enum { OP_CLASS = 1, OP_NEW = 2, OP_CALL = 3, OP_CALL_REPLY = 4, OP_CALL_THROW = 5, OP_MIRROR = 6, OP_DELETE = 7 };
enum { SRO_SET = 0, SRO_GET = 1, SRO_REMOVE = 2, SRO_DEFINED = 3 };

#define MAX_PROPS 4096
#define MAX_VALUE 64
static const char SRO_CLASS[] = "melvotra.scene3d.nativebuffered.SceneRenderOptions";
static int s_sroClassId = -1;

struct Prop { int obj, key, len; unsigned char value[MAX_VALUE]; };
static struct Prop s_props[MAX_PROPS];
static int s_numProps = 0;

static int readInt( const unsigned char *p )
{
    int v;
    memcpy( &v, p, 4 );
    return v;
}

static struct Prop *findProp( int obj, int key )
{
    int i;
    for( i = 0; i < s_numProps; i++ )
        if( s_props[i].obj == obj && s_props[i].key == key )
            return &s_props[i];
    return NULL;
}

/* A call on the render options; writes the reply of a get or isDefined. */
static void optionsCall( int obj, int method, const unsigned char *args, int argLen, unsigned char *reply, jlong replyCap )
{
    int key;
    struct Prop *p;
    if( argLen < 4 )
        return;
    key = readInt( args );
    p = findProp( obj, key );
    switch( method ) {
    case SRO_SET:
        if( p == NULL && s_numProps < MAX_PROPS ) {
            p = &s_props[s_numProps++];
            p->obj = obj;
            p->key = key;
        }
        if( p != NULL ) {
            p->len = argLen - 4 < MAX_VALUE ? argLen - 4 : MAX_VALUE;
            memcpy( p->value, args + 4, (size_t) p->len );
        }
        break;
    case SRO_GET:
        if( p != NULL && p->len <= replyCap )
            memcpy( reply, p->value, (size_t) p->len );
        break;
    case SRO_REMOVE:
        if( p != NULL )
            *p = s_props[--s_numProps];
        break;
    case SRO_DEFINED:
        if( replyCap > 0 )
            reply[0] = p != NULL;
        break;
    }
}

/* Runs the buffered commands and answers (zeros unless told otherwise above). */
JNIEXPORT jint JNICALL
Java_melvotra_io_nativexfer_NativeManager_nativeFlush( JNIEnv *env, jclass cls, jobject cmds, jint len, jobject reply )
{
    const unsigned char *in = (*env)->GetDirectBufferAddress( env, cmds );
    unsigned char *out = (*env)->GetDirectBufferAddress( env, reply );
    jlong cap = (*env)->GetDirectBufferCapacity( env, reply );
    int pos = 0;
    if( out == NULL || cap < 0 )
        return 0;
    memset( out, 0, (size_t) cap );
    while( in != NULL && pos + 8 <= len ) {
        int op = readInt( in + pos );
        int bodyLen = readInt( in + pos + 4 );
        const unsigned char *body = in + pos + 8;
        if( bodyLen < 0 || pos + 8 + bodyLen > len )
            break;
        if( op == OP_CLASS && bodyLen >= 8 ) {
            int nameLen = readInt( body + 4 );
            if( nameLen == (int) strlen( SRO_CLASS ) && 8 + nameLen <= bodyLen
                && memcmp( body + 8, SRO_CLASS, (size_t) nameLen ) == 0 )
                s_sroClassId = readInt( body );
        } else if( (op == OP_CALL || op == OP_CALL_REPLY) && bodyLen >= 12 && readInt( body ) == s_sroClassId ) {
            optionsCall( readInt( body + 4 ), readInt( body + 8 ), body + 12, bodyLen - 12, out, cap );
        }
        pos += 8 + bodyLen;
    }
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

package teltaria;

import javax.swing.JFrame;

/**
 * Options to control the load process,
 * specifically whether to cut holes during data-model creation.
 */
public class PyroLoadOptions
{
    /**
     * All fields start null or at their defaults until the host calls setApplicationData.
     */
    private String d_appName;
    private String d_installDir;
    private JFrame d_activeFrame;
    /**
     * Holes are cut unless the caller opts out; disabled items are left out unless the caller opts
     * in.
     */
    private boolean d_cutHoles = true;
    private boolean d_includeDisabled = false;
    /**
     * Sized by NUM_TYPES so the default can list every geometry type code, one slot per type.
     */
    private int[] d_supportedGeomTypes = new int[IPyroGeom.NUM_TYPES];

    public PyroLoadOptions()
    {
        // Fills slot i with type code i, for example {0, 1, 2, 3, 4, 5, 6, 7} for the eight types,
        // meaning every type is supported.
        for (int i = 0; i < d_supportedGeomTypes.length; ++i)
            d_supportedGeomTypes[i] = i;
    }

    /**
     * @param appName The name of the calling application, e.g. "Eltabex"
     * @param installDir The full path to the installation directory of the calling application.
     * @param hostFrame The top-level frame of the calling-application, used by the loader as an owner for any file parsing progress dialog.
     */
    public void setApplicationData(String appName, String installDir, JFrame hostFrame)
    {
        this.d_appName = appName;
        this.d_installDir = installDir;
        this.d_activeFrame = hostFrame;

    }

    /**
     * @return the name of the calling application, e.g. "Eltabex"
     */
    public String getAppName() {
        return d_appName;
    }

    /**
     * @return The full path to the installation directory of the calling application.
     */
    public String getInstallDir() {
        return d_installDir;
    }

    /**
     * @return The top-level frame of the calling-application, used by the loader as an owner for any file parsing progress dialog.
     */
    public JFrame getActiveFrame() {
        return d_activeFrame;
    }

    public void setIncludeDisabled(boolean includeDis) {
        d_includeDisabled = includeDis;
    }

    public boolean includeDisabled() {
        return d_includeDisabled;
    }

    public void setCutHoles(boolean cutHoles) {
        d_cutHoles = cutHoles;
    }

    /**
     * @return whether holes are cut during data-model creation.
     */
    public boolean cutHoles() {
        return d_cutHoles;
    }

    /**
     * Set the sub-set of geometry types to be provided.
     *
     * @param types geometry type constants from {@link IPyroGeom}.
     */
    public void setSupportedGeomTypes(int [] types)
    {
        // The caller's array is stored as given, so later changes to it by the caller alter the
        // options; passing null replaces the default list with null.
        d_supportedGeomTypes = types;
    }

    /**
     * Get's the sub-set of geometry types to be provided.
     *
     * @return geometry type constants from {@link IPyroGeom}.
     * Default is all {@code IPyroGeom.NUM_TYPES} types,
     * {@link IPyroGeom#TYPE_UNKNOWN} through {@link IPyroGeom#TYPE_POINT}.
     */
    public int[] getSupportedGeomTypes() {
        // Returns the stored array itself; writing into it changes the supported types of this
        // options object.
        return d_supportedGeomTypes;
    }
}

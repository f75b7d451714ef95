package teltaria;

import java.awt.Component;
import java.io.PrintStream;
import java.util.Collection;

/**
 * The API for steering the TeltaRia plugin-in.
 * Used by the client GUI to call the 3D data-model loading function and by
 * the exported data-model to communicate with the client GUI.
 */
public interface IPyroDataStore
{
    /**
     * Return the revision of the EltaBex client application/API used
     * to create this data-model.
     */
    String getEltaBexRevision();

    /**
     * Read the EltaBex Xml file contained within the specified EltaBex Zip
     * archive. This function must be called before any other data-model
     * retrieval functions.
     */
    void readEltaBex(String eltaBexZipPath, PyroLoadOptions loadOpts)
        throws Exception;

    /**
     * Read the data contained within the specified FDS input text file.
     * This function must be called before any other data-model retrieval
     * functions.
     */
    void readFDS(String eltaBexZipPath, PyroLoadOptions loadOpts)
        throws Exception;

    /**
     * Read the EltaBex Xml file contained within the specified EltaBex Zip
     * archive. This function must be called before any other data-model
     * retrieval functions.
     * The parent component should be the originator of the load request and
     * used to display a progress dialog or error message.
     */
    void readEltaBex(java.awt.Component parent, String eltaBexZipPath,
        PyroLoadOptions loadOpts) throws Exception;

    /**
     * Read the data contained within the specified FDS input text file.
     * This function must be called before any other data-model retreival
     * functions.
     * The parent component should be the originator of the load request and
     * used to display a progress dialog or error message.
     */
    void readFDS(java.awt.Component parent, String eltaBexZipPath,
        PyroLoadOptions loadOpts) throws Exception;

    /** Print a short synopsis of the loaded data. */
    void printSummary(PrintStream out);

    /** Retrieve a list of all loaded geometry objects. */
    Collection<IPyroGeomSrc> getGeomObjs();

    /** Retrieve a list of all surfaces used to texture and colour geometry. */
    Collection<IPyroSurface> getSurfaces();
}

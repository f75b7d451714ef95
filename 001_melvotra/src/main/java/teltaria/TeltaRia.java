package teltaria;

import java.awt.Component;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

/**
 * Instantiator of TeltaRia functionality. Allows the host application to
 * associate a PyroLoadOptions object with each instance of IPyroDataStore.
 */
public class TeltaRia
{
    /**
     * Fully qualified name of the data-store implementation looked up inside the plugin jar; it
     * must implement IPyroDataStore.
     */
    private static final String s_loaderClassName = "eltabex.io.extloader.DataStore";
    /**
     * One cache entry per jar path; a static HashMap with no synchronization, so get should be
     * called from one thread at a time.
     */
    private static final HashMap<String, LoaderInfo> s_loaderCache = new HashMap<>();

    private final ClassLoader d_pyroClassLoader;
    private final Exception d_pyroClassLoaderError;

    public static TeltaRia get(String pyroLiteJarName)
    {
        // The class loader is held weakly, so a cached entry may have been collected; in that case
        // a fresh LoaderInfo replaces it.
        LoaderInfo loader = s_loaderCache.get(pyroLiteJarName);
        // Reading the weak reference once here keeps the loader reachable while this method runs.
        ClassLoader cloader = (loader != null) ? loader.d_pyroClassLoader.get() : null;
        if (cloader == null) {
            loader = new LoaderInfo(pyroLiteJarName);
            s_loaderCache.put(pyroLiteJarName, loader);
        }
        // Each call returns a new TeltaRia holding a strong reference, which keeps the shared
        // class loader alive for as long as this instance lives.
        return new TeltaRia(loader);
    }

    private TeltaRia(LoaderInfo loaderInfo)
    {
        // Resolved once; null means either the URL could not be built or the loader was already
        // collected.
        d_pyroClassLoader = loaderInfo.d_pyroClassLoader.get();
        d_pyroClassLoaderError = loaderInfo.d_pyroClassLoaderError;
    }

    public void validate() throws Exception
    {
        if (d_pyroClassLoader == null) {
            // The stored error can be null when the loader was collected rather than never
            // created, in which case throw raises NullPointerException.
            throw d_pyroClassLoaderError;
        }
    }

    private IPyroDataStore newDataStore() throws Exception
    {
        validate();
        // Uses the plugin's own class loader, so the data-store class and its dependencies come
        // from the jar, while shared teltaria types may resolve from the parent.
        return (IPyroDataStore)d_pyroClassLoader.loadClass(s_loaderClassName).newInstance();
    }

    public IPyroDataStore loadFDS(String filename, PyroLoadOptions options) throws Exception {
        return loadFDS(null, filename, options);
    }

    public IPyroDataStore loadFDS(Component parent, String filename, PyroLoadOptions options) throws Exception
    {
        final IPyroDataStore ds = newDataStore();
        // Reading happens before the store is returned; if it throws, the half-built store is
        // discarded along with the exception.
        ds.readFDS(parent, filename, options);
        return ds;
    }

    public IPyroDataStore loadEltaBex(String filename, PyroLoadOptions options) throws Exception {
        return loadEltaBex(null, filename, options);
    }

    public IPyroDataStore loadEltaBex(Component parent, String filename, PyroLoadOptions options) throws Exception
    {
        final IPyroDataStore ds = newDataStore();
        ds.readEltaBex(parent, filename, options);
        return ds;
    }

    // Loads classes from the jar first, falling back to the parent loader.
    private static class CustomClassLoader extends URLClassLoader
    {
        public CustomClassLoader(File jarFile) throws MalformedURLException {
            super(new URL[] {jarFile.toURI().toURL()});
        }

        @Override
        public Class<?> loadClass(String name)
            throws ClassNotFoundException
        {
            // Child-first lookup: classes already defined by this loader are reused, then the jar
            // is searched before delegating to the parent.
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                try {
                    c = findClass(name);
                }
                catch (ClassNotFoundException e) {
                    // Delegation to the parent happens only for names the jar does not contain,
                    // which keeps the shared interfaces consistent across the loader boundary.
                    c = super.loadClass(name);
                }
            }
            return c;
        }
    }

    private static class LoaderInfo
    {
        private final WeakReference<ClassLoader> d_pyroClassLoader;
        private final Exception d_pyroClassLoaderError;

        public LoaderInfo(String pyroLiteJarName)
        {
            final File file = new File(pyroLiteJarName);

            ClassLoader loader = null;
            Exception error = null;
            try {
                // Constructing the loader does not open or check the jar; a missing file only
                // surfaces later as a ClassNotFoundException.
                loader = new CustomClassLoader(file);
            }
            catch (MalformedURLException e) {
                error = e;
                loader = null;
            }

            // Weakly held so an unused plugin class loader can be collected even though the static
            // cache still has its entry.
            d_pyroClassLoader = new WeakReference<>(loader);
            d_pyroClassLoaderError = error;
        }
    }
}

/*
 * Loads FDS input files and EltaBex files through the TeltaRia loader and hands the loaded data to
 * PyroImporter for conversion into scene geometry. read() picks the loader call by file extension,
 * each import turns a concurrent CancellationException into CancelledException, and read() narrows
 * every other failure to an IOException. getTeltaRia resolves which loader jar to use, letting a
 * system property point at another jar.
 */
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import merlin.MerlinApp;
import melvotra.util.CancelledException;
import merlin.data.MerlinData;

import teltaria.IPyroDataStore;
import teltaria.PyroLoadOptions;
import teltaria.TeltaRia;

import melvotra.gui.wizard.AWizardCard;
import melvotra.io.FilenameManager;
import melvotra.io.TeciLogging;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/**
 * Imports FDS4, FDS6 and EltaBex files through the external TeltaRia jar.
 */
public class ImportPSM implements IImporter
{
	private static final Logger LOGGER = Logger.getLogger(ImportPSM.class.getName());
	
	/**
	 * The key doubles as the system property name; the default value is the bundled loader jar's
	 * resource path.
	 */
	private static final Prop<String> PYRO_LOADER = new Prop<>("teltaria", "eltabex-lite/eltabex.jar");
	
	@Override
	public String[] getFileFilters()
	{
		return new String[] {
				"data", intl("FDS4 Input File"),
				"fds", intl("FDS6 Input File"),
				"psm", intl("EltaBex File")};
	}
	
	@Override
	public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
	{
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		return null;
	}
	
	@Override
	public void cleanup(IPropertySet options)
	{
	}

	@Override
	public Result read(MerlinApp app, String fn, IPropertySet ioptions) throws IOException, CancelledException
	{
		try
		{
			String ext = FilenameManager.getExtension(fn);
			// Extension matching ignores case, so file.FDS imports like file.fds; any other
			// extension gives an empty result.
			if (ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("fds"))
				return importFDS(app, fn, ioptions);
			else if (ext.equalsIgnoreCase("psm"))
				return importPSM(app, fn, ioptions);
			else
				return Result.EMPTY;
		}
		catch (CancelledException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// An IOException passes through, one held as a cause is unwrapped, and anything else,
			// errors included, is wrapped in a new IOException.
			if (e instanceof IOException)
				throw (IOException)e;
			else if (e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			else
				throw new IOException(e);
		}
	}
	
	private static Result importPSM(MerlinApp app, String fn, IPropertySet ioptions) throws Throwable, CancelledException
	{
		System.out.println("importing PSM file: " + fn);
		try
		{
			TeltaRia loader = getTeltaRia(app);
			IPyroDataStore data = loader.loadEltaBex(MerlinApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());
			return PyroImporter.importPyroData(app, fn, ioptions, data);
		}
		catch (CancellationException e)
		{
			throw CancelledException.INSTANCE;
		}
	}

	private static Result importFDS(MerlinApp app, String fn, IPropertySet ioptions) throws Throwable, CancelledException
	{
		System.out.println("importing FDS file: " + fn);
		try
		{
			TeltaRia loader = getTeltaRia(app);
			IPyroDataStore data = loader.loadFDS(MerlinApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());
			return PyroImporter.importPyroData(app, fn, ioptions, data);
		}
		catch (CancellationException e)
		{
			throw CancelledException.INSTANCE;
		}
	}

	private static TeltaRia getTeltaRia(MerlinApp app)
	{
		String loaderName = System.getProperty(PYRO_LOADER.key.toString(), PYRO_LOADER.defVal);
		String pyroJar = app.getResourceFile(loaderName);
		TeltaRia loader = TeltaRia.get(pyroJar);
		// The bundled jar is returned without checks; only an overridden jar is checked for
		// existence and validated.
		if (loaderName.equals(PYRO_LOADER.defVal))
			return loader; //normal case
		
		try {
			if (!new File(pyroJar).exists())
				throw new FileNotFoundException(pyroJar);
			loader.validate();
			return loader;
		} catch (Exception e) {
			TeciLogging.log(LOGGER, "Could not load debug EltaBex jar: " + pyroJar, e);
			return TeltaRia.get(app.getResourceFile(PYRO_LOADER.defVal));
		}
	}
	
	private static PyroLoadOptions getPyroLoadOptions()
	{
		PyroLoadOptions loadOptions = new PyroLoadOptions();
		{
			MerlinApp app = MerlinApp.getApp();
			loadOptions.setApplicationData(app.getAppName(), app.getInstallDir(), app.getActiveFrame());
			// Hole cutting is switched on and only geometry types that PyroGeomConverter reports
			// as supported are requested.
			loadOptions.setCutHoles(true);
			loadOptions.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		}
		return loadOptions;
	}
}

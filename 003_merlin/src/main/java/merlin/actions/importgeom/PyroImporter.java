/*
 * Turns loaded EltaBex data into one composite named after the file, with converted grids in a
 * Grids group and converted objects under Model, after printing the data's revision and summary to
 * standard output.
 */
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.io.File;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import teltaria.IPyroDataStore;

import melvotra.util.IPropertySet;

public class PyroImporter
{
	public static IImporter.Result importPyroData(MerlinApp app, String fn, IPropertySet ioptions, IPyroDataStore data)
	{
		System.out.println("EltaBex Revision: " + data.getEltaBexRevision());
		data.printSummary(System.out);
		PyroGeomConverter converter = new PyroGeomConverter(ioptions, data);
		GeomComposite<ICompElement> root3d = new GeomComposite<>(new File(fn).getName());
		List<ICompElement> grids = converter.convertGrids();
		// The Grids group is added only when at least one grid converted, so grid-free files
		// produce no empty group.
		if (!grids.isEmpty()) {
			GeomComposite<ICompElement> gridGroup = new GeomComposite<>(intl("Grids"));
			gridGroup.addAll(grids);
			root3d.add(gridGroup);
		}
		
		ICompElement rootObj = converter.convertObjects(intl("Model"));
		root3d.add(rootObj);
		
		System.out.println("success!!!");
		
		return new IImporter.Result(root3d);
	}	

}

/*
 * Provides a reusable menu action that asks the user for a save location and hands the chosen
 * file, with the application, to a write callback supplied by the subclass. The save dialog is
 * seeded with a name built from the current project file. Any Throwable from the callback is shown
 * in an error dialog rather than propagated. Static helpers flatten vector, colour and matrix
 * values into JSON arrays for subclasses' writers.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.BiConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import org.json.simple.JSONArray;

import eltabex.Intl;
import eltabex.EltaBex;

import melvotra.gui.guiAction;
import melvotra.gui.guiUtil;

/**
* Base class for actions that export auxiliary file types.
*/
public class ExportMetaAction extends guiAction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * EXT is used both to build the suggested file name and as the save dialog's extension; d_type
	 * is the file type description shown in that dialog.
	 */
	private final String EXT;
	private final String d_type;
	private final BiConsumer<EltaBex, File> d_writeFile;
	
	
	public ExportMetaAction(String name, String desc, String type, String ext, BiConsumer<EltaBex, File> writeFile) {
		super(name);
		putValue(SHORT_DESCRIPTION, desc);
		
		EXT = ext;
		d_type = type;
		d_writeFile = writeFile;
	}
	
	
	@Override
	public void actionPerformed( ActionEvent e ) {
		EltaBex app = EltaBex.getApp();
		
		File suggestFile = getSuggestFile( app.getFilename() );
		File file = app.getFilenameManager().getSaveFile(
			app.getMainFrame(),
			Intl.intl("Choose a location to save the file"),
			suggestFile,
			EXT,
			d_type
		);
		
		// A null result from the save dialog means no file was chosen, so nothing is written.
		if( file==null ) {
			return;
		}
		
		writeFile(app, file);
	}
	
	
	/**
	 * Suggests a file named after the project's results ID. For project /work/a.psm, results ID
	 * "a" and EXT "views", it returns /work/a/a.views when the folder /work/a exists, otherwise
	 * /work/a.views.
	 */
	private File getSuggestFile( String psmSaveName ) {
		
		if( psmSaveName==null ) {
			return new File( Intl.intl( "untitled." + EXT ) );
		}
		
		File pyrofile = new File( psmSaveName );
		String chid = Actions.getResultsID( pyrofile );
		
		File resultsDir = new File( pyrofile.getParentFile(), chid );
		String viewFN = String.format( "%s.%s", chid, EXT  );
		if( resultsDir.exists() ) {
			return new File( resultsDir, viewFN );
		}
		else {
			return new File( pyrofile.getParentFile(), viewFN );
		}
	}
	
	
	private boolean writeFile(EltaBex app, File file) {
		
		try {
			d_writeFile.accept(app, file);
			return true;
		}
		catch( Throwable e ) {
			// Catching Throwable also routes runtime wrappers thrown by callbacks, such as a
			// RuntimeException around an IOException, into this dialog.
			guiUtil.showError(
				app,
				Intl.intl( "File Error" ),
				String.format( Intl.intl( "Could not write file: %s" ), file.getAbsolutePath() ),
				e
			);
			return false;
		}
	}
	
	
	protected static JSONArray toArray(Tuple3d t) {
		JSONArray arr = new JSONArray();
		arr.add( t.x );
		arr.add( t.y );
		arr.add( t.z );
		return arr;
	}
	
	
	protected static JSONArray toArray(Tuple2d t) {
		JSONArray arr = new JSONArray();
		arr.add( t.x );
		arr.add( t.y );
		return arr;
	}
	
	
	/**
	 * getComponents fills the colour-space components followed by alpha. An sRGB colour therefore
	 * yields four floats from 0 to 1; opaque red gives [1.0, 0.0, 0.0, 1.0].
	 */
	protected static JSONArray toArray(Color t) {
		JSONArray arr = new JSONArray();
		float[] comps = new float[4];
		t.getComponents( comps );
		arr.add( comps[0] );
		arr.add( comps[1] );
		arr.add( comps[2] );
		arr.add( comps[3] );
		return arr;
	}
	
	
	/**
	 * Writes the 16 entries in row-major order: all of row 0 first, then rows 1 to 3.
	 */
	protected static JSONArray toArray(Matrix4d mat) {
		JSONArray arr = new JSONArray();
		double[] row = new double[4];
		for( int m=0; m<4; m++ ) {
			mat.getRow( m, row );
			arr.add( row[0] );
			arr.add( row[1] );
			arr.add( row[2] );
			arr.add( row[3] );
		}
		return arr;
	}
	
}

/*
 * Writes a Smokeview INI file for the current model after asking the user where to save it. The
 * default location comes from the FDS file the selected run action would produce, with a generic
 * suggestion as fallback. Mesh bounds for the INI writer are read first from an SMV file sharing
 * the chosen name, otherwise computed from the grids the FDS 6 renderer collects. A wait cursor is
 * shown while writing, and failures are reported in an error dialog.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.Action;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.INIWriter;
import eltabex.io.fds.SMVReader;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import melvotra.geometry.AABox;
import melvotra.gui.guiAction;
import melvotra.io.FilenameManager;

/**
* Action that exports the Smokeview INI file
* to complement the traditional FDS file.
*/
public class ExportSmokeINIFileAction extends guiAction {
	private static final long serialVersionUID = -4705790355070523899L;


	public ExportSmokeINIFileAction() {
		super( Intl.intl( "Smokeview INI..." ) );
		
		putValue(
			SHORT_DESCRIPTION,
			Intl.intl( "Writes the Smokeview INI file" )
		);
	}

	
	@Override
	public void actionPerformed( ActionEvent e ) {
		EltaBex app = EltaBex.getApp();
		PyroMod domain  = EltaBex.getApp().getMediator();
		
		// Get a default filename from our host actions or auto-generate one.
		File defFile = null;
		// Stays false unless a run action below can name its FDS file.
		boolean ge1Exists = false;
		
		// Only actions implementing IRunFDSAction can name their FDS file, and a saved project
		// filename is needed to derive it. In that case the INI name and the GE1 check come from
		// the renderer's filename set for that FDS file.
		Action action = app.getFDSRunDropdown().getSelectedAction();
		if( action instanceof Actions.IRunFDSAction && app.getFilename()!=null ) {
			File fdsFile = ((Actions.IRunFDSAction)action).getFDSFile( new File( app.getFilename() ), domain );
			FDSRenderer.Filenames filenames = new FDSRenderer.Filenames( fdsFile );
			defFile = new File( filenames.dir, filenames.ini );
			// The GE1 check looks in the directory of the derived FDS file, not in the location
			// the user finally picks.
			ge1Exists = new File( filenames.dir, filenames.ge1 ).exists();
		}
		
		if( defFile==null ) {
			defFile = app.suggestFile( "ini" );
		}
		
		File file = EltaBex.getFilenames().getSaveFile(
			EltaBex.getApp().getMainFrame(),
			Intl.intl( "Choose a Location to Save the INI File" ),
			defFile,
			"ini",
			Intl.intl( "Smokeview INI Files" )
		);
		
		if( file==null ) {
			return;
		}
		// The SMV file is looked for beside the chosen INI with the same base name, so
		// /run/case.ini leads to /run/case.smv.
		File smvFile = new File( FilenameManager.changeExtension( file.getAbsolutePath(), "smv" ) );
		
		// Write the INI file as best we can.
		app.beginWaitCursor();
		
		try {
			FDS6Renderer renderer = new FDS6Renderer( domain, app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT );
			Collection<? extends IPyroObject> objs = renderer.collectPyroObjects();
			
			AABox meshBounds = null;
			// Try to use bounds from SMV file.
			try( InputStream in = new BufferedInputStream( new FileInputStream( smvFile ) ) ) {
				SMVReader smv = new SMVReader();
				SMVReader.SMVInfo si = smv.read( in );
				// An SMV file with no meshes leaves meshBounds null. Otherwise the bounds are the
				// union of all mesh boxes in it.
				if( !si.meshes.isEmpty() ) {
					meshBounds = new AABox();
					for( SMVReader.MeshInfo mi : si.meshes ) {
						meshBounds.add( mi.bounds );
					}
					System.out.printf( "Using mesh bounds in SMV file, %s%n%s%n", smvFile.getAbsolutePath(), meshBounds );
				}
			}
			catch( Throwable t ) {
				// Any failure while reading, including a missing SMV file, is printed and resets
				// meshBounds to null, so the grid fallback runs.
				t.printStackTrace();
				meshBounds = null;
			}
			
			// Try to use bounds from mesh objects.
			if( meshBounds==null ) {
				// Fallback bounds are the union of every Grid in the collected object hierarchy,
				// passed through ensureValidSize(5, 5) before use.
				meshBounds = new AABox();
				for( Grid g : Hierarchy.flatten( objs, Grid.class ) ) {
					meshBounds.add( g.getBounds() );
				}
				meshBounds.ensureValidSize( 5, 5 );
			}
			
			try( OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) ) ) {
				INIWriter writer = new INIWriter( meshBounds );
				// The writer gets the GE1 presence found earlier, the display-GE1 preference and
				// the negated write-views preference, in that order, along with the collected
				// objects.
				writer.write(
					out,
					ge1Exists,
					PyroPrefs.getBoolean( PyroPrefs.RESULTS_DISPLAYGE1 ),
					!PyroPrefs.getBoolean( PyroPrefs.RESULTS_WRITEVIEWS ),
					objs
				);
			}
		}
		catch( Throwable exc ) {
			PyroGuiUtil.showError(
				EltaBex.getApp(),
				Intl.intl( "File Error" ),
				Intl.intl( "Could not write INI file" ),
				exc
			);
		}
		finally {
			// This runs in finally, so the cursor is restored whether the write succeeded or an
			// error dialog was shown.
			app.endWaitCursor();
		}
	}
	
}

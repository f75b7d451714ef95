/*
 * Lets the user choose an output file, an image size and a render program, then, when the modal
 * dialog returns 1, writes a snapshot of the model view. The constructor creates every widget and
 * then calls setInitialProperties, which seeds the widgets from saved preferences and attaches
 * their listeners; buildPanel then lays them out. doModal runs the base dialog and sends an
 * accepted result to takeShot or runPOV under a wait cursor. takeShot sizes the view's screenshot
 * generator, writes the file, and stores the path, size and render choice in preferences, which
 * setInitialProperties reads back the next time the dialog opens.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.mv.ModelView;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.io.ExampleFileFilter;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;
import melvotra.util.ValueRange;

public class SnapshotDialog extends guiDialog
{
	// components
	private final ModelView d_mv;

	/**
	 * Selected means the EltaBex path: doModal calls takeShot, and the choice is stored under the
	 * LastScreenShotPyroButton preference.
	 */
	private final JRadioButton d_snapshotButton;
	private final JRadioButton d_povrayButton;

	/**
	 * The three POV options start enabled only when the saved choice is POV-Ray, and the EltaBex
	 * listener disables them.
	 */
	private final JCheckBox d_antiAlias;
	private final JCheckBox d_shadows;
	private final JCheckBox d_povFile;

	private final TitleSeparator d_exportTypeTitle;

	private guiFileChooser d_filenameChooser;

	private final guiPanel d_dlgPanel;

	/**
	 * Made non-editable in setInitialProperties, so its text changes only through the saved
	 * preference, the Browse chooser or the ".ppm" to ".png" swap.
	 */
	private final guiTextField d_filenameField;
	private final JButton d_filenameButton;

	/**
	 * Their allowed range depends on the mode: the generator's maximum size for EltaBex, otherwise
	 * 1 to 5000000.
	 */
	private guiIntField d_widthField;
	private guiIntField d_heightField;
	private final JButton d_useWindowSizeButton;

	/**
	 * Created once here; setInitialProperties adds extra extensions to the JPEG, TARGA and TIFF
	 * filters, and the EltaBex listener adds or removes them in the chooser.
	 */
	private ExampleFileFilter d_filterJpeg;
	private ExampleFileFilter d_filterPng;
	private ExampleFileFilter d_filterBmp;
	private ExampleFileFilter d_filterTiff;
	private ExampleFileFilter d_filterTarga;
	private ExampleFileFilter d_filterGif;
	private ExampleFileFilter d_filterPpm;

	// methods
	public SnapshotDialog(JFrame owner, ModelView mv)
	{
		super( owner, Intl.intl("Snapshot Properties"), 9 );

		d_mv = mv;

		// The pane gets a GridBagLayout here because buildPanel adds its sub-panels to it with
		// grid constraints.
		d_dlgPanel = super.getDialogPane();
		d_dlgPanel.setLayout( new GridBagLayout() );

		d_filenameField = new guiTextField("");
		d_filenameButton = new JButton(Intl.intl("Browse")+"...");

		d_snapshotButton = new JRadioButton( Intl.intl("EltaBex") );
		d_povrayButton = new JRadioButton( Intl.intl("POV-Ray") );

		d_antiAlias = new JCheckBox( Intl.intl("Anti-alias") );
		d_shadows = new JCheckBox( Intl.intl("Shadows") );
		d_povFile = new JCheckBox( Intl.intl("Export POV File") );

		d_exportTypeTitle = new TitleSeparator( Intl.intl("Render Program") );

		d_filenameChooser = new guiFileChooser();

		d_widthField = new guiIntField();
		d_heightField = new guiIntField();
		d_useWindowSizeButton = new JButton( Intl.intl("Use window size") );

		d_filterJpeg = new ExampleFileFilter( "jpg", "JPEG" );
		d_filterPng = new ExampleFileFilter( "png", "PNG" );
		d_filterBmp = new ExampleFileFilter( "bmp", "BMP" );
		d_filterTiff = new ExampleFileFilter( "tif", "TIFF" );
		d_filterTarga = new ExampleFileFilter( "tga", "TARGA" );
		d_filterGif = new ExampleFileFilter( "gif", "GIF" );
		d_filterPpm = new ExampleFileFilter( "ppm", "PPM" );

		// Must run after all fields above are constructed, because it reads and configures them
		// and also reads d_mv.
		setInitialProperties();

		d_filenameButton.addActionListener(
			new ActionListener()
			{
				// Seeds the chooser with the current path, and only when the user approves writes
				// the chosen absolute path back to the field and its tooltip; a cancel leaves the
				// field as it was.
				public void actionPerformed( ActionEvent e )
				{
					//set filename in dialog
					d_filenameChooser.setSelectedFile( new File(d_filenameField.getText()) );
					d_filenameChooser.ensureFileIsVisible( new File(d_filenameField.getText()) );

					//get file from dialog
					int returnVal = d_filenameChooser.showSaveDialog( MerlinApp.getApp().getActiveFrame() );

					//test if user cancelled
					if( returnVal == JFileChooser.APPROVE_OPTION )
					{
						//retrieve file from dialog
						File f = d_filenameChooser.getSelectedFile();

						//get path of file
						String file = f.getAbsolutePath();

						//set text field
						d_filenameField.setText( file );
						d_filenameField.setToolTipText( file );
					}
				}
			}
		);

		buildPanel();
	}

	public int doModal()
	{
		int result = super.doModal();

		// Any result other than 1 returns without writing anything.
		if ( result == 1 )
		{
			// The wait cursor is shown for the whole export and ended after it, on either branch.
			MerlinApp.getApp().beginWaitCursor();		
			if( d_snapshotButton.isSelected() )
				takeShot();
			else
				runPOV();		
			MerlinApp.getApp().endWaitCursor();
		}
		
		return result;
	}

	/**
	 * Builds four GridBag sub-panels; the ++row in the last two add calls puts filenamePanel at
	 * grid row 1 and sizePanel at grid row 2 of the dialog pane.
	 */
	private void buildPanel()
	{
		guiLabel filenameL = new guiLabel( Intl.intl("File") + ":" );
		guiLabel sizeL = new guiLabel( Intl.intl("Size") + ":" );

		guiLabel eltaBexL = new guiLabel( Intl.intl("(fast, medium quality)") );
		guiLabel povrayL = new guiLabel( Intl.intl("(slow, high quality)") );

		guiLabel x = new guiLabel("x");

		guiPanel filenamePanel = new guiPanel( new GridBagLayout() );
		int row = 0;
		GridBagUtil.add( filenamePanel, filenameL, 0, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( filenamePanel, d_filenameField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( filenamePanel, d_filenameButton, 2, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );

		guiPanel sizePanel = new guiPanel( new GridBagLayout() );
		row = 0;
		row++;
		GridBagUtil.add( sizePanel, sizeL, 0, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( sizePanel, d_widthField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( sizePanel, x, 2, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( sizePanel, d_heightField, 3, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( sizePanel, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );

		guiPanel progPanel = new guiPanel( new GridBagLayout() );
		row = 0;
		GridBagUtil.add( progPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST );
		++row;
		GridBagUtil.add( progPanel, d_snapshotButton, 0, row, 1, 1, 0, 12, 2, 0, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( progPanel, eltaBexL, 1, row, 1, 1, 0, 6, 2, 0, 0, 0, 0, GridBagConstraints.WEST );
		++row;
		GridBagUtil.add( progPanel, d_povrayButton, 0, row, 1, 1, 0, 12, 2, 0, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( progPanel, povrayL, 1, row, 1, 1, 0, 6, 2, 0, 0, 0, 0, GridBagConstraints.WEST );

		guiPanel povPanel = new guiPanel( new GridBagLayout() );
		row = 0;
		GridBagUtil.add( povPanel, d_antiAlias, 0, row, 1, 1, 0, 24, 6, 6, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( povPanel, d_shadows, 1, row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( povPanel, d_povFile, 2, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST );

		row = 0;
		GridBagUtil.add( d_dlgPanel, filenamePanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST );
	}

	/**
	 * Loads preferences into the widgets, chooses value ranges and file filters from the saved
	 * render choice, and attaches the listeners for the window-size button and the EltaBex radio
	 * button.
	 */
	private void setInitialProperties()
	{
		MerlinApp app = MerlinApp.getApp();

		Dimension d = d_filenameField.getPreferredSize();
		int height = (int)d.height;
		// Keeps the field's natural height but fixes its preferred width at 200 pixels.
		d_filenameField.setPreferredSize( new Dimension(200,height) );
		d_filenameField.setEditable( false );
		String f = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
		String absFile = app.getPrefs().getString( MerlinPrefs.LastScreenShotAbsoluteProp );
		// Picks the starting file in this order: the last saved absolute path, then "snapshot.png"
		// in the open-directory preference, then "snapshot.png" in the install directory; for
		// example, with no saved path and an open directory of C:\models the field shows
		// C:\models\snapshot.png.
		if( !absFile.equals("") )
		{
			d_filenameField.setText( absFile );
		}
		else if( f != null )
		{
			d_filenameField.setText(f+"\\snapshot.png");
		}
		else
		{
			f = Application.getApp().getInstallDir();
			d_filenameField.setText( f + "\\snapshot.png" );
		}
		d_filenameField.setToolTipText( d_filenameField.getText() );

		// In EltaBex mode the size is limited by what the screenshot generator can produce.
		// Otherwise the limit is 5000000 on each side.
		if( app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton) )
		{
			Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
			d_widthField.setValueRange( (ValueRange)IntVR.between(1,maxSize.width, true,true) );
			d_heightField.setValueRange( (ValueRange)IntVR.between(1,maxSize.height, true,true) );
		}
		else
		{
			d_widthField.setValueRange( (ValueRange)IntVR.between(1,5000000, true,true) );
			d_heightField.setValueRange( (ValueRange)IntVR.between(1,5000000, true,true) );
		}
		d_widthField.setColumns(5);
		d_heightField.setColumns(5);
		// Filling from the view first gives fallback values: if reading the saved width succeeds
		// but the height throws NumberFormatException, the width comes from preferences while the
		// height keeps the view's height.
		fillSizeFromView();
		try
		{
			int ssWidth = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth);
			int ssHeight= app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);
			d_widthField.setValue( ssWidth );
			d_heightField.setValue( ssHeight );
		}
		catch( NumberFormatException e )
		{
			// just leave at default
		}

		d_useWindowSizeButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				fillSizeFromView();
			}
		} );

		// Reads the same preference as the range choice above, so the ranges, radio buttons,
		// enabled POV options and file filters all follow one saved choice.
		boolean pyroButton = app.getPrefs().getBoolean( MerlinPrefs.LastScreenShotPyroButton );
		d_snapshotButton.setSelected( pyroButton );
		d_povrayButton.setSelected( !pyroButton );
		d_antiAlias.setSelected( app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias) );
		d_antiAlias.setEnabled( !pyroButton );
		d_shadows.setSelected( app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows) );
		d_shadows.setEnabled( !pyroButton );
		d_povFile.setSelected( app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile) );
		d_povFile.setEnabled( !pyroButton );

		//pass default directory to chooser
		d_filenameChooser.setCurrentDirectory( new File(f) );

		// can have a whole bunch of different ones if eltabex button is pushed
		if( pyroButton )
		{
			d_filenameChooser.addChoosableFileFilter( d_filterBmp );
			
			d_filterJpeg.addExtension("jif");
			d_filterJpeg.addExtension("jpeg");
			d_filterJpeg.addExtension("jpe");
			d_filenameChooser.addChoosableFileFilter( d_filterJpeg );
			d_filenameChooser.addChoosableFileFilter( d_filterPng );
			d_filterTarga.addExtension("targa");
			d_filenameChooser.addChoosableFileFilter( d_filterTarga );
			d_filterTiff.addExtension("tiff");
			d_filenameChooser.addChoosableFileFilter( d_filterTiff );
		}
		else
		{
			//otherwise use png, targa and ppm's
			d_filenameChooser.addChoosableFileFilter( d_filterPng );
			d_filterTarga.addExtension("targa");
			d_filenameChooser.addChoosableFileFilter( d_filterTarga );
			d_filenameChooser.addChoosableFileFilter( d_filterPpm );
		}
		// Only the filters added above are offered; the chooser shows no all-files choice.
		d_filenameChooser.setAcceptAllFileFilterUsed( false );

		// The group keeps the two radio buttons mutually exclusive, so at most one of them is
		// selected.
		ButtonGroup group = new ButtonGroup();
		group.add( d_snapshotButton );
		group.add( d_povrayButton );
		// Switching to EltaBex turns off the POV options, swaps the PPM filter for the raster
		// formats, and takes the generator's size limit. Nothing is attached for switching back to
		// POV-Ray.
		d_snapshotButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					d_antiAlias.setEnabled( false );
					d_shadows.setEnabled( false );
					d_povFile.setEnabled( false );
					d_filenameChooser.addChoosableFileFilter( d_filterBmp );
					d_filenameChooser.addChoosableFileFilter( d_filterJpeg );
					d_filenameChooser.addChoosableFileFilter( d_filterTiff );
					d_filenameChooser.removeChoosableFileFilter( d_filterPpm );
					
					// The size limit is read from the generator again each time the button is
					// pressed.
					Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
					d_widthField.setValueRange( (ValueRange)IntVR.between(1,maxSize.width, true,true) );
					d_heightField.setValueRange( (ValueRange)IntVR.between(1,maxSize.height, true,true) );
					
					// Since the PPM filter is removed in this mode, a name ending in ".ppm"
					// becomes ".png"; String.replace changes every ".ppm" in the path, so a.ppm
					// becomes a.png.
					if( d_filenameField.getText().endsWith(".ppm") )
					{
						d_filenameField.setText(
							d_filenameField.getText().replace(".ppm", ".png") );
					}
				}
			} );
	}

	/**
	 * Copies the render component's current pixel width and height; it is used during setup and by
	 * the "Use window size" button.
	 */
	private void fillSizeFromView()
	{
		d_widthField.setValue( d_mv.getRenderComp().getWidth() );
		d_heightField.setValue( d_mv.getRenderComp().getHeight() );
	}

	private void runPOV()
	{
	}

	/**
	 * A name with no dot is rejected with an error box and false. Otherwise the generator is
	 * sized, the file is written, and the path, size and EltaBex choice are saved as preferences.
	 */
	private boolean takeShot()
	{
		String file = d_filenameField.getText();

		// lastIndexOf returns -1 when there is no dot, so "img" is rejected, while "img.png" gives
		// 3 and goes on.
		int dotIndex = file.lastIndexOf(".");
		if( dotIndex < 0 )
		{
			JOptionPane.showMessageDialog( this.d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		// The generator is sized before writeFile, so the file is written at the chosen width and
		// height.
		d_mv.getScreenshotGenerator().setSize((Integer)d_widthField.getValue(),(Integer)d_heightField.getValue());
		d_mv.getScreenshotGenerator().writeFile( file );

		// save some preferences
		MerlinApp app = MerlinApp.getApp();
		TeciProps prefs = app.getPrefs();
		// Stores the file's absolute path under the open-directory preference, which
		// setInitialProperties reads back as f.
		MerlinPrefs.set( MerlinPrefs.OPEN_DIR_PREF, new File(file).getAbsolutePath() );
		prefs.set( MerlinPrefs.LastScreenShotAbsoluteProp, file );
		prefs.set( MerlinPrefs.LastScreenShotWidth, d_widthField.getValue() );
		prefs.set( MerlinPrefs.LastScreenShotHeight, d_heightField.getValue() );
		// Always true, because only the EltaBex branch of doModal reaches this method.
		prefs.set( MerlinPrefs.LastScreenShotPyroButton, true );

		d_mv.getRenderComp().repaint();

		return true;
	}
}

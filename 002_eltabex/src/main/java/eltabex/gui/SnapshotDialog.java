/*
 * Collects snapshot settings in a modal dialog and, once accepted, renders the model view to the
 * given output file, either through the view's screenshot generator or through POVRayWriter. The
 * constructor builds the widgets, seeds them from PyroPrefs in setInitialProperties, then lays
 * them out in buildPanel. doModal then dispatches to takeShot or runPOV according to the selected
 * radio button. Both render paths write the chosen size and renderer back to PyroPrefs, so the
 * next dialog opens with the same choices, and the size fields' range filters change whenever the
 * renderer selection changes.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.FilenameManager;
import melvotra.util.IntVR;

/** Used to generate a rendered image of the EltaBex domain.
 */
public class SnapshotDialog extends guiDialog {
	private static final long serialVersionUID = -246230779389540893L;
    
    private static final String nl = System.getProperty( "line.separator" );
    
	/**
	 * Target image path, fixed for the dialog's lifetime; its extension also decides whether
	 * POV-Ray may be chosen.
	 */
	private final File d_outFile;
	/**
	 * Supplies both the on-screen render component, used for the window size, and the offscreen
	 * screenshot generator.
	 */
	private final ModelView d_mv;
	/**
	 * Drives the wait cursor during rendering and is handed to POVRayWriter as the scene to
	 * export.
	 */
	private final EltaBex d_pyro;
	
	private final JRadioButton d_snapshotButton;
	private final JRadioButton d_povrayButton;
	private final JCheckBox d_antiAlias;
	private final JCheckBox d_shadows;
	private final JCheckBox d_povFile;
	private final TitleSeparator d_exportTypeTitle;
	
	private final guiPanel d_dlgPanel;
	/**
	 * Both size fields hold integers of at least 1; their upper bound depends on the selected
	 * renderer.
	 */
	private ValueField<Integer> d_widthField;
	private ValueField<Integer> d_heightField;
	private final JButton d_useWindowSizeButton;
	
	public SnapshotDialog( JFrame owner, EltaBex sim, ModelView mv,
			File outFile ) {
		super( owner, Intl.intl("Snapshot Properties"), 9 );
		
		d_outFile = outFile;
		d_mv = mv;
		d_pyro = sim;

		d_dlgPanel = super.getDialogPane();
		d_dlgPanel.setLayout( new GridBagLayout() );
		
		d_snapshotButton = new JRadioButton( Intl.intl("EltaBex") );
		d_povrayButton = new JRadioButton( Intl.intl("POV-Ray") );
		d_antiAlias = new JCheckBox( Intl.intl("Anti-alias") );
		d_shadows = new JCheckBox( Intl.intl("Shadows") );
		d_povFile = new JCheckBox( Intl.intl("Export POV File") );
		d_exportTypeTitle = new TitleSeparator( Intl.intl("Render Program") );
		
		d_widthField = ValueFields.intFld();
		d_heightField = ValueFields.intFld();
		
		d_useWindowSizeButton = new JButton( Intl.intl("Use window size") );
		
		// Grouping makes the two renderer choices mutually exclusive, and the three POV-Ray check
		// boxes are linked to the POV-Ray button.
		new guiButtonGroup( d_snapshotButton, d_povrayButton ); 
		LinkStatus.link( d_povrayButton, 
			new Component[] { d_antiAlias, d_shadows, d_povFile } );
		
		setInitialProperties();
		buildPanel();
	}
	
	public int doModal() {
		// Only a result of 1 triggers rendering; any other result returns without writing the file
		// or the preferences, and the wait cursor spans the render call.
		int result = super.doModal();
		if ( result == 1 ) {
			d_pyro.beginWaitCursor();
			if ( d_snapshotButton.isSelected() ) {
				takeShot();
			} else {
				runPOV();
			}
			d_pyro.endWaitCursor();
		}
		return result;
	}
	
	private void buildPanel() {
		guiLabel sizeL = new guiLabel( Intl.intl("Size") + ":" );
		guiLabel sizeInfo1L = new guiLabel( Intl.intl("(fast, medium quality)") );
		guiLabel sizeInfo2L = new guiLabel( Intl.intl("(slow, high quality)") );
		guiLabel xLab = new guiLabel( "x" );

		guiPanel sizePanel = new guiPanel( new GridBagLayout() );
		// row starts at 0 and is pre-incremented, so the size row lands on grid row 1, while col
		// post-increments to put each widget one column further right.
		int row = 0,
			col = 0;
		GridBagUtil.add( sizePanel, sizeL,
			col++, ++row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0,
			17 );		
		GridBagUtil.add( sizePanel, d_widthField,
			col++, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0,
			17 );		
		GridBagUtil.add( sizePanel, xLab,
			col++, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0,
			17 );	
		GridBagUtil.add( sizePanel, d_heightField,
			col++, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0,
			17 );		
		GridBagUtil.add( sizePanel, d_useWindowSizeButton,
			col++, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
			17 );

		guiPanel progPanel = new guiPanel( new GridBagLayout() );
		row = 0;
		GridBagUtil.add( progPanel, d_exportTypeTitle,
			0, row, 2, 1, 0, 0, 6, 0, 2, 1.0, 0.0,
			17 );
		
		GridBagUtil.add( progPanel, d_snapshotButton,
			0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0,
			17 );
		GridBagUtil.add( progPanel, sizeInfo1L,
			1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0,
			17 );
		
		GridBagUtil.add( progPanel, d_povrayButton,
			0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0,
			17 );
		GridBagUtil.add( progPanel, sizeInfo2L,
			1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0,
			17 );

		
		guiPanel povPanel = new guiPanel( new GridBagLayout() );
		row = 0;
		col = 0;
		GridBagUtil.add( povPanel, d_antiAlias,
			col++, row, 1, 1, 0, 24, 6, 6, 0, 0.0, 0.0,
			17 );
		GridBagUtil.add( povPanel, d_shadows,
			col++, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0,
			17 );		
		GridBagUtil.add( povPanel, d_povFile,
			col++, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
			17 );		
		
		// The renderer, POV-Ray and size panels are added to the dialog pane, one per row.
		row = 0;
		col = 0;
		GridBagUtil.add( d_dlgPanel, progPanel,
			col, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
			17 );
		GridBagUtil.add( d_dlgPanel, povPanel,
			col, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
			17 );
		GridBagUtil.add( d_dlgPanel, sizePanel,
			col, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
			17 );		
	}
	
	private void setInitialProperties() {
		// The EltaBex renderer cannot go past the screenshot generator's maximum size. POV-Ray
		// gets a much larger bound instead.
		if ( PyroPrefs.getBoolean( PyroPrefs.LastScreenShotPyroButton ) ) {
			Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
			d_widthField.setFilter( 
				IntVR.between( 1, maxSize.width, true, true ) );
			d_heightField.setFilter( 
				IntVR.between( 1, maxSize.height, true, true ) );
		} else {
			d_widthField.setFilter( 
				IntVR.between( 1, 5000000, true, true ) );
			d_heightField.setFilter( 
				IntVR.between( 1, 5000000, true, true ) );
		}
		d_widthField.setColumns( 5 );
		d_heightField.setColumns( 5 );
		// Gives the fields the render component's current pixel size as the fallback when no saved
		// size can be read.
		fillSizeFromView();
		
		// Both saved values are read before either is set, so a bad saved height leaves both
		// fields at the view size rather than mixing the two.
		try {
			int ssWidth = PyroPrefs.getInt( PyroPrefs.LastScreenShotWidth );
			int ssHeight = PyroPrefs.getInt( PyroPrefs.LastScreenShotHeight );
			d_widthField.setValue( ssWidth );
			d_heightField.setValue( ssHeight );			
		} catch( NumberFormatException ex ) {}
		
		// Re-copies the live view size on demand; for example, a 640x480 view puts 640 and 480
		// back into the fields.
		d_useWindowSizeButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				fillSizeFromView();
			}
		});
		
		// The saved renderer choice picks the radio button, and the three POV-Ray boxes start
		// enabled only when POV-Ray was the saved choice.
		boolean pyroButton = 
			PyroPrefs.getBoolean( PyroPrefs.LastScreenShotPyroButton );
		d_snapshotButton.setSelected( pyroButton );
		d_povrayButton.setSelected( !pyroButton );
		
		d_antiAlias.setSelected( PyroPrefs.getBoolean( PyroPrefs.POVScreenShotAntiAlias ) );
		d_antiAlias.setEnabled( !pyroButton );
		
		d_shadows.setSelected( PyroPrefs.getBoolean( PyroPrefs.POVScreenShotShadows ) );
		d_shadows.setEnabled( !pyroButton );
		
		d_povFile.setSelected( PyroPrefs.getBoolean( PyroPrefs.POVScreenShotPOVFile ) );
		d_povFile.setEnabled( !pyroButton );
		
		
		// Choosing EltaBex again restores the screenshot generator's maximum as the inclusive
		// upper bound.
		d_snapshotButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
				d_widthField.setFilter( 
					IntVR.between( 1, maxSize.width, true, true ) );
				d_heightField.setFilter( 
					IntVR.between( 1, maxSize.height, true, true ) );
			}
		});
		
		d_povrayButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// Switching to POV-Ray requires an existing MegaPOV file. If it is missing or
				// null, the selection falls back to EltaBex.
				String megaPovLocation = PyroPrefs.getString( PyroPrefs.PREF_MPOVLOCATION );
				if ( megaPovLocation == null || !new File( megaPovLocation ).exists() ) {
					JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
							Intl.intl("The location specified for MegaPOV is invalid.  Please specify a valid file by\n" +
									"going to \"File->Preferences.\""),
							Intl.intl("Invalid MegaPOV File Specified"),
							JOptionPane.ERROR_MESSAGE );
					d_snapshotButton.setSelected( true );
				} else {
					// MegaPOV writes only these formats, and the extension comparison ignores
					// case. Any other extension reverts the choice to EltaBex.
					String ext = FilenameManager.getExtension( d_outFile.getName() );
					// For an output file named scene.PNG the check passes and the limits change;
					// scene.jpg shows the error and reselects EltaBex.
					if ( !ext.equalsIgnoreCase( "png" ) && !ext.equalsIgnoreCase( "tga" ) && !ext.equalsIgnoreCase( "targa" ) && !ext.equalsIgnoreCase( "ppm" ) ) {
						JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
								Intl.intl("Only PNG, TGA, and PPM files may be output by MegaPOV."),
								Intl.intl("Invalid File Type"),
								JOptionPane.ERROR_MESSAGE );
						d_snapshotButton.setSelected( true );
					} else {
						// A valid POV-Ray choice keeps only the inclusive lower bound of 1.
						d_widthField.setFilter( IntVR.above( 1, true ) );
						d_heightField.setFilter( IntVR.above( 1, true ) );
					}
				}
			}
		});
	}
	
	private void fillSizeFromView() {
		d_widthField.setValue( 
			d_mv.getRenderComponent().getWidth() );
		d_heightField.setValue( 
			d_mv.getRenderComponent().getHeight() );
	}
	
	/**
	 * Reads the size and POV options, hands them with the absolute output path to POVRayWriter,
	 * then stores them; storing LastScreenShotPyroButton as false makes the next dialog open on
	 * POV-Ray.
	 */
	private void runPOV() {
		int width = d_widthField.getValue().intValue();
		int height = d_heightField.getValue().intValue();
		boolean antiAlias = d_antiAlias.isSelected();
		boolean shadows = d_shadows.isSelected();
		boolean povFile = d_povFile.isSelected();

		POVRayWriter.writePOVRayFile( d_pyro, d_outFile.getAbsolutePath(), width, height, antiAlias, shadows, povFile );

		// remember the chosen settings for the next snapshot
		PyroPrefs.set( PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false );
		PyroPrefs.set( PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false );
		PyroPrefs.set( PyroPrefs.POVScreenShotAntiAlias, Boolean.valueOf( antiAlias ), false );
		PyroPrefs.set( PyroPrefs.POVScreenShotShadows, Boolean.valueOf( shadows ), false );
		PyroPrefs.set( PyroPrefs.POVScreenShotPOVFile, Boolean.valueOf( povFile ), false );
		PyroPrefs.set( PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf( false ), true );
	}
	
	/**
	 * Sizes the offscreen generator to the field values before writing, so the file has the
	 * requested dimensions rather than the window's. It then stores the size, records EltaBex as
	 * the last renderer, repaints the view and returns true.
	 */
	private boolean takeShot() {		
		// set offscreen size and write a snapshot
		d_mv.getScreenshotGenerator().setSize(
			d_widthField.getValue().intValue(),
			d_heightField.getValue().intValue() );
		d_mv.getScreenshotGenerator().writeFile( d_outFile.getAbsolutePath() );
		
		PyroPrefs.set( PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false );
		PyroPrefs.set( PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false );
		PyroPrefs.set( PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf( true ), true );
		
		d_mv.getRenderComponent().repaint();
		
		return true;
	}
	
}

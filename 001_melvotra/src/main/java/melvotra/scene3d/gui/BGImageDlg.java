/*
 * Runs a modal dialog that places a raster image in the model as a background. The user picks a
 * file, clicks an anchor point on the image and types its model coordinates, then clicks two image
 * points A and B and gives their model distance, with an optional angle, to fix scale and
 * rotation. Every edit goes into one private observable builder. The dialog and its embedded image
 * editor both observe that builder and refresh fields, tool buttons, overlays and the origin
 * marker from the set of change flags each notification carries. editImage is the entry point: it
 * returns the builder's image, transform and opacity on OK, or null on cancel.
 */
package melvotra.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.geometry.AABox;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.Utils;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.WaitCursorMgr;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.Image;
import melvotra.io.FilenameManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.NativeMaterial;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.RasterObj;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.theObservable;
import melvotra.util.theUtil;

/**
 * The dialog observes the builder and turns its change flags into field values and, in create
 * mode, into step-by-step enabling of controls; it also holds one acquire on the graphics transfer
 * object from construction until dispose.
 */
public class BGImageDlg extends guiDialog implements Observer
{
	/**
	 * CREATE walks the user through the steps by enabling controls one at a time; EDIT enables
	 * everything at once and stepCompleted ignores the flow.
	 */
	public enum Mode
	{
		CREATE,
		EDIT
	}

	/**
	 * Keys into the colour map; the constructor asserts the map has exactly one entry per
	 * constant, and ImageEditor.updateColors looks up each of them.
	 */
	public enum Colors
	{
		BACKGROUND,
		AXIS,
		AXIS_BOX,
		AXIS_TEXT,
		ORIGIN
	}

	/**
	 * choose returns null when the user cancels; load may return null to abort quietly, and a null
	 * second value in the pair means the file carried no saved transform.
	 */
	public interface IImageLoader
	{
		public File choose(Component relativeTo, File current);

		public Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/**
	 * Result handed back by editImage and BGImageBuilder.save; opacity is in 0..1, the slider
	 * value divided by its maximum of 100.
	 */
	public static class ImageInfo
	{
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo(Image image, BGImageXform xform, float opacity)
		{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	/**
	 * Keys that doModal uses to restore the dialog size before showing it and to store it
	 * afterwards.
	 */
	public static final String LastDlgWidthPref = "BGImageDlg.BGImageDlg.LastWidth";
	public static final String LastDlgHeightPref = "BGImageDlg.BGImageDlg.LastHeight";

	private final IImageLoader d_loader;
	/**
	 * display units for model lengths
	 */
	private final Unit d_displayUnit;

	/**
	 * Can be overridden by setImage: a null transform forces CREATE whatever mode the caller asked
	 * for.
	 */
	private Mode d_mode;
	/**
	 * Single source of truth for all image, anchor, A/B, distance, angle and opacity state, shared
	 * with the image editor; UI fields never keep state of their own past the next notification.
	 */
	private final BGImageBuilder d_builder;
	/**
	 * Acquired in the constructor and released in dispose, so every constructed dialog must be
	 * disposed exactly once to balance the count.
	 */
	private IntermediateGraphicsXfer d_igx;

	private guiPanel d_imgFilenamePanel;
	private JLabel d_imgFilenameTitle;
	private guiTextField d_filenameFld;
	private JButton d_filenameBtn;

	private guiPanel d_anchorPanel;
	private JLabel d_anchorTitle;
	private MultiLineLabel d_anchorDesc;
	/**
	 * Anchor model coordinates; stored in metres and shown in the display unit; pushed to the
	 * builder together once all three validate.
	 */
	private melvotra.gui.ValueField<UnitDouble> d_modelX, d_modelY, d_modelZ;

	private guiPanel d_scalePanel;
	private JLabel d_scaleTitle;
	private MultiLineLabel d_scaleDesc;
	private melvotra.gui.ValueField<UnitDouble> d_distAB;
	/**
	 * When unchecked the A->B angle is derived from the image points and the builder angle is
	 * null; when checked the typed value is stored as an explicit override.
	 */
	private guiCheckBox d_abAngleCB;
	private melvotra.gui.ValueField<UnitDouble> d_abAngle;

	private guiPanel d_imagePanel;
	private ImageEditor d_imageEditor;
	private JSlider d_opacitySlider;
	/**
	 * Mirrors the slider in whole percent; only the slider's change listener writes opacity into
	 * the builder.
	 */
	private ValueField<Integer> d_opacityField;

	private final IRenderSurface d_parent;

	/**
	 * Builds the builder and editor first, because the step panels read the editor's tool buttons,
	 * then lays out the panels and finally puts the dialog into its empty create state.
	 */
	public BGImageDlg(Window owner, IRenderSurface parent, ColorMgr colors,
			Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader imgLoader,
			Unit displayUnit, IntermediateGraphicsXfer igx)
	{
		super(owner, Intl.intl("Configure Background Image"), 9);

		// One colour entry per Colors constant is required; a missing key would surface later as a
		// lookup of a null property in updateColors.
		assert(colorMap.size() == Colors.values().length);

		d_mode = Mode.CREATE;

		d_loader = imgLoader;
		d_displayUnit = displayUnit;

		// Acquire happens before anything else can fail in layout, and dispose releases it; a
		// dialog that is never disposed keeps the transfer object acquired.
		igx.acquire();
		d_igx = igx;

		// The dialog registers as observer before the editor does, and both must exist before
		// setImage at the end of the constructor fires the first notifications.
		d_builder = new BGImageBuilder();
		d_builder.addWeakObserver(this);

		d_parent = parent;
		d_imageEditor = new ImageEditor(parent, colors, colorMap,
				d_displayUnit, d_builder);
		// This preferred size sets how large pack makes the render area, which in turn sets the
		// size the camera is first fitted to.
		d_imageEditor.getRenderComp().setPreferredSize(new Dimension(600, 400));

		// Slider runs 0..100 and starts at full opacity; the field uses the same inclusive range,
		// so both accept 0 and 100.
		d_opacitySlider = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 100);
		d_opacityField = ValueFields.intFld(100, IntVR.between(0, 100, true, true));
		d_opacityField.setColumns(3);
		d_opacityField.setHorizontalAlignment(SwingConstants.RIGHT);

		// layout done in two sections--file name chooser panel at top,
		// dialog panel on left, image editor panel on right
		d_imgFilenamePanel = buildFileChooserPanel();
		guiPanel dlgPanel = buildDialogPanel();
		d_imagePanel = buildImagePanel();

		Container c = getDialogPane();

		c.setLayout(new GridBagLayout());
		// Row 1 holds the file chooser across both columns; row 2 holds the step panel in column
		// 1, which only stretches vertically, and the image panel in column 2, which takes all
		// spare width and height.
		GridBagUtil.add(c, d_imgFilenamePanel, 1, 1, 2, 1,
				11, 11, 0,
				11, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.NORTHWEST);
		GridBagUtil.add(c, dlgPanel, 1, 2, 1, 1, 11,
				11, 0, 0,
				GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(c, d_imagePanel, 2, 2, 1, 1, 11,
				11, 0, 11,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);

		// Field edits move the slider; the slider listener below then writes back to the field and
		// to the builder, so opacity reaches the builder by one path only.
		d_opacityField.addValueChangeListener(
				e -> d_opacitySlider.setValue(d_opacityField.getValue()));

		d_opacitySlider.addChangeListener(e -> {
			int value = d_opacitySlider.getValue();
			d_opacityField.setValue(value);

			// For example a slider value of 75 with maximum 100 gives opacity 0.75 in the builder.
			float opacity = (float) value / (float) d_opacitySlider.getMaximum();
			d_builder.setOpacity(opacity);
		});

		// Keeping the dialog alive after the modal loop lets editImage read getImage after OK;
		// doModal disposes on cancel and editImage disposes after reading on OK.
		setDisposeAfterModal(false);
		setResizable(true);
		setMinimumSizeEnabled(true);
		// Packing first and then fixing the minimum to the packed preferred size stops the user
		// shrinking the dialog below its initial layout.
		pack();
		setMinimumSize(getPreferredSize());

		// Starts in the empty create state with every step control disabled; editImage calls
		// setImage again with the real image afterwards.
		setImage(Mode.CREATE, null, null, 1.0f);
	}

	/**
	 * Loads an image through the loader when none is given, shows the dialog and returns the
	 * edited ImageInfo on OK; returns null on chooser cancel, a null load result, a load error or
	 * dialog cancel.
	 */
	public static ImageInfo editImage(Window owner, IRenderSurface parent,
			ColorMgr colors, Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader imgLoader,
			Unit displayUnit, IntermediateGraphicsXfer igx, ImageInfo img)
	{
		// A fresh image asks for CREATE and an existing one for EDIT, but setImage still forces
		// CREATE when the image has no transform.
		Mode mode = img == null ? Mode.CREATE : Mode.EDIT;

		if (img == null)
		{
			File f = imgLoader.choose(owner, null);
			if (f == null)
				return null;

			// The wait cursor needs a window, so with no owner the load simply runs without it;
			// the finally block restores the cursor on every exit path.
			WaitCursorMgr wait = owner != null ? new WaitCursorMgr(owner) : null;
			if (wait != null)
				wait.beginWaitCursor();

			try
			{
				Pair<Image, BGImageXform> result = imgLoader.load(f);
				if (result == null)
					return null;

				// A newly loaded image always starts at full opacity.
				img = new ImageInfo(result.v1, result.v2, 1.0f);
			} catch (IOException e)
			{
				// The error is reported to the user here and the caller only sees null, the same
				// as a cancel.
				showLoadError(owner, e);

				return null;
			} finally
			{
				if (wait != null)
					wait.endWaitCursor();
			}
		}

		BGImageDlg dlg = new BGImageDlg(owner, parent, colors, colorMap, imgLoader,
				displayUnit, igx);
		dlg.setImage(mode, img.image, img.xform, img.opacity);

		// A return of 1 is the OK button, the same index that stepCompleted and setImage enable;
		// any other result has already disposed the dialog inside doModal.
		if (dlg.doModal() == 1)
		{
			ImageInfo info = dlg.getImage();
			dlg.dispose();
			return info;
		}

		return null;
	}

	/**
	 * Builds the step 1 row: bold title, a read-only field that update fills with the image file
	 * name, and an icon button that opens the chooser.
	 */
	private guiPanel buildFileChooserPanel()
	{
		guiPanel p = new guiPanel();
		GridBagHelper gb = new GridBagHelper(p);

		d_imgFilenameTitle = new JLabel(Intl.intl("1. Choose image file:"));
		d_imgFilenameTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));

		d_filenameFld = new guiTextField();
		d_filenameFld.setEditable(false);

		ImageIcon icon = guiUtil.loadTeciIcon("Open16.gif");
		d_filenameBtn = new JButton(icon);
		d_filenameBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				loadImageFromChooser();
			}
		});
		// The button is sized to its icon plus 6 pixels each way so it stays square next to the
		// text field.
		d_filenameBtn.setPreferredSize(new Dimension(icon.getIconWidth() + 6,
				icon.getIconHeight() + 6));

		gb.addRow(d_imgFilenameTitle, d_filenameFld, 1.0, d_filenameBtn);

		return p;
	}

	/**
	 * Base for field listeners that push values into the builder; it registers itself on every
	 * given field when constructed, so creating an instance is enough to wire it up.
	 */
	private static abstract class FldListener implements PropertyChangeListener
	{
		private ValueField<?>[] d_fields;

		protected abstract void updateToProps();

		public FldListener(ValueField<?>... fields)
		{
			d_fields = fields;

			addAsListener();
		}

		private void addAsListener()
		{
			for (ValueField<?> field : d_fields)
				field.addValueChangeListener(this);
		}

		@SuppressWarnings("unused")
		private void removeAsListener()
		{
			for (ValueField<?> field : d_fields)
				field.removeValueChangeListener(this);
		}

		/**
		 * All fields must validate before any value is sent, so the anchor X/Y/Z listener stays
		 * silent until all three hold valid numbers and the builder never sees a half-typed point.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// don't update props with invalid data
			for (ValueField<?> field : d_fields)
				if (!field.validateData(false, false))
					return;

			updateToProps();
		}
	}

	/**
	 * Builds the left-hand steps: step 2 (anchor tool button and model X/Y/Z) and step 3 (A and B
	 * tool buttons, A-B distance and optional angle), and wires every field to the builder.
	 */
	private guiPanel buildDialogPanel()
	{
		guiPanel p = new guiPanel();
		p.setLayout(new GridBagLayout());

		/*******************************************
		 * ANCHOR PANEL
		 *******************************************/
		d_anchorPanel = new guiPanel(new GridBagLayout());

		int y = 1;
		d_anchorTitle = new JLabel(Intl.intl("2. Set Anchor Point:"));
		d_anchorTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		GridBagUtil.add(d_anchorPanel, d_anchorTitle, 1, y++, 1, 1,
				0, 0, 0,
				0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.NORTHWEST);

		// The description quotes the anchor tool button's own text, which is why the image editor
		// has to exist before this panel is built.
		d_anchorDesc = new MultiLineLabel(String.format(Intl.intl(
				"The Anchor Point is a reference point that determines where to place "
						+ "the image in the model.  To set it, make sure the button, \"%s,\" "
						+ "is selected below, and click on the image at the desired "
						+ "anchor location.  Then enter the coordinates for the "
						+ "corresponding point in the model."),
				d_imageEditor.getToolManager().getToolbarButton(
						d_imageEditor.getAnchorTool()).getText()));
		GridBagUtil.add(d_anchorPanel, d_anchorDesc, 1, y++, 2, 1,
				6, 11,
				0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		// The point-picking tool buttons live in these step panels, not in the editor toolbar,
		// which holds only pan, zoom, zoom box and reset.
		GridBagUtil.add(d_anchorPanel, d_imageEditor.getToolManager()
				.getToolbarButton(d_imageEditor.getAnchorTool()), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// Model coordinates are held in metres and shown in the dialog's display unit, so values
		// typed by the user are converted before reaching the builder.
		IUnitSrc lu = new ConstantUnitSrc(d_displayUnit);
		d_modelX = ValueFields.udFld(0.0, SI.METER, lu);
		d_modelY = ValueFields.udFld(0.0, SI.METER, lu);
		d_modelZ = ValueFields.udFld(0.0, SI.METER, lu);

		// The distance must be strictly positive and starts at 1; a zero or negative entry fails
		// validation and is not sent to the builder.
		d_distAB = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.METER,
				new ConstantUnitSrc(d_displayUnit));

		d_abAngleCB = new guiCheckBox(Intl.intl("A->B angle:"));
		d_abAngle = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE);

		// These anonymous listeners keep no reference of their own; they stay alive through the
		// fields they registered on.
		new FldListener(d_distAB)
		{
			@Override
			protected void updateToProps()
			{
				d_builder.setABDistModel(d_distAB.getValue());
			}
		};

		new FldListener(d_abAngle)
		{
			@Override
			protected void updateToProps()
			{
				// With the checkbox cleared, typing an angle is ignored, so the builder angle
				// stays null and the angle keeps being derived from A and B.
				if (d_abAngleCB.isSelected())
					d_builder.setABAngle(d_abAngle.getValue());
			}
		};

		new FldListener(d_modelX, d_modelY, d_modelZ)
		{
			@Override
			protected void updateToProps()
			{
				d_builder.setAnchorModel(new UnitPoint3D(d_modelX.getValue(),
						d_modelY.getValue(), d_modelZ.getValue()));
			}
		};

		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl
				.intl("Model X:")), d_modelX, true), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl
				.intl("Model Y:")), d_modelY, true), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl
				.intl("Model Z:")), d_modelZ, true), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		/*******************************************
		 * SCALE PANEL
		 *******************************************/
		d_scalePanel = new guiPanel(new GridBagLayout());

		// Row counter restarts because the scale panel has its own grid.
		y = 1;
		d_scaleTitle = new JLabel(Intl.intl("3. Set Scale:"));
		d_scaleTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		GridBagUtil.add(d_scalePanel, d_scaleTitle, 1, y++, 1, 1,
				11, 0, 0, 0);

		d_scaleDesc = new MultiLineLabel(Intl.intl(
				"The Scale determines how big the image will appear in the model.  "
						+ "To set the scale, find two points in the image that "
						+ "are a known distance apart, and use the buttons, "
						+ "\"Choose Point A\" and \"Choose Point B\" to set the two points.  Then "
						+ "specify their separation in model coordinates below."));
		GridBagUtil.add(d_scalePanel, d_scaleDesc, 1, y++, 2, 1,
				6, 11,
				0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		guiPanel pointAPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(pointAPanel, d_imageEditor.getToolManager()
				.getToolbarButton(d_imageEditor.getAPointTool()), 0, 0, 1, 1,
				6, 0, 0, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(d_scalePanel, pointAPanel, 1, y++, 2, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);

		GridBagUtil.add(d_scalePanel, d_imageEditor.getToolManager()
				.getToolbarButton(d_imageEditor.getBPointTool()), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(d_scalePanel, new ComponentPair(new JLabel(
				Intl.intl("Dist. A to B:")), d_distAB, true), 1, y++, 1, 1,
				6, 12,
				0, 0,
				GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		LinkStatus.link(d_abAngleCB, new Component[] { d_abAngle });
		GridBagUtil.add(d_scalePanel, new ComponentPair(d_abAngleCB, d_abAngle, true), 1, y,
				1, 1, 6, 12,
				0, 0,
				GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		// Clearing the checkbox resets the field to the derived A->B angle and nulls the builder
		// angle so the transform derives it again; ticking it only moves focus, and the override
		// is stored on the next valid edit.
		d_abAngleCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!d_abAngleCB.isSelected()) {
					updateABAngleFromProps();
					d_builder.setABAngle(null); // issues update notification
				} else
					d_abAngle.requestFocus();
			}
		});

		/*******************************************
		 * FINAL TOUCHES
		 *******************************************/
		y = 1;
		// Anchor panel on row 1, scale panel on row 2; the glue at row 99 takes all spare height
		// so both stay packed at the top.
		GridBagUtil.add(p, d_anchorPanel, 1, y++, 1, 1, 0,
				0, 0,
				0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.NORTHWEST);

		GridBagUtil.add(p, d_scalePanel, 1, y++, 1, 1, 0,
				0, 0,
				0, GridBagConstraints.NONE, 1.0, 0.0,
				GridBagConstraints.NORTHWEST);

		GridBagUtil.add(p, Box.createVerticalGlue(), 1, 99, 1, 1,
				0, 0,
				0, 0,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);

		return p;
	}

	/**
	 * Builds the right-hand side: editor toolbar over the render view with the status bar below
	 * inside a black border, and the opacity slider row under all of it.
	 */
	private guiPanel buildImagePanel()
	{
		guiPanel p = new guiPanel(new BorderLayout());

		guiPanel mvPanel = new guiPanel();
		mvPanel.setLayout(new BorderLayout());
		mvPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		guiPanel topPanel = new guiPanel(new BorderLayout());

		topPanel.add(d_imageEditor.getEditToolbar(), BorderLayout.NORTH);
		topPanel.add(d_imageEditor.getRenderComp(), BorderLayout.CENTER);

		guiPanel bottomPanel = new guiPanel(new BorderLayout());
		bottomPanel.add(d_imageEditor.getStatusBar(), BorderLayout.SOUTH);

		mvPanel.add(topPanel, BorderLayout.CENTER);
		mvPanel.add(bottomPanel, BorderLayout.SOUTH);

		//now build in the opacity slider panel
		guiPanel sliderPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(sliderPanel, new guiLabel(Intl.intl("Image Brightness (Opacity)") + ": "),
				0, 0, 1, 1,
				6, 6, 0,
				6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(sliderPanel, d_opacitySlider, 1, 0, 1, 1,
				6, 0, 0,
				6, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);

		GridBagUtil.add(sliderPanel, d_opacityField, 2, 0, 1, 1,
				6, 0, 0,
				6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(sliderPanel, new guiLabel("%"), 3, 0, 1, 1,
				6, 0, 0,
				6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		p.add(mvPanel, BorderLayout.CENTER);
		p.add(sliderPanel, BorderLayout.SOUTH);

		return p;
	}

	// lays out a component on the left and another on the right
	private class ComponentPair extends guiPanel
	{
		public ComponentPair(Component left, Component right, boolean spreadEm)
		{
			setLayout(new GridBagLayout());
			if (spreadEm)
			{
				GridBagUtil.add(this, left, 1, 1, 1, 1,
						0, 0, 0,
						6, GridBagConstraints.VERTICAL,
						0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, right, 2, 1, 1, 1,
						0, 0, 0,
						0, GridBagConstraints.VERTICAL,
						0.0, 1.0, GridBagConstraints.EAST);
			}
			else
			{
				GridBagUtil.add(this, left, 1, 1, 1, 1,
						0, 0, 0,
						6, GridBagConstraints.VERTICAL,
						0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, right, 2, 1, 1, 1,
						0, 0, 0,
						0, GridBagConstraints.BOTH,
						1.0, 1.0, GridBagConstraints.WEST);
			}
		}
	}

	/**
	 * The argument is the builder's own change set, so each branch tests one flag; several flags
	 * can arrive in one call when the builder batches changes.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		@SuppressWarnings("unchecked")
		Set<Object> changes = (Set<Object>) arg;

		// The file name field is always refreshed from the builder, which is how both chooser
		// loads and setImage show the name.
		if (changes.contains(BGImageBuilder.IMAGE_CHANGED))
		{
			d_filenameFld.setText(d_builder.getName());
		}

		// only change a-b angle fld if not from an explicit set
		if ((changes.contains(BGImageBuilder.A_CHANGED) ||
				changes.contains(BGImageBuilder.B_CHANGED)) &&
				d_builder.getABAngle() == null)
		{
			// otherwise the angle is calculated from props
			updateABAngleFromProps();
		}

		// The checkbox state mirrors whether the builder holds an explicit angle; a null angle
		// also refills the field with the derived value.
		if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED))
		{
			UnitDouble angle = d_builder.getABAngle();
			d_abAngleCB.setSelected(angle != null);
			if (angle != null)
				d_abAngle.setValue(angle);
			else
				updateABAngleFromProps();
		}

		// Writing these fields can trigger the anchor listener, but the builder is still inside
		// its own change, so its lock rejects that echo.
		if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED))
		{
			UnitPoint3D anchor = d_builder.getAnchorModel();
			d_modelX.setValue(anchor.xu());
			d_modelY.setValue(anchor.yu());
			d_modelZ.setValue(anchor.zu());
		}

		if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
		{
			// Opacity 0.5 becomes 50 here; the rounding keeps values such as 0.333 from failing
			// the integer field.
			d_opacityField.setValue(Math.round(d_builder.getOpacity() * 100));
		}

		// These branches form one else-if chain, so at most one of anchor, B or A advances the
		// flow per notification, with the anchor checked first.
		if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED) &&
				d_builder.isAnchorImageCommitted())
		{
			stepCompleted(STEP_ANCHOR_IMAGE_SET);
		}
		else if (changes.contains(BGImageBuilder.B_CHANGED) &&
				d_builder.isBCommitted())
		{
			stepCompleted(STEP_SCALE_POINTB_SET);
		}
		else if (changes.contains(BGImageBuilder.A_CHANGED) &&
				d_builder.isACommitted())
		{
			stepCompleted(STEP_SCALE_POINTA_SET);
		}

		// The image step is completed whether or not the distance also changed in the same
		// notification.
		if (changes.contains(BGImageBuilder.AB_DIST_CHANGED))
			d_distAB.setValue(d_builder.getDistABModel());
		// The image step is tested last, so when a new image arrives its step runs after any
		// point-based step in the same notification.
		if (changes.contains(BGImageBuilder.IMAGE_CHANGED) &&
				d_builder.getImage() != null)
		{
			stepCompleted(STEP_IMAGE_SPECIFIED);
		}
	}

	/**
	 * Fills the angle field with the direction from A to B measured against the +x axis, in
	 * radians; with either point missing the field is cleared.
	 */
	private void updateABAngleFromProps()
	{
		Point2d a = d_builder.getAImage();
		Point2d b = d_builder.getBImage();

		if (a != null && b != null)
		{
			Vector2d vec = Util2D.vectorN(a, b);
			Vector2d x = new Vector2d(1, 0);
			double angle = Util2D.angle(x, vec);
			d_abAngle.setValue(new UnitDouble(angle, SI.RADIAN));
		}
		else
		{
			d_abAngle.setValue(null);
		}
	}

	/**
	 * Step identifiers for the create-mode flow; each one, when completed, enables the controls
	 * for the step after it.
	 */
	private static final int STEP_IMAGE_SPECIFIED = 0;
	private static final int STEP_ANCHOR_IMAGE_SET = 1;
	private static final int STEP_ANCHOR_MODEL_SET = 2;
	private static final int STEP_SCALE_POINTA_SET = 3;
	private static final int STEP_SCALE_POINTB_SET = 4;
	private static final int STEP_SCALE_DISTAB_SET = 5;

	/**
	 * In create mode enables and focuses the controls for the next step; edit mode returns at once
	 * because everything is already enabled.
	 */
	private void stepCompleted(int step)
	{
		if (d_mode == Mode.EDIT)
			return; // no flow rules in edit mode, just display the editor

		switch (step)
		{
		// After an image arrives the anchor step becomes active: its title turns blue, the anchor
		// tool is selected and the X/Y/Z fields unlock.
		case STEP_IMAGE_SPECIFIED:
			showPanel(d_anchorPanel, true);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAnchorTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(
					d_imageEditor.getAnchorTool());
			d_modelX.setEnabled(true);
			d_modelY.setEnabled(true);
			d_modelZ.setEnabled(true);
			d_modelX.requestFocus();
			break;
		// A committed anchor click unlocks point A and switches the editor straight to the A tool.
		case STEP_ANCHOR_IMAGE_SET:
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(
					d_imageEditor.getAPointTool());
			break;
		// A committed A unlocks point B, selects it and moves focus onto its button.
		case STEP_SCALE_POINTA_SET:
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getBPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(
					d_imageEditor.getBPointTool());
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getBPointTool()).requestFocus();
			break;
		// Once B is committed the distance and angle become editable and OK is enabled; the angle
		// field follows the checkbox so an unchecked box keeps it locked.
		case STEP_SCALE_POINTB_SET:
			d_distAB.setEnabled(true);
			d_distAB.requestFocus();

			d_abAngleCB.setEnabled(true);
			d_abAngle.setEnabled(d_abAngleCB.isSelected());

			getButton(1).setEnabled(true);
			break;
		}
	}

	/**
	 * Colours the title and description of the given step blue and the others black; a false
	 * visible flag or any other panel changes nothing.
	 */
	private void showPanel(guiPanel panel, boolean visible)
	{
		if (panel == d_imgFilenamePanel && visible)
		{
			d_imgFilenameTitle.setForeground(Color.BLUE);
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
		else if (panel == d_anchorPanel && visible)
		{
			d_imgFilenameTitle.setForeground(Color.BLACK);
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			d_anchorTitle.setForeground(Color.BLUE);
			d_anchorDesc.setForeground(Color.BLUE);
		}
		else if (panel == d_scalePanel && visible)
		{
			d_imgFilenameTitle.setForeground(Color.BLACK);
			d_scaleTitle.setForeground(Color.BLUE);
			d_scaleDesc.setForeground(Color.BLUE);
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
	}

	/**
	 * Sets the Z field and replaces the builder anchor model with (0, 0, z) in z's unit, so any X
	 * and Y previously entered are reset to zero through the notification.
	 */
	public void setZLocation(UnitDouble z)
	{
		d_modelZ.setValue(z);
		d_builder.setAnchorModel(
				new UnitPoint3D(0, 0, z.getValueNoUnit(), z.getUnit()));
	}

	/**
	 * Releases the graphics transfer object acquired in the constructor and drops the editor
	 * before the window goes.
	 */
	@Override
	public void dispose()
	{
		d_igx.release();
		d_imageEditor = null;
		super.dispose();
	}

	/**
	 * Restores the last saved size before showing and saves it again on both outcomes; a non-OK
	 * result disposes here, so callers must not read the dialog after cancel.
	 */
	@Override
	public int doModal()
	{
		loadPreferredSize(LastDlgWidthPref, LastDlgHeightPref);
		int ret = super.doModal();
		if (ret != 1)
		{
			// user cancelled, make sure to dispose of things
			dispose();
		}
		savePreferredSize(LastDlgWidthPref, LastDlgHeightPref);

		return ret;
	}

	/**
	 * The camera fits the image to the render component's pixel size, which is only known after
	 * layout, so every pack refits it.
	 */
	@Override
	public void pack()
	{
		super.pack();

		// re-reset camera
		d_imageEditor.resetCamera();
	}

	// loaded EVENT -> value set in builder
	// change EVENT -> reload from builder

	public void setImage(Mode mode, Image image, BGImageXform xform,
			float opacity)
	{
		// A null transform always means create mode, since there are no anchor or scale points to
		// show yet.
		d_mode = xform == null ? Mode.CREATE : mode;

		// Create mode locks every step control and OK, leaving only the file chooser active until
		// the image notification starts the flow.
		if (d_mode == Mode.CREATE)
		{
			d_modelX.setEnabled(false);
			d_modelY.setEnabled(false);
			d_modelZ.setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAnchorTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAPointTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getBPointTool()).setEnabled(false);
			d_distAB.setEnabled(false);
			d_abAngleCB.setEnabled(false);
			d_abAngle.setEnabled(false);

			showPanel(d_imgFilenamePanel, true);
			getButton(1).setEnabled(false);
		}
		else
		{
			d_modelX.setEnabled(true);
			d_modelY.setEnabled(true);
			d_modelZ.setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAnchorTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getAPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(
					d_imageEditor.getBPointTool()).setEnabled(true);
			d_distAB.setEnabled(true);
			d_abAngleCB.setEnabled(true);
			d_abAngle.setEnabled(d_abAngleCB.isSelected());

			showPanel(d_imgFilenamePanel, true);

			getButton(1).setEnabled(true);
		}

		// Image, transform and opacity are applied between pause and resume; a null image keeps
		// whatever image the builder already had, while opacity is always set.
		d_builder.pause();
		if (image != null)
			d_builder.setImage(image);
		if (xform != null)
			d_builder.setTransform(xform);
		d_builder.setOpacity(opacity);
		d_builder.resume();
	}

	/**
	 * Unregisters any graphics held under the image's file name, registers the editor's raster
	 * under that name, then returns the saved result, which is null when there is no image.
	 */
	public ImageInfo getImage()
	{
		if (d_builder.getImage() != null)
			d_igx.unregisterGraphics(d_builder.getName());
		d_imageEditor.registerGraphics(d_igx);

		return d_builder.save();
	}

	/**
	 * Opens the chooser at the current image file; a cancel leaves everything as it was, and load
	 * failures are reported in a message box.
	 */
	private void loadImageFromChooser()
	{
		File file = d_loader.choose(this, d_builder.getFile());
		if (file == null)
			return;

		try
		{
			loadImage(file);
		} catch (IOException e)
		{
			showLoadError(this, e);
		}
	}

	/**
	 * Loads the file into the builder under a wait cursor, which the finally block always removes.
	 */
	private void loadImage(File file) throws IOException
	{
		beginWaitCursor();
		try
		{
			if (!file.exists())
				throw new FileNotFoundException(file.getAbsolutePath());

			// Choosing the same file again is a no-op, so the current anchor and A/B points are
			// not reset.
			File currFile = d_builder.getFile();
			if (currFile != null && FilenameManager.equal(currFile, file))
				return; // nothing to do

			Pair<Image, BGImageXform> result = d_loader.load(file);
			if (result == null)
				return;

			// Without a saved transform only the image changes, so anchor, A, B, distance and
			// angle from the previous image stay in the builder.
			d_builder.pause();
			d_builder.setImage(result.v1);
			// set the transform, if loaded successfully
			if (result.v2 != null)
				d_builder.setTransform(result.v2);
			d_builder.resume();
		} finally
		{
			endWaitCursor();
		}
	}

	/**
	 * Shows the exception's simple class name and localized message, as in "FileNotFoundException:
	 * <path>".
	 */
	private static void showLoadError(Component parent, IOException error)
	{
		JOptionPane.showMessageDialog(parent, String.format("%s: %s",
				error.getClass().getSimpleName(), error.getLocalizedMessage()),
				Intl.intl("Image Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Renders the image in a flat orthographic view with overlay markers for anchor, A, B and the
	 * A-B line, and offers point-picking and navigation tools; it observes the same builder as the
	 * dialog and writes picked points back into it.
	 */
	public static class ImageEditor implements ColorChangedListener, IToolController, Observer
	{
		/**
		 * Notified when an edit point is set
		 */
		public static interface EditPointSetListener
		{
			public static final int EDIT_POINT_ANCHOR = 0;
			public static final int EDIT_POINT_A = 1;
			public static final int EDIT_POINT_B = 2;

			/**
			 * @param pt        Image coordinate
			 */
			public void editPointSet(int editPoint, Point2d pt);
		}

		/**
		 * Committed markers, their labels and the A-B line use this colour; the hover label of the
		 * active point tool uses EDITING_COLOR.
		 */
		public static final Color COMMITTED_COLOR = new Color(0.8f, 0.10f, 0.3f, 1.0f);
		public static final Color EDITING_COLOR = Color.BLUE;

		private final BGImageBuilder d_builder;
		private final Unit d_displayLenUnit;

		private final ClearableBackground d_background = new ClearableBackground(true, true);
		private final AxesScene d_axes = new AxesScene();

		/**
		 * The image scene holds only the raster; the tool scene holds the marker geometry and
		 * labels, both drawn without lighting or depth test.
		 */
		private final ModelScene d_imageScene = new ModelScene();
		private final ModelScene d_toolScene = new ModelScene();

		private final RenderComponent d_renderComp;
		private final View d_mainView;
		private final BasicRenderer d_toolLayer = new BasicRenderer();

		private final OriginDisp d_origin = new OriginDisp();

		private final OrthoCamera d_camera;

		private final ColorMgr d_colors;
		private final Map<Colors, IPropertySet.Prop<Color>> d_colorMap;

		private final ToolManager d_tools;
		private final AnchorTool d_anchorTool;
		private final APointTool d_aPointTool;
		private final BPointTool d_bPointTool;
		private final CursorTool d_dragTool;
		private final CursorTool d_zoomTool;
		private final CursorTool d_zoomBoxTool;
		private final StringRenderer d_anchorRenderer;
		private final StringRenderer d_aRenderer;
		private final StringRenderer d_bRenderer;
		private final StringRenderer d_distRenderer;
		private final StringRenderer d_toolTextRenderer;
		private final GeomDisplay d_toolDisplay;

		private final JToolBar d_editToolbar;

		private final guiStatusBar d_statusBar;
		private final guiStatusMessage d_statusMessage;

		private final ResetAction d_resetAction = new ResetAction();

		/**
		 * The raster shown in the view; registerGraphics hands this same object to the transfer
		 * object.
		 */
		private RasterObj d_imageDisplay = new RasterObj();

		/**
		 * Builds scenes, camera, overlay renderers, status bar and tools, stacks the render
		 * layers, then syncs colours, origin and markers from the builder's current state.
		 */
		public ImageEditor(IRenderSurface parent, ColorMgr colors,
				Map<Colors, IPropertySet.Prop<Color>> colorMap, Unit lenDisplayUnit,
				BGImageBuilder builder)
		{
			d_builder = builder;
			d_displayLenUnit = lenDisplayUnit;

			d_builder.addWeakObserver(this);

			d_colors = colors;
			d_colorMap = colorMap;

			d_renderComp = new RenderComponent(parent);
			d_mainView = new View(d_renderComp, d_imageScene);

			d_imageScene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
			d_imageScene.getDrawProps().setDepthTestEnabled(false);
			d_imageScene.forceImmediate(true);

			d_toolScene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
			d_toolScene.getDrawProps().setDepthTestEnabled(false);
			d_toolScene.forceImmediate(true);

			// The camera sits at z=1 looking at the origin with +y up, so the image lies in the
			// z=0 plane and world x/y equal image coordinates; resetCamera sets the real size
			// later.
			d_camera = new OrthoCamera(
					new Point3d(0, 0, 1),
					new Point3d(0, 0, 0),
					new Vector3d(0, 1, 0),
					// size and depths will be changed by resetting right before
					// application
					0,
					2,
					10);

			/* construct renderers for the overlay */
			TextRenderer textRenderer = new TextRenderer();
			textRenderer.setFontSize(12);
			textRenderer.setCamera(d_camera);
			textRenderer.setPadding(new int[] { 4, 4, 4, 4 });
			textRenderer.setFontColor(Color.WHITE);
			textRenderer.setRenderType(0);

			// The anchor label starts empty and is filled by updateDisplays from the anchor tool's
			// text.
			d_anchorRenderer = newStringRenderer(textRenderer, "", COMMITTED_COLOR);
			d_aRenderer = newStringRenderer(textRenderer, "A", COMMITTED_COLOR);
			d_bRenderer = newStringRenderer(textRenderer, "B", COMMITTED_COLOR);
			d_distRenderer = newStringRenderer(textRenderer, "", COMMITTED_COLOR);
			d_toolTextRenderer = newStringRenderer(textRenderer, "", EDITING_COLOR);

			/* construct status bar */
			d_statusBar = new guiStatusBar();
			d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);

			/* status message handler */
			d_statusMessage = new guiStatusMessage();
			d_statusBar.setStatusMessage(d_statusMessage);

			// build tool manager
			d_tools = new ToolManager(d_renderComp);
			d_anchorTool = new AnchorTool();
			d_tools.addTool(d_anchorTool, Intl.intl("Choose Anchor Point"),
					"Set the Anchor Point", null);

			d_aPointTool = new APointTool();
			d_tools.addTool(d_aPointTool, Intl.intl("Choose Point A"),
					"Set Point A", null);

			d_bPointTool = new BPointTool();
			d_tools.addTool(d_bPointTool, Intl.intl("Choose Point B"),
					"Set Point B", null);

			DragFunc dragFunc = new DragFunc();
			d_dragTool = new CursorTool(this, dragFunc);
			d_tools.addTool(d_dragTool, "Drag",
					Intl.intl("Pan View"), guiUtil.loadTeciIcon("drag16.gif"));

			ZoomFunc zoomFunc = new ZoomFunc();
			d_zoomTool = new CursorTool(this, zoomFunc);
			d_tools.addTool(d_zoomTool, "Zoom",
					Intl.intl("Zoom"),
					guiUtil.loadTeciIcon("Zoom16.gif"));
			ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();

			d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
			d_tools.addTool(d_zoomBoxTool, "Zoom Box",
					Intl.intl("Zoom Box"),
					guiUtil.loadTeciIcon("zoombox16.gif"));

			// Any tool switch reruns updateCurrentTool so the new cursor tool gets the view and
			// becomes the only entry in the tool layer.
			d_tools.addToolChangeListener(new ToolManager.ToolChangeListener()
			{
				@Override
				public void toolWillChanged(Tool oldTool, Tool newTool)
				{
					updateCurrentTool();
				}
			});

			// The display props report zero face and curve error and no native material; the
			// geometry comes from a ConstGeomSrc that updateDisplays replaces on each refresh.
			d_toolDisplay = new GeomDisplay(new INativeDisplayProps()
			{
				@Override
				public double getFaceError()
				{
					return 0;
				}

				@Override
				public double getCurveError()
				{
					return 0;
				}

				@Override
				public NativeMaterial getNativeMat(IMaterial mat)
				{
					return null;
				}
			}, new ConstGeomSrc());

			// Panning is the starting tool so a click does not place a point before the flow
			// enables it.
			d_tools.setCurrentTool(d_dragTool);

			d_imageScene.setCamera(d_camera);
			d_toolScene.setCamera(d_camera);
			d_axes.setBaseCamera(d_camera);

			d_imageScene.addObjects(d_imageDisplay);

			d_toolScene.addObjects(d_toolDisplay,
					d_anchorRenderer, d_aRenderer, d_bRenderer,
					d_distRenderer);

			// Layers are added in this order: background, image, origin with markers, axes inset,
			// hover label, then the active tool's layer.
			OverlayLayout layout = new OverlayLayout();

			layout.add(d_background);
			layout.add(new BasicRenderer(d_imageScene));
			layout.add(new BasicRenderer(d_camera,
					d_origin, d_toolScene));
			layout.add(d_axes, 13, .15f, .15f);
			layout.add(new BasicRenderer(d_camera,
					d_toolTextRenderer));
			layout.add(d_toolLayer);

			d_renderComp.getRootPanel().setLayoutManager(layout);

			// Puts the default drag tool into the tool layer, since the change listener only fires
			// on later switches.
			updateCurrentTool();

			d_editToolbar = createEditToolbar();

			updateColors();
			updateOrigin();
			updateDisplays();
		}

		/**
		 * No snapping and no animation session: points are taken straight from the cursor
		 * position.
		 */
		@Override
		public GeomPicker getSnapper()
		{
			return null;
		}

		@Override
		public ModelScene[] getToolScenes()
		{
			return new ModelScene[2];
		}

		@Override
		public IDeviceManager getDevices()
		{
			return d_tools.getDevices();
		}

		@Override
		public IAnimSession getAnimSession()
		{
			return null;
		}

		/**
		 * Holds one DisplayGeom, initially empty; bounds are taken from that geometry's node.
		 */
		private static class ConstGeomSrc implements IDisplayableGeomSrc
		{
			private boolean d_visible = true;

			private DisplayGeom d_geom = DisplayGeom.EMPTY;

			@Override
			public DisplayGeom getDisplayGeom(IDisplayProps props)
			{
				return d_geom;
			}

			public void setGeom(DisplayGeom dg)
			{
				d_geom = dg;
			}

			@Override
			public boolean isVisible()
			{
				return d_visible;
			}

			@Override
			public void setVisible(boolean visible)
			{
				d_visible = visible;
			}

			@Override
			public AABox getBounds()
			{
				return d_geom.node.getBoundingBox(new AABox());
			}
		}

		/**
		 * Builds a label on the shared text renderer with its own text and colour.
		 */
		private static StringRenderer newStringRenderer(TextRenderer tr,
				String text, Color color)
		{
			StringRenderer rend = new StringRenderer();
			rend.setRenderer(tr);
			rend.setString(text);
			rend.setColor(color);

			return rend;
		}

		@Override
		public ColorMgr getColors()
		{
			return d_colors;
		}

		@Override
		public Component getRenderComp()
		{
			return d_renderComp;
		}

		@Override
		public guiStatusMessage getStatusMessage()
		{
			return d_statusMessage;
		}

		/**
		 * Navigation toolbar: pan, zoom, zoom box and reset view; toolbar focus is turned off and
		 * the minimum size is zero so the toolbar can shrink with the dialog.
		 */
		private JToolBar createEditToolbar()
		{
			JToolBar tb = new JToolBar();
			tb.add(d_tools.getToolbarButton(d_dragTool));
			tb.add(d_tools.getToolbarButton(d_zoomTool));
			tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
			tb.add(d_resetAction);

			Utils.noToolBarFocus(tb);

			tb.setMinimumSize(new Dimension(0, 0));

			return tb;
		}

		@Override
		protected void finalize() throws Throwable
		{
			System.out.println("finalizing image editor");
			System.out.flush();
			super.finalize();
		}

		@Override
		public void colorChanged(ColorChangedEvent e)
		{
			updateColors();
			d_renderComp.repaint();
		}

		/**
		 * Reads each colour through the colour map, so a colour scheme change takes effect on the
		 * next call; colorChanged calls this and repaints.
		 */
		public void updateColors()
		{
			/* set colors */
			Color bgColor = d_colors.getColor(d_colorMap.get(Colors.BACKGROUND));

			d_background.setColor(bgColor);

			float[] bgColorComps = bgColor.getComponents(new float[4]);

			// NOTE: alpha is 90% instead of 100%
			d_axes.setBackgroundColor(
					new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.90f));
			d_axes.setAxisColor(d_colors.getColor(d_colorMap.get(Colors.AXIS)));
			d_axes.setBoxColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_BOX)));
			d_axes.setTextColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_TEXT)));

			d_origin.setColor(d_colors.getColor(d_colorMap.get(Colors.ORIGIN)));
		}

		/**
		 * Collects per-flag work into two booleans so markers and origin are rebuilt at most once
		 * per notification, however many flags arrived; the view is repainted every time.
		 */
		@Override
		public void update(Observable o, Object arg)
		{
			@SuppressWarnings("unchecked")
			Set<Object> changes = (Set<Object>) arg;

			boolean updateToolDisplay = false;
			boolean updateOrigin = false;

			if (changes.contains(BGImageBuilder.IMAGE_CHANGED))
			{
				Image img = d_builder.getImage();
				// A null image clears the raster; otherwise the image is turned into a native
				// image before display.
				NativeImage ni = img == null ? null : NativeImageMgr.getImage(img);

				d_imageDisplay.setImage(ni);

				// A new image has new bounds, so the camera is refitted to it.
				resetCamera();
			}

			if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED))
			{
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}

			if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED))
			{
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}

			if (changes.contains(BGImageBuilder.A_CHANGED))
			{
				d_aPointTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}

			if (changes.contains(BGImageBuilder.B_CHANGED))
			{
				d_bPointTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}

			if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED))
			{
				updateOrigin = true;
			}

			if (changes.contains(BGImageBuilder.AB_DIST_CHANGED))
			{
				updateOrigin = true;
				updateToolDisplay = true;
			}

			if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
			{
				d_imageDisplay.setOpacity(d_builder.getOpacity());
			}

			if (updateToolDisplay)
			{
				updateDisplays();
			}

			if (updateOrigin)
			{
				updateOrigin();
			}

			d_mainView.getSurface().repaint();
		}

		/**
		 * Rebuilds the marker geometry from the builder: one 5-pixel vertex per committed point
		 * and a 3-pixel line from A to B, each with a matching props entry added in the same order
		 * as the geometry.
		 */
		private void updateDisplays()
		{
			Color color = COMMITTED_COLOR;

			List<IGeom> geoms = new ArrayList<>();
			PropsBuilder gprops = new PropsBuilder();

			// The anchor image point defaults to (0,0) and is never null, so visibility rests on
			// the commit flag rather than on a null check.
			d_anchorRenderer.setVisible(d_builder.isAnchorImageCommitted());

			if (d_builder.isAnchorImageCommitted())
			{
				Point2d anchor = d_builder.getAnchorImage();

				geoms.add(new Point(new Point3d(anchor.x, anchor.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5.0));

				String text = d_anchorTool.toString();
				d_anchorRenderer.setString(text);
				d_anchorRenderer.setLocation(new Point3d(anchor.x, anchor.y, 0), null);
			}

			d_aRenderer.setVisible(d_builder.isACommitted());

			if (d_builder.isACommitted())
			{
				Point2d a = d_builder.getAImage();

				geoms.add(new Point(new Point3d(a.x, a.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5.0));

				d_aRenderer.setLocation(new Point3d(a.x, a.y, 0), null);
			}

			d_bRenderer.setVisible(d_builder.isBCommitted());

			if (d_builder.isBCommitted())
			{
				Point2d b = d_builder.getBImage();

				geoms.add(new Point(new Point3d(b.x, b.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5.0));

				d_bRenderer.setLocation(new Point3d(b.x, b.y, 0), null);
			}

			// The line and distance label need only both points present, not committed, so they
			// follow A or B while it is being dragged.
			d_distRenderer.setVisible(d_builder.getAImage() != null && d_builder.getBImage() != null);

			if (d_builder.getAImage() != null && d_builder.getBImage() != null)
			{
				Point2d a = d_builder.getAImage();
				Point2d b = d_builder.getBImage();

				LineSeg ls = new LineSeg(new Point3d(a.x, a.y, 0),
						new Point3d(b.x, b.y, 0));
				geoms.add(ls);
				gprops.add(new IPrimProps.Edge(color,
						3.0,
						IPrimProps.DEF_STIPPLE,
						0));

				d_distRenderer.setString(d_builder.getDistABModel().toString());
				d_distRenderer.setLocation(Util3D.getMidPoint(ls.p1, ls.p2), null);
			}

			IGeom geom = new GeomGroup(geoms);
			IGeomNode node = GeomNodeUtil.newNode(geom);
			DisplayGeom dg = new DisplayGeom(node, gprops.finalizeProps());
			((ConstGeomSrc) d_toolDisplay.getSource()).setGeom(dg);
			// Pushes the rebuilt geometry to the native display.
			d_toolDisplay.update();
		}

		/**
		 * Places the origin marker using the inverse of the image-to-model transform, so the model
		 * origin is drawn at its matching image position; the identity is used when the anchor
		 * image or model is null.
		 */
		private void updateOrigin()
		{
			Matrix4d xform;

			if (d_builder.getAnchorImage() != null && d_builder.getAnchorModel() != null)
			{
				BGImageXform bgxform = generateTransform(d_builder.getAnchorImage(), d_builder.getAnchorModel(),
						d_builder.getAImage(), d_builder.getBImage(),
						d_builder.getDistABModel(), d_builder.getABAngle());

				xform = new Matrix4d(bgxform.toMatrix(false));
				xform.invert();
			}
			else
			{
				xform = new Matrix4d();
				xform.setIdentity();
			}

			d_origin.setTransform(xform);
		}

		/**
		 * Does nothing when igx is null; the raster is registered under the image's file name.
		 */
		public void registerGraphics(IntermediateGraphicsXfer igx)
		{
			if (igx != null)
			{
				String name = d_builder.getName();
				igx.registerGraphics(name, d_imageDisplay);
			}
		}

		public ToolManager getToolManager()
		{
			return d_tools;
		}

		public guiStatusBar getStatusBar()
		{
			return d_statusBar;
		}

		public JToolBar getEditToolbar()
		{
			return d_editToolbar;
		}

		public AnchorTool getAnchorTool()
		{
			return d_anchorTool;
		}

		public APointTool getAPointTool()
		{
			return d_aPointTool;
		}

		public BPointTool getBPointTool()
		{
			return d_bPointTool;
		}

		/**
		 * Fits the camera to the image bounds after ensureValidForReset, using the render
		 * component's current pixel size, which is zero before layout.
		 */
		public void resetCamera()
		{
			Camera c = d_camera;
			AABox bb = d_imageDisplay.getBoundingBox();

			bb = c.ensureValidForReset(bb, 5.0);
			c.reset(bb, d_renderComp.getWidth(), d_renderComp.getHeight());
		}

		/**
		 * Only cursor tools are handled; the point tools extend CursorTool, so they get the view
		 * and the tool layer too.
		 */
		private void updateCurrentTool()
		{
			Tool tool = d_tools.getCurrentTool();
			if (tool instanceof CursorTool)
			{
				CursorTool ctool = (CursorTool)tool;
				ctool.setView(d_mainView);

				d_toolLayer.clear();
				d_toolLayer.add(ctool);
			}
		}

		/**
		 * Image coordinates have no physical unit, so both length units are plain ONE.
		 */
		@Override
		public Unit[] getLengthUnits()
		{
			return new Unit[] { Unit.ONE, Unit.ONE };
		}

		/**
		 * Mouse handling shared by the point tools: press and drag set the point uncommitted,
		 * release commits it, and plain moves only move the hover label.
		 */
		private class ToolFunc extends AToolFunction<PointTool>
		{
			@Override
			public Cursor getCursor(PointTool tool)
			{
				return null;
			}

			@Override
			public void mouseEntered(PointTool tool, MouseEvent e)
			{
				d_toolTextRenderer.setVisible(true);
			}

			@Override
			public void mouseExited(PointTool tool, MouseEvent e)
			{
				d_toolTextRenderer.setVisible(false);
			}

			/**
			 * P0 is the press position; the later handlers use P1, the current position.
			 */
			@Override
			public void mousePressed(PointTool tool, MouseEvent e)
			{
				tool.updatePoint(tool.getP0().referenceSnap, /*commit*/false);
			}

			@Override
			public void mouseReleased(PointTool tool, MouseEvent e)
			{
				tool.updatePoint(tool.getP1().referenceSnap, /*commit*/true);
			}

			@Override
			public void mouseDragged(PointTool tool, MouseEvent e)
			{
				tool.updatePoint(tool.getP1().referenceSnap, /*commit*/false);
			}

			@Override
			public void mouseMoved(PointTool tool, MouseEvent e)
			{
				tool.updateDisplay(tool.getP1().referenceSnap);
			}
		}

		/**
		 * Cursor tool that writes one builder point; its label is shown next to the cursor and
		 * reused as the committed marker text.
		 */
		private abstract class PointTool extends CursorTool
		{
			private int d_editEvent;
			private String d_text = "";

			public PointTool(int editEvent, String text)
			{
				super(ImageEditor.this, new ToolFunc());

				d_editEvent = editEvent;
				d_text = text;
			}

			protected abstract Point2d getPoint();

			/**
			 * @param pt     Image coordinate
			 * @param commit set true if the move is committed
			 */
			protected abstract void setPoint(Point2d pt, boolean commit);

			@Override
			public String toString()
			{
				return d_text;
			}

			/**
			 * Shows the current cursor position in image coordinates in the status bar.
			 */
			@Override
			protected String getStatusMessage()
			{
				return Intl.intl("Image Position") + ": (" +
						Global.format(getP1().referenceSnap.x) + "," +
						Global.format(getP1().referenceSnap.y) + ")";
			}

			protected void updateDisplay(Point3d currentPointWorld)
			{
				String str = toString();

				d_toolTextRenderer.setString(str);
				d_toolTextRenderer.setLocation(new Point3d(currentPointWorld.x,
						currentPointWorld.y, 0), null);
			}

			/**
			 * The image lies in z=0 under an orthographic camera, so world x and y are taken as
			 * image coordinates unchanged.
			 */
			protected void updatePoint(Point3d currentPointWorld, boolean commit)
			{
				Point2d pointImage = new Point2d(currentPointWorld.x,
						currentPointWorld.y);

				setPoint(pointImage, commit);

				updateDisplay(currentPointWorld);
			}
		}

		/**
		 * Picks the anchor image point; its label adds the anchor model point in the display unit,
		 * for example "Anchor (1, 2, 0) m".
		 */
		private class AnchorTool extends PointTool
		{
			public AnchorTool()
			{
				super(EditPointSetListener.EDIT_POINT_ANCHOR, Intl.intl("Anchor"));
			}

			@Override
			protected void setPoint(Point2d anchorImage, boolean commit)
			{
				d_builder.setAnchorImage(anchorImage, commit);
			}

			@Override
			protected Point2d getPoint()
			{
				return d_builder.getAnchorImage();
			}

			@Override
			public String toString()
			{
				if (d_builder.getAnchorModel() != null)
				{
					UnitPoint3D amod = d_builder.getAnchorModel().convert(d_displayLenUnit);
					String amodstr = String.format("(%s, %s, %s) %s",
							Global.format(amod.x()), Global.format(amod.y()),
							Global.format(amod.z()),
							amod.getUnit().toString());

					return super.toString() + " " + amodstr;
				}

				return super.toString();
			}
		}

		private class APointTool extends PointTool
		{
			public APointTool()
			{
				super(EditPointSetListener.EDIT_POINT_A, "A");
			}

			@Override
			protected void setPoint(Point2d aImage, boolean commit)
			{
				// do not allow point A to overlap point B
				if (!aImage.equals(d_bPointTool.getPoint()))
				{
					d_builder.setAImage(aImage, commit);
				}
			}

			@Override
			protected Point2d getPoint()
			{
				return d_builder.getAImage();
			}

			/**
			 * Warns when A and B coincide, since a zero image distance gives no scale; otherwise
			 * reports the position.
			 */
			@Override
			protected String getStatusMessage()
			{
				if (d_builder.getAImage() != null && d_builder.getBImage() != null
						&& d_builder.getAImage().equals(d_builder.getBImage()))
					return Intl.intl(
							"Setting A and B to the same location causes an undefined scale factor.");

				return super.getStatusMessage();
			}
		}

		private class BPointTool extends PointTool
		{
			public BPointTool()
			{
				super(EditPointSetListener.EDIT_POINT_B, "B");
			}

			@Override
			protected void setPoint(Point2d bImage, boolean commit)
			{
				if (!bImage.equals(d_aPointTool.getPoint()))
				{
				}
				// B is stored on every call; the status message warns when it lands on A.
				d_builder.setBImage(bImage, commit);
			}

			@Override
			protected Point2d getPoint()
			{
				return d_builder.getBImage();
			}

			@Override
			protected String getStatusMessage()
			{
				if (d_builder.getAImage() != null && d_builder.getBImage() != null
						&& d_builder.getAImage().equals(d_builder.getBImage()))
					return Intl.intl(
							"Setting A and B to the same location causes an undefined scale factor.");

				return super.getStatusMessage();
			}
		}

		/**
		 * Refits the camera to the image and repaints.
		 */
		private class ResetAction extends guiAction
		{
			public ResetAction()
			{
				super(Intl.intl("Reset View"),
						guiUtil.loadTeciIcon("ZoomFit16.gif"));
				putValue(SHORT_DESCRIPTION, Intl.intl("Reset View"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('r'));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('R'));
			}

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				resetCamera();
				d_renderComp.repaint();
			}
		}
	}

	/**
	 * Observable model of the dialog's state; setters record change flags and notify observers
	 * with the accumulated set. Fields are public because setProperty finds them by name with
	 * Class.getField, which sees only public fields.
	 */
	private static class BGImageBuilder extends theObservable
	{
		/**
		 * Flags are compared by equality inside the change set, so observers test membership with
		 * these same constants.
		 */
		public static final Object IMAGE_CHANGED = "IMAGE_CHANGED";
		public static final Object A_CHANGED = "A_CHANGED";
		public static final Object B_CHANGED = "B_CHANGED";
		public static final Object AB_DIST_CHANGED = "AB_DIST_CHANGED";
		public static final Object AB_ANGLE_CHANGED = "AB_ANGLE_CHANGED";
		public static final Object ANCHOR_IMAGE_CHANGED = "ANCHOR_IMAGE_CHANGED";
		public static final Object ANCHOR_MODEL_CHANGED = "ANCHOR_MODEL_CHANGED";
		public static final Object OPACITY_CHANGED = "OPACITY_CHANGED";

		public Image d_image = null;

		/**
		 * Defaults: anchor at image (0,0), uncommitted, mapped to the model origin in metres;
		 * distance 1 m; no A, B or explicit angle.
		 */
		public Point2d d_anchorImage = new Point2d(0, 0);
		public boolean d_anchorCommitted = false; //true if anchor has been set by user
		public UnitPoint3D d_anchorModel = new UnitPoint3D(0, 0, 0, SI.METER);

		public Point2d d_aImage = null;
		public boolean d_aCommitted = false; //true if a has been set by user
		public Point2d d_bImage = null;
		public boolean d_bCommitted = false; //true if b has been set by user
		public UnitDouble d_distABModel = new UnitDouble(1, SI.METER);
		public UnitDouble d_abAngle = null; // only set if explicitly specified
		public float d_opacity = 1.0f;

		// contains objects from the above list of constants which have
		// changed since the last update
		private Set<Object> d_changes = new LinkedHashSet<Object>();

		// change attempts fail immediately while another change is in progress
		private Semaphore d_lock = new Semaphore(1);

		/**
		 * Non-blocking: a setter called while another change still holds the lock, such as an
		 * observer echoing a value back, simply returns without effect.
		 */
		protected boolean lock()
		{
			return d_lock.tryAcquire();
		}

		protected void unlock()
		{
			d_lock.release();
		}

		/**
		 * Adds the flags and tries to notify straight away; if notification is held back, the
		 * flags stay queued.
		 */
		protected void changed(Object... changes)
		{
			for (Object change : changes)
				d_changes.add(change);

			setChanged();
			tryFireNotification();
		}

		/**
		 * Always sends the accumulated change set rather than the argument, and clears it only
		 * when the superclass reports that it fired.
		 */
		@Override
		protected boolean tryFireNotification(Object objs)
		{
			// ignore the param, use changes instead
			if (super.tryFireNotification(d_changes))
			{
				d_changes.clear();

				return true;
			}

			return false;
		}

		public void setImage(Image image)
		{
			if (!lock())
				return;

			d_image = image;
			changed(IMAGE_CHANGED);

			unlock();
		}

		/**
		 * Applies each part of a saved transform that is present, marking anchor, A and B as
		 * committed; NaN distance or angle are skipped. All of it runs between pause and resume.
		 */
		public void setTransform(BGImageXform xform)
		{
			pause();

			if (xform.anchorImage != null)
				setAnchorImage(xform.anchorImage, true);
			if (xform.anchorModel != null)
				setAnchorModel(new UnitPoint3D(xform.anchorModel, SI.METER));
			if (xform.aImage != null)
				setAImage(xform.aImage, true);
			if (xform.bImage != null)
				setBImage(xform.bImage, true);
			if (!Double.isNaN(xform.distABModel))
				setABDistModel(new UnitDouble(xform.distABModel, SI.METER));

			// The saved angle is stored as an explicit override only when it differs from the A->B
			// direction by more than 1e-6 radians; otherwise null is stored, leaving the angle
			// derived and its checkbox unchecked.
			if (!Double.isNaN(xform.abAngle) &&
					xform.aImage != null && xform.bImage != null)
			{
				double angle = xform.abAngle,
						abAngle = Util2D.angle(new Vector2d(1, 0),
								Util2D.vector(xform.aImage, xform.bImage));

				UnitDouble uangle = theUtil.eq(angle, abAngle, 1e-6)
						? null
						: new UnitDouble(angle, SI.RADIAN);

				setABAngle(uangle);
			}

			resume();
		}

		/**
		 * Returns null without an image; otherwise builds the transform from the current anchor,
		 * points, distance and angle.
		 */
		public ImageInfo save()
		{
			if (d_image == null)
				return null;

			BGImageXform xform = generateTransform(d_anchorImage, d_anchorModel, d_aImage,
					d_bImage, d_distABModel, d_abAngle);

			return new ImageInfo(d_image, xform, d_opacity);
		}

		public Image getImage()
		{
			return d_image;
		}

		public String getName()
		{
			return d_image != null ? d_image.getFilename() : null;
		}

		public File getFile()
		{
			return d_image != null ? new File(d_image.getFilename()) : null;
		}

		/**
		 * Sets a public field by name under the lock; a wrong name or type is printed and ignored,
		 * and the lock is always released, so renaming a field breaks its setter silently.
		 */
		private void setProperty(String fieldName, Object value, Object changeFlag)
		{
			if (!lock())
				return;

			try
			{
				Field fld = BGImageBuilder.class.getField(fieldName);
				fld.set(this, value);
				changed(changeFlag);
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				unlock();
			}
		}

		public void setOpacity(float opacity)
		{
			setProperty("d_opacity", opacity, OPACITY_CHANGED);
		}

		public float getOpacity()
		{
			return d_opacity;
		}

		public void setAnchorModel(UnitPoint3D anchorModel)
		{
			setProperty("d_anchorModel", anchorModel, ANCHOR_MODEL_CHANGED);
		}

		public UnitPoint3D getAnchorModel()
		{
			return d_anchorModel;
		}

		/**
		 * commit is false while the mouse is pressed or dragging and true on release; only a
		 * committed anchor advances the flow and gets a marker.
		 */
		public void setAnchorImage(Point2d anchor, boolean commit)
		{
			if (!lock())
				return;

			d_anchorImage = anchor;
			d_anchorCommitted = commit;
			changed(ANCHOR_IMAGE_CHANGED);

			unlock();
		}

		public Point2d getAnchorImage()
		{
			return d_anchorImage;
		}

		public boolean isAnchorImageCommitted()
		{
			return d_anchorCommitted;
		}

		public void setABDistModel(UnitDouble dist)
		{
			setProperty("d_distABModel", dist, AB_DIST_CHANGED);
		}

		public UnitDouble getDistABModel()
		{
			return d_distABModel;
		}

		public void setABAngle(UnitDouble angle)
		{
			setProperty("d_abAngle", angle, AB_ANGLE_CHANGED);
		}

		public UnitDouble getABAngle()
		{
			return d_abAngle;
		}

		public void setAImage(Point2d a, boolean commit)
		{
			if (!lock())
				return;

			d_aImage = a;
			d_aCommitted = commit;
			changed(A_CHANGED);

			unlock();
		}

		public Point2d getAImage()
		{
			return d_aImage;
		}

		public boolean isACommitted()
		{
			return d_aCommitted;
		}

		public void setBImage(Point2d b, boolean commit)
		{
			if (!lock())
				return;

			d_bImage = b;
			d_bCommitted = commit;
			changed(B_CHANGED);

			unlock();
		}

		public Point2d getBImage()
		{
			return d_bImage;
		}

		public boolean isBCommitted()
		{
			return d_bCommitted;
		}
	}

	/**
	 * Turns builder state into a BGImageXform with the anchor model in metres; scale and rotation
	 * come from A, B and the distance when all three exist, else from a neutral unit setup.
	 */
	private static BGImageXform generateTransform(Point2d anchorImage,
			UnitPoint3D anchorModel, Point2d aImage, Point2d bImage,
			UnitDouble distABModel, UnitDouble abAngle)
	{
		// default units
		Unit lu = SI.METER;
		Unit au = SI.RADIAN;

		// The anchor image and model are required; the builder's defaults keep both non-null.
		assert(anchorImage != null && anchorModel != null);

		Point3d am = anchorModel.getPoint3dValue(lu);

		// For example A=(10,0), B=(110,0) and 2 m give the transform an image separation of 100
		// against a model distance of 2 m.
		if (aImage != null && bImage != null && distABModel != null)
		{
			// if both a and b have been set, set their values, otherwise
			// the scale and rotation are left as 1 and 0, respectively
			double dab = distABModel.getValue(lu);

			// With no explicit angle the rotation is the A->B direction measured from +x, the same
			// value updateABAngleFromProps shows.
			if (abAngle == null)
			{
				return new BGImageXform(anchorImage, am,
						aImage, bImage,
						dab,
						Util2D.angle(new Vector2d(1, 0),
								Util2D.vector(aImage, bImage)));
			}
			else
			{
				// An explicit angle is converted to radians whatever unit the user entered, such
				// as degrees.
				return new BGImageXform(anchorImage, am,
						aImage, bImage,
						dab,
						abAngle.getValue(au));
			}
		}

		// use standard no-scale/rotate transform
		return new BGImageXform(anchorImage,
				am,
				new Point2d(0, 0),
				new Point2d(1, 0),
				// these will result in scale of 1 and theta of 0
				/*distanceAB*/1, /*AB angle*/0);
	}
}

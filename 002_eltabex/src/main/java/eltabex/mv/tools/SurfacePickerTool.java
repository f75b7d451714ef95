/*
 * Works as an eyedropper for surface and color. While the mouse moves or drags, it finds the face
 * of a surface object under the cursor, keeps the object with that face's index, and shows a hover
 * popup. On a left-button release over a face, it copies the face's surface and/or color into each
 * target DrawProps and finishes. The tool's own props flags decide which of the two is picked; the
 * context menu and toggling set them. Faces per object come from a cache that reset clears.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;
import eltabex.gui.MenuBuilder;
import eltabex.mv.gui.SurfaceHover;

import melvotra.geometry.objs.IFace;
import melvotra.gui.BooleanAction;
import melvotra.gui.colorscheme.ColorHistory;
import melvotra.gui.guiUtil;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.Pair;

/**
 * Tool for picking surface/color properties from scene items (obstructions, 
 * vents, etc.) and applying them to drawing properties.
 */
public class SurfacePickerTool extends APyroTool {

// CONSTANTS
	/** Cursor */
	public static final Cursor CURSOR = guiUtil.createCursor(
			"EyeDropper32",
			"eltabex/icons/eye_dropper32.gif",
			3, 29);

// FIELDS
	/** List of drawing properties to set. */
	private final DrawProps[] d_setProps;
	/** Current selection (face). */
	private Pair<ISurfObj, Integer> d_selection;
	/** Face (polygon) cache. */
	private final FaceCache d_faceCache;
	/** Popup display. */
	private SurfaceHover d_popup;

// CONSTRUCTORS
	/** Constructor */
	public SurfacePickerTool(
			PyroMod domain,
			IToolController mv,
			DrawProps pickerProps,
			DrawProps... setProps)
	{
		// The ToolFunc passed here routes the mouse events that drive picking.
		super(mv, pickerProps, new ToolFunc());
		this.d_setProps = setProps;
		d_faceCache = new FaceCache(domain);
		
		// refresh surface specs and popup when toggled
		addToggleListener(new IToggleListener() {
			@Override
			public void toolToggled(IPyroTool tool) {
				// Toggling moves the picker's props to the next surface/color choice and refreshes
				// the popup to match.
				SurfaceUtil.chooseNextSurfaceSpecs(getProps());
				updatePopup();
			}
		});
	}

// PUBLIC METHODS
	// ** Implementation
	
	@Override
	public Point3d getAngledSnapBasis() {
		return null;	// no angled snapping
	}
	
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		// do nothing
	}
	
	// ** Context Menu
	@Override
	protected void addContextMenuActions(MenuBuilder builder) {
		// pick surface or color
		builder.addMutuallyExclusive(
				new PickPropAction(true, false),
				new PickPropAction(false, true),
				new PickPropAction(true, true));
		
		super.addContextMenuActions(builder);
	}

	/** Context menu action: pick surface and/or color. */
	protected class PickPropAction extends BooleanAction {
		private static final long serialVersionUID = 3002203575155581285L;
		private final boolean d_surface;
		private final boolean d_color;
		public PickPropAction(boolean surface, boolean color) {
			// The menu item starts checked when it matches the tool's current flags.
			super(SurfacePickerTool.getPickPropDesc(surface, color),
					getPickPropState(surface, color));
			d_surface = surface;
			d_color = color;
		}
		@Override
		protected void stateChanged() {
			// Only the newly selected item writes the flags. The items are mutually exclusive, so
			// the ones being deselected have nothing to undo.
			if (isSelected()) {
				getProps().set(DrawProps.SPECIFY_SURFACE, d_surface);
				getProps().set(DrawProps.SPECIFY_COLOR, d_color);
				updatePopup();
			}
		}
	}
	
	/** Gets the current state of a PickPropAction. */
	private boolean getPickPropState(boolean surface, boolean color) {
		// True only when both flags equal the pair this action stands for.
		return (getProps().get(DrawProps.SPECIFY_SURFACE) == surface)
			&& (getProps().get(DrawProps.SPECIFY_COLOR) == color);
	}
	
	/** Gets the description for a PickPropAction. */
	private static String getPickPropDesc(boolean surface, boolean color) {
		if (surface && color)
			return Intl.intl("Pick Surface + Color");
		else if (surface)
			return Intl.intl("Pick Surface only");
		else
			return Intl.intl("Pick Color only");
	}
	
// PROTECTED METHODS
	/** Gets the popup display. */
	protected SurfaceHover getPopup() {
		// Created on first use and tied to the model view's render component.
		if (d_popup == null)
			d_popup = new SurfaceHover(getModelView().getRenderComp());
		return d_popup;
	}
	
	@Override
	protected String getStatusMessage() {
		Surface surf = getSelectedSurf();
		return (surf == null) ? "" : String.format(Intl.intl("Surface: %s"), surf.getName());
	}
	
	@Override
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Snapping is limited to faces of ISurfObj items in a single pass.
		return new Pair<SnapMode, IIsectFilter>(
				SnapMode.FILTERED_ONE_PASS,
				new DefaultFilter(ISurfObj.class, GeomType.FACE));
	}
	
	@Override
	public ISnapConstraint getSnapConstraint() {
		return null;
	}
	
	/** Updates the current pick face. */
	protected void updatePickFace() {
		// Only the first snap hit is used. Its point is matched against each cached face in turn,
		// and the first face whose plane holds the point within 1e-6 and whose classify result is
		// positive gives the index. With no hit or no matching face, the selection becomes null.
		Pair<ISurfObj, Integer> newSel = null;
		Collection<IsectInfo> ii = getP1().snaps;
		if (!ii.isEmpty()) {
			IsectInfo info = ii.iterator().next();
			assert (info.obj instanceof ISurfObj);
			ISurfObj obst = (ISurfObj)info.obj;
			IFace[] faces = d_faceCache.getFaces(obst).faces;
			// which face was hit?
			for (int m = 0; m < faces.length; ++m) {
				IFace iface = faces[m];
				Point3d projp = iface.project(info.isectPoint);
				if (projp.epsilonEquals(info.isectPoint, 1e-6)) {
					// point is on face
					if (iface.classify(projp, 1e-6).positive) {
						newSel = new Pair<ISurfObj, Integer>(obst, m);
						break;
					}
				}
			}
		}
		// Replaced on every call, so moving off all objects clears the selection.
		d_selection = newSel;
		repaintSurface();
	}
	
	/** Updates the popup. */
	protected void updatePopup() {
		// Without a selection the popup is hidden; otherwise it shows the surface and color under
		// the cursor along with which of them will be picked.
		if (d_selection == null) {
			getPopup().setVisible(false);
		} else {
			boolean pickSurf = getProps().get(DrawProps.SPECIFY_SURFACE);
			boolean pickColor = getProps().get(DrawProps.SPECIFY_COLOR);
			Surface surf = getSelectedSurf();
			Color color = getSelectedColor();
			getPopup().update(
					Intl.intl("Pick"), pickSurf, surf, pickColor, color);
		}
	}
	
	/** Finish the tool. */
	@Override
	public void finish() {
		// The popup and selection are cleared before the base class finishes.
		reset();
		super.finish();
	}
	
	/** Cancel the tool. */
	@Override
	public void cancel() {
		reset();
		super.cancel();
	}
	
	/** Resets the tool state. */
	@Override
	public void reset() {
		getPopup().setVisible(false);
		d_selection = null;
		// Cached faces are discarded, so faces are looked up again on the next pick.
		d_faceCache.clear();
	}
	
	/** Activates the tool. */
	@Override
	public void activate() {
		super.activate();
		// The popup is attached after activation and detached before deactivation.
		getPopup().attach();
	}
	
	/** Deactivates the tool. */
	@Override
	public void deactivate() {
		getPopup().detach();
		super.deactivate();
	}
	
	/** Gets the selected surface. */
	protected Surface getSelectedSurf() {
		if (d_selection == null) return null;
		// An object with one surface uses it for every face. Otherwise the face index chooses the
		// surface, so face 2 of an object with six surfaces gives surfs[2].
		Surface[] surfs = d_selection.v1.getSurfaces();
		return (surfs.length == 1) ? surfs[0] : surfs[d_selection.v2];
	}

	/** Gets the selected color. */
	protected Color getSelectedColor() {
		if (d_selection == null) return null;
		Color[] colors = d_selection.v1.getColors();
		return (colors.length == 1) ? colors[0] : colors[d_selection.v2];
	}

// INNER CLASSES
	/** Pyro tool function. */
	protected static class ToolFunc extends APyroTool.ToolFunc<SurfacePickerTool> {

		/** Mouse moved. */
		@Override
		public void mouseMoved(SurfacePickerTool tool, MouseEvent e) {
			// The pick is updated before the popup because updatePopup reads the selection that
			// updatePickFace sets.
			super.mouseMoved(tool, e);
			tool.updatePickFace();
			tool.updatePopup();
		}
		
		/** Mouse dragged. */
		@Override
		public void mouseDragged(SurfacePickerTool tool, MouseEvent e) {
			super.mouseDragged(tool, e);
			tool.updatePickFace();
			tool.updatePopup();
		}
		
		/** Mouse released. */
		@Override
		public void mouseReleased(SurfacePickerTool tool, MouseEvent e) {
			super.mouseReleased(tool, e);
			// The face is picked again at the release point. Props are only changed on a
			// left-button release over a face.
			tool.updatePickFace();
			if (e.getButton() == MouseEvent.BUTTON1
					&& tool.d_selection != null)
			{
				// set props
				if (tool.getProps().get(DrawProps.SPECIFY_SURFACE)) {
					Surface surf = tool.getSelectedSurf();
					// Every target props gets the same surface, even when it is null.
					for (DrawProps props : tool.d_setProps) {
						props.set(DrawProps.SURFACE, surf);
					}
				}
				if (tool.getProps().get(DrawProps.SPECIFY_COLOR)) {
					Color color = tool.getSelectedColor();
					for (DrawProps props : tool.d_setProps) {
						props.set(DrawProps.COLOR, color);
					}
					// Only a non-null picked color is added to the color history.
					if (color != null)
						ColorHistory.add(color);
				}
				
				// finish
				tool.finish();
			}
		}
	}

}

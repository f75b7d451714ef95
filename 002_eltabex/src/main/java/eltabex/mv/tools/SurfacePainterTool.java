/*
 * Lets the user paint a surface, a color, or both onto single faces or whole objects picked under
 * the mouse. Each mouse event goes through ToolFunc to updatePickFace, which finds the face under
 * the cursor and shows it highlighted in d_displayObj. While button 1 is held, paintCurrentFace
 * applies FacePainter edits to a per-object clone that is shown in place of the original.
 * Releasing the button calls finish, which compacts each clone's per-face data into PaintRecords
 * and runs a PaintTask that swaps them onto the originals. reset then restores the original
 * displays and clears the shared maps and caches.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.gui.SurfaceHover;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.elem.ElementFlattened;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.BooleanAction;
import melvotra.gui.colorscheme.ColorHistory;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.AUndoableTask;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class SurfacePainterTool extends APyroTool
{
	public static final Cursor CURSOR = guiUtil.createCursor(
		"PaintBucket32","eltabex/icons/paint_bucket32.png",3,27);
	
	/**
	 * Holding this key switches both the preview and the painting from one face to every face of
	 * the object.
	 */
	private static final int PAINT_WHOLE_OBJ_KEY = KeyEvent.VK_SHIFT;
		
	private final PyroMod d_domain;
	private final DisplayManager d_mgr;
	
	private final GenericGeomSrc d_displayObj;	//used to display selected face
		
	/**
	 * Caches each object's split faces; updatePickFace, paintCurrentFace and decompressSurf all
	 * read it, and reset clears it.
	 */
	private final FaceCache d_faceCache;
	/**
	 * The face currently under the cursor, or null when nothing paintable is there.
	 */
	private Selection d_selection;
	
	/**
	 * Maps each original object whose surfaces were painted in this stroke to its clone's geometry
	 * from before decompressSurf flattened it; compressSurf rebuilds the final geometry from this
	 * base.
	 */
	private final Map<ISurfObj,IGeomNode> d_surfPaintedObjs;
	/**
	 * Painters applied in this stroke; they compare by object and face index, so each face is
	 * painted at most once per stroke.
	 */
	private final Set<FacePainter> d_facePainters;
	/**
	 * Maps each original to the working clone that is displayed in its place until reset;
	 * insertion order is kept.
	 */
	private final Map<ISurfObj,ISurfObj> d_objClones;
	
	private SurfaceHover d_hover;
	

	
	public SurfacePainterTool(PyroMod domain, ModelView mv, DisplayManager dispMgr,
		DrawProps drawProps)
	{
		super(mv,drawProps,new ToolFunc());
		d_domain = domain;
		d_mgr = dispMgr;
		
		d_faceCache = new FaceCache(domain);
		
		d_displayObj = new GenericGeomSrc("",GeomNodeUtil.EMPTY_NODE,DisplayGeom.EMPTY.props);
		d_surfPaintedObjs = new IdentityHashMap<>();
		d_facePainters = new LinkedHashSet<FacePainter>();
		
		d_objClones = new LinkedIdentityHashMap<>();	
		
		// On toggle, picks the next surface specs and refreshes the preview so it matches the new
		// props.
		addToggleListener(new IToggleListener(){  @Override
		public void toolToggled(IPyroTool tool)
		{
			SurfaceUtil.chooseNextSurfaceSpecs(getProps());
			updatePickFace();
		}});
	}
	
	@Override
	public Point3d getAngledSnapBasis() {	return(null);	}
	
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {	}
	
	/**
	 * Created lazily, on first use, because it needs the attached component.
	 */
	protected SurfaceHover getHoverWindow()
	{
		if(d_hover == null)
			d_hover = new SurfaceHover(getAttachedComponent());
		return(d_hover);
	}
	
	
	@Override
	public void activate()
	{
		// Repaint is paused so the activation and the added display produce a single redraw.
		pauseRepaint();
		super.activate();
		d_mgr.add(d_displayObj);
		resumeRepaint(true);
		getHoverWindow().attach();
	}

	@Override
	public void deactivate()
	{
		getHoverWindow().detach();
		pauseRepaint();
		d_mgr.remove(d_displayObj);
		super.deactivate();
		resumeRepaint(true);
	}
	
	public static Predicate<Surface> getSurfFilter()
	{
		// Accepts surfaces allowed on obstructions or vents, and only if enabled; this feeds the
		// surface submenu.
		Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter().or(Vent.getSurfaceFilter());
		Predicate<Surface> enabledFilter = new Predicate<Surface>() { @Override
		public boolean test(Surface o) {		return o.isEnabled();		}};
		return surfFilter.and(enabledFilter);
	}
	
	@Override
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Picking is limited to faces of ISurfObj objects, so getP1().snaps in updatePickFace only
		// holds such hits.
		return(new Pair<>(SnapMode.FILTERED_ONE_PASS,
			new DefaultFilter(ISurfObj.class, GeomType.FACE)));
	}
	
	@Override
	public ISnapConstraint getSnapConstraint() {	return(null);	}
	
	
	
	
	@Override
	protected void addContextMenuActions(MenuBuilder builder)
	{
		// Three exclusive modes (surface only, color only, both); there is no entry that paints
		// neither.
		builder.addMutuallyExclusive(
			new PickPropAction(true,false) , new PickPropAction(false,true),
			new PickPropAction(true,true));
		builder.addSeparator();
		// A submenu is offered only when the current mode paints that property.
		if(getProps().get(DrawProps.SPECIFY_SURFACE))
			ToolUtil.addSurfSubmenu(d_domain,getProps(),getSurfFilter(),builder);
		if(getProps().get(DrawProps.SPECIFY_COLOR))
			ToolUtil.addColorSubmenu(d_domain,getProps(),builder);
		super.addContextMenuActions(builder);
	}
	
	protected class PickPropAction extends BooleanAction
	{
		private static final long serialVersionUID = 4257523322539688474L;
		
		private final boolean d_surface;
		private final boolean d_color;
		
		public PickPropAction(boolean surface, boolean color)
		{
			// Starts selected when both flags match the current props.
			super(getPickPropDesc(surface,color),getPickPropState(surface,color));
			d_surface = surface;
			d_color = color;
		}
		
		@Override
		protected void stateChanged()
		{
			// Acts only on selection, so deselecting the other entries of the group leaves the
			// props alone.
			if(isSelected())
			{
				getProps().set(DrawProps.SPECIFY_SURFACE,d_surface);
				getProps().set(DrawProps.SPECIFY_COLOR,d_color);
				updatePickFace();
			}			
		}
	}
	
	private boolean getPickPropState(boolean surface, boolean color)
	{
		return(getProps().get(DrawProps.SPECIFY_SURFACE).booleanValue() == surface
			&& getProps().get(DrawProps.SPECIFY_COLOR).booleanValue() == color);
	}
	
	private static String getPickPropDesc(boolean surface, boolean color)
	{
		if(surface && color)
			return(Intl.intl("Paint Surface + Color"));
		else if(surface)
			return(Intl.intl("Paint Surface only"));
		else
			return(Intl.intl("Paint Color only"));
	}
	
	protected void setSurface(Surface surf)
	{
		getProps().set(DrawProps.SURFACE,surf);
		updatePickFace();
	}

	protected void setColor(Color color)
	{
		getProps().set(DrawProps.COLOR,color);
		if(color != null)
			ColorHistory.add(color);
		updatePickFace();
	}
	
	
	
	
	/**
	 * Read from the live key set, so it changes as soon as the key is pressed or released.
	 */
	protected boolean getWholeObjMode() {	return(getPressedKeys().contains(PAINT_WHOLE_OBJ_KEY));	}
	
	@Override
	protected String getStatusMessage()
	{
		return(getWholeObjMode() ? "" : Intl.intl("Hold SHIFT to paint whole object"));
	}
	
	
	/**
	 * Uses only the first snap hit. The selected face is the first face, by index, whose
	 * projection of the hit point lands on the point within 1e-6 and that classifies the point as
	 * inside. For a hit on the edge shared by faces 1 and 3, face 1 wins because the loop breaks.
	 * The preview is rebuilt only when the object, face index or whole-object mode changes, but
	 * the hover window is refreshed on every call.
	 */
	protected void updatePickFace()
	{
		Selection newSel = null;
		boolean wholeObj = getWholeObjMode();
		
		DrawProps props = getProps();
		boolean specColor = props.get(DrawProps.SPECIFY_COLOR);
		Color color = props.get(DrawProps.COLOR);
		boolean specSurf = props.get(DrawProps.SPECIFY_SURFACE);
		Surface surf = props.get(DrawProps.SURFACE);
		
		Collection<IsectInfo> ii = getP1().snaps;
		// With neither property enabled there is nothing to paint, so the selection stays null.
		if((specColor || specSurf) && !ii.isEmpty())
		{
			IsectInfo info = ii.iterator().next();
			assert(info.obj instanceof ISurfObj);
			ISurfObj obst = (ISurfObj) info.obj;
			
			// In surface mode an object whose filter rejects the chosen surface cannot be selected
			// at all.
			if(!specSurf || obst.getSurfFilter().test(surf))
			{
				FaceCache.Faces cfaces = d_faceCache.getFaces(obst);
				for(int i=0; i<cfaces.faces.length; i++)
				{
					IFace iface = cfaces.faces[i];
					
					Point3d projp = iface.project(info.isectPoint);
					if(projp.epsilonEquals(info.isectPoint,1e-6) &&
						iface.classify(projp,1e-6).positive)
					{
						newSel = new Selection(obst,i,wholeObj);
						break;
					}
				}
			}
		}
				
		if(!theUtil.equal(d_selection,newSel))
		{
			d_selection = newSel;
			
			if(newSel != null)
			{
				IGeomNode wholeObjGeom = d_selection.obj.getGeom();
				// The texture mapper comes from the whole object's geometry and texture origin, so
				// a single-face preview keeps the object's texture alignment.
				IElemSource<Point2d> texMapper = FDSUtil.getUsableTexMapperPrim(
					wholeObjGeom,newSel.obj.getTextureOrigin());
				
				IGeomNode geom;
				if(newSel.wholeObj)
					geom = wholeObjGeom.initUVElements(texMapper);
				else
				{
					FaceCache.Faces faces = d_faceCache.getFaces(d_selection.obj);
					IFace face = faces.faces[d_selection.faceIx];
					// Takes only this face's per-primitive elements so the one-face node keeps
					// that face's attributes.
					IPropertySet felems = Elements.getPrimElements(faces.elems,d_selection.faceIx);
					geom = GeomNodeUtil.newNode(face,felems).initUVElements(texMapper);
				}
				
				d_displayObj.setGeom(geom);
				
				// A property that is not being painted is previewed as null color, or as the
				// face's current surface.
				Color fcolor = specColor ? color : null;
				Surface fsurf = specSurf ? surf : getSurface(newSel.obj,newSel.faceIx);
				IPrimProps.Face fprops = FDSUtil.newObstFaceProps(fcolor,fsurf,0);
				d_displayObj.setDisplayProps(new UniformProps(fprops));
			}
			else
				clearDisplay();
			
			// Displays are refreshed and marked selected only if the manager already holds some
			// for the preview object.
			Collection<IDisplayable> displays = d_mgr.getDisplayObjs(d_displayObj);
			if(!displays.isEmpty())
			{
				d_mgr.updateDisplays(d_displayObj);
				for(GeomDisplay disp : theUtil.filter(displays,GeomDisplay.class))
					disp.setSelected(true);
			}
			
			repaintSurface();
		}
		
		String title = wholeObj ? Intl.intl("Paint Whole Object") : Intl.intl("Paint Face");
		getHoverWindow().update(title,specSurf,surf,specColor,color);
	}
	
	/**
	 * A one-element array means one value shared by every face; otherwise the array is indexed by
	 * face. For colors {red}, face 5 gives red.
	 */
	protected Color getColor(ISurfObj obj, int face)
	{
		Color[] colors = obj.getColors();
		return(colors.length == 1 ? colors[0] : colors[face]);
	}
	
	protected Surface getSurface(ISurfObj obj, int face)
	{
		Surface[] surfs = obj.getSurfaces();
		return(surfs.length == 1 ? surfs[0] : surfs[face]);
	}
	
	
	/**
	 * Paints the selection onto a clone, never the original. For a whole six-face object the range
	 * is [0,6); for face 2 alone it is [2,3).
	 */
	protected void paintCurrentFace()
	{
		if(d_selection == null) return;
		
		DrawProps props = getProps();
		boolean paintSurf = props.get(DrawProps.SPECIFY_SURFACE);
		Surface surf = props.get(DrawProps.SURFACE);
		boolean paintColor = props.get(DrawProps.SPECIFY_COLOR);
		Color color = props.get(DrawProps.COLOR);
		
		//calculate range of paint (for wholeObj), otherwise, singleton
		int[] range = !d_selection.wholeObj ? new int[] { d_selection.faceIx,d_selection.faceIx+1 }
			: new int[] { 0,d_selection.obj.getNumFaces() };
		
		// Cloned once per object per stroke. The original's display is swapped for the clone's.
		// Any failure is rethrown unchecked, because the lambda cannot declare checked exceptions.
		ISurfObj clone = d_objClones.computeIfAbsent(d_selection.obj, o -> {
			try {
				ISurfObj cobj = (ISurfObj) o.clone();
				//ensures we have fresh display for clone
				d_mgr.remove(o);
				d_mgr.add(cobj);
				return cobj;
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		});
		
		// The first surface paint on an object expands the clone and stores its pre-expansion
		// geometry for compressSurf.
		if(paintSurf)
			d_surfPaintedObjs.computeIfAbsent(d_selection.obj, o -> FacePainter.decompressSurf(o,clone,d_faceCache));
		
		// Expands the clone's colors to one per face so FacePainter.apply can index them.
		if(paintColor)
			FacePainter.decompressColor(clone);
		
		boolean repaint = false;
		for(int i=range[0]; i<range[1]; i++)
		{
			FacePainter painter = new FacePainter(d_selection.obj,clone,i,
				paintSurf,surf,paintColor,color);
			// Skips painters that would change nothing or whose face was already painted in this
			// stroke.
			if(!painter.isNull() && !d_facePainters.contains(painter))
			{
				painter.apply();
				d_facePainters.add(painter);
				repaint = true;
			}
		}
		// Displays are refreshed only when at least one face changed.
		if(repaint)
		{
			d_mgr.updateDisplays(clone);
			repaintSurface();
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		pauseRepaint();
		super.keyPressed(e);
		// Refreshes the preview right away, so switching to whole-object mode needs no mouse move.
		if(e.getKeyCode() == PAINT_WHOLE_OBJ_KEY)
			updatePickFace();		
		resumeRepaint();
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		pauseRepaint();
		super.keyReleased(e);
		if(e.getKeyCode() == PAINT_WHOLE_OBJ_KEY)
			updatePickFace();
		resumeRepaint();
	}

	
	/**
	 * Groups the painters by original object, ORing their flags and collecting face indices. Each
	 * clone's per-face data is then compacted and copied into a record that targets the original.
	 * Geometry is recorded only with surface painting, since only that changes UVs.
	 */
	private Collection<PaintRecord> compressPaintedObjs()
	{
		Map<ISurfObj,ObjPainted> affectedObjs = new LinkedIdentityHashMap<>();
		for(FacePainter facePaint : d_facePainters)
		{
			ISurfObj obst = facePaint.obst;
			
			ObjPainted painted = affectedObjs.computeIfAbsent(obst, o -> new ObjPainted());
			painted.surf |= facePaint.paintSurf;
			painted.color |= facePaint.paintColor;
			painted.mfaces.add(facePaint.ix);
		}
		
		List<PaintRecord> records = new ArrayList<>(affectedObjs.size());
		for(Map.Entry<ISurfObj,ObjPainted> entry : affectedObjs.entrySet())
		{
			ISurfObj obst = entry.getKey();
			ObjPainted painted = entry.getValue();
			
			// Objects with neither flag set produce no record.
			if(!painted.surf && !painted.color)
				continue;
			
			ISurfObj clone = d_objClones.get(obst);
			assert(clone != null);
			
			PaintRecord record = new PaintRecord(obst);
			records.add(record);
			
			if(painted.surf)
			{
				FacePainter.compressSurf(clone,d_surfPaintedObjs.get(obst),painted.mfaces);
				record.geom = clone.getGeom();
				record.surfs = clone.getSurfaces();
			}
			
			if(painted.color)
			{
				FacePainter.compressColor(clone);
				record.colors = clone.getColors();
			}
		}
		
		return(records);
	}
	
	@Override
	public void finish()
	{
		pauseRepaint();
		
		// Records must be built before reset, which clears the clones and maps they are read from.
		if(!d_facePainters.isEmpty())
		{
			Collection<PaintRecord> records = compressPaintedObjs();
			PaintTask task = new PaintTask(records);
			d_domain.getTaskManager().exec(task,Intl.intl("Paint Faces"), 1);
		}
		
		reset();
		super.finish();
		resumeRepaint();
	}
	
	@Override
	public void cancel()
	{
		pauseRepaint();
		reset();
		super.cancel();
		resumeRepaint();
	}
	
	/**
	 * Removes the clone displays and re-adds the originals' displays. This must happen before
	 * d_objClones is cleared, because both steps read its keys and values.
	 */
	@Override
	public void reset()
	{
		clearDisplay();
		d_mgr.updateDisplays(d_displayObj);
		d_mgr.removeDisplays(d_objClones.values());
		d_mgr.addDisplays(d_objClones.keySet());
		
		repaintSurface();
		
		d_objClones.clear();
		d_faceCache.clear();
		d_facePainters.clear();
		d_surfPaintedObjs.clear();
		
		d_selection = null;
	}
	
	protected void clearDisplay()
	{
		d_displayObj.setGeom(GeomNodeUtil.EMPTY_NODE);
		d_displayObj.setDisplayProps(DisplayGeom.EMPTY.props);
	}
	
	/**
	 * Every mouse event refreshes the pick before anything is painted. Painting happens only while
	 * button 1 drags. Releasing button 1 paints the last face and closes the stroke if anything
	 * was painted.
	 */
	protected static class ToolFunc extends APyroTool.ToolFunc<SurfacePainterTool>
	{
		@Override
		public void mouseMoved(SurfacePainterTool tool, MouseEvent e)
		{
			super.mouseMoved(tool,e);
			tool.updatePickFace();
		}
		
		@Override
		public void mousePressed(SurfacePainterTool tool, MouseEvent e)
		{
			super.mousePressed(tool,e);
			tool.updatePickFace();
			if(tool.isDragging(MouseEvent.BUTTON1))
				tool.paintCurrentFace();
		}
		
		@Override
		public void mouseDragged(SurfacePainterTool tool, MouseEvent e)
		{
			super.mouseDragged(tool,e);
			tool.updatePickFace();
			if(tool.isDragging(MouseEvent.BUTTON1))
				tool.paintCurrentFace();
		}
		
		@Override
		public void mouseReleased(SurfacePainterTool tool, MouseEvent e)
		{
			super.mouseReleased(tool,e);
			tool.updatePickFace();
			
			if(e.getButton() == MouseEvent.BUTTON1)
			{
				tool.paintCurrentFace();
				if(tool.d_facePainters.size() > 0)
					tool.finish();
			}
		}
	}
	
	//rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to a type variable is unchecked, so a checked exception passes through
		// undeclared; the return type lets callers write throw.
		throw (T) thrown;
	}
	
	/**
	 * Per-object totals collected by compressPaintedObjs: which properties were painted, and on
	 * which faces.
	 */
	private static class ObjPainted
	{
		public boolean surf;
		public boolean color;
		public Set<Integer> mfaces;
		
		public ObjPainted()
		{
			surf = false;
			color = false;
			mfaces = new HashSet<>();
		}
	}
	
	private static class Selection	//struct
	{
		public final ISurfObj obj;
		public final int faceIx;
		public final boolean wholeObj;
		
		public Selection(ISurfObj obj, int fix, boolean wholeObj)
		{
			this.obj = obj;
			this.faceIx = fix;
			this.wholeObj = wholeObj;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			// Objects compare by identity, so two equal-valued objects are still different
			// selections.
			return(obj == this ||
				obj instanceof Selection && ((Selection)obj).obj == this.obj &&
					((Selection)obj).faceIx == faceIx && ((Selection)obj).wholeObj == wholeObj);
		}
	}
	
	
	/**
	 * One face edit on a clone, keyed by the original object and face index. The clone's arrays
	 * must already be expanded to one entry per face before apply runs.
	 */
	public static class FacePainter
	{
		public final ISurfObj obst;
		public final ISurfObj clone;
		public final int ix;
		
		public final boolean paintSurf;
		public final Surface newSurf;
		
		public final boolean paintColor;
		public final Color newColor;
		
		
		public FacePainter(ISurfObj obst, ISurfObj clone, int ix, boolean paintSurf, Surface newSurf,
			boolean paintColor, Color color)
		{
			this.obst = obst;
			this.clone = clone;
			this.ix = ix;
			this.paintSurf = paintSurf;
			this.newSurf = newSurf;
			this.paintColor = paintColor;
			newColor = color;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return(obj == this ||
				obj instanceof FacePainter && ((FacePainter)obj).obst == obst && ((FacePainter)obj).ix == ix);
		}
		
		@Override
		public int hashCode()
		{
			// Uses the identity hash to stay consistent with equals, which compares the object by
			// reference.
			return(0x92349fff + ix + System.identityHashCode(obst));
		}
		
		/**
		 * Surfaces are compared by reference, and the face's UV mapper is reset to the default
		 * only when its surface really changes. Colors are always written back.
		 */
		public void apply()
		{
			if(paintSurf)
			{
				int numFaces = clone.getNumFaces();
				
				IGeomNode geom = clone.getGeom();
				Surface[] surfs = clone.getSurfaces();
				Surface oldSurf = surfs[ix];
				if(oldSurf != newSurf)
				{
					surfs[ix] = newSurf;
					clone.setSurfaces(surfs);
					
					// Holds after decompressSurf, which leaves the clone as one flat node without
					// children.
					assert(clone.getGeom().getChildren().isEmpty());
					IElemSource<Point2d> newMapper = FDSUtil.getDefaultTexMapper();
					
					//must change UVs
					Map<String,IElemSource<Point2d>> uvsets = geom.getLocalElements().get(Elements.UV);
					for(Map.Entry<String,IElemSource<Point2d>> uvset : uvsets.entrySet())
					{
						@SuppressWarnings("unchecked")
						IElemSource<Point2d>[] uvPrims =
							(IElemSource<Point2d>[]) Elements.decompress(uvset.getValue(), 0, numFaces, false).getArray();		//mutable
						uvPrims[ix] = newMapper;
					}
				}
			}
			
			if(paintColor)
			{
				Color[] colors = clone.getColors();
				colors[ix] = newColor;
				clone.setColors(colors);
			}
		}
		
		/**
		 * True when this edit would change nothing. Reads accept single-value arrays, so this
		 * works before expansion too. Surfaces compare by reference, colors by equality.
		 */
		public boolean isNull()
		{
			if(paintSurf)
			{
				Surface[] surfs = clone.getSurfaces();
				Surface surf = surfs.length == 1 ? surfs[0] : surfs[ix];
				if(surf != newSurf)
					return(false);
			}
			
			if(paintColor)
			{
				Color[] colors = clone.getColors();
				Color color = colors.length == 1 ? colors[0] : colors[ix];
				if(!theUtil.equal(color,newColor))
					return(false);
			}
			
			return(true);
		}
		
		/**
		 * Expands the clone's surfaces to one per face. The clone's geometry becomes one flat
		 * node, grouped from the cached faces or flattened when no cache is given. Each UV set is
		 * decompressed to one entry per primitive so a face's mapper can be replaced alone.
		 * Returns the clone's geometry from before this change, for compressSurf.
		 */
		public static IGeomNode decompressSurf(ISurfObj obj, ISurfObj clone, FaceCache faceCache)
		{
			int numFaces = clone.getNumFaces();
			
			Surface[] surfs = clone.getSurfaces();
			surfs = GeomUtil.matchPrimCount(surfs,
				Surface.class,true,numFaces);
			clone.setSurfaces(surfs);
			
			IGeomNode onode = clone.getGeom();
			
			IGeomNode node;
			if(faceCache != null)
			{
				FaceCache.Faces faces = faceCache.getFaces(obj);
				node = GeomNodeUtil.newNode(
					melvotra.geometry.objs.GeomUtil.group(faces.faces),faces.elems);
			}
			else
				node = onode.flatten();
			
			IPropertySet elems = Elements.copyOf(node.getLocalElements());
			Map<String,IElemSource<Point2d>> uvsets = elems.get(Elements.UV);
			Map<String,IElemSource<Point2d>> newUVSets = new ListMap<>(uvsets);
			
			int numPrims = node.getLocalGeom().getNumPrims(7);
			for(Map.Entry<String,IElemSource<Point2d>> entry : uvsets.entrySet())
				newUVSets.put(entry.getKey(),Elements.decompress(entry.getValue(),0,numPrims,true));
			elems.set(Elements.UV,newUVSets);
			node = node.applyLocalElements(elems);
			
			clone.setGeom(node);
			return(onode);
		}
		
		/**
		 * Compacts the surfaces, then rebuilds from the pre-expansion geometry. In each UV set,
		 * only the modified face indices take the clone's expanded UV values; all other faces keep
		 * their original elements. The clone's UV sets must be the flattened form produced by
		 * decompressSurf.
		 */
		public static void compressSurf(ISurfObj clone, IGeomNode origGeom, Set<Integer> modifiedFaces)
		{
			clone.setSurfaces(GeomUtil.optimize(clone.getSurfaces()));
			
			
			IGeomNode newNode = origGeom;
			
			assert(clone.getGeom().getChildren().isEmpty());
			Map<String,IElemSource<Point2d>> uvsets = clone.getGeom().getLocalElements().get(Elements.UV);
			for(Map.Entry<String,IElemSource<Point2d>> uvset : uvsets.entrySet())
			{
				@SuppressWarnings("unchecked")
				ElementFlattened<Point2d> fuv = (ElementFlattened<Point2d>) uvset.getValue();
				
				newNode = newNode.applyUVElements(uvset.getKey(),(i,oe) -> 
					modifiedFaces.contains(i) ? fuv.getArray()[i] : oe);
			}
			
			clone.setGeom(newNode);
		}
		
		/**
		 * Pads or expands the clone's colors to one per face.
		 */
		public static void decompressColor(ISurfObj clone)
		{
			Color[] colors = GeomUtil.matchPrimCount(clone.getColors(),
				Color.class,true,clone.getNumFaces());
			clone.setColors(colors);			
		}
		
		public static void compressColor(ISurfObj clone)
		{
			clone.setColors(GeomUtil.optimize(clone.getColors()));
		}
	}
	
	/**
	 * A null field means that property is left untouched when the record is applied.
	 */
	private static class PaintRecord	//struct
	{
		public final ISurfObj obj;
		
		public Color[] colors;
		public Surface[] surfs;
		public IGeomNode geom;
		
		public PaintRecord(ISurfObj obj)
		{
			this(obj,null,null,null);
		}
		
		public PaintRecord(ISurfObj obj, Color[] colors, Surface[] surfs, IGeomNode geom)
		{
			this.obj = obj;
			this.colors = colors;
			this.surfs = surfs;
			this.geom = geom;
		}		
	}
	
	
	/**
	 * Each run swaps the recorded state with each object's current state and keeps what it
	 * replaced. Running again therefore restores the previous state.
	 */
	public static class PaintTask extends AUndoableTask
	{
		private final PaintRecord[] records;
		
		public PaintTask(Collection<PaintRecord> records)
		{			
			this.records = theUtil.toArray(records,PaintRecord.class);
		}		
		
		protected PyroMod getDomain()
		{
			// With no records there is no domain, so updates are not paused.
			if(records.length == 0)
				return(null);
			return(records[0].obj.getDomain());
		}
		
		@Override
		public void run()
		{
			PyroMod domain = getDomain();
			if(domain != null)
				domain.pauseUpdates();
			
			for(int i=0; i<records.length; i++)
			{
				PaintRecord rec = records[i];
				// Captures current values only for the fields that will be overwritten, keeping
				// the nulls so the swap back touches the same properties.
				PaintRecord newRec = new PaintRecord(rec.obj,
					rec.colors != null ? rec.obj.getColors() : null,
					rec.surfs != null ? rec.obj.getSurfaces() : null,
					rec.geom != null ? rec.obj.getGeom() : null);
				
				if(rec.colors != null)
					rec.obj.setColors(rec.colors);
				if(rec.surfs != null)
					rec.obj.setSurfaces(rec.surfs);
				if(rec.geom != null)
					rec.obj.setGeom(rec.geom);
				
				records[i] = newRec;	//keep the replaced state so the next run swaps it back
			}
			
			if(domain != null)
				domain.resumeUpdates();
		}
		
		@Override
		public void undo() {	run();	}
	}
}

/*
 * Abstract base for drawing tools that stores the geometry space in the tool props and enables
 * FILTERED_ONE_PASS snapping with a filter. It relays drawing events to registered Listener
 * objects. Subclasses call the fire methods to push geometry updates, removals and completion, and
 * any change to the tool props is broadcast as updateProps. finish and cancel both reset the tool
 * before handing off to the superclass.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.treeview.TVEntryPoints;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SnapMode;

public abstract class ADrawTool extends APyroTool implements ValueEditor.IListener
{
	/**
	 * Kept free of duplicates by addListener; listeners are notified in registration order.
	 */
	private final List<Listener> d_listeners = new ArrayList<>();

	public interface Listener
	{
		/** update geometry at index */
		void updateGeom(int index, IGeomNode geom, IPropsSrc displayProps);
		void updateProps();
		void remove(int index);
		void finish(boolean commit);
	}

	
	// CONSTRUCTION..........................................................
	
	public ADrawTool(IToolController mv, DrawProps toolProps, DrawProps.GeomSpace geomSpace)
	{
		this(mv, toolProps, new APyroTool.ToolFunc(), geomSpace);
	}
	
	public ADrawTool(IToolController mv, DrawProps toolProps, IToolFunction func, DrawProps.GeomSpace geomSpace)
	{
		super(mv, toolProps, func);

		// The geometry space is written into the shared props before snapping and listeners are
		// set up.
		toolProps.set(DrawProps.GEOM_SPACE, geomSpace);
		
		setSnapInfo(SnapMode.FILTERED_ONE_PASS
			,  getDefaultFilter());
		
		// Every change to the tool props reaches listeners through fireUpdateProps.
		toolProps.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				fireUpdateProps();
			}
		});
	}
	
	public static DefaultIsectFilter getDefaultFilter()
	{
		DefaultIsectFilter filter = new DefaultIsectFilter();
		
		// The predicate runs for each candidate object, fetching the app mediator on every call
		// and asking the object's tree-view entry point whether it is snappable.
		filter.obj = obj -> TVEntryPoints.ep(obj).isDrawingSnappable(
			EltaBex.getApp().getMediator()
				, obj);
			
		return filter;
	}

	public abstract Class<? extends IGeom> getGeomType();
	
	@Override
	public Point3d getAngledSnapBasis()
	{
		// Angled snapping is measured from the last committed click.
		return getClickHistory().getLastCommitted();
	}
	
	
	// PUBLIC INTERFACE......................................................
	
	public void addListener(Listener listener)
	{
		// Adding the same listener twice has no effect, so it is never notified twice.
		if (!d_listeners.contains(listener))
			d_listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		d_listeners.remove(listener);
	}

	protected void fireRemove(int index)
	{
		for (Listener listener : d_listeners)
			listener.remove(index);
	}
	
	protected void fireUpdate(int index, IGeomNode geom, IPropsSrc displayProps)
	{
		for (Listener listener : d_listeners)
			listener.updateGeom(index, geom, displayProps);
	}

	protected void fireUpdateProps()
	{
		for (Listener listener : d_listeners)
			listener.updateProps();
	}

	protected void fireFinish(boolean commit)
	{
		for (Listener listener : d_listeners)
			listener.finish(commit);
	}


	// ITool
	// ----------------------------------------------------------------------

	protected boolean useQuickRepaint()
	{
		return true;
	}

	
	@Override
	public void finish()
	{
		// Tool state is cleared before the superclass completes, and likewise in cancel.
		reset();
		
		super.finish();
	}
	
	@Override
	public void cancel()
	{
		reset();
		
		super.cancel();
	}

	
	// ValueEditor.IListener
	// --------------------------------------------------------------------

	@Override
	protected void initValueEditor(ValueEditor editor)
	{
		// The value editor is given location and offset fields for typed input.
		ValueEditorUtil.configure(editor
			, "LOCATION", "OFFSET");
	}

	@Override
	protected String getStatusMessage()
	{
		return getValueEditor().getStatusMessage();
	}
}

/*
 * Lets the user draw a solid extruded from the working plane. Every new point, thickness change or
 * finish rebuilds the shape through update and construct, which publish it to listeners as
 * geometry slot 0. Two points ending in a drag give a box, and otherwise the preview is the
 * clicked polyline with translucent green side quads. The final version, built by finish after
 * finalizing the click history, is an ExtrudedPoly. The extrusion vector is the working-plane
 * normal scaled by the THICKNESS property. The context menu and tool toggling change its sign.
 * Enter, the Close menu item, closing the loop or a committed drag that makes a box all end the
 * drawing.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.ILinearCurve;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.BooleanAction;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiAction;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class DrawExtrudedPolyTool extends ADrawTool 
								implements MouseHistory.IListener, ValueEditor.IListener {

	private IGeom d_geom;

	public DrawExtrudedPolyTool(IToolController mv, DrawProps toolProps) {
		super(mv, toolProps, DrawProps.GeomSpace.S3D);
		
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IPyroTool tool) {
                // Each toggle flips the sign of THICKNESS and rebuilds the shape.
                setExtrusion(getProps().get(DrawProps.THICKNESS).negate());
            }
        });		
	}
	
	@Override
	public Class getGeomType() {
		return ExtrudedPoly.class;
	}
	
    @Override
    protected void addContextMenuActions(MenuBuilder builder) {
        // Close is offered only after three committed points, enough for a polygon.
        if(canComplete()) {
            builder.add(new FinishAction());
            builder.addSeparator();
        }
        
        builder.addMutuallyExclusive(new ChangeExtrusion(true), new ChangeExtrusion(false));
        
        super.addContextMenuActions(builder);
    }
    
    protected class FinishAction extends guiAction {
		private static final long serialVersionUID = -2300000097007388501L;

		public FinishAction() {
            super(Intl.intl("Close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            finish();
        }        
    }
    
    protected class ChangeExtrusion extends BooleanAction {
    	private static final long serialVersionUID = 8878100424558803667L;
    	
    	private boolean d_positive;
    	
    	public ChangeExtrusion(boolean positive) {
    		super(positive ? Intl.intl("Use positive extrusion") : Intl.intl("Use negative extrusion"),
    							positive == Math.signum(getProps().get(DrawProps.THICKNESS).getValueNoUnit())>=0);
    		d_positive = positive;
    	}
    	
    	@Override
    	protected void stateChanged() {
    		if(isSelected()) {
    			// Keeps the magnitude and applies the chosen sign, so a thickness of -2 becomes 2
    			// when positive is selected.
    			UnitDouble val = getProps().get(DrawProps.THICKNESS).abs();
    			if(!d_positive) {
    				val = val.negate();
    			}
    			setExtrusion(val);
    		}
    	}
    }
    
    protected boolean canComplete() {
    	return getClickHistory().committedSize() >= 3;
    }
    
    private void finishIfClosed() {
		Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
    	// The loop counts as closed when the first and last history points compare equal with at
    	// least three points.
    	if(refPoints.size() >= 3 && refPoints.peekFirst().equals(refPoints.peekLast())) {
    		finish();
    	}
    }
	
    @Override
    public void finish() {
    	// Points are finalized before the final rebuild so construct sees the settled history, and
    	// fireFinish then reports whether any geometry resulted.
    	getClickHistory().finalizePoints();
    	
    	update(true);
    	
    	fireFinish(d_geom != null);
        super.finish();
    }
    
	@Override
	public void reset() {
		fireRemove(0);
		
		d_geom = null;
		
		super.reset();
	}

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point point) {
        update(false);
        
    	// A committed drag that produced a box ends drawing at once, while other committed clicks
    	// end it only when they close the loop.
    	if(point.dragged && point.committed && d_geom instanceof AABoxGeom) {
    		finish();
    	} else if(point.committed) {
    		finishIfClosed();
    	}
    }

	@Override
	public void keyPressed(KeyEvent e) {
		// Repaint is paused so the key handling and any finish on Enter redraw once at
		// resumeRepaint.
		pauseRepaint();	
		super.keyPressed(e);
		
		switch(e.getKeyCode()) {
		case KeyEvent.VK_ENTER :
			finish();
		    break;
		}
		
		resumeRepaint(true);		
	}
	
	protected void setExtrusion(final UnitDouble newVal) {
	    getProps().set(DrawProps.THICKNESS, newVal);
	    update(false);
	}
	
	/**
	 * Rebuilds the geometry from the current mouse history. The finalized
	 * version may differ from the preview shape shown while drawing.
	 */
	private void update(boolean finalVersion) {
		// Update the geom with the current mouse history
		Pair<IGeom, IPropsSrc> geom = construct(finalVersion);
		d_geom = geom.v1;
		
		if(d_geom != null) {
		    fireUpdate(0, GeomNodeUtil.newNode(d_geom), geom.v2);
		} else {
			fireRemove(0);
		}
		
		updateStatusMessage();
		repaintSurface();
	}
	
    private Pair<IGeom, IPropsSrc> construct(boolean finalVersion) {
    	final DrawProps props = getProps();
    	
		// Fewer than two points yields a null geometry, which makes update remove slot 0.
		if(getClickHistory().size() <= 1) {
        	// need at least 2 points (start and end)
        	return new Pair<IGeom, IPropsSrc>(null, null);
        }

		Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();

		List<Point3d> points = new ArrayList<Point3d>(refPoints.size());
				
		for(MouseHistory.Point p : refPoints) {
			points.add(p.p);
		}

		Vector3d dir = getWorkingPlane().getNormal();
		
		// For a normal of (0,0,1) and a thickness of 0.5, dir is (0,0,0.5).
		dir.scale(props.get(DrawProps.THICKNESS).getValue(Geometry.LU));
		
		if(points.size() == 2 && refPoints.peekLast().dragged) {
			// start and drag build block
			
			AABox box = new AABox();
			
			// The box spans both corners plus the first corner moved by dir. For (0,0,0), (2,3,0)
			// and dir (0,0,0.5) it spans (0,0,0) to (2,3,0.5).
			box.add(points.get(0), points.get(1), Util3D.add(points.get(0), dir));
			
			return new Pair<IGeom, IPropsSrc>(new AABoxGeom(box), null);			
		} else if(points.size() > 1 && !finalVersion) {			

			// preview: line or polyline with its extruded sides
			ILinearCurve curve = null;

			if(points.size() == 2) {
				curve = new LineSeg(points.get(0), points.get(1));
			} else {
				curve = new PolyLine(theUtil.toArray(points, Point3d.class));
			}
			
			List<IGeom> geoms = new ArrayList<IGeom>();
			
			// add the curve
			geoms.add(curve);
			
			// add some edges and faces
			
			for(int m = 0; m < curve.getNumVerts() - 1; m++) {
				Point3d p1 = curve.getVert(m);
				Point3d p2 = curve.getVert(m+1);
				
				Point3d p1a = Util3D.add(p1, dir);
				Point3d p2a = Util3D.add(p2, dir);
				
				geoms.add(new Quad(p1, p2, p2a, p1a));
			}
			
			PropsBuilder pbuilder = new PropsBuilder();
			
			// Preview styling: 3-wide green edges and faces in green with an alpha of 100.
			pbuilder.add(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
			pbuilder.add(new IPrimProps.Face(new Color(0, 255, 0, 100), null, 0), geoms.size() - 1);
					
			IGeom geom = new GeomGroup(geoms);
					
			return new Pair<IGeom, IPropsSrc>(geom, pbuilder.finalizeProps());
		} else if(points.size() >= 3) {
			if(points.get(points.size() - 1).equals(points.get(0))) {
				points.remove(points.size() - 1);
			}
			
			if(points.size() >= 3) {
				IPolygon poly = PolyUtil.newPoly(theUtil.toArray(points, Point3d.class));
				ExtrudedPoly geom = new ExtrudedPoly(poly, dir);
				
				return new Pair<IGeom, IPropsSrc>(geom, null);
			}
		}
				
		// A final build from two undragged points, or one left with fewer than three distinct
		// points, produces no geometry.
		return new Pair<IGeom, IPropsSrc>(null, null);
    }
}

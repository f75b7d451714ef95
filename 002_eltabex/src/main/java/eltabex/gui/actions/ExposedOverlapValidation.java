/*
 * Flags enabled obstructions that have a layered surface with an exposed backing and whose
 * geometry reaches into the zone around a shared face between two enabled meshes whose cell lines
 * do not line up there. getExposedOverlapObst first gathers the candidate obstructions. It then
 * pairs every enabled mesh with each later one through getAdjacentRegion, which builds such a zone
 * from getOverlap, getLinesInRange and getLinesMatch. Finally it searches each candidate's
 * geometry against every zone. validateModel returns that set, and getPrompt reports its size in
 * the dialog.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class ExposedOverlapValidation  extends ARunFDSValidation {

	public ExposedOverlapValidation( EltaBex app, PyroMod mod )  {
		super( app, mod );
	}
	
	public static Collection<IPyroObject> getExposedOverlapObst( EltaBex app, PyroMod pyMod ) {
		// check for obstructions using surfaces with exposed backing
		double tol = 1e-06;
		
		Collection<IObstruction> exposed = new ArrayDeque<IObstruction>();
		Iterator<IObstruction> obsIt = pyMod.getObstructions().flatten(IObstruction.class, (obstruction) -> obstruction.isEnabled()).iterator();
		while (obsIt.hasNext()) {
			IObstruction obst = obsIt.next();
			for (Surface surf : obst.getSurfaces()) {
				if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
					SurfComposition surfcomp = ((LayeredSurfDesc)surf.getSurfDesc()).d_surfComp;
					if (surfcomp.d_backing instanceof Backing.Exposed) {
						exposed.add(obst);
						// Stopping at the first qualifying surface keeps each obstruction in the
						// list only once.
						break;
					}
				}
			}
		}
		
		// With no candidate there is nothing to flag, so the mesh pairing is skipped.
		if (exposed.isEmpty()) return Collections.emptySet();

		
		// form list of dangerous boundary zones
		Deque<Grid> enabledMeshes = new ArrayDeque<Grid>(pyMod.getGridManager().flatten((mesh) -> mesh.isEnabled()));
		Deque<AABox> dangerZones = new ArrayDeque<AABox>();
		// Each mesh is removed before it is compared with those still queued, so every unordered
		// pair is checked exactly once; four meshes give six calls.
		while (!enabledMeshes.isEmpty()) {
			Grid g1 = enabledMeshes.removeFirst();
			for (Grid g2 : enabledMeshes) {
				AABox adjRegion = getAdjacentRegion(g1, g2);
				if (adjRegion != null) {
					dangerZones.add(adjRegion);
				}
			}
		}
		
		// no dangerous regions.  no warning
		if (dangerZones.isEmpty()) return Collections.emptySet();
		
		// check each exposed obstruction against each dangerous zone
		Collection<IPyroObject> warnFor = new HashSet<IPyroObject>();
		for (IObstruction exposedObst : exposed) {
			AABox exposedObstBB = exposedObst.getBounds();
			for (AABox zone : dangerZones) {
				// The bounding-box test is a cheap filter; only boxes that touch the zone within
				// tol get the geometry search.
				if (exposedObstBB.intersects(zone, tol)) {
					try {
						// The first primitive reported with positive containment adds the
						// obstruction and throws CancellationException to abort the search, which
						// is caught below.
						exposedObst.getGeom().find(zone, new IResult<IPrimitive>() {

							@Override
							public void mark(IPrimitive obj, Containment ctmt) {
								if (ctmt.positive) {
									warnFor.add(exposedObst);
									// stop the search once the obstruction is known to be in the zone
									throw new CancellationException();
								}
							}
						});
					} catch ( CancellationException e) {
						// The remaining zones are still tested, but warnFor is a HashSet, so a
						// later hit for the same obstruction adds nothing.
						continue;
					}
				}
			}
		}
		
		return warnFor;
	}
	

	// Returns the region around the shared face of two adjacent meshes, one cell thick on each side,
	// when the mesh cells at that face are not one-to-one. Otherwise returns null.
	private static AABox getAdjacentRegion( Grid g1, Grid g2 ) {
		// Containment is tested within tol, so meshes that only share a face are not reported as
		// OUTSIDE.
		double tol = 1e-06;
		
		// meshes must intersect to be adjacent
		if (g1.getBounds().test(g2.getBounds(), tol) == Containment.OUTSIDE)
			return null;
		
		// find overlap
		Pair<Point3d,Point3d> overlap = getOverlap(g1, g2);				
		
		Integer X = 0;
		Integer Y = 1;
		Integer Z = 2;
		List<Pair<Integer,Double>> overlaps = new ArrayList<>();
		overlaps.add(new Pair<>( X, overlap.v2.x - overlap.v1.x ));
		overlaps.add(new Pair<>( Y, overlap.v2.y - overlap.v1.y ));
		overlaps.add(new Pair<>( Z, overlap.v2.z - overlap.v1.z ));
		// Sorting the extents in ascending order puts the normal axis first; for meshes spanning
		// 0..1 and 1..2 in x and 0..1 in y and z, the extents are (0,1,1), so X is chosen.
		overlaps.sort(new Comparator<Pair<Integer,Double>>() {
			@Override
			public int compare(Pair<Integer, Double> o1, Pair<Integer, Double> o2) {
				return Double.compare(o1.v2, o2.v2);
			}
		});
		
		int adjacency = overlaps.get(0).v1;
		
		AABox aExpanded;
		AABox bExpanded;
		
		if (adjacency == X) {
			// The other two extents must exceed tol so the shared face has area; meshes touching
			// only along an edge or at a corner give no zone.
			if (overlap.v2.y - overlap.v1.y < tol ||
				overlap.v2.z - overlap.v1.z < tol) return null; // sanity check
			
			// expand the bounds of the mesh boundary facing the adjacency surface by one grid cell thickness
			Grid a = ( g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g1 : g2 );
			Grid b = ( g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g2 : g1 );
			
			// Each mesh's lines are clipped to the span of the shared face so the two grids are
			// compared only where they meet.
			List<Double> linesM1 = getLinesInRange( a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
			List<Double> linesM2 = getLinesInRange( b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
			List<Double> linesN1 = getLinesInRange( a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
			List<Double> linesN2 = getLinesInRange( b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
			
			// Matching lines in both face directions mean the cells are one-to-one across the
			// face, so no zone is needed.
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null;
			
			// a is pushed past its max by b's first division and b below its min by a's last
			// division; with a on 0..1, b on 1..2, a last division 0.1 and b first division 0.2,
			// the boxes span 0..1.2 and 0.9..2, meeting on 0.9..1.2.
			aExpanded = new AABox(
					a.getBounds().getMin(),
					new Point3d(
							a.getBounds().getMaxX() + b.getXDivisions()[0].get(SI.METER),
							a.getBounds().getMaxY(),
							a.getBounds().getMaxZ()
							)
					);
			
			bExpanded = new AABox( 
					new Point3d(
							b.getBounds().getMinX() - a.getXDivisions()[a.getXDivisions().length-1].get(SI.METER),
							b.getBounds().getMinY(),
							b.getBounds().getMinZ()
							),
					b.getBounds().getMax()
					);
		} else if (adjacency == Y ) {
			if (overlap.v2.x - overlap.v1.x < tol ||
					overlap.v2.z - overlap.v1.z < tol) return null; // sanity check
			
			Grid a = ( g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g1 : g2 );
			Grid b = ( g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g2 : g1 );			
			
			List<Double> linesM1 = getLinesInRange( a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
			List<Double> linesM2 = getLinesInRange( b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
			List<Double> linesN1 = getLinesInRange( a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
			List<Double> linesN2 = getLinesInRange( b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
			
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null;					
			
			
			aExpanded = new AABox(
					a.getBounds().getMin(),
					new Point3d(
							a.getBounds().getMaxX(),
							a.getBounds().getMaxY() + b.getYDivisions()[0].get(SI.METER),
							a.getBounds().getMaxZ()
							)
					);
			
			bExpanded = new AABox( 
					new Point3d(
							b.getBounds().getMinX(),
							b.getBounds().getMinY() - a.getYDivisions()[a.getYDivisions().length-1].get(SI.METER),
							b.getBounds().getMinZ()
							),
					b.getBounds().getMax()
					);
			} else if (adjacency == Z ){
			if (overlap.v2.x - overlap.v1.x < tol ||
					overlap.v2.y - overlap.v1.y < tol) return null; // sanity check
			
			Grid a = ( g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g1 : g2 );
			Grid b = ( g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g2 : g1 );
			
			List<Double> linesM1 = getLinesInRange( a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
			List<Double> linesM2 = getLinesInRange( b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
			List<Double> linesN1 = getLinesInRange( a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
			List<Double> linesN2 = getLinesInRange( b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
			
			if (getLinesMatch(linesM1, linesM2, tol) && getLinesMatch(linesN1, linesN2, tol))
				return null;			
			
			aExpanded = new AABox(
					a.getBounds().getMin(),
					new Point3d(
							a.getBounds().getMaxX(),
							a.getBounds().getMaxY(),
							a.getBounds().getMaxZ() + b.getZDivisions()[0].get(SI.METER)
							)
					);
			
			bExpanded = new AABox( 
					new Point3d(
							b.getBounds().getMinX(),
							b.getBounds().getMinY(),
							b.getBounds().getMinZ() - a.getZDivisions()[a.getZDivisions().length-1].get(SI.METER)
							),
					b.getBounds().getMax()
					);
		} else {
			// The sorted list holds only X, Y and Z, so any of the branches above always applies.
			throw new IllegalArgumentException("Error calculating mesh adjacency.");
		}
		
		// Note:  this is yet another complicated use of comparisons of floating point numbers in geometry.
		AABox intersection = new AABox(
				Math.max(aExpanded.getMinX(), bExpanded.getMinX()),
				Math.max(aExpanded.getMinY(), bExpanded.getMinY()),
				Math.max(aExpanded.getMinZ(), bExpanded.getMinZ()),
				
				Math.min(aExpanded.getMaxX(), bExpanded.getMaxX()),
				Math.min(aExpanded.getMaxY(), bExpanded.getMaxY()),
				Math.min(aExpanded.getMaxZ(), bExpanded.getMaxZ())                
				);
		
		// The overlap of the two expanded boxes is returned only when AABox.isValid accepts it;
		// otherwise the result is null.
		return intersection.isValid() ? intersection : null;
	}

	/**
	 * Lines are converted to metres and kept in their given order when they fall within [min -
	 * tol, max + tol].
	 */
	private static List<Double> getLinesInRange( UnitDouble[] lines, double min, double max, double tol ) {
		List<Double> linesInRange = new ArrayList<Double>();
		for (UnitDouble line : lines) {
			Double value = line.get(SI.METER);

			if (min - tol <= value && value <= max + tol)
				linesInRange.add(value);
		}
		
		return linesInRange;
	}
	
	/**
	 * Lines are compared by index, so both lists must be in the same order; [0, 0.5, 1] against
	 * [0, 1] fails on size alone.
	 */
	private static boolean getLinesMatch(List<Double> aLines, List<Double> bLines, double tol) {
		if (aLines.size() != bLines.size()) return false;
		int n = aLines.size();
		
		for (int i = 0; i < n; ++i) {
			if (tol < Math.abs(aLines.get(i) - bLines.get(i))) return false;
		}
		
		return true;
	}
	
	// find overlap between the two boxes represented by the min,max coordinates of g1 and g2
	private static Pair<Point3d,Point3d> getOverlap(Grid g1, Grid g2) {
		// The overlap is the component-wise max of the minimum corners and min of the maximum
		// corners; boxes 0..2 and 1..3 give 1..2, while separated boxes give a negative extent.
		Point3d maxOfMins = new Point3d(
				Math.max(g1.getMinPoint().x(SI.METER), g2.getMinPoint().x(SI.METER)),
				Math.max(g1.getMinPoint().y(SI.METER), g2.getMinPoint().y(SI.METER)),
				Math.max(g1.getMinPoint().z(SI.METER), g2.getMinPoint().z(SI.METER))
				);
		
		Point3d minOfMaxs = new Point3d(
				Math.min(g1.getMaxPoint().x(SI.METER),g2.getMaxPoint().x(SI.METER)),
				Math.min(g1.getMaxPoint().y(SI.METER),g2.getMaxPoint().y(SI.METER)),
				Math.min(g1.getMaxPoint().z(SI.METER),g2.getMaxPoint().z(SI.METER))
				);
		
		return new Pair<>( maxOfMins, minOfMaxs);
	}	
	

	@Override
	public Collection<IPyroObject> validateModel() {
		// The static check runs on the application and model held by the base class.
		return getExposedOverlapObst(d_app, d_pyroMod);
	}

	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		String instructions = String.format( Intl.intl(
					// @formatter:off
					"Obstructions that use a layered surface with the backing type EXPOSED\n"+
					"can only occupy the boundary cells of a mesh when all adjacent mesh\n"+
					"cells are one-to-one. This model contains %d obstructions that violate\n"+
					"this requirement.\n\n"+
					"Press OK to select affected obstructions."
					// @formatter:on
				),
				issueSize
			);
		
		
		Prompt p = new Prompt( owner, instructions );
		// One of the prompt's buttons is relabelled as Ignore.
		p.overrideButtonDesc( 8, Intl.intl("Ignore") );
		return p;
	}

	@Override
	public String getValidationDescription() {
		return Intl.intl("Exposed Overlap Validation");
	}
}

package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

/**
 * This class is associated with floors. It holds the floors and manages updates
 * to the floor.
 * 
 */
public class FloorComposite extends Composite<Floor> {
    static final long serialVersionUID = 1L;

    // Event Types
    public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";

    /**
     * This is the active floor.
     */
    private Floor d_activeFloor;

    /** This is the cached clipping regions. */
    private transient Map<Floor, ConvexHull> d_clippingRegions;

    /** This is the simple filter used to handle elements in this subtree. */
    private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(Floor.class);

    public FloorComposite() {
        super(Intl.intl("Floors"));
        // A new composite always holds one floor at 0 m, which becomes active.
        addDefFloor();
    }

    /** Restores the floors and the active floor from the given composite. */
    @Override
    public void restoreFrom(Object obj) {
        pauseUpdates();
        super.restoreFrom(obj);

        setActive(((FloorComposite) obj).d_activeFloor);

        resumeUpdates();
    }

    /** This adds a default floor. */
    private void addDefFloor() {
        Floor floor = new Floor(new UnitDouble(0.0, SI.METER));

        pauseUpdates();

        add(floor);

        // Only made active when it is the sole floor, so an existing active floor is kept.
        if (getMembers().size() == 1) {
            setActive(floor);
        }

        resumeUpdates();
    }

    // ///////////////////////////////////////////////////////
    // Overloaded Accessors
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public FloorComposite newGroup(String name) {
    	// Don't do nested floor groups.
    	return null;
    }

    @Override
    public void add(ICompElement obj) {
        // Adds a floor and drops the cached clipping regions.
        pauseUpdates();

        super.add(obj);

        invalidateClippingRegions();

        resumeUpdates();
    }

    @Override
    public boolean remove(ICompElement obj) {
        // Removes a floor, keeping at least one floor and a valid active floor.
        pauseUpdates();

        boolean result = super.remove(obj);

        if (result) {
            // The composite is never left empty: removing the last floor puts back a default one.
            if (getMembers().isEmpty()) {
                addDefFloor();
            } else if (d_activeFloor == obj) {
                // When the active floor was removed, the first remaining floor becomes active.
                setActive((Floor) getMembers().iterator().next());
            }
            invalidateClippingRegions();
        }

        resumeUpdates();

        return result;
    }

    // ///////////////////////////////////////////////////////
    // Accessors Declared
    /** Gets the active floor. */
    public Floor getActive() {
        return d_activeFloor;
    }

    /** Sets the active floor marker. */
    public void setActive(Floor floor) {
        if (floor == d_activeFloor) {
            return;
        }

        pauseUpdates();

        if (d_activeFloor != null) {
            // Both the old and new active floors are notified, plus the composite itself.
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }
        d_activeFloor = floor;
        if (d_activeFloor != null) {
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }
        changedEvt(ACTIVE_FLOOR_CHANGED);

        resumeUpdates();
    }

    /**
     * Gets the floor at the given location.
     * 
     * @param loc
     *            This is the location to search for the floor, matched
     *            within a small tolerance.
     */
    public Floor getFloor(UnitDouble loc) {
        for (Floor floor : getMembers(Floor.class)) {
            if (floor.getWorkingZ().epsilonEquals(loc, 1e-06)) {
                return floor;
            }
        }
        return null;
    }

    /**
     * This gets the floors below and above the location or returns the requested
     * floor.
     * 
     * @param loc
     *            This is the location to find the floors.
     * @return The floors below and above the give location. The lower and
     *         higher values are 'null' if above or below the maximum
     *         or minimum.
     */
    public Floor[] getSurroundingFloors(UnitDouble loc) {
        return getSurroundingFloors(loc, 1e-06);
    }
    
    /**
     * This gets the floors below and above the location or returns the requested
     * floor.
     * 
     * @param loc
     *            This is the location to find the floors.
     * @return The floors below and above the give location. The lower and
     *         higher values are 'null' if above or below the maximum
     *         or minimum.
     */
    public Floor[] getSurroundingFloors(UnitDouble loc, final double tol) {
    	// Binary search assumes members are already ordered by working z and at least one floor
    	// exists.
    	final List<Floor> floors = new ArrayList<Floor>(getMembers(Floor.class));
    	assert !floors.isEmpty();
    	
        int ix = Collections.binarySearch(floors, loc, new Comparator<Object>() {
			@Override
			public int compare(Object arg0, Object arg1) {
				final Floor floor = (Floor)arg0;
				final UnitDouble v = (UnitDouble)arg1;
				final double v1 = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT); 
				final double v2 = v.getValue(Geometry.LENGTH_UNIT); 
		        // Values within tol compare equal, so a location on a floor finds that floor.
		        return theUtil.compare(v1, v2, tol);
			}
        });
        
        if (ix < 0) {
        	// For a miss, -ix - 2 is the index of the floor below: insertion point 2 gives -(2)-1
        	// = -3, and 3 - 2 = 1.
        	ix = -ix - 2;
        }
                
        if (ix < 0) {
        	// Below every floor there is no lower floor; the lowest one is returned as upper.
        	return new Floor[] { null, floors.get(0) };
        } else if (ix == floors.size() - 1) {
        	// The top floor, or a location above it, has no upper floor.
        	return new Floor[] { floors.get(ix), null };
        } else {
        	return new Floor[] { floors.get(ix), floors.get(ix + 1) };
        }
    }
    

    @SuppressWarnings("unchecked")
    public void restoreFrom(Composite<?> nn) {
        if (!(nn instanceof FloorComposite)) {
            return;
        }
        
        pauseUpdates();

        // Remove all floors that appear (somehow) where they shouldn't be
        Collection<Floor> floors = new ArrayList<Floor>(nn.getMembers(Floor.class));
        for (Floor f : floors) {
            // Floors nested inside other floors are moved up to the source composite before its
            // members are copied.
            f.repairBrokenFloors((FloorComposite) nn);
        }

        super.clear();
        this.addAll(nn.getMembers());

        setActive(((FloorComposite) nn).d_activeFloor);

        resumeUpdates();
    }

    /** This resets the active floors with empty entities. */
    public void reset() {
        pauseUpdates();

        clear();
        addDefFloor();

        resumeUpdates();
    }

    /**
     * This regenerates the clipping regions of the floors from their z
     * filters.
     */
    @SuppressWarnings({ "unchecked", "null" })
	private void generateClippingRegions() {
        // The cache is rebuilt lazily only after invalidateClippingRegions sets it to null.
        if (d_clippingRegions != null) {
            return;
        }

        d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();

        Collection<Floor> floors = getMembers(Floor.class);

        // Go through and find the floors listed by z. This is needed for
        // when a floor is referenced by CURR_FLOOR or NEXT_FLOOR.
        // This trolls through the floors for those that are marked
        // with the CURR or NEXT flag.
        final Unit lu = Geometry.LENGTH_UNIT;
        // Sorted floor heights are built only when some floor uses a sentinel bound.
        UnitDouble[] floorLocs = null;
        for (Floor floor : floors) {
            final UnitDouble[] zfilter = floor.getZFilter();
            if ((zfilter[0] == Floor.CURR_FLOOR) || (zfilter[1] == Floor.NEXT_FLOOR)) {
                Collection<Floor> allFloors = getMembers(Floor.class);
                floorLocs = new UnitDouble[allFloors.size()];
                int ix = 0;
                for (Floor floor1 : allFloors) {
                	floorLocs[ix++] = floor1.getWorkingZ();
                }
                Arrays.sort(floorLocs);
                break;
            }
        }
        
        double tol = 1.0e-4;
        
        // Go through and find the min/max height for the planes.
        for (Floor floor : floors) {
            final UnitDouble[] zfilter = floor.getZFilter();
            UnitDouble minz = zfilter[0];
            UnitDouble maxz = zfilter[1];

            if ((minz == Floor.CURR_FLOOR) || (maxz == Floor.NEXT_FLOOR)) {
            	assert floorLocs != null;
            	// The sort and search rely on UnitDouble ordering and on every floor's working z
            	// being present in the array.
            	final int locix = Arrays.binarySearch(floorLocs, floor.getWorkingZ());
            	assert locix >= 0 && locix < floorLocs.length;
            	// The lowest floor has no floor below it, so its CURR_FLOOR bound stays unbounded.
            	if (minz == Floor.CURR_FLOOR && locix > 0) {
            		minz = floorLocs[locix];
            	}
            	
            	// The top floor keeps NEXT_FLOOR and is unbounded above.
            	if (maxz == Floor.NEXT_FLOOR && locix < floorLocs.length - 1) {
            		maxz = floorLocs[locix + 1];
            	}
            }
            
            // Gets the floors without 'CURR' or 'NEXT'. Now just create a clipping region.
            ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);

            // Both planes are lowered by the tolerance.
            if (minz != Floor.CURR_FLOOR) {
            	// Half-space z >= minz - tol; the 1e-4 margin keeps objects lying exactly on the
            	// bound inside.
            	planes.add(new Plane3d(0, 0, -1, minz.getValue(lu) - tol));
            }

            if (maxz != Floor.NEXT_FLOOR) {
            	// Half-space z <= maxz - tol, so the next floor's slab at maxz is left to that floor.
            	// A floor with both sentinels gets no planes.
            	planes.add(new Plane3d(0, 0, 1, -maxz.getValue(lu) + tol));
            }

            d_clippingRegions.put(floor, new ConvexHull(planes));
        }
    }

    /**
     * Gets the clipping regions for the given floors. The clipping regions are
     * updated as needed.
     * @param floors The floors used to get the clipping regions.
     * @return The clipping regions. The returned array indices are in the
     * same order as the input floor indices.
     */
    public ConvexHull[] getClippingRegions(Floor... floors) {
        generateClippingRegions();
        
        ConvexHull[] hulls = new ConvexHull[floors.length];
        for (int m = 0; m < floors.length; ++m) {
        	final Floor floor = floors[m];
        	final ConvexHull ch = d_clippingRegions.get(floor);
        	// Every member floor has a region; floors outside this composite get null.
        	assert ch != null;
        	hulls[m] = ch;
        }

        return hulls;
    }

    /**
     * Gets the clipping region for the given floor. The clipping region is
     * updated if needed.
     */
    public ConvexHull getClippingRegion(Floor floor) {
        generateClippingRegions();
        final ConvexHull ch = d_clippingRegions.get(floor); 
        assert ch != null;
        return ch;
    }

    /**
     * This method invalidates all the cached values so they will be freshly
     * regenerated.
     */
    protected void invalidateClippingRegions() {
        d_clippingRegions = null;
    }
}

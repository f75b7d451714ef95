/*
 * Holds a particle cloud that sits on a point or an axis-aligned box, with a particle type, a
 * strategy for the initial particle count and a strategy for how particles are inserted. Setters
 * store the new value and fire changedEvt. Getters turn a plain box into a BlockGeom before it is
 * drawn. Colors come from the particle and lose opacity when the cloud is a volume. The dependency
 * hooks keep the particle reference current when that particle is replaced or edited. readObject
 * moves an older stored density into an InsertOnce, and the static Composite properties expose the
 * editable fields.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * A cloud of particles placed at a point or inside an axis-aligned box,
 * written as an INIT record.  It holds the particle type, the initial
 * particle count and the way the particles are inserted.
 */
public class PartCloud extends AFDSObject implements IDirectDependent, ICustomFDSPropsContainer 
{
	static final long serialVersionUID = 1L;

	static {
	    // register Particle as a referenced update type
	    TVEntryPoint.registerReferencedUpdateTypes(Particle.class);
	}
	
	/**
	 * Alpha given to the cloud color in getColors whenever the geometry is not a Point, replacing
	 * whatever alpha the particle color had.
	 */
	private static final int VOLUME_ALPHA = 0x33;
	/**
	 * Fallback color, used only while no particle is set.
	 */
	private static final Color DEF_COLOR = new Color(0.7f, 0.7f, 0.9f, 0.2f);
	
	/**
	 * Strategy for the initial particle count. It receives the cloud because a count can depend on
	 * its shape; DropDensityCount reads the cloud volume.
	 */
	public interface IDropletCount extends Serializable
	{
		public int getNumDrops(PartCloud cloud);
	}
	
	/**
	 * Concrete choices are InsertOnce and InsertPeriodically; PartCloud.equals compares them by
	 * value through their equals methods.
	 */
	public interface IInsertion extends Serializable
	{
		// marker, nothing required
	}
	
	/**
	 * Insert has to happen exactly once
	 */
	public static class InsertOnce implements IInsertion
	{
		private static final long serialVersionUID = 1L;
		public final UnitDouble massPerVolume;
		
		public InsertOnce()
		{
			this(SIUS.newud(1.0, 4));
		}
		
		public InsertOnce(UnitDouble massPerVolume)
		{
			this.massPerVolume = massPerVolume;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			// Two InsertOnce objects match when their massPerVolume values agree under
			// theUtil.equal.
			return obj instanceof InsertOnce &&
						theUtil.equal(((InsertOnce) obj).massPerVolume, massPerVolume);
		}
	}
	
	public static class InsertPeriodically implements IInsertion
	{
		private static final long serialVersionUID = 1L;
		
		public final UnitDouble dt;
		public final UnitDouble massPerTime;

		public InsertPeriodically()
		{
			this(new UnitDouble(0.01, SI.SECOND), SIUS.newud(1.0, 76));
		}
		
		public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime)
		{
			this.dt = dt;
			this.massPerTime = massPerTime;
		}


		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof InsertPeriodically)) {
				return false;
			}
			InsertPeriodically insert = (InsertPeriodically) obj;
			// dt is compared with its own equals, so it must be non-null here, while massPerTime
			// goes through theUtil.equal.
			return dt.equals(insert.dt) &&
			        theUtil.equal(massPerTime, insert.massPerTime);
		}
		
	}
	
	/** a fixed number of particles */
	public static class ConstDropletCount implements IDropletCount
	{
	    static final long serialVersionUID = 1L;
		
		public final int d_dropCount;
		
		public ConstDropletCount() {
			this(100);
		}
		
		public ConstDropletCount(int count) {
			d_dropCount = count;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ConstDropletCount)
			{
				ConstDropletCount cdc = (ConstDropletCount) obj;
				return d_dropCount == cdc.d_dropCount;
			}
			return false;
		}
		
		@Override
		public int getNumDrops(PartCloud cloud) {
			return d_dropCount;
		}
	}
	
	public static class PerCellCount implements IDropletCount
	{
	    static final long serialVersionUID = 1L;
		
		public final int partPerCell;
		public final boolean cellCentered;
		
		public PerCellCount() {
			this(1, false);
		}
		public PerCellCount(int count, boolean centered) {
			partPerCell = count;
			cellCentered = centered;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof PerCellCount)
			{
				PerCellCount cpc = (PerCellCount) obj;
				return partPerCell == cpc.partPerCell && (cellCentered == cpc.cellCentered);
			}
			return false;
		}
		
		@Override
		public int getNumDrops(PartCloud cloud) {
			// the count depends on the grid, which is not known here
			return 0;
		}
	}
	
	public static class DropDensityCount implements IDropletCount
	{
	    static final long serialVersionUID = 1L;
		
		public final UnitDouble d_density;
		
		public DropDensityCount()
		{
			this(SIUS.newud(10.0, 55));
		}
		
		public DropDensityCount(UnitDouble density)
		{
			d_density = density;
		}

		@Override
		public int getNumDrops(PartCloud cloud) {
			// Both values are converted to the SIUS units with ids 56 and 55, multiplied, and
			// rounded to the nearest whole count; for example, a volume of 2.0 and a density of
			// 10.0 give Math.round(20.0) = 20.
			double volume = cloud.getVolume().getValue(SIUS.unit(56));
			double dropDens = d_density.getValue(SIUS.unit(55));
			return (int) Math.round(volume * dropDens);
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof DropDensityCount)
			{
				DropDensityCount ddc = (DropDensityCount) obj;
				return d_density.equals(ddc.d_density);
			}
			return false;
		}
	}
	
	// a point or an axis-aligned box
	private IGeom d_geom;
	/**
	 * May be null, as it is after the no-argument constructor; getColors and equals both handle
	 * that case.
	 */
	private Particle d_particle;
	private IDropletCount d_initDropCount;
	private IInsertion d_insertion;
	
	/**
	 * Only readObject reads this field: a non-null value from stored data becomes an InsertOnce
	 * and the field is then cleared, so live objects keep it null.
	 */
	private UnitDouble d_density;
	
	
	public PartCloud()
	{
		// The default cloud has no particle and a degenerate box whose two corners are both the
		// origin.
		this(Intl.intl("Particle Cloud"), null, new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
	}
	
	public PartCloud(String description, Particle particle, IGeom geom)
	{
		super(description);
		d_geom = geom;
		d_particle = particle;
		// Every new cloud starts with the default density-based count and a one-time insertion;
		// equals relies on these two fields being non-null.
		d_initDropCount = new DropDensityCount();
		d_insertion = new InsertOnce();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PartCloud))
			return false;

		PartCloud partCloud = (PartCloud) obj;
		// Compares the count strategy, the particle (null-aware), the insertion and the custom FDS
		// properties; the geometry and the name take no part in equality.
		return d_initDropCount.equals(partCloud.getInitDrops()) &&
		       (d_particle == null ? partCloud.getParticle() == null : d_particle.equals(partCloud.getParticle())) &&
		       d_insertion.equals(partCloud.d_insertion) &&
		       getCustomFDSProps().equals(partCloud.getCustomFDSProps());
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// move an old stored density into a one-time insertion
		if (d_density != null) {
			d_insertion = new InsertOnce(d_density);
			d_density = null;
		}
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("INIT");
	}

	@Override
	public boolean isControllable()
	{
		return true;
	}
	
	public Particle getParticle()
	{
		return d_particle;
	}

	public void setParticle(Particle particle)
	{
		d_particle = particle;
		changedEvt();
	}

	public IDropletCount getInitDrops()
	{
		return d_initDropCount;
	}

	public void setInitDrops(IDropletCount numInitDrops)
	{
		d_initDropCount = numInitDrops;
		changedEvt();
	}
	
	public IInsertion getInsertion() {
		return d_insertion;
	}
	public void setInsertion(IInsertion insert) {
		d_insertion = insert;
		changedEvt();
	}

	@Override
	public void setColors(Color... c)
	{
		// cannot set colors now
	}

	@Override
	public Color[] getColors()
	{
		return getColors(getPartCloudGeom());
	}
	
	/**
	 * Picks the color in this order: DEF_COLOR, then the particle's default color, then a
	 * ConstColoring color if the particle has one. For example, an opaque ConstColoring color on a
	 * box ends up with alpha 0x33.
	 */
	public Color[] getColors(IGeom geom) {
		Color color = DEF_COLOR;
		if (d_particle != null) {
			color = d_particle.getDefaultColor();
			IColoring partColoring = d_particle.getColoring();
			if (partColoring != null && partColoring instanceof ConstColoring) {
				color = ((ConstColoring) partColoring).color;
			}
		}
		
    	if (!(geom instanceof Point)) {
    		color = new Color(
    		        color.getRed(), color.getGreen(), color.getBlue(), VOLUME_ALPHA);
    	}
		
		return new Color[] { color };
	}

	@Override
	public IFDSObjProps getFragGenerator()
	{
		return null;
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		// The particle is recorded as a STRONG link, whereas InitRegion records its species keys
		// as WEAK.
		deps.add(DLink.STRONG, d_particle);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Matches the exact particle instance by identity, unlike taskReplaceDep, which reacts to
		// any Particle by type.
		if (old == d_particle)
			Util.keepIfNullOr(objs, Particle.class);
		else
			super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (!(old instanceof Particle))
			return super.taskReplaceDep(old, replacement);

		// Only the assert guards the replacement: no branch handles a null replacement, unlike the
		// null path in InitRegion's species replacement.
		assert (replacement != null);
		return new AReplaceRefTask<Particle>(old, replacement)
		{
			@Override
			protected void set(Particle obj)
			{
				// The change goes through setParticle so that each application of the task fires
				// changedEvt.
				setParticle(obj);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		if (!(dep instanceof Particle))
			return super.taskUpdateDep(dep, changes);

		// Any edit to a Particle yields a changed task for this cloud, since its colors come from
		// that particle.
		return GeomUtil.taskChanged(this);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
	{
		final IGeom geom = getPartCloudGeom();
		Color[] colors = getColors(geom);
		IPrimProps sprops;
		// A point is drawn as a vertex of size 10.0; any other geometry is drawn as a face.
		if (geom instanceof Point)
			sprops = new IPrimProps.Vertex(colors[0], 10.0);
		else
			sprops = new IPrimProps.Face(colors[0], null, 2);
		return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getPartCloudGeom());
	}
	
	public IGeom getPartCloudGeom() {
	    // A plain AABoxGeom is wrapped in a new BlockGeom with flags 0 on each call; a BlockGeom
	    // or a Point is returned as stored.
	    if (d_geom instanceof AABoxGeom && !(d_geom instanceof BlockGeom)) {
	        AABoxGeom aabox = (AABoxGeom) d_geom;
	        return new BlockGeom(aabox.min, aabox.max, (short) 0x0);
	    }
	    
	    return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// A geometry rejected by the filter is ignored: the field is left unchanged and no change
		// event fires.
		if (getGeomTypeFilter().test(geom.getClass())) {
			d_geom = geom;
			changedEvt();
		}
	}
	
	public Predicate<Class<? extends IGeom>> getGeomTypeFilter() {
		// Accepts Point, AABoxGeom and their subclasses, which includes BlockGeom.
		return cls -> Point.class.isAssignableFrom(cls) ||
	    			  AABoxGeom.class.isAssignableFrom(cls);
	}
	
	public UnitDouble getVolume() {
	    // volume of the bounding box
		AABox bounds = d_geom.getBoundingBox(new AABox());
	    
	    double dx = bounds.getWidth();
	    double dy = bounds.getDepth();
	    double dz = bounds.getHeight();
	    
	    // The volume is the product of the bounding-box extents; for example, a box of 2 by 1 by
	    // 0.5 gives 1.0.
	    return new UnitDouble(dx * dy * dz, SIUS.unit(56));
	}
	
	/**
	 * The static properties give Composite editing get and set access to the fields through the
	 * public setters, so each edit fires changedEvt.
	 */
	public static final Composite.IObjectProp insertionProp = new Composite.AObjectProp<PartCloud, IInsertion>(PartCloud.class) {
		@Override
		public void set(PartCloud obj, IInsertion prop) {
			obj.setInsertion(prop);
		}
		
		@Override
		public Object get(PartCloud obj) {
			return obj.getInsertion();
		}
	};
	
	public static final Composite.IObjectProp initDropsProp = new Composite.AObjectProp<PartCloud, IDropletCount>(PartCloud.class) {
	    
		@Override
		public void set(PartCloud obj, IDropletCount prop)
		{
			obj.setInitDrops(prop);
		}

		@Override
		public Object get(PartCloud obj)
		{
			return obj.getInitDrops();
		}
	};
	
	
	public static final Composite.IObjectProp partProp = new Composite.AObjectProp<PartCloud, Particle>(PartCloud.class) {
	    
		@Override
		public void set(PartCloud obj, Particle prop)
		{
			obj.setParticle(prop);
		}

		@Override
		public Object get(PartCloud obj)
		{
			return obj.getParticle();
		}
		
		// Particles are compared by identity here, so two distinct Particle objects count as
		// different even when their equals methods would match.
		@Override
		public boolean equal(Particle obj1, Particle obj2)
		{
			return obj1 == obj2;
		}
	};

}

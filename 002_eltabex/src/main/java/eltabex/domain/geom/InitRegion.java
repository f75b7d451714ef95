package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;

public class InitRegion extends AFDSObject implements IDirectDependent
{
	static final long serialVersionUID = 1L;
	
	private static final int ALPHA = 0x33;
	private static final Color DEF_COLOR = new Color(0.3f, 0.7f, 0.9f, 0.2f);
	
	/**
	 * The fraction type for a species
	 */
	public enum SpecFractionType
	{
		MASS_FRACTION,
		VOLUME_FRACTION
	}
	
	private AABoxGeom d_geom;
	
	private UnitDouble d_density;
	private UnitDouble d_temperature;
	/**
	 * Keys are compared by identity; the field is either the shared immutable empty map or a
	 * LinkedIdentityHashMap, and code below tests for the empty map by reference.
	 */
	private Map<ExSpec, UnitDouble> d_specMassFrac;
	private SpecFractionType d_specFracType;
	

	public InitRegion()
	{
		this(Intl.intl("Init Region"), 
			 new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
	}

	public InitRegion(String name, AABoxGeom geom)
	{
		super(name);
		d_geom = geom.optimize(Geometry.P3D_POOL);
		
		d_density = null;
		d_temperature = null;
		d_specMassFrac = Collections.emptyMap();
		d_specFracType = SpecFractionType.MASS_FRACTION;
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Fields are restored first; the map check and the fraction-type default below then
		// normalise what was stored.
		in.defaultReadObject();

		// ensure ident. map is used
		if (!d_specMassFrac.isEmpty() && !(d_specMassFrac instanceof LinkedIdentityHashMap))
			d_specMassFrac = new LinkedIdentityHashMap<>(d_specMassFrac);
		
		// set the spec fraction type
		if (d_specFracType == null)
		{
			// A stored object with no fraction type is read as mass fractions, matching the
			// constructor default.
			d_specFracType = SpecFractionType.MASS_FRACTION;
		}
	}

	@Override
	public Object clone()
	{
		// The inherited clone shares the map, so a non-empty map is copied to keep later edits on
		// one object from reaching the other.
		InitRegion init = (InitRegion) super.clone();
		// copy the map unless it is the shared empty map
		if (init.d_specMassFrac != Collections.EMPTY_MAP)
			init.d_specMassFrac = new LinkedIdentityHashMap<>(init.d_specMassFrac);
		return init;
	}

	@Override
	public boolean isControllable()
	{
		return false;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("INIT");
	}

	@Override
	public void setColors(Color... c)
	{
		// cannot set colors now
	}

	@Override
	public Color[] getColors()
	{
		return new Color[] { DEF_COLOR };
	}
	
	
	public UnitDouble getDensity()
	{
		return d_density;
	}

	/**
	 * Density is allowed to be null.
	 */
	public void setDensity(UnitDouble density)
	{
		d_density = density;
		changedEvt();
	}

	
	public UnitDouble getTemperature()
	{
		return d_temperature;
	}

	/**
	 * Temperature is allowed to be null.
	 */
	public void setTemperature(UnitDouble temp)
	{
		d_temperature = temp;
		changedEvt();
	}

	
	/**
	 * returns an UNMODIFIABLE view of the mapping of ExSpecs to fractions.
	 */
	public Map<ExSpec, UnitDouble> getExtraSpecies()
	{
		return Collections.unmodifiableMap(d_specMassFrac);
	}
	/**
	 * Call this method to change the fraction type for the specs in this
	 * InitRegion.  It also re-creates the values of the fractions for the
	 * species with the units of that type.
	 * @param type The new spec fraction type.
	 */
	public void setExtraSpeciesType(SpecFractionType type)
	{
		// create a new map of the spec fractions
		Map<ExSpec, UnitDouble> updatedSpecFracs = new LinkedIdentityHashMap<ExSpec, UnitDouble>();
		
		// go through each species and convert the values
		for (Map.Entry<ExSpec, UnitDouble> kvPair : d_specMassFrac.entrySet())
		{
			// Only the unit changes: the raw number is kept, so a stored 0.2 mass fraction becomes
			// 0.2 by volume, with no physical conversion.
			UnitDouble oldUnitUD = kvPair.getValue();
			
			// get the old value
			double rawVal = oldUnitUD.getRawValue();
			
			// The units come from the application's current unit system, so the same call can give
			// different units in a different session.
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			
			// initialize the new units to use the mass fraction unit
			Unit newUnit = us.getMassFractionUnit();
			
			// check if volume is the new unit
			if (type.equals(SpecFractionType.VOLUME_FRACTION))
			{
				// get the volume type
				newUnit = us.getVolumeFractionUnit();
			}
			
			// create the new value based on the old raw value and the new units
			UnitDouble newVal = new UnitDouble(rawVal, newUnit);
			
			// put the species with the new value into the new fractions map
			updatedSpecFracs.put(kvPair.getKey(), newVal);
		}
		
		// reset the spec fractions type to the new type and define
		// the new values
		setExtraSpecies(updatedSpecFracs, type);
	}
	/**
	 * Return the type of fractions stored in this object.
	 */
	public SpecFractionType getExtraSpeciesType()
	{
		return d_specFracType;
	}
	
	/**
	 * sets the fractions, keeping the given map itself (no copy). To set a
	 * single fraction, see {@link #setSpecFrac(ExSpec, UnitDouble)}.
	 * @param specs - The mapping of species to their values.
	 * @param type - The type of map this is as a SpecFractionType.
	 */
	public void setExtraSpecies(Map<ExSpec, UnitDouble> specs, SpecFractionType type)
	{
		// ensure use of static empty map, if needed.
		if (specs.isEmpty())
			d_specMassFrac = Collections.emptyMap();
		else
			d_specMassFrac = specs;
		
		// now set the spec fraction type
		d_specFracType = type;
		
		// The caller's map is kept as given, so later edits to it by the caller reach this object
		// without a change event.
		changedEvt();
	}

	/**
	 * NULL to remove a value.
	 */
	public void setSpecFrac(ExSpec spec, UnitDouble value)
	{
		// A zero value is treated as removal, so a species is never stored with a zero fraction.
		if (value == null || value.getValueNoUnit() == 0)
		{
			// remove
			if (d_specMassFrac.containsKey(spec))
			{
				d_specMassFrac.remove(spec);
				// An emptied map goes back to the shared empty map so that reference checks
				// elsewhere still hold.
				if (d_specMassFrac.isEmpty())
					d_specMassFrac = Collections.emptyMap();
				changedEvt();
			}
		}
		else
		{
			// add/set
			if (d_specMassFrac == Collections.EMPTY_MAP)
			{
				// The shared empty map is immutable, so a real identity map has to replace it
				// before the first put.
				d_specMassFrac = new LinkedIdentityHashMap<ExSpec, UnitDouble>();
			}
			
			// set
			d_specMassFrac.put(spec, value);
			changedEvt();
		}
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
		// Species are weak dependencies: removing one drops its entry through taskReplaceDep
		// rather than blocking the removal.
		deps.add(DLink.WEAK, d_specMassFrac.keySet());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		if (old instanceof ExSpec)
			Util.keepIfNullOr(objs, ExSpec.class);
		else
			super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, final IPyroObject replacement)
	{
		if (!(old instanceof ExSpec))
			return super.taskReplaceDep(old, replacement);

		final ExSpec specOld = (ExSpec) old;
		final ExSpec specRepl = (ExSpec) replacement;

		return new AUndoableTask()
		{
			private UnitDouble d_oldVal;
			private UnitDouble d_replVal;

			@Override
			public void run()
			{
				// The task relies on the old species being present; the removed value is kept for
				// undo.
				assert d_specMassFrac.containsKey(specOld);
				d_oldVal = d_specMassFrac.remove(specOld);
				if (specRepl != null)
				{
					if (d_specMassFrac.containsKey(specRepl))
					{
						// When the replacement is already present the two fractions are summed,
						// e.g. 0.1 and 0.2 give 0.3; the earlier value is kept so undo can restore
						// it.
						d_replVal = d_specMassFrac.get(specRepl);
						d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
					}
					else
					{
						// A null here tells undo that the replacement key was new and must be
						// removed, not reset.
						d_replVal = null;
						d_specMassFrac.put(specRepl, d_oldVal);
					}
				}
				// size is now 0?
				else if (d_specMassFrac.isEmpty())
					d_specMassFrac = Collections.emptyMap();

				changedEvt();
			}

			@Override
			public void undo()
			{
				// Run may have left the shared empty map in place, which cannot take the put
				// below.
				if (d_specMassFrac == Collections.EMPTY_MAP)
					d_specMassFrac = new LinkedIdentityHashMap<ExSpec, UnitDouble>();

				d_specMassFrac.put(specOld, d_oldVal);
				if (specRepl != null)
				{
					if (d_replVal == null)
						d_specMassFrac.remove(specRepl);
					else
						d_specMassFrac.put(specRepl, d_replVal);
				}

				changedEvt();
			}
		};
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
	{
		Color[] colors = getColors();
		return new DisplayGeom(getGeom(),
							   new IPrimProps.Face(colors[0], null, 2));
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getBoxGeom());
	}

	public AABoxGeom getBoxGeom()
	{
		// A plain box is wrapped as a BlockGeom on each call, and that wrapper is not stored.
		return d_geom instanceof BlockGeom ? d_geom :
				new BlockGeom(d_geom.min, d_geom.max, (short) 0x0);
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom)
	{
		// Geometry that is not an axis-aligned box is ignored with no change event.
		if (geom instanceof AABoxGeom)
		{
			d_geom = (AABoxGeom) geom;
			changedEvt();
		}
	}
	
	public static final Composite.IObjectProp densityProp =
		new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class)
	{
		@Override
		public void set(InitRegion obj, UnitDouble prop)
		{
			obj.setDensity(prop);
		}
		
		@Override
		public Object get(InitRegion obj)
		{
			return obj.getDensity();
		}
	};
	
	public static final Composite.IObjectProp tempProp =
		new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class)
	{
		@Override
		public void set(InitRegion obj, UnitDouble prop)
		{
			obj.setTemperature(prop);
		}
		
		@Override
		public Object get(InitRegion obj)
		{
			return obj.getTemperature();
		}
	};
	
	public static final Composite.IObjectProp specTypeProp =
		new Composite.AObjectProp<InitRegion, SpecFractionType>(InitRegion.class)
	{
		@Override
		public void set(InitRegion obj, SpecFractionType type)
		{
			obj.setExtraSpeciesType(type);
		}
		
		@Override
		public Object get(InitRegion obj)
		{
			return obj.getExtraSpeciesType();
		}
	};
	
	public static class SpecFracProp extends Composite.AObjectProp<InitRegion, UnitDouble>
	{
		public ExSpec currSpec;
		
		public SpecFracProp()
		{
			super(InitRegion.class);
		}
		
		@Override
		public void set(InitRegion obj, UnitDouble prop)
		{
			obj.setSpecFrac(currSpec, prop);
		}
		
		@Override
		public Object get(InitRegion obj)
		{
			// With no stored value a zero in the unit id for the current fraction type is
			// returned, so an empty entry still shows a unit.
			SpecFractionType type = obj.getExtraSpeciesType();
			// mass fraction or volume fraction unit id
			int unit = type.equals(SpecFractionType.MASS_FRACTION) ?
											18 : 87;
			UnitDouble val = obj.d_specMassFrac.get(currSpec);
			return val == null ? SIUS.newud(0.0, unit) : val;
		}
	};

}

/*
 * Holds one combustion reaction's settings: the fuel species or a species-to-coefficient map, fuel
 * composition, temperatures, heat release rates, yields, energy release mode and custom record
 * properties. The constructor fills every setting with defaults through the setters, none of which
 * fire change events. Of the setters, only the FYI, active, custom-properties and stoichiometry
 * ones call changedEvt, so imprint fires one more event at its end. The dependency methods report
 * the fuel (simple type) or the map keys (complex type), narrow candidate replacements, and build
 * a task that swaps an ExSpec reference. readObject fills in the type and map when the stream
 * lacks them.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Reaction extends NamedPyroObject implements Serializable, ICustomFDSPropsContainer, IDirectDependent
{
	static final long serialVersionUID = 1L;
	/**
	 * Chooses which energy value applies, the energy per unit mass of O2 or the heat of
	 * combustion; setHeatOfCombustion(null) forces EPUMO2.
	 */
	public static enum EnergyRelease
	{
		EPUMO2, HEAT_OF_COMBUSTION;
	}
	/**
	 * SIMPLE makes the reaction depend on its single fuel, COMPLEX on every key of the
	 * stoichiometry map; id holds the localized display label.
	 */
	public static enum ReacType
	{
		SIMPLE(Intl.intl("Simple Chemistry")),
		COMPLEX(Intl.intl("Complex Stoichiometry"));
		public final String id;
		ReacType(String id){this.id = id;}
	}
	/**
	 * Profiles for the Variant-valued fields; the constructor and the null-resetting setters take
	 * their starting value from getDefault().
	 */
	public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 1, null));
	public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 48, null));
	public static final VariantProfile HRRPUA_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 22, null));
	
	public static final VariantProfile HRRPUV_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 25, null));
	public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl.intl("Constant"), 28, SIUS.newud(0.35, 28)));

	private String d_fyi;
	private boolean d_active;
	
	private ReacType d_type;
	
	/**
	 * Used when the type is SIMPLE; it may be null, since the constructor sets it so, and toString
	 * then prints "null".
	 */
	private ExSpec d_fuel;
	private double d_H, d_C, d_O, d_N;
	private UnitDouble d_ambMassFracO2, d_ambMassFracCO2;
	private boolean d_suppression;
	private Variant d_autoIgnitionTemp;
	
	private UnitDouble d_critFlameTemp;
	private UnitDouble d_hrrpuaSheet, d_hrrpuvAvg;
	private double d_coYield, d_sootYield;
	private EnergyRelease d_energyType;
	
	private UnitDouble d_epumo2;
	private Variant d_heatOfCombustion;
	private boolean d_ideal;
	private Variant d_radiativeFraction;
	private double d_sootHFraction;
	/**
	 * Species mapped to their coefficients, used when the type is COMPLEX; the LinkedHashMap keeps
	 * insertion order, and both the constructor and readObject ensure it is non-null.
	 */
	private Map<ExSpec, Double> d_stoichiometryMap;
	
	private CustomFDSProps d_customFDSProps;
	
	/** Indicates whether this reaction is predefined or user made */
	private boolean d_isPredefined;
	
	public Reaction(String name, ReacType type)
	{
		// Reactions built this way are user made, not predefined.
		this(name, false, type);
	}
	
	/**
	 * Defaults are set through the setters, so no change event fires here; energy release starts
	 * as EPUMO2 at 13100 kJ/kg, and the three Variant fields start at their profile defaults.
	 */
	public Reaction(String name, boolean predefined, ReacType type)
	{
		super(name);
		
		d_type = type;
		d_isPredefined = predefined;
		
		setFuel(null);
		setFuelComp(0, 0, 0, 0);
		setSuppression(true);
		setCritFlameTemp(new UnitDouble(1427, SI.CELSIUS));
		d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
		setHrrpuaSheet(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
		setHrrpuvAvg(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		setYields(0, 0);
		setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault();
		setEnergyType(EnergyRelease.EPUMO2);
		setIdeal(false);
		setSootHFraction(0.1);
		d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		d_customFDSProps = CustomFDSProps.EMPTY;
		d_stoichiometryMap = new LinkedHashMap<>();
	}
	
	public boolean isFirst(ReactionList reactions)
	{
		// Compares by identity: an empty list gives true, a list holding only this reaction gives
		// true, and a list holding this reaction plus any other gives false.
		return 	(reactions.flatten().isEmpty())
				||
				(reactions.flatten().size() == 1 && reactions.flatten().iterator().next() == this);
	}
	
	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("REAC");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		d_customFDSProps = props;
		changedEvt();
	}
	
	public String getFYI()
	{
		// An unset FYI is read as the empty string.
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Adds the custom properties to the base comparison; the other fields of this class take
		// no part in it.
		if (!(obj instanceof Reaction))
			return false;
		Reaction r = (Reaction)obj;
		return super.equals(obj) && d_customFDSProps.equals(r.d_customFDSProps);
	}
	
	/**
	 * Updates this reaction with all properties of the provided reaction
	 * without changing this one's name.
	 */
	public void imprint(Reaction reac)
	{
		
		// Most setters used here fire no event, hence the explicit changedEvt at the end; setFYI,
		// setComplexStoichiometry and setCustomFDSProps each fire one as well, so listeners can
		// see several events.
		setFYI(reac.getFYI());
		setReacType(reac.getReacType());
		setYields(reac.getCOYield(), reac.getSootYield());
		setFuelComp(reac.getH(), reac.getC(), reac.getO(), reac.getN());
		// Only a constant Variant carries a UnitDouble in val; when the source uses the default,
		// this reaction keeps its current value.
		if (reac.getAutoIgnitionTemp().isConstant())
			setAutoIgnitionTemp((UnitDouble)reac.getAutoIgnitionTemp().val);
		setCritFlameTemp(reac.getCritFlameTemp());
		setEpumo2(reac.getEpumo2());
		setEnergyType(reac.getEnergyType());
		// The fuel and the custom properties are taken by reference, not copied.
		setFuel(reac.getFuel());
		if (reac.getHeatOfCombustion().isConstant())
			setHeatOfCombustion((UnitDouble)reac.getHeatOfCombustion().val);
		setHrrpuaSheet(reac.getHrrpuaSheet());
		setHrrpuvAvg(reac.getHrrpuvAvg());
		setIdeal(reac.isIdeal());
		if (reac.getRadiativeFraction().isConstant())
			setRadiativeFraction((UnitDouble)reac.getRadiativeFraction().val);
		setSootHFraction(reac.getSootHFraction());
		setSuppression(reac.allowSuppression());
		// The map is copied from the source reaction, not shared, so later edits to one are not
		// seen by the other.
		setComplexStoichiometry(new LinkedHashMap<>(reac.getComplexStoichiometry()));
		setCustomFDSProps(reac.getCustomFDSProps());
		changedEvt();
	}
	
	public boolean isActive()
	{
		return d_active;
	}
	
	public void setActive(boolean active)
	{
		d_active = active;
		changedEvt();
	}
	
	public boolean isPredefined()
	{
		return d_isPredefined;
	}

	public ExSpec getFuel()
	{
		return d_fuel;
	}

	public void setFuel(ExSpec spec)
	{
		d_fuel = spec;
	}
	
	public void setFuelComp(double H, double C, double O, double N)
	{
		setH(H);
		setC(C);
		setO(O);
		setN(N);
	}
	
	public double getH()
	{
		return d_H;
	}
	
	public void setH(double h)
	{
		d_H = h;
	}
	
	public double getC()
	{
		return d_C;
	}
	
	public void setC(double c)
	{
		d_C = c;
	}
	
	public double getO()
	{
		return d_O;
	}
	
	public void setO(double o)
	{
		d_O = o;
	}
	
	public double getN()
	{
		return d_N;
	}
	
	public void setN(double n)
	{
		d_N = n;
	}
	
	public boolean allowSuppression()
	{
		return d_suppression;
	}
	
	public void setSuppression(boolean suppression)
	{
		d_suppression = suppression;
	}
	
	public Variant getAutoIgnitionTemp()
	{
		return d_autoIgnitionTemp;
	}
	
	public void setAutoIgnitionTemp(UnitDouble autoIgnitionTemp)
	{
		// The value is always stored as a constant Variant, never as the profile default.
		d_autoIgnitionTemp = Variant.constant(autoIgnitionTemp);
	}
	
	public UnitDouble getCritFlameTemp()
	{
		return d_critFlameTemp;
	}
	
	public void setCritFlameTemp(UnitDouble critFlameTemp)
	{
		d_critFlameTemp = critFlameTemp;
	}
	
	public UnitDouble getHrrpuaSheet()
	{
		return d_hrrpuaSheet;
	}
	
	public void setHrrpuaSheet(UnitDouble hrrpuaSheet)
	{
		d_hrrpuaSheet = hrrpuaSheet;
	}
	
	public UnitDouble getHrrpuvAvg()
	{
		return d_hrrpuvAvg;
	}
	
	public void setHrrpuvAvg(UnitDouble hrrpuaAvg)
	{
		d_hrrpuvAvg = hrrpuaAvg;
	}
	
	public Variant getRadiativeFraction()
	{
		return d_radiativeFraction;
	}
	
	public void setRadiativeFraction(UnitDouble radFrac)
	{
		// Null reverts to the profile default instead of storing a constant.
		if (radFrac == null)
			d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		else
			d_radiativeFraction = Variant.constant(radFrac);
	}
	
	public void setYields(double coYield, double sootYield)
	{
		setCOYield(coYield);
		setSootYield(sootYield);
	}
	
	public double getCOYield()
	{
		return d_coYield;
	}
	
	public void setCOYield(double coYield)
	{
		d_coYield = coYield;
	}
	
	public double getSootYield()
	{
		return d_sootYield;
	}
	
	public void setSootYield(double sootYield)
	{
		d_sootYield = sootYield;
	}
	
	public double getSootHFraction()
	{
		return d_sootHFraction;
	}
	
	public void setSootHFraction(double sootHFraction)
	{
		d_sootHFraction = sootHFraction;
	}
	
	public EnergyRelease getEnergyType()
	{
		return d_energyType;
	}
	
	public void setEnergyType(EnergyRelease type)
	{
		d_energyType = type;
	}
	
	public UnitDouble getEpumo2()
	{
		return d_epumo2;
	}
	
	public void setEpumo2(UnitDouble epumo2)
	{
		d_epumo2 = epumo2;
	}
	
	public Variant getHeatOfCombustion()
	{
		return d_heatOfCombustion;
	}
	
	public void setHeatOfCombustion(UnitDouble heatOfCombustion)
	{
		if (heatOfCombustion == null)
		{
			// Clearing the heat of combustion also switches energy release to EPUMO2 and resets it
			// to 13100 kJ/kg, so the reaction still has an energy value to use.
			d_heatOfCombustion = Variant.DEFAULT;
			d_energyType = EnergyRelease.EPUMO2;
			setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		}
		else
			d_heatOfCombustion = Variant.constant(heatOfCombustion);
	}
	
	public boolean isIdeal()
	{
		return d_ideal;
	}
	
	public void setIdeal(boolean ideal)
	{
		d_ideal = ideal;
	}
	
	public ReacType getReacType()
	{
		return d_type;
	}
	
	public void setReacType(ReacType type)
	{
		d_type = type;
	}
	
	public Map<ExSpec, Double> getComplexStoichiometry()
	{
		// Returns the live map; edits through it, as in taskReplaceDep, change this reaction
		// without a change event.
		return d_stoichiometryMap;
	}
	
	public void setComplexStoichiometry(Map<ExSpec, Double> chem)
	{
		// Stores the given map itself, with no copy and no null check.
		d_stoichiometryMap = chem;
		changedEvt();
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// A simple reaction gives a required link to its fuel; a complex one gives a weak link to
		// each species in the map.
		if(getReacType().equals(ReacType.SIMPLE))
		{
			deps.add(DLink.REQUIRED, d_fuel);
		}
		else if(getReacType().equals(ReacType.COMPLEX))
		{
			for(ExSpec spec : d_stoichiometryMap.keySet())
			{
				deps.add(DLink.WEAK, spec);
			}
		}
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Only ExSpec replacements are narrowed. For a complex reaction, species already in the
		// map are dropped, so a swap cannot collide with an existing key and overwrite its
		// coefficient.
		if(old instanceof ExSpec)
		{
			if(getReacType().equals(ReacType.SIMPLE))
			{
				Util.keepIfNullOr(objs, ExSpec.class);
			}
			else if(getReacType().equals(ReacType.COMPLEX))
			{
				Util.keepIf(objs, o -> o instanceof ExSpec && !d_stoichiometryMap.containsKey(o));
			}
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		// For any non-ExSpec dependency there is no task and null is returned.
		if(old instanceof ExSpec)
		{
			return new AReplaceRefTask<ExSpec>(old, replacement)
			{
				// Both flags are captured when the task is built, so run and undo act on the same
				// roles even after the fuel or map has changed.
				private boolean isFuel = theUtil.equal(Reaction.this.getFuel(), old);
				private boolean isChem = Reaction.this.getComplexStoichiometry().containsKey(old);
				@Override
				protected void set(ExSpec obj)
				{
					// A null replacement falls back to the default fuel for the fuel slot.
					ExSpec setSpec = obj == null ? ExSpecList.getDefaultFuel(true) : obj;
					if(isFuel)
					{
						Reaction.this.setFuel(setSpec);
					}
					if(isChem)
					{
						ExSpec replaceKey;
						// figure out whether the first or second object needs to be replaced
						if(theUtil.equal(old, obj))
						{
							replaceKey = (ExSpec) replacement;
						}
						else
						{
							replaceKey = (ExSpec) old;
						}
						Double value = Reaction.this.getComplexStoichiometry().get(replaceKey);
						// If the key is absent the map is left alone; the fuel has already been
						// set above.
						if(value == null)
							return;
						Reaction.this.getComplexStoichiometry().remove(replaceKey);
						// The re-added key goes to the end of the LinkedHashMap, so the swapped
						// species changes position in iteration order.
						Reaction.this.getComplexStoichiometry().put(obj, value);
					}
				}
			};
		}
		return null;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// Changes inside a dependency need no work from this reaction.
		return EmptyTask.INSTANCE;
	}
	
	@Override
	public String toString()
	{
		String fuel = d_fuel != null ? d_fuel.getName() : "null";
		return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]",
				this.getClass().getSimpleName(), this.getName(), this.isActive(),
				this.isPredefined(), fuel);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Fields the stream lacks are restored to what the constructor would give: a missing type
		// becomes SIMPLE and a missing map becomes empty.
		in.defaultReadObject();
		// reactions without a stored type are treated as simple chemistry
		if(d_type == null)
		{
			d_type = ReacType.SIMPLE;
		}
		if(d_stoichiometryMap == null)
		{
			d_stoichiometryMap = new LinkedHashMap<>();
		}
	}

}

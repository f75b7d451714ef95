package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A gas species (FDS SPEC): a species FDS predefines, a primitive species given by its formula or
 * molecular weight and properties, or a lumped species made of other species (by mass or by
 * volume).
 */
public class ExSpec extends NamedPyroObject implements IDirectDependent, ICustomFDSPropsContainer {
	static final long serialVersionUID = 1L;

	/** The kinds of species. */
	public static final int TYPE_PREDEFINED = 0, TYPE_PRIMITIVE = 1, TYPE_LUMPED_MASS = 2, TYPE_LUMPED_VOLUME = 3;
	/** How the molecular weight is given. */
	public static final int WT_MOLECULAR_WEIGHT = 1, WT_FORMULA = 2;

	/** FDS LUMPED_COMPONENT_ONLY. */
	public enum LUMPED_RULE {
		DEFAULT(Intl.intl("Default")), TRUE(".TRUE."), FALSE(".FALSE.");

		public final String id;

		LUMPED_RULE(String id) {
			this.id = id;
		}
	}

	public static final VariantProfile DIFFUSIVITY_PROFILE = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
		new ConstProfile(Intl.intl("Constant"), 91, null),
		new DefRampProfile(Intl.intl("Custom"), 91, new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));
	public static final VariantProfile VISCOSITY_PROFILE = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
		new ConstProfile(Intl.intl("Constant"), 41, null),
		new DefRampProfile(Intl.intl("Custom"), 41, new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));
	public static final VariantProfile SPECHEAT_PROFILE = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
		new ConstProfile(Intl.intl("Constant"), 11, null),
		new DefRampProfile(Intl.intl("Custom"), 11, new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));

	/** The properties of a primitive species (each may be left to FDS). */
	public static class PrimitiveParams implements Serializable, Cloneable {
		static final long serialVersionUID = 1L;

		private Variant d_diffusivity = Variant.DEFAULT;
		private Variant d_viscosity = Variant.DEFAULT;
		private Variant d_conductivity = Variant.DEFAULT;
		private Variant d_specHeat = Variant.DEFAULT;
		private Variant d_specHeatLiquid = Variant.DEFAULT;
		private Double d_sigmaLJ, d_epsilonKLJ;
		private boolean d_sigmaLJSet, d_epsilonKLJSet;
		private String d_radCalSurrogate = "";
		private boolean d_aerosol;
		private UnitDouble d_densitySolid = SIUS.newud(1800, 4);
		private UnitDouble d_conductivitySolid = SIUS.newud(0.26, 19);
		private UnitDouble d_meanDiameter = SIUS.newud(1.0, 61);
		private UnitDouble d_refTemp;
		private boolean d_refTempSet;
		private UnitDouble d_refEnthalpy, d_densityLiquid, d_vapTemp, d_meltTemp, d_hoVaporization, d_eoFormation, d_hvRefTemp;

		@Override
		public PrimitiveParams clone() {
			try {
				return (PrimitiveParams)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public Variant getDiffusivity() { return d_diffusivity; }
		public void setDiffusivity(Variant v) { d_diffusivity = v; }
		public Variant getViscosity() { return d_viscosity; }
		public void setViscosity(Variant v) { d_viscosity = v; }
		public Variant getConductivity() { return d_conductivity; }
		public void setConductivity(Variant v) { d_conductivity = v; }
		public Variant getSpecHeat() { return d_specHeat; }
		public void setSpecHeat(Variant v) { d_specHeat = v; }
		public Variant getSpecHeatLiquid() { return d_specHeatLiquid; }
		public void setSpecHeatLiquid(Variant v) { d_specHeatLiquid = v; }

		/** FDS SIGMALJ (Lennard-Jones length). */
		public Double getSigmaLJ() { return d_sigmaLJ; }
		public boolean isSigmaLJSet() { return d_sigmaLJSet; }
		public void setSigmaLJ(Double v, boolean set) { d_sigmaLJ = v; d_sigmaLJSet = set; }
		/** FDS EPSILONKLJ (Lennard-Jones energy / Boltzmann constant). */
		public Double getEpsilonKLJ() { return d_epsilonKLJ; }
		public boolean isEpsilonKLJSet() { return d_epsilonKLJSet; }
		public void setEpsilonKLJ(Double v, boolean set) { d_epsilonKLJ = v; d_epsilonKLJSet = set; }

		/** FDS RADCAL_ID, or "" for none. */
		public String getRadCalSurrogate() { return d_radCalSurrogate; }
		public void setRadCalSurrogate(String s) { d_radCalSurrogate = s == null ? "" : s; }

		/** FDS AEROSOL, with the solid density, conductivity and mean diameter of the particles. */
		public boolean isAerosol() { return d_aerosol; }
		public void setAerosol(boolean b) { d_aerosol = b; }
		public UnitDouble getDensitySolid() { return d_densitySolid; }
		public void setDensitySolid(UnitDouble v) { d_densitySolid = v; }
		public UnitDouble getConductivitySolid() { return d_conductivitySolid; }
		public void setConductivitySolid(UnitDouble v) { d_conductivitySolid = v; }
		public UnitDouble getMeanDiameter() { return d_meanDiameter; }
		public void setMeanDiameter(UnitDouble v) { d_meanDiameter = v; }

		/** FDS REFERENCE_TEMPERATURE. */
		public UnitDouble getRefTemp() { return d_refTemp; }
		public boolean isRefTempSet() { return d_refTempSet; }
		public void setRefTemp(UnitDouble v, boolean set) { d_refTemp = v; d_refTempSet = set; }

		// the values below are unset when null

		/** FDS REFERENCE_ENTHALPY. */
		public Variant getRefEnthalpy() { return d_refEnthalpy == null ? Variant.DEFAULT : Variant.constant(d_refEnthalpy); }
		public boolean isRefEnthalpySet() { return d_refEnthalpy != null; }
		public void setRefEnthalpy(UnitDouble v) { d_refEnthalpy = v; }
		/** FDS DENSITY_LIQUID. */
		public Variant getDensityLiquid() { return d_densityLiquid == null ? Variant.DEFAULT : Variant.constant(d_densityLiquid); }
		public boolean isDensityLiquidSet() { return d_densityLiquid != null; }
		public void setDensityLiquid(UnitDouble v) { d_densityLiquid = v; }
		/** FDS VAPORIZATION_TEMPERATURE. */
		public Variant getVapTemp() { return d_vapTemp == null ? Variant.DEFAULT : Variant.constant(d_vapTemp); }
		public boolean isVapTempSet() { return d_vapTemp != null; }
		public void setVapTemp(UnitDouble v) { d_vapTemp = v; }
		/** FDS MELTING_TEMPERATURE. */
		public Variant getMeltTemp() { return d_meltTemp == null ? Variant.DEFAULT : Variant.constant(d_meltTemp); }
		public boolean isMeltingTempSet() { return d_meltTemp != null; }
		public void setMeltingTemp(UnitDouble v) { d_meltTemp = v; }
		/** FDS HEAT_OF_VAPORIZATION. */
		public Variant getHoVaporization() { return d_hoVaporization == null ? Variant.DEFAULT : Variant.constant(d_hoVaporization); }
		public boolean isHoVaporizationSet() { return d_hoVaporization != null; }
		public void setHoVaporization(UnitDouble v) { d_hoVaporization = v; }
		/** FDS ENTHALPY_OF_FORMATION. */
		public Variant getEoFormation() { return d_eoFormation == null ? Variant.DEFAULT : Variant.constant(d_eoFormation); }
		public boolean isEoFormationSet() { return d_eoFormation != null; }
		public void setEoFormation(UnitDouble v) { d_eoFormation = v; }
		/** FDS H_V_REFERENCE_TEMPERATURE. */
		public Variant getHVRefTemp() { return d_hvRefTemp == null ? Variant.DEFAULT : Variant.constant(d_hvRefTemp); }
		public boolean isHVRefTempSet() { return d_hvRefTemp != null; }
		public void setHVRefTemp(UnitDouble v) { d_hvRefTemp = v; }
	}

	private int d_type;
	private int d_wtType = WT_MOLECULAR_WEIGHT;
	private UnitDouble d_molecularWeight = SIUS.newud(28.0, 17);
	private String d_chemFormula = "";
	private LinkedHashMap<ExSpec, Double> d_composition = new LinkedHashMap<>();
	private Double d_massFrac0 = 0.0;
	private String d_fyi = "";
	private LUMPED_RULE d_lumpedRule = LUMPED_RULE.DEFAULT;
	private PrimitiveParams d_primParams = new PrimitiveParams();
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/** A new species of the given kind. */
	public ExSpec(String name, int type) {
		super(name);
		d_type = type;
	}

	/** A copy of a species (e.g. of a predefined one, to add it to a model). */
	public ExSpec(ExSpec src) {
		super(src.getName());
		d_type = src.d_type;
		d_wtType = src.d_wtType;
		d_molecularWeight = src.d_molecularWeight;
		d_chemFormula = src.d_chemFormula;
		d_composition = new LinkedHashMap<>(src.d_composition);
		d_massFrac0 = src.d_massFrac0;
		d_fyi = src.d_fyi;
		d_lumpedRule = src.d_lumpedRule;
		d_primParams = src.d_primParams.clone();
		d_customFDSProps = src.d_customFDSProps;
	}

	/** A predefined species with its formula and molecular weight (g/mol). */
	ExSpec(String name, String formula, double molecularWeight) {
		this(name, TYPE_PREDEFINED);
		d_chemFormula = formula;
		d_molecularWeight = SIUS.newud(molecularWeight, 17);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_customFDSProps == null) d_customFDSProps = CustomFDSProps.EMPTY;
		if (d_lumpedRule == null) d_lumpedRule = LUMPED_RULE.DEFAULT;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExSpec clone() {
		ExSpec clone = (ExSpec)super.clone();
		clone.d_composition = (LinkedHashMap<ExSpec, Double>)d_composition.clone();
		clone.d_primParams = d_primParams.clone();
		return clone;
	}

	/** Species with the same name and settings are equal (e.g. a model's AIR and the predefined one). */
	@Override
	public boolean equals(Object obj) {
		return obj == this || isEquiv(obj);
	}

	/** Not from the name: a species stays a key of compositions and reactions when it is renamed. */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean isEquiv(Object obj) {
		if (!(obj instanceof ExSpec) || !super.isEquiv(obj)) return false;
		ExSpec s = (ExSpec)obj;
		return s.d_type == d_type && s.d_wtType == d_wtType && s.d_molecularWeight.equals(d_molecularWeight) &&
			s.d_chemFormula.equals(d_chemFormula) && s.d_composition.equals(d_composition) &&
			java.util.Objects.equals(s.d_massFrac0, d_massFrac0) && s.d_lumpedRule == d_lumpedRule &&
			s.d_customFDSProps.equals(d_customFDSProps);
	}

	/** TYPE_PREDEFINED, TYPE_PRIMITIVE, TYPE_LUMPED_MASS or TYPE_LUMPED_VOLUME. */
	public int getType() {
		return d_type;
	}

	public void setType(int type) {
		d_type = type;
		changedEvt();
	}

	/** WT_MOLECULAR_WEIGHT or WT_FORMULA. */
	public int getWtType() {
		return d_wtType;
	}

	public UnitDouble getMolecularWeight() {
		return d_molecularWeight;
	}

	/** Gives the molecular weight (the formula then no longer counts). */
	public void setMolecularWeight(UnitDouble mw) {
		d_molecularWeight = mw;
		d_wtType = WT_MOLECULAR_WEIGHT;
		changedEvt();
	}

	public String getChemFormula() {
		return d_chemFormula;
	}

	/** Gives the formula (the molecular weight then follows from it). */
	public void setChemFormula(String formula) {
		d_chemFormula = formula == null ? "" : formula;
		d_wtType = WT_FORMULA;
		changedEvt();
	}

	/** The parts of a lumped species: each species with its fraction. */
	public Map<ExSpec, Double> getComposition() {
		return d_composition;
	}

	/** Makes the species lumped (TYPE_LUMPED_MASS or TYPE_LUMPED_VOLUME) of the parts. */
	public void setComposition(int type, Map<ExSpec, Double> composition) {
		d_type = type;
		d_composition = new LinkedHashMap<>(composition);
		changedEvt();
	}

	/** The initial mass fraction (FDS MASS_FRACTION_0), or null. */
	public Double getMassFrac0() {
		return d_massFrac0;
	}

	public void setMassFrac0(Double frac) {
		d_massFrac0 = frac;
		changedEvt();
	}

	public String getFYI() {
		return d_fyi;
	}

	public void setFYI(String fyi) {
		d_fyi = fyi == null ? "" : fyi;
		changedEvt();
	}

	public LUMPED_RULE getLumpedComponentOnlyRule() {
		return d_lumpedRule;
	}

	public void setLumpedComponentOnlyRule(LUMPED_RULE rule) {
		d_lumpedRule = rule;
		changedEvt();
	}

	/** The properties of a primitive species (changed in place by the editors). */
	public PrimitiveParams getPrimParams() {
		return d_primParams;
	}

	/** Whether this is the background species of its model. */
	public boolean isBackgroundSpec() {
		return getDomain() != null && getDomain().getExSpecList().getBackgroundSpecies() == this;
	}

	//// custom FDS keywords

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("SPEC");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	//// dependencies: the parts of a lumped species

	@Override
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_composition.keySet());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		eltabex.util.Util.keepIfNullOr(objs, o -> o instanceof ExSpec && o != this);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if (!d_composition.containsKey(old)) return EmptyTask.INSTANCE;
		final Map<ExSpec, Double> oldComp = new LinkedHashMap<>(d_composition);
		final Map<ExSpec, Double> newComp = new LinkedHashMap<>();
		for (Map.Entry<ExSpec, Double> e : oldComp.entrySet()) {
			if (e.getKey() != old) newComp.merge(e.getKey(), e.getValue(), Double::sum);
			else if (replacement != null) newComp.merge((ExSpec)replacement, e.getValue(), Double::sum);
		}
		final int type = d_type;
		return new AUndoableTask() {
			@Override
			public void run() {
				setComposition(type, newComp);
			}

			@Override
			public void undo() {
				setComposition(type, oldComp);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}

}

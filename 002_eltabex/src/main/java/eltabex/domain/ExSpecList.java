package eltabex.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;

import melvotra.util.AUndoableTask;
import melvotra.util.NameGenerator;
import melvotra.util.Task;

/**
 * The gas species (SPEC) of the model, in groups, and the background species (the species the
 * domain is filled with; without one, FDS uses AIR).
 */
public class ExSpecList extends Composite<ExSpec> implements Serializable {
	static final long serialVersionUID = 1L;

	/** The species FDS predefines, with their formulas and molecular weights (g/mol). */
	public enum Predefined {
		/**
		 * AIR has no formula, only its weight.
		 */
		AIR("AIR", "", 28.76),
		ACETONE("ACETONE", "C3H6O", 58.08),
		ACETYLENE("ACETYLENE", "C2H2", 26.04),
		ACROLEIN("ACROLEIN", "C3H4O", 56.06),
		ARGON("ARGON", "Ar", 39.95),
		BENZENE("BENZENE", "C6H6", 78.11),
		BUTANE("BUTANE", "C4H10", 58.12),
		CARBON_DIOXIDE("CARBON DIOXIDE", "CO2", 44.01),
		CARBON_MONOXIDE("CARBON MONOXIDE", "CO", 28.01),
		ETHANE("ETHANE", "C2H6", 30.07),
		ETHANOL("ETHANOL", "C2H6O", 46.07),
		ETHYLENE("ETHYLENE", "C2H4", 28.05),
		FORMALDEHYDE("FORMALDEHYDE", "CH2O", 30.03),
		HELIUM("HELIUM", "He", 4.00),
		HYDROGEN("HYDROGEN", "H2", 2.02),
		HYDROGEN_BROMIDE("HYDROGEN BROMIDE", "HBr", 80.91),
		HYDROGEN_CHLORIDE("HYDROGEN CHLORIDE", "HCl", 36.46),
		HYDROGEN_CYANIDE("HYDROGEN CYANIDE", "HCN", 27.03),
		HYDROGEN_FLUORIDE("HYDROGEN FLUORIDE", "HF", 20.01),
		ISOPROPANOL("ISOPROPANOL", "C3H8O", 60.10),
		METHANE("METHANE", "CH4", 16.04),
		METHANOL("METHANOL", "CH4O", 32.04),
		N_DECANE("N-DECANE", "C10H22", 142.28),
		N_HEPTANE("N-HEPTANE", "C7H16", 100.20),
		N_HEXANE("N-HEXANE", "C6H14", 86.18),
		N_OCTANE("N-OCTANE", "C8H18", 114.23),
		NITRIC_OXIDE("NITRIC OXIDE", "NO", 30.01),
		NITROGEN("NITROGEN", "N2", 28.01),
		NITROGEN_DIOXIDE("NITROGEN DIOXIDE", "NO2", 46.01),
		OXYGEN("OXYGEN", "O2", 32.00),
		PROPANE("PROPANE", "C3H8", 44.10),
		PROPYLENE("PROPYLENE", "C3H6", 42.08),
		SOOT("SOOT", "C", 12.01),
		SULFUR_DIOXIDE("SULFUR DIOXIDE", "SO2", 64.07),
		TOLUENE("TOLUENE", "C7H8", 92.14),
		WATER_VAPOR("WATER VAPOR", "H2O", 18.02);

		/** The species (shared; models add copies of it). */
		public final ExSpec spec;

		/**
		 * Each constant builds its species once and shares it, so models add copies (new
		 * ExSpec(spec)) rather than the instance itself.
		 */
		Predefined(String name, String formula, double molecularWeight) {
			spec = new ExSpec(name, formula, molecularWeight);
		}

		/** The FDS name (SPEC ID). */
		public String getName() {
			return spec.getName();
		}
	}

	/** The species FDS may model radiation by (RADCAL_ID). */
	private static final String[] RADCAL_SURROGATES = { "METHANE", "ETHANE", "ETHYLENE", "PROPANE", "PROPYLENE",
		"N-HEPTANE", "TOLUENE", "METHANOL", "MMA", "CARBON DIOXIDE", "CARBON MONOXIDE", "WATER VAPOR", "SOOT" };

	private ExSpec d_background = null;

	/** The species of a model, with AIR. */
	public ExSpecList() {
		this(Intl.intl("Species"));
		// Only the model's top list starts with AIR. Groups made by the named constructor start
		// empty.
		add(new ExSpec(Predefined.AIR.spec));
	}

	/** A group of species. */
	public ExSpecList(String name) {
		super(name, ExSpec.class);
	}

	/** The background species, or null for AIR. */
	public ExSpec getBackgroundSpecies() {
		return d_background;
	}

	/** The task that makes the species (null: none) the background species. */
	public Task taskSetBackgroundSpecies(ExSpec spec) {
		// The previous background is taken when the task is made, not when it runs.
		final ExSpec old = d_background;
		return new AUndoableTask() {
			@Override
			public void run() {
				setBackground(spec);
			}

			@Override
			public void undo() {
				setBackground(old);
			}
		};
	}

	private void setBackground(ExSpec spec) {
		ExSpec old = d_background;
		d_background = spec;
		// Both the old and the new species fire events, since isBackgroundSpec changes for each.
		changedEvt();
		if (old != null) old.changedEvt();
		if (spec != null) spec.changedEvt();
	}

	/** The species with an initial mass fraction (other than FDS's default 0). */
	public List<ExSpec> getInitialFractions() {
		List<ExSpec> result = new ArrayList<>();
		for (ExSpec spec : flatten())
			if (spec.getMassFrac0() != null && spec.getMassFrac0() != 0.0) result.add(spec);
		return result;
	}

	/** The names of the predefined species the model does not hold yet. */
	public List<String> getPredefinedSpeciesNamesFree() {
		List<String> result = new ArrayList<>();
		for (Predefined p : Predefined.values())
			if (get(p.getName()) == null) result.add(p.getName());
		return result;
	}

	/** The predefined species of the FDS name, or null. */
	public static ExSpec getPredefinedSpecies(String name) {
		for (Predefined p : Predefined.values())
			if (p.getName().equals(name)) return p.spec;
		return null;
	}

	public static boolean isPredefinedSpecies(String name) {
		return getPredefinedSpecies(name) != null;
	}

	public static List<String> getRadCalSurrogates() {
		// The list is a fixed-size view over the static array. add and remove throw, and set would
		// change the array for every caller.
		return Arrays.asList(RADCAL_SURROGATES);
	}

	/** The fuel of new reactions: PROPANE; a copy of it when asked (to add to a model). */
	public static ExSpec getDefaultFuel(boolean copy) {
		return copy ? new ExSpec(Predefined.PROPANE.spec) : Predefined.PROPANE.spec;
	}

	/**
	 * The default fuel of a model: its PROPANE species, else a new one (named by the names
	 * generator), added to the model when asked.
	 */
	public static ExSpec getDefaultFuel(ExSpecList list, NameGenerator names, boolean add) {
		ExSpec fuel = list.get(Predefined.PROPANE.getName());
		// An existing PROPANE is returned as it is, whatever its settings.
		if (fuel != null) return fuel;
		fuel = new ExSpec(Predefined.PROPANE.spec);
		// The generator may rename the copy. With add false, the copy is returned without being
		// put in the list.
		fuel.setName(names.generateValidName(fuel.getName()));
		if (add) list.add(fuel);
		return fuel;
	}
}

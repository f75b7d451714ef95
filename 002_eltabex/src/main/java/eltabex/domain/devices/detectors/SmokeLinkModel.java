package eltabex.domain.devices.detectors;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;
import eltabex.unitsystem.SIUS;
import eltabex.geom.Geometry;

import melvotra.units.UnitDouble;

/**
 * The model of a smoke detector (FDS PROP with QUANTITY='CHAMBER OBSCURATION'): the obscuration
 * it activates at, the smoke species it responds to, and how smoke enters the chamber (the
 * Heskestad characteristic length or the Cleary parameters).
 */
public class SmokeLinkModel extends NamedPyroObject implements ICustomFDSPropsContainer {
	static final long serialVersionUID = 1L;

	/** How smoke enters the sensing chamber. */
	public interface ISpec extends Serializable {
	}

	/** One characteristic length (FDS LENGTH). */
	public static class Heskestad implements ISpec {
		static final long serialVersionUID = 1L;

		public final UnitDouble d_length;

		/** The FDS default length, 1.8 m. */
		public Heskestad() {
			// The default length is 1.8 in Geometry.LU.
			this(new UnitDouble(1.8, Geometry.LU));
		}

		public Heskestad(UnitDouble length) {
			d_length = length;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares by value, so separate specs with the same length are equal.
			return obj instanceof Heskestad && ((Heskestad)obj).d_length.equals(d_length);
		}

		@Override
		public int hashCode() {
			return d_length.hashCode();
		}
	}

	/** The four Cleary parameters (FDS ALPHA_C, BETA_C, ALPHA_E, BETA_E). */
	public static class Cleary implements ISpec {
		static final long serialVersionUID = 1L;

		/**
		 * Boxed Doubles, so any parameter may be null; equals and hashCode use Objects to allow
		 * that.
		 */
		public final Double d_cAlpha, d_cBeta, d_eAlpha, d_eBeta;

		/** The FDS defaults of an ionization detector. */
		public Cleary() {
			this(2.5, -0.7, 2.1, -0.8);
		}

		public Cleary(Double cAlpha, Double cBeta, Double eAlpha, Double eBeta) {
			d_cAlpha = cAlpha;
			d_cBeta = cBeta;
			d_eAlpha = eAlpha;
			d_eBeta = eBeta;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Cleary)) return false;
			Cleary c = (Cleary)obj;
			return Objects.equals(c.d_cAlpha, d_cAlpha) && Objects.equals(c.d_cBeta, d_cBeta) &&
				Objects.equals(c.d_eAlpha, d_eAlpha) && Objects.equals(c.d_eBeta, d_eBeta);
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_cAlpha, d_cBeta, d_eAlpha, d_eBeta);
		}
	}

	private UnitDouble d_activationObscuration = SIUS.newud(3.24, 31);
	/**
	 * Null picks the reaction's soot, so it is a valid setting, not a missing one.
	 */
	private ExSpec d_smokeSpecies = null;
	private ISpec d_spec = new Heskestad();
	private String d_fyi = "";
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	public SmokeLinkModel(String name) {
		super(name);
	}

	public SmokeLinkModel(String name, UnitDouble activationObscuration, ExSpec smokeSpecies, ISpec spec) {
		super(name);
		// A null argument keeps the default here, while setActivationObscuration and setSpec store
		// null as given.
		if (activationObscuration != null)
			d_activationObscuration = activationObscuration;
		// Stored as given, since null means the reaction's soot.
		d_smokeSpecies = smokeSpecies;
		if (spec != null)
			d_spec = spec;
	}

	/** FDS ACTIVATION_OBSCURATION. */
	public UnitDouble getActivationObscuration() { return d_activationObscuration; }
	public void setActivationObscuration(UnitDouble obs) { d_activationObscuration = obs; changedEvt(); }
	/** The smoke species (SMOKE_SPECIES), or null for the reaction's soot. */
	public ExSpec getSmokeSpecies() { return d_smokeSpecies; }
	public void setSmokeSpecies(ExSpec spec) { d_smokeSpecies = spec; changedEvt(); }
	public ISpec getSpec() { return d_spec; }
	public void setSpec(ISpec spec) { d_spec = spec; changedEvt(); }
	public String getFYI() { return d_fyi; }
	/**
	 * A null from the caller is stored as the empty string.
	 */
	public void setFYI(String fyi) { d_fyi = fyi == null ? "" : fyi; changedEvt(); }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("PROP");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		// One set of custom props serves every record type, since PROP is the only type listed.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}
}

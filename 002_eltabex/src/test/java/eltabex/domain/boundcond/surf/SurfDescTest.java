/*
 * Checks the surface description classes by building them through factory methods and default
 * constructors and reading their d_ fields directly, which the shared package allows. copy writes
 * an object to an in-memory Java object stream and reads it back, the way a saved model would be
 * loaded. Shared constants are compared with assertSame after copying, while plain values are
 * compared with assertEquals.
 */
package eltabex.domain.boundcond.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

/**
 * The surface descriptions the surface editor loads and saves: each thermal condition keeps only
 * the values of its kind, new descriptions start from the FDS defaults, and the shared constants
 * (slip conditions, default geometry, archive-free singletons) stay identical after saving.
 */
class SurfDescTest {
	/**
	 * The unchecked cast trusts the caller's type; a wrong type fails with ClassCastException
	 * where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T copy(T obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	@Test
	void thermalConditionsKeepTheValuesOfTheirKind() {
		UnitDouble t = new UnitDouble(300.0, SI.CELSIUS);
		// The arguments t, null, 0.8, null and true are traced below into the temperature,
		// emissivity, net heat flux and d_logarithmic fields.
		TempRegulation fixed = TempRegulation.newFixedTempTR(t, null, 0.8, null, true);
		assertTrue(fixed.isFixedTempTR());
		assertFalse(fixed.isNetHeatFluxTR());
		assertEquals(t, fixed.d_thermalBCs.d_temp);
		assertEquals(0.8, fixed.d_thermalBCs.d_emissivity);
		assertNull(fixed.d_thermalBCs.d_netHeatFlux);
		assertTrue(fixed.d_logarithmic);

		// The adiabatic default carries no emissivity.
		TempRegulation adiabatic = TempRegulation.defaultAdiabaticTR();
		assertTrue(adiabatic.isAdiabaticTR());
		assertNull(adiabatic.d_thermalBCs.d_emissivity);

		// The gross-flux default fixes both a convective heat flux and a temperature.
		TempRegulation gross = TempRegulation.defaultFixedHeatFluxTR();
		assertTrue(gross.isGrossFluxTR());
		assertNotNull(gross.d_thermalBCs.d_convHeatFlux);
		assertNotNull(gross.d_thermalBCs.d_temp);
	}

	@Test
	void newDescriptionsStartFromTheDefaults() {
		LayeredSurfDesc layered = new LayeredSurfDesc();
		assertNotNull(layered.d_surfComp);
		assertNotNull(layered.d_surfComp.d_backing);
		// assertSame: every new layered description shares the one DEFAULT geometry instead of
		// holding its own copy.
		assertSame(IGeometry.DEFAULT, layered.d_geometry);
		assertTrue(layered.d_iReac instanceof Fuel.MaterialReac);
		assertFalse(layered.d_burnAway);

		// the air flow panel reads the tangential defaults through a VolumeFlux
		AirFlow af = new AirFlow();
		assertTrue(af.d_rate instanceof AirFlow.VolumeFlux);
		assertNotNull(af.d_rate.tanVelU);
		assertNotNull(af.d_rate.func);
		assertTrue(af.d_profile instanceof AirFlow.TopHatProf);

		HeatRelease hr = new HeatRelease();
		assertTrue(hr.d_type instanceof HeatRelease.HRRType);
		assertNotNull(hr.d_extingCoeff);

		ParticleInjection pi = new ParticleInjection();
		assertNull(pi.getParticle());
		// One particle per cell is the starting count, while the particle itself is left unset
		// (null).
		assertEquals(1, pi.d_numPartsPerCell);
		assertNotNull(pi.getMassFlux());

		// A new leak description starts with exactly two zones.
		assertEquals(2, new LeakSurfDesc().d_leak.getZones().length);
	}

	@Test
	void sharedConstantsSurviveSaving() throws Exception {
		// After copying, the slip constants must still be the very same instances, so identity
		// checks elsewhere keep working.
		assertSame(ISlip.FREE_SLIP, copy(ISlip.FREE_SLIP));
		assertSame(ISlip.NO_SLIP, copy(ISlip.NO_SLIP));
		assertSame(IGeometry.DEFAULT, copy(IGeometry.DEFAULT));
		// A rough slip (0.001 m) is a plain value, so only equality is expected after copying, not
		// identity.
		ISlip rough = new ISlip.RoughSlip(new UnitDouble(0.001, SI.METER));
		assertEquals(rough, copy(rough));
		SurfDescStatic.Adiabatic ad = new SurfDescStatic.Adiabatic(ISlip.NO_SLIP);
		SurfDescStatic.Adiabatic adCopy = copy(ad);
		assertEquals(ad, adCopy);
		// The NO_SLIP held inside a copied Adiabatic must also come back as the shared constant.
		assertSame(ISlip.NO_SLIP, adCopy.slip);

		// A copied burner must still report its heat release as HRR.
		BurnerSurfDesc burner = copy(new BurnerSurfDesc());
		assertTrue(burner.d_heatRelease.isHRR());
	}
}

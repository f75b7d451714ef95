/*
 * Holds a named, localized composite of sprinkler link models and can fill it with four generic
 * defaults. Each default pairs a localized name with two numbers: the first becomes a UnitDouble
 * in the unit system's RTI unit, the second one in degrees Celsius.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel> implements Serializable 
{
	static final long serialVersionUID = 1;

	public SprinklerLinkModelMgr() { this(Intl.intl("Sprinkler Links")); }
	public SprinklerLinkModelMgr(String name) { super(name, SprinklerLinkModel.class); }

	public void addDefaults() {
		final List<Pair<String,Double[]>> defaults = Arrays.asList(
			new Pair<>(Intl.intl("Generic Commercial Link"),  new Double[]{100., 68.33}),
			new Pair<>(Intl.intl("Generic Industrial Link"),  new Double[]{100., 93.33}),
			new Pair<>(Intl.intl("Generic Residential Link"), new Double[]{ 50., 68.33}),
			new Pair<>(Intl.intl("Generic Storage Link"),     new Double[]{ 50., 93.33})
		);
		// Each pair becomes one SprinklerLinkModel added through addDefault, in list order.
		defaults.forEach((p)->addDefault(new SprinklerLinkModel(p.v1,
			new UnitDouble(p.v2[0], SIUS.getInstance().getRtiUnit()),
			new UnitDouble(p.v2[1], SI.CELSIUS))));
	}
}

/*
 * Provides two shared toggle actions, one for each unit system. Each action starts selected when
 * the application's current unit system is its own. When triggered, it makes its system current
 * and announces the change through the mediator's events.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.BooleanAction;

/**
 * Causes EltaBex to go from displaying SI units to non-SI units or
 * vice versa.
 */
public class UnitsAction extends BooleanAction
{
	private static final long serialVersionUID = 4087419751549900242L;

	private static final Icon ICON_EN =
		PyroGuiUtil.loadEltaBexIcon("en16.png");
	
	private static final Icon ICON_SI =
		PyroGuiUtil.loadEltaBexIcon("si16.png");
	
	public static final UnitsAction SI_ACTION =
		new UnitsAction(SIUS.getInstance(), ICON_SI, Intl.intl("Show values in SI units"));
	
	public static final UnitsAction NON_SI_UNITS_ACTION =
		new UnitsAction(EnglishUS.getInstance(), ICON_EN, Intl.intl("Show values in English units"));
	
	private final UnitSystem d_unitSys;
	
	private UnitsAction(UnitSystem unitSystem, Icon icon, String shortDescription)
	{
		// The initial selected state is an identity comparison made once, and because both actions
		// are built in static fields, EltaBex.getApp() must already return the application when
		// this class loads.
		super(unitSystem.getSystemName(), EltaBex.getApp().getUnitSystem() == unitSystem, icon);
		
		putValue(Action.SHORT_DESCRIPTION, shortDescription);

		d_unitSys = unitSystem;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		EltaBex pySim = EltaBex.getApp();

		pySim.setUnitSystem(d_unitSys);		
		// The unit system is set before the event fires, so listeners that react to
		// EVT_UNITSYSTEM_CHANGED read the new system.
		pySim.getMediator().getEvents().changed(pySim.getMediator(), PyroMod.EVT_UNITSYSTEM_CHANGED);
	}
	
	public UnitSystem getUnitSystem() {
		return d_unitSys;
	}
}

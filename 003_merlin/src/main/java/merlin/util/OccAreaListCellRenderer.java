/*
 * Renders occupancy areas as text in Swing lists. One nested renderer shows only the area's name.
 * The other appends a figure built by getOccAreaString using the application's current unit
 * system. Both cast the list value to IOccArea and pass the resulting string to
 * DefaultListCellRenderer.
 */
package merlin.util;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * ListCellRenderers for occupancy areas.
 *
 */
public class OccAreaListCellRenderer extends DefaultListCellRenderer
{
	public static class RendNoPreview extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final IOccArea oArea = (IOccArea) value;
			return super.getListCellRendererComponent(list, oArea.getName(), index, isSelected, cellHasFocus);
		}
	}

	public static class RendWithPreview extends DefaultListCellRenderer
	{
		private MerlinApp d_app;

		public RendWithPreview(final MerlinApp app)
		{
			d_app = app;
		}

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			final IOccArea oArea = (IOccArea) value;
			//use merlin's UnitSystem
			final UnitSystem uSys = d_app.getUnitSystem();
			final String str = getOccAreaString(oArea, uSys);

			return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
		}
	}

	public static String getOccAreaString(final IOccArea oArea, final UnitSystem uSys)
	{
      String str = "";
      // A null area gives an empty string.
      if (oArea != null) {
        str = oArea.getName();
        // convert from OccArea's unit system to active merlin unit system
        final UnitDouble area = oArea.getArea();
        final Unit merArea = uSys.getUnit(4); // area unit type
        final double areaCurr = area.getValue(merArea);
        // The displayed number is areaCurr itself; only the unit label shown next to it comes from
        // getOccDensity.
        final UnitDouble dens = new UnitDouble(areaCurr, uSys.getOccDensity());
        // "0.0#" keeps one or two decimals; for example, 3 prints as "3.0" and 2.678 as "2.68".
        final NumberFormat fmt = new DecimalFormat("0.0#");
        str = oArea.getName();
        // An infinite converted area leaves just the name, with no figure after it.
        if (!Double.isInfinite(areaCurr)) // need sensible math
        {
          str += " - " + fmt.format(dens.getValueNoUnit()) + " " + dens.getUnit().toString();
        }
      }
		return str;
	}
}

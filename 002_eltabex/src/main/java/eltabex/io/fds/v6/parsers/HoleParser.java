/*
 * Turns each HOLE record into a Hole with an axis-aligned box taken from XB. It sets the hole's
 * color or hides it, its evacuation setting, a DEVC_ID/CTRL_ID input through the shared
 * PinConnParser, and custom properties. It then adds every MULT_ID copy as a group.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.util.Pair;

public class HoleParser extends AFDSObjParser
{
	public HoleParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
	{
		super(parsingInfo);
		d_pinConns = pinConns;
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("HOLE");
	}

	@Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// ID
		String name = generateName(rec, "ID", Intl.intl("Hole"));

		// XB
		AABoxGeom geom = parseXBGeom(rec, "HOLE", "XB", true);
		Hole hole = new Hole(name, GeomNodeUtil.newNode(geom));

		// COLOR
		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// This is an identity comparison with INVISIBLE_COLOR. On a match the hole is hidden and
		// its colors are cleared instead of being set to that marker.
		if (color == INVISIBLE_COLOR)
		{
			hole.setVisible(false);
			hole.setColors((Color) null);
		}
		else
			hole.setColors(color);

		// EVACUATION
		hole.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

		// INSERT PIN
		markSingleInputForRetrieval(rec, hole, d_pinConns, "DEVC_ID", "CTRL_ID");

		// CUSTOM_FDS_PROPS
		parseCustomFDSProps(hole, rec);

		// Handle multiplication...
		Pair<String,List<Hole>> holes = applyMult(rec, "MULT_ID", hole);
		// All copies from MULT_ID are added under the group name applyMult returns.
		addObjects(holes.v1, holes.v2);

		return true;
	}

	/**
	 * Shared with other parsers; it receives the hole's DEVC_ID or CTRL_ID input.
	 */
	private final PinConnParser d_pinConns;
}

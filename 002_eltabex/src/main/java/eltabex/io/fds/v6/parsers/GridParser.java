/*
 * Collects MESH records and TRNX/TRNY/TRNZ coordinate-transform records while parsing, but builds
 * Grid objects only in done(), after every record has been seen. processMeshRec stores each mesh
 * as a TempGridInfo in d_gridInfos. processTRN files each transform card by mesh index and axis,
 * by ID and axis when it has an ID, or in a global list when MESH_NUMBER is 0. done() first copies
 * the global cards onto every mesh axis that has no TRN ID. createGrids then resolves each mesh's
 * cards, computes uniform or piecewise-linear cell widths, expands MULT_ID, and adds the grids to
 * the grid manager.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

/**
 * GridParser is responsible for parsing MESH, TRNX, TRNY and TRNZ records.
 */
public class GridParser extends AFDS6Parser
{
	public GridParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("MESH");
		types.add("TRNX");
		types.add("TRNY");
		types.add("TRNZ");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String,String> unsupportedFields)
	{
		unsupportedFields.put("LEVEL", "UNSUPPORTED");
		unsupportedFields.put("MPI_PROCESS", "UNSUPPORTED");
		unsupportedFields.put("SYNCHRONIZE", "FDS Version 6.3");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// Axis numbers 0, 1 and 2 stand for x, y and z throughout the transform maps and arrays.
		if (rec.getType().equals("MESH")) return processMeshRec(rec);
		else if (rec.getType().equals("TRNX")) return processTRN(rec, 0);
		else if (rec.getType().equals("TRNY")) return processTRN(rec, 1);
		else if (rec.getType().equals("TRNZ")) return processTRN(rec, 2);

		assert(false);
		return false;
	}
	private boolean processMeshRec(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// Check for unsupported records
		boolean cylindrical = (Boolean) rec.get("CYLINDRICAL", true);
		if (cylindrical) {
			addWarning(rec,
					Intl.intl("EltaBex does not currently support cylindrical grids."),
					Intl.intl("Adding record to \"Additional Records\" section."));
			// Returning false leaves the record unprocessed; the warning says it goes to the
			// additional records section.
			return false;
		}

		// Store the grid for later processing...
		TempGridInfo gi = new TempGridInfo(rec);

		// Grid name
		String name = parseName(rec, "ID", Grid.class);
		// A null or empty name keeps the default name set by TempGridInfo.
		if(name != null && !name.equals(""))
			gi.d_gridName = name;

		// Grid comment
		gi.d_fyi = rec.getString("FYI", false);

		// RGB / COLOR
		gi.d_color = parseColor(rec, "RGB", "COLOR", null, false);

		// XB
		UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
		gi.d_min = xb[0];
		gi.d_max = xb[1];

		// IJK
		FDSArray<Integer> ijk = rec.getArray("IJK", true);
		// The IJK cell counts per axis become the division counts for both uniform and transformed
		// grids.
		gi.d_div = new int[] {ijk.get(0), ijk.get(1), ijk.get(2)};

		// EVACUATION
		gi.d_evacuation = rec.getBoolean("EVACUATION");

		// EVAC_HUMANS
		gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");

		// EVAC_Z_OFFSET
		gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");

		// TRNX/TRNY/TRNZ_ID
		gi.d_trnId[0] = rec.getString("TRNX_ID", false);
		gi.d_trnId[1] = rec.getString("TRNY_ID", false);
		gi.d_trnId[2] = rec.getString("TRNZ_ID", false);

		// CUSTOM_FDS_PROPS
		parseCustomFDSProps(gi, rec);

		// The grid's position in d_gridInfos is its 0-based mesh index, which processTRN and
		// getTRN use as a key.
		d_gridInfos.add(gi);

		return true;
	}
	private boolean processTRN(FDSParseRecord rec, int trnix) throws FDSRecordFormatException
	{
		// IDERIV
		if(rec.contains("IDERIV") && rec.getInteger("IDERIV") != 0)
		{
			addWarning(rec,
					Intl.intl("EltaBex does not currently support transform records with IDERIV > 0."),
					Intl.intl("Transform record dropped."));
			// Returning true consumes the record, so a card with a nonzero IDERIV is dropped and
			// never reaches the transform lists.
			return true;
		}

		TRNCard trn = new TRNCard(rec);

		// MESH_NUMBER -or- list position
		int gix;
		// MESH_NUMBER is 1-based, so 0 becomes TRANSFORM_ALL. Without it, the index equals the
		// count of meshes read so far, which targets the next MESH record. For example, after two
		// MESH records the card goes to index 2, the third mesh.
		if(rec.contains("MESH_NUMBER"))
			gix = rec.getInteger("MESH_NUMBER") - 1;
		else
			gix = d_gridInfos.size();

		// IDERIV
		trn.d_ideriv = rec.contains("IDERIV") ?rec.getInteger("IDERIV",false) : 0;

		// CC (Computational Coordinates) / PC (Physical Coordinates)
		if(!rec.contains("CC") || !rec.contains("PC"))
			throw new FDSRecordFormatException(rec,
					String.format(Intl.intl("Each Mesh transformation must specify %1$s and %2$s."), "CC", "PC"));

		trn.cc = (UnitDouble) rec.get("CC", false);
		trn.pc = (UnitDouble) rec.get("PC", false);

		Pair<Integer,Integer> key = new Pair<>(gix, trnix);
		List<TRNCard> ti = d_xformInfos.get(key);
		if(ti == null) {
			// No per-mesh list is ever stored under TRANSFORM_ALL, so every card with MESH_NUMBER
			// 0 goes to the global list for its axis.
			if(gix == TRANSFORM_ALL)
				ti = d_globalxforms.trn[trnix]; // Add to the global list ...
			else {
				ti = new ArrayList<>();
				d_xformInfos.put(key, ti);
			}
		}
		ti.add(trn);

		String id = rec.getString("ID", false);
		if(id != null) {
			// A card with an ID is kept in both maps: under its mesh index here, and under (ID,
			// axis) for meshes that name it through TRNX_ID, TRNY_ID or TRNZ_ID.
			ti = d_idXformInfos.computeIfAbsent(new Pair<>(id,trnix), i -> new ArrayList<>());
			ti.add(trn);
		}

		return true;
	}
	@Override
	public void done() throws FDSRecordFormatException
	{
		// Global cards have to be merged into the per-mesh lists before createGrids reads them.
		collectGlobalXforms();
		createGrids();
	}
	private void collectGlobalXforms() {
		if(!d_globalxforms.containsEntries())
			return;

		for(int m = 0; m < d_gridInfos.size(); m++) {
			TempGridInfo tgi = d_gridInfos.get(m);

			for(int i = 0; i < 3; i++) {
				// An axis that names a transform by ID uses only those cards, so no global cards
				// are added to it.
				if(tgi.d_trnId[i] != null)
					continue;

				List<TRNCard> ti = d_xformInfos.computeIfAbsent(new Pair<>(m, i), key -> new ArrayList<>());
				ti.addAll(d_globalxforms.trn[i]);
			}
		}
	}
	/**
	 * Returns the cards for one mesh axis. A TRN ID takes precedence over cards filed by index,
	 * and an unknown ID raises an error tied to the MESH record.
	 */
	private List<TRNCard> getTRN(int gix, int trnix) throws FDSRecordFormatException {
		TempGridInfo gi = d_gridInfos.get(gix);
		String trnid = gi.d_trnId[trnix];
		if(trnid == null || trnid.isEmpty())
			return d_xformInfos.getOrDefault(new Pair<>(gix, trnix), Collections.emptyList());

		List<TRNCard> cards = d_idXformInfos.get(new Pair<>(trnid, trnix));
		if(cards == null)
			throw new FDSRecordFormatException(gi.rec, String.format(Intl.intl("Could not find %s."), trnid));

		return cards;
	}
	private void createGrids() throws FDSRecordFormatException
	{
		GridList gridlist = getContainer().getGridManager();

		// Create grids...
		for(int gix = 0; gix < d_gridInfos.size(); gix++) {
			TempGridInfo gi = d_gridInfos.get(gix);

			@SuppressWarnings("unchecked")
			List<TRNCard>[] trn = new List[] {getTRN(gix, 0), getTRN(gix, 1), getTRN(gix, 2)};

			Grid grid;
			// Only when all three axes have no cards does the grid use plain IJK division counts.
			// Otherwise each axis with cards is transformed and the rest are divided evenly.
			if(Stream.of(trn).allMatch(List::isEmpty)) // No transforms ...
				grid = new Grid(gi.d_gridName,
						gi.d_min,
						gi.d_max,
						gi.d_div[0], gi.d_div[1], gi.d_div[2]);
			else // Transform cell widths
				grid = createTransformedGrid(gi, trn);

			grid.setFYI(gi.d_fyi);
			grid.setColor(gi.d_color);
			grid.setCustomFDSProps(gi.d_CustomFDSProps);

			// Evac variables
			if(gi.d_evacuation != null)
				grid.setEvacuation(gi.d_evacuation);
			if(gi.d_evacHumans != null)
				grid.setEvacHumans(gi.d_evacHumans);
			if(gi.d_evacZOffset != null)
				grid.setEvacZOffset(gi.d_evacZOffset);

			Pair<String,List<Grid>> toAdd = applyMult(gi.rec, "MULT_ID", grid);
			if(!toAdd.v2.isEmpty())
			{
				for(Grid g : toAdd.v2) {
					autoRename(g);
					flagObjectAdded(g);
				}

				// applyMult may return no copies, which adds nothing. One copy is added directly;
				// several are grouped in a sub-list named by applyMult's first value.
				if(toAdd.v2.size() == 1)
					gridlist.add(toAdd.v2.get(0)); // Add grid directly to the Grid section
				else {
					// There was more than 1, so add them to the grid list
					GridList sublist = new GridList(toAdd.v1);
					sublist.addAll(toAdd.v2);
					gridlist.add(sublist);
				}
			}
		}
	}
	private Grid createTransformedGrid(TempGridInfo gi, List<TRNCard>... trn) throws FDSRecordFormatException {
		UnitDouble[][] divs = new UnitDouble[3][];

		UnitDouble[] mins = {gi.d_min.xu(), gi.d_min.yu(), gi.d_min.zu()};
		UnitDouble[] maxes = {gi.d_max.xu(), gi.d_max.yu(), gi.d_max.zu()};

		for (int m = 0; m < 3; m++) {
			if (!trn[m].isEmpty()) // Apply transform
				divs[m] = applyTransform(trn[m], gi.d_div[m], mins[m], maxes[m]);
			else // Create default grid...
				divs[m] = Grid.makeUniformDivisions(gi.d_div[m], mins[m], maxes[m]);
		}

		return new Grid(gi.d_gridName,
				gi.d_min, gi.d_max,
				divs[0], divs[1], divs[2]);
	}
	/**
	 * Turns the ordered CC/PC points into numDiv cell widths in meters. Between points, round((cc
	 * - oldCC) * numDiv / (max - min)) cells share the physical span (pc - oldPC). The leftover
	 * cells span from the last PC to max. For example, with min 0, max 10, numDiv 10 and one card
	 * CC=5, PC=2, this gives 5 cells of 0.4 and 5 cells of 1.6, which total 10.
	 */
	private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv, UnitDouble minu, UnitDouble maxu) throws FDSRecordFormatException {
		final Unit lu = SI.METER;

		UnitDouble lastcc = null, lastpc = null;
		for(TRNCard tc : xforms) {
			if(tc.d_ideriv != 0) {
				addWarning(tc.d_rec,
						Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
						Intl.intl("Treating transformation as a piece-wise linear coordinate."));
			}

			// Every CC and PC must lie inside the mesh bounds on this axis. Bounds equal to min or
			// max are allowed.
			if(tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0 || tc.pc.compareTo(minu) < 0 || tc.pc.compareTo(maxu) > 0)
				throw new FDSRecordFormatException(tc.d_rec, String.format(Intl.intl("%1$s and %2$s must be between %3$g and %4$g inclusive."),
						"CC", "PC", minu.getValue(lu), maxu.getValue(lu)));

			// CC and PC must both be strictly increasing
			if(lastcc != null && tc.cc.compareTo(lastcc) <= 0 || lastpc != null && tc.pc.compareTo(lastpc) <= 0)
				throw new FDSRecordFormatException(tc.d_rec, String.format(Intl.intl("%1$s and %2$s must be specified in increasing order."), "CC", "PC"));
			lastcc = tc.cc;
			lastpc = tc.pc;
		}

		UnitDouble[] divs = new UnitDouble[numDiv];

		int numOldCells = 0;

		final double min = minu.getValue(lu);
		final double max = maxu.getValue(lu);

		double oldPC = min, oldCC = min;

		// Cells per meter in computational coordinates; used to map each CC step to a whole number
		// of cells.
		final double factor = numDiv / (max - min);
		for(TRNCard xform : xforms) {
			final double cc = xform.cc.getValue(lu);
			final double pc = xform.pc.getValue(lu);

			int numCells = (int) Math.round((cc - oldCC) * factor);

			double cellWid = (pc - oldPC) / numCells;
			Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));

			oldPC = pc;
			oldCC = cc;
			numOldCells += numCells;
		}

		int numCells = (numDiv - numOldCells);

		double cellWid = (max - oldPC) / numCells;
		Arrays.fill(divs, numOldCells, numOldCells + numCells, new UnitDouble(cellWid, lu));

		return divs;
	}

	/**
	 * Equal to a MESH_NUMBER of 0 after the 1-based to 0-based shift.
	 */
	private static final int TRANSFORM_ALL = -1;
	private final List<TempGridInfo> d_gridInfos = new ArrayList<>();
	/**
	 * Transform cards keyed by (0-based mesh index, axis), filled by processTRN and by
	 * collectGlobalXforms.
	 */
	private final Map<Pair<Integer,Integer>, List<TRNCard>> d_xformInfos = new HashMap<>();

	// Transforms referenced by ID, keyed by (ID, axis)
	private final Map<Pair<String,Integer>, List<TRNCard>> d_idXformInfos = new HashMap<>();

	// Transforms applied to every mesh that has no TRN ID of its own on that axis
	private final TransformInfo d_globalxforms = new TransformInfo();

	/**
	 * Holds one card list per axis. containsEntries reports whether any of the three lists is
	 * non-empty.
	 */
	private static class TransformInfo {
		public final String id;
		public final List<TRNCard>[] trn;

		public TransformInfo() {
			this(null);
		}
		public TransformInfo(String id) {
			this.id = id;
			trn = new ArrayList[3];
			trn[0] = new ArrayList<>();
			trn[1] = new ArrayList<>();
			trn[2] = new ArrayList<>();
		}

		public boolean containsEntries() {
			for(List<TRNCard> infos : trn) if(!infos.isEmpty())
				return true;
			return false;
		}
	}
	/**
	 * Keeps the source record so that later validation in applyTransform can report errors against
	 * the TRN line.
	 */
	private static class TRNCard {
		public final FDSParseRecord d_rec;
		public int d_ideriv;
		public UnitDouble cc, pc;

		public TRNCard(FDSParseRecord rec) {
			d_rec = rec;
		}
	}
	/**
	 * Holds one MESH record's values until done() can build the Grid. It implements
	 * ICustomFDSPropsContainer so custom properties can be parsed before the Grid exists. A single
	 * props value is stored whatever the record type.
	 */
	private static class TempGridInfo implements ICustomFDSPropsContainer
	{
		public final FDSParseRecord rec;
		public String d_gridName;
		public String d_fyi;
		public Boolean d_sync;
		public Color d_color;
		public UnitPoint3D d_min, d_max;
		public int[] d_div;
		public Boolean d_evacuation;
		public Boolean d_evacHumans;
		public UnitDouble d_evacZOffset;
		public String[] d_trnId = new String[3];
		public CustomFDSProps d_CustomFDSProps;

		public TempGridInfo(FDSParseRecord rec)
		{
			this.rec = rec;
			d_gridName = s_defGridName;
			d_CustomFDSProps = CustomFDSProps.EMPTY;
		}

		@Override
		public void getCustomFDSTypes(Collection<String> recTypes)
		{
			recTypes.add("MESH");
		}

		@Override
		public void setCustomFDSProps(String recType, CustomFDSProps props)
		{
			d_CustomFDSProps = props;
		}

		@Override
		public CustomFDSProps getCustomFDSProps(String recType)
		{
			return d_CustomFDSProps;
		}
	}

	private static final String s_defGridName = "Mesh";
}

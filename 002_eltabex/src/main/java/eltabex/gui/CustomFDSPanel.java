/*
 * Lets the user edit, in a table, the per-record-type custom FDS key/value properties of one or
 * several containers at once, plus an optional force-write checkbox. load merges every container's
 * properties with mergeProps, rebuilds the table and option panels with initGui, then appends one
 * row per property. Values that differ between containers, or are missing from some, show as the
 * shared MULTIPLE marker. save reads the rows back into a type-to-key-to-value map and writes it
 * to each container, keeping each container's own value wherever the table still holds MULTIPLE.
 * MULTIPLE is compared by reference everywhere, so only this panel's own instance counts as the
 * marker.
 */
package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import eltabex.Intl;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.BitOptions;

public class CustomFDSPanel extends guiPanel implements Modifiable {

	private static final long serialVersionUID = 967771464268406086L;

	private final String MULTIPLE = Intl.intl("<multiple>");
	private final BitOptions d_options;
	private guiTable d_table;

	private guiCheckBox d_forceWrite;

	private String d_implicitRecordType;

	/** Forces the FDS record, if any, to be written to the output. */
	public static final int FORCE_WRITE = 1 << 0;
	/** Displays a title listing the record types. */
	public static final int DISPLAY_TITLE = 1 << 1;
	/** Adds an inset border around the components. */
	public static final int INSET_BORDER = 1 << 2;

	/**
	 * Option panels keyed by their option bit. initGui clears and refills this map, so it holds
	 * only the panels of the latest rebuild.
	 */
	private Map<Integer, AAdvancedObjPanel> d_advancedProps;

	/**
	 * Record types shown by the current table, as last set by load or setTypes.
	 */
	private Set<String> d_loadedTypes;

	@SuppressWarnings("unchecked")
	public CustomFDSPanel(int options) {
		d_loadedTypes = Collections.emptySet();
		d_advancedProps = new LinkedHashMap<>();
		d_options = new BitOptions(options);
		initGui(Collections.EMPTY_SET, d_options);
	}

	public void clear() {
		if ( d_table != null ) {
			guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
			model.setRowCount(0);
		}
		setModified(false);
	}

	/**
	 * Replaces every child component, so any earlier table and its rows are discarded. Callers
	 * must load rows only after calling this.
	 */
	protected void initGui(Set<String> recordTypes, BitOptions options) {
		removeAll();

		// With two or more types, a Record column offering those types is added. With one type,
		// that type is kept implicit for save(). With no types, it is null, and save() then skips
		// every row.
		if ( recordTypes.size() > 1 ) {
			d_table = guiTableUtil.fixedColumnTable(
					new String[] { Intl.intl("Record"), Intl.intl("Name"), Intl.intl("Value") },
					new Class[] { String.class, String.class, String.class });
			d_table.setColumnOptions(0, recordTypes);
			d_implicitRecordType = null;
		} else {
			d_implicitRecordType = recordTypes.isEmpty() ? null : recordTypes.iterator().next();
			d_table = guiTableUtil.fixedColumnTable(
					new String[] { Intl.intl("Name"), Intl.intl("Value") },
					new Class[] { String.class, String.class });
		}

		guiTableEditor editor = new guiTableEditor(d_table, 22);

		d_table.getParent().setPreferredSize(new Dimension(150, 1));
		d_table.setPreferredScrollableViewportSize(new Dimension(150, editor.getPreferredSize().height));

		GridBagHelper gb = new GridBagHelper(this, options.get(INSET_BORDER));
		if ( options.get(DISPLAY_TITLE) ) {
			String recordTypesDesc = "";
			for ( String rt : recordTypes ) {
				if ( ! recordTypesDesc.isEmpty() )
					recordTypesDesc += ",";
				recordTypesDesc += rt;
			}
			String title = String.format(Intl.intl("Additional Fields (%s)"), recordTypesDesc);
			gb.addFilledRow(new TitleSeparator(title));
			gb.indent();
		}

		d_advancedProps.clear();
		populateAdvancedObjPanels(options);

		// Only the FORCE_WRITE panel is placed in the layout. populateAdvancedObjPanels has just
		// created it whenever this bit is set.
		if ( options.get(FORCE_WRITE) )
			gb.addRow(d_advancedProps.get(FORCE_WRITE));
		gb.addRow(editor, new double[] { 1, 1 }, new int[] { 0, 0 });

		gb.finalizeRows();
	}

	public Set<String> getLoadedTypes() {
		return d_loadedTypes;
	}

	public void load(ICustomFDSPropsContainer ... objs) {
		load(Arrays.asList(objs));
	}

	public void load(Collection<? extends ICustomFDSPropsContainer> objs) {
		load(objs, new AdvPropWrapper[0]);
	}

	/**
	 * The wrappers' option bits are ORed into the constructor options for this rebuild only.
	 * Passing a FORCE_WRITE wrapper therefore shows the checkbox even if the constructor did not
	 * ask for it.
	 */
	public void load(Collection<? extends ICustomFDSPropsContainer> objs, AdvPropWrapper ... advanced) {
		Map<String, Map<String, String>> allProps = mergeProps(objs);

		d_loadedTypes = new HashSet<>(allProps.keySet());
		initGui(d_loadedTypes, new BitOptions(d_options.getRaw() | getAdvOptions(advanced)));

		// Table rows must be filled after initGui, because initGui replaces the table.
		allProps.entrySet().stream().forEachOrdered(e -> load(e.getKey(), e.getValue()));
		loadAdvancedObjPanels(advanced);
	}

	/**
	 * Sets the current types to the newly specified types.
	 * Props of types that are still valid are kept, otherwise they are removed.
	 * The modified flag of the panel is preserved.
	 * @return True if there were any props before the change.
	 */
	public boolean setTypes(Collection<String> types) {
		Set<String> newTypes = new HashSet<>(types);

		if ( newTypes.equals(d_loadedTypes) )
			return false;

		// Reads the current rows before the rebuild wipes them. The return value is computed
		// before retainAll, so props of dropped types still count. Example: going from {A,B} to
		// {A} drops B's rows, reloads A's rows and returns true if A or B had a prop.
		Map<String, Map<String, String>> allProps = save();

		boolean modified = allProps.values().stream().anyMatch(m -> !m.isEmpty());
		allProps.keySet().retainAll(newTypes);

		boolean pmodified = isModified();
		// Uses the constructor options only, so a panel enabled only through load's wrappers is
		// not rebuilt here.
		initGui(newTypes, d_options);
		allProps.entrySet().stream().forEachOrdered(e -> load(e.getKey(), e.getValue()));
		d_loadedTypes = newTypes;
		if ( pmodified ) {
			// annoyingly #load() wipes out modified flag
			setModified(true);
		}
		return modified;
	}

	/**
	 * Pass one builds, per type, the union of keys over all objects, each starting at UNDETERMINED
	 * (compared by reference). Pass two resolves values. Example: A has {k1:a, k2:b} and B has
	 * {k1:a}. A sets k1=a and k2=b. B matches k1, but lacks k2, so k2 becomes MULTIPLE. The result
	 * is {k1:a, k2:MULTIPLE}. Objects without a type leave that type untouched.
	 */
	private Map<String, Map<String, String>> mergeProps(Collection<? extends ICustomFDSPropsContainer> objs) {
		Map<String, Map<String, String>> allProps = new LinkedHashMap<>();
		String UNDETERMINED = "";
		Function<String, Map<String, String>> absentMapper = k -> new LinkedHashMap<>(1);

		// build up superset of typed props
		for ( ICustomFDSPropsContainer obj : objs ) {
			Collection<String> otypes = obj.getCustomFDSTypes();
			for ( String otype : otypes ) {
				Map<String, String> tprops = allProps.computeIfAbsent(otype, absentMapper);

				CustomFDSProps cprops = obj.getCustomFDSProps(otype);
				for ( Map.Entry<String, String> entry : cprops.getProps().entrySet() ) {
					tprops.put(entry.getKey(), UNDETERMINED);
				}
			}
		}

		Set<String> openTypes = new HashSet<>(allProps.keySet());
		// now build intersection of values
		for ( ICustomFDSPropsContainer obj : objs ) {
			Collection<String> otypes = obj.getCustomFDSTypes();

			Iterator<String> it = openTypes.iterator();
			while ( it.hasNext() ) {
				String rtype = it.next();
				if ( ! otypes.contains(rtype) )
					continue;

				int multipleCount = 0;
				Map<String, String> mprops = allProps.get(rtype);
				Map<String, String> oprops = obj.getCustomFDSProps(rtype).getProps();
				for ( Map.Entry<String, String> entry : mprops.entrySet() ) {
					String mval = entry.getValue();
					// multiple cannot be reset
					if ( mval == MULTIPLE ) {
						multipleCount++;
						continue;
					}

					String oval = oprops.get(entry.getKey());
					// simply propagate the value
					if ( oval != null && mval == UNDETERMINED ) {
						entry.setValue(oval);
						continue;
					}

					// matching value, ignore this obj
					if ( oval != null && oval.equals(mval) ) {
						continue;
					}

					// matching key didn't exist, or value conflicted
					entry.setValue(MULTIPLE);
					multipleCount++;
				}

				// all keys had multiple values, this type can be ignored for the remaining objs
				if ( multipleCount == mprops.size() )
					it.remove();
			}

			// every tuple has conflicting values, so no point checking rest of objs
			if ( openTypes.isEmpty() )
				return allProps;
		}

		return allProps;
	}

	/**
	 * Appends after any existing rows, so calls for several types build one table. The column
	 * index starts at the Record column only when the table has three columns.
	 */
	protected void load(String recordType, Map<String, String> props) {
		guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();

		int row = model.getRowCount();
		for ( Map.Entry<String, String> entry : props.entrySet() ) {
			int col = 0;
			if ( d_table.getColumnCount() == 3 )
				model.setValueAt(recordType, row, col++);
			model.setValueAt(entry.getKey(), row, col++);
			model.setValueAt(entry.getValue(), row, col++);
			row++;
		}

		setModified(false); // undo the modification caused by setValueAt
	}

	public void save(ICustomFDSPropsContainer ... objs) {
		save(Arrays.asList(objs));
	}

	/**
	 * An unmodified panel writes nothing, not even the force-write value.
	 */
	public void save(Collection<? extends ICustomFDSPropsContainer> objs) {
		if ( ! isModified() )
			return;

		Map<String, Map<String, String>> allProps = save();

		// determine types with no MULTIPLE values
		Set<String> completeTypes = new HashSet<>();
		// allMatch is true for an empty map, so a type whose rows all had blank keys counts as
		// complete and clears that type's props.
		allProps.forEach((rtype, props) -> {
			if ( props.values().stream().allMatch(v -> v != MULTIPLE) )
				completeTypes.add(rtype);
		});

		for ( ICustomFDSPropsContainer obj : objs ) {
			Collection<String> otypes = obj.getCustomFDSTypes();

			// Only the object's own types are written. A Record value naming a type the object
			// lacks is not added to it.
			for ( String otype : otypes ) {
				Map<String, String> mprops = allProps.get(otype);
				Map<String, String> rprops;

				if ( completeTypes.contains(otype) ) {
					// all strings replaced, so only the intersection of types/keys remains
					rprops = mprops;
				} else if ( mprops == null ) {
					// all strings deleted
					rprops = Collections.EMPTY_MAP;
				} else {
					// one or more string replaced, so this must result in a union of types/keys from object + modified
					rprops = new LinkedHashMap<>(obj.getCustomFDSProps(otype).getProps());

					// add new props and update existing ones with MULTIPLE ignored
					for ( Map.Entry<String, String> entry : mprops.entrySet() ) {
						if ( entry.getValue() == MULTIPLE )
							continue;
						rprops.put(entry.getKey(), entry.getValue());
					}

					// remove deleted props
					rprops.keySet().retainAll(mprops.keySet());
				}

				obj.setCustomFDSProps(otype, CustomFDSProps.get(rprops));
			}
		}

		saveAdvanced(objs);
	}

	/**
	 * Applies the checkbox value only to containers that are AWriteablePyroObject, and only when
	 * the FORCE_WRITE panel exists.
	 */
	protected void saveAdvanced(Collection<? extends ICustomFDSPropsContainer> objs) {
		if ( d_advancedProps.containsKey(FORCE_WRITE) ) {
			for ( ICustomFDSPropsContainer obj : objs ) {
				if ( obj instanceof AWriteablePyroObject )
					((AWriteablePyroObject) obj).setForceWrite((Boolean) getAdvancedObjValue(FORCE_WRITE));
			}
		}
	}

	/**
	 * Returns type to key to value. Rows with no type or a blank key are skipped, and a blank
	 * value becomes MULTIPLE. The type's map is created before the key check, so a type can appear
	 * with an empty map.
	 */
	protected Map<String, Map<String, String>> save() {
		Map<String, Map<String, String>> allProps = new LinkedHashMap<>();
		Function<String, Map<String, String>> absentFunc = k -> new LinkedHashMap<>();
		for ( int row = 0, numRows = d_table.getRowCount(); row < numRows ; row++ ) {
			int col = 0;
			String type = d_implicitRecordType;
			if ( d_table.getColumnCount() == 3 )
				type = (String) d_table.getValueAt(row, col++);

			if ( type == null )
				continue;

			Map<String, String> mprops = allProps.computeIfAbsent(type, absentFunc);

			String key = (String) d_table.getValueAt(row, col++);
			if ( key == null || key.trim().isEmpty() )
				continue;

			String value = (String) d_table.getValueAt(row, col++);
			if ( value == null || value.trim().isEmpty() )
				value = MULTIPLE;

			mprops.put(key, value);
		}
		return allProps;
	}

	/**
	 * Returns null when no panel exists for the option.
	 */
	public Object getAdvancedObjValue(int option) {
		if (d_advancedProps.get(option) != null) {
			AAdvancedObjPanel pnl = d_advancedProps.get(option);
			return pnl.getValue();
		} else {
			return null;
		}
	}

	private void populateAdvancedObjPanels(BitOptions options) {
		if (options.get(FORCE_WRITE) ) {
			AAdvancedObjPanel op = new AdvancedCheckBoxPanel(Intl.intl("Always Write FDS Record"));
			d_advancedProps.put(FORCE_WRITE, op);
		}
	}

	/**
	 * Looks up the panel created for each wrapper's option by the initGui call just before. load
	 * guarantees this by ORing the same options in.
	 */
	private void loadAdvancedObjPanels(AdvPropWrapper ... rappers) {
		for ( AdvPropWrapper wrapper : rappers ) {
			d_advancedProps.get(wrapper.getOption()).load(wrapper.getObj());
		}
	}

	/**
	 * ORs all wrapper option bits together. No wrappers gives 0, which adds nothing to the
	 * constructor options.
	 */
	private int getAdvOptions(AdvPropWrapper ... rappers) {
		int opt = 0;
		for (AdvPropWrapper prop : rappers) {
			opt |= prop.getOption();
		}
		return opt;
	}

	/**
	 * Base for an option's editor: load shows a value and getValue reads the edited one back.
	 */
	private abstract class AAdvancedObjPanel<T> extends guiPanel {
		private static final long serialVersionUID = -6764100768120926352L;
		public abstract T getValue();
		public abstract void load(T value);
	}

	private class AdvancedCheckBoxPanel extends AAdvancedObjPanel<Boolean> {
		private static final long serialVersionUID = -201726824989459104L;

		private guiCheckBox d_optCB;

		public AdvancedCheckBoxPanel(String lbl) {
			super();
			setLayout(new GridBagLayout());

			GridBagHelper gbh = new GridBagHelper(this);

			d_optCB = new guiCheckBox(lbl);
			gbh.addRow(d_optCB);
			gbh.finalizeRows();
		}

		@Override
		public void load(Boolean value) {
			d_optCB.setSelected(value);
			setModified(false);
		}

		@Override
		public Boolean getValue() {
			return d_optCB.isSelected();
		}
	}

	/**
	 * Pairs a value to load into an option panel with that panel's option bit, for example a
	 * Boolean with FORCE_WRITE.
	 */
	public static class AdvPropWrapper<T> {
		private int option;
		private T obj;

		public AdvPropWrapper(T obj, int opt) {
			this.obj = obj;
			this.option = opt;
		}

		public int getOption() {
			return option;
		}

		public T getObj() {
			return obj;
		}
	}
}

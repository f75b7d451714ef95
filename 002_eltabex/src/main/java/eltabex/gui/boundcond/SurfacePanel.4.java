package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.DefaultTableClipboard;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Global;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
    private final JTabbedPane d_tabs;
    private final SurfacePanel d_surfPanel;
    private final SpecInjPanel d_specInjPanel;
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
    private ExSpecList d_exSpecList;

    private class HRPanel extends guiPanel {
        private static final long serialVersionUID =
            -6586194214395766727L;
        private JRadioButton d_hrrpuaRB, d_mlrpuaRB;
        private ValueField<UnitDouble> d_hrrpua, d_mlrpua, d_extCoeff;
        private final TimeFunctionEditor d_RampTimeEditor;

        public HRPanel(final String title) {
            super();
            setLayout(new GridBagLayout());

            int row = 0;
            final TitleSeparator velocityTitle =
                new TitleSeparator(title);
            GridBagUtil.add(
                this, velocityTitle, 0, row++, 0, 1, 12, 12, 6, 0, 2,
                1.0, 0.0, GridBagConstraints.WEST
            );

            d_hrrpuaRB = new JRadioButton(Intl.intl(
                "Heat Release Rate Per Area (HRRPUA)"
            ) + ":");
            d_hrrpuaRB.setToolTipText("HRRPUA");
            d_hrrpua = ValueFields.udFld(UnitSystem.getSource(22));
            GridBagUtil.add(
                this, d_hrrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_hrrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            d_mlrpuaRB = new JRadioButton(
                Intl.intl("Mass Loss Rate") + ":"
            );
            d_mlrpuaRB.setToolTipText("MLRPUA");
            d_mlrpua = ValueFields.udFld(UnitSystem.getSource(44));
            GridBagUtil.add(
                this, d_mlrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_mlrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            d_RampTimeEditor = newTimeFuncEditor();
            d_RampTimeEditor.addToPanel(this, 0, row, 0, 30, 6, 12);
            ++row;

            guiLabel extCoeffLab =
                new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
            extCoeffLab.setToolTipText("E_COEFFICIENT");
            d_extCoeff = ValueFields.udFld(UnitSystem.getSource(21));
            GridBagUtil.add(
                this, extCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_extCoeff, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            GridBagUtil.addGlue(this);
            d_hrrpuaRB.setSelected(true);
            // Starts disabled because HRRPUA is selected. LinkStatus below keeps each field's
            // enabled state tied to its radio button.
            d_mlrpua.setEnabled(false);
            // For making radio buttons work together
            final ButtonGroup group = new ButtonGroup();
            group.add(d_hrrpuaRB);
            group.add(d_mlrpuaRB);
            final ItemListener rbChangeListener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    // Any switch between HRRPUA and MLRPUA marks the panel modified and notifies
                    // listeners.
                    setModified(true);
                    getComm().touch(e);
                }
            };
            d_hrrpuaRB.addItemListener(rbChangeListener);
            d_mlrpuaRB.addItemListener(rbChangeListener);
            LinkStatus.link(d_mlrpuaRB, new Component[] { d_mlrpua });
            LinkStatus.link(d_hrrpuaRB, new Component[] { d_hrrpua });
        }

        public void loadData(final HeatRelease hr) {
            // Reset every field to the HeatRelease defaults first. That way a null hr, or fields
            // the chosen type does not use, never keep values from the surface loaded before.
            d_hrrpuaRB.setSelected(true);
            d_hrrpua.setValue(new HeatRelease.HRRType().val);
            d_mlrpua.setValue(new HeatRelease.MLRType().val);
            d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

            if (hr == null) {
                return;
            }

            if (hr.d_type instanceof HeatRelease.HRRType) {
                d_hrrpuaRB.setSelected(true);
                d_hrrpua.setValue(hr.d_type.val);
            } else {
                d_mlrpuaRB.setSelected(true);
                d_mlrpua.setValue(hr.d_type.val);
            }
            d_RampTimeEditor.loadFunction(hr.d_type.func);
            d_extCoeff.setValue(hr.d_extingCoeff);
        }

        @Override
        public boolean validateData(
            final boolean showWarn,
            final boolean allowModify
        ) {
            // The panel's own fields are checked first; the ramp editor is only checked if they
            // pass.
            return
				super.validateData(showWarn, allowModify) &&
				d_RampTimeEditor.validateData(showWarn, allowModify);
        }

        public HeatRelease saveData() {
            // Both types share one time function, so the ramp is read no matter which button is
            // selected.
            final TimeFunction rateRampup = d_RampTimeEditor.saveFunction();
            if (d_hrrpuaRB.isSelected()) {
                return new HeatRelease(
                    new HeatRelease.HRRType(
                        d_hrrpua.getValue(), rateRampup
                    ),
                    d_extCoeff.getValue()
                );
            } else {
                return new HeatRelease(
                    new HeatRelease.MLRType(
                        d_mlrpua.getValue(), rateRampup
                    ),
                    d_extCoeff.getValue()
                );
            }
        }
    }

	private class SpecInjPanel extends guiPanel {

        private class ExSpecRenderer extends DefaultTableCellRenderer {
            private static final long serialVersionUID =
                -9106653071693324395L;

            @Override
            public Component getTableCellRendererComponent(
                final JTable table,
                final Object value,
                final boolean isSelected,
                final boolean hasFocus,
                final int row,
                final int column
            ) {
                final Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
                );
                // Column 0 always holds ExSpec objects, so the cast holds and only the species
                // name is shown.
                setText(((ExSpec)value).getName());
                return comp;
            }
        }

		private static final long serialVersionUID =
			8326897486652703918L;
        private final guiTableEditor d_editor;
        private final guiTable d_table;
        private final guiRadioButton d_massFracRB, d_massFluxRB;

        private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
        private final String TANH = TimeFunctionEditor.STR_TANH;
        private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
        private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;

        private final String MASSFRAC = Intl.intl("Mass Fraction");
        private final String MASSFLUX = Intl.intl("Mass Flux");

        //map each ExSpec to the appropriate table row (first column)
        private java.util.Map<ExSpec, Integer> d_esMap = null;
        private ExSpec d_availExSpec[] = null;

        public SpecInjPanel() {
            super();
            setLayout(new GridBagLayout());

            d_massFracRB = new guiRadioButton(String.format(
                Intl.intl("Inject by Mass Fraction (%1$s)"),
                SurfacePanel.this.d_currentUS.getMassFractionUnit().toString()
            ));
            d_massFluxRB = new guiRadioButton(String.format(
                Intl.intl("Inject by Mass Flux (%1$s)"),
                SurfacePanel.this.d_currentUS.getMLRPUA().toString()
            ));
            d_massFracRB.setSelected(true);
            final ButtonGroup group = new ButtonGroup();
            group.add(d_massFluxRB);
            group.add(d_massFracRB);
            final ItemListener rbListener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    if (d_massFracRB.isSelected()) {
                        // The column-1 header names the unit of the selected injection mode, and
                        // forceColumnUpdate repaints it.
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                            MASSFRAC + " (" +
                            SurfacePanel.this.d_currentUS
                                .getMassFractionUnit().toString() + ")"
                        );
                    } else {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                            MASSFLUX + " (" +
                            SurfacePanel.this.d_currentUS
                                .getMLRPUA().toString() + ")"
                        );
                    }
                    d_table.forceColumnUpdate();
                }
            };
            d_massFluxRB.addItemListener(rbListener);
            d_massFracRB.addItemListener(rbListener);

            // Ramp-up values must be above 0 seconds.
            final guiTable.UnitDoubleEditor udEditor =
                new guiTable.UnitDoubleEditor(
                    UnitSystem.getSource(2).getUnit(),
                    UnitDoubleVR.above(0., SI.SECOND, true),
                    false
                );
            final guiTable.UnitDoubleRenderer udRenderer =
                new guiTable.UnitDoubleRenderer();
            final RampTableCell rampCell = new RampTableCell(this);
            d_table = new guiTable (new SpecInjTable(), 0) {
                private static final long serialVersionUID =
                    4751308018369244416L;
                @Override
                public TableCellRenderer getCellRenderer(
                    final int row,
                    final int column
                ) {
                    // Column 3 holds either a Ramp or a UnitDouble, so its renderer and editor are
                    // chosen per row from the cell's current content.
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udRenderer;
                        }
                    } else {
                        return super.getCellRenderer(row, column);
                    }
                }

                @Override
                public TableCellEditor getCellEditor(
                    final int row,
                    final int column
                ) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udEditor;
                        }
                    } else {
                        return super.getCellEditor(row, column);
                    }
                }

                private boolean isRampType(
                    final int row,
                    final int column
                ) {
                    // A cell counts as a ramp if it already holds a Ramp, or if it is empty while
                    // column 2 says CUSTOM. That way a fresh CUSTOM row still gets the ramp
                    // editor.
                    final Object val = getValueAt(row, column);
                    if (val instanceof Ramp) {
                        return true;
                    }
                    if (val == null && CUSTOM.equals(getValueAt(row, 2))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            d_table.getColumnModel().getColumn(0).setCellRenderer(
                new ExSpecRenderer()
            );
            d_table.getColumnModel().getColumn(1).setCellEditor(
                new guiTable.guiDoubleEditor()
            );
            d_table.getColumnModel().getColumn(1).setCellRenderer(
                new guiTable.guiDoubleRenderer()
            );
            d_table.setColumnOptions(2, new String[] {
                    DEFAULT, TANH, TSQUARED, CUSTOM
            });
            d_table.setClipboard(3, new RampUpValueClipboard());
            d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(3).setPreferredWidth(100);
            final TableModelListener ml = new TableModelListener() {
                @Override
                public void tableChanged(final TableModelEvent e) {
                    //makes sure each selection of a subfunction type
                    //sets the required ramp function/value
                    if (e.getColumn() != 2 && e.getColumn() != 3) {
                        return;
                    }

                    for (
                        int row = e.getFirstRow();
                        row <= e.getLastRow();
                        ++row
                    ) {
                        final String currType =
                            (String)d_table.getValueAt(row, 2);
                        final Object currVal = d_table.getValueAt(row, 3);
                        if (e.getColumn() == 2) {
                            //type column - sync value
                            Object newVal = currVal;
                            // Type strings are compared by identity. That holds because column 2
                            // only ever gets the shared constants from setColumnOptions and from
                            // this class.
                            if (currType == CUSTOM &&
                                !(currVal instanceof Ramp)) {
                                //custom, but value is not set
                                newVal = new Ramp(
                                    Collections.EMPTY_LIST,
                                    RampInputs.TIME,
                                    28
                                );
                            } else if (currType == DEFAULT) {
                                //default type - set to default value
                                newVal = TimeFunction.newDefault().val;
                            } else if (currType != null && currType != CUSTOM &&
                                !(currVal instanceof UnitDouble)) {
                                //any other type, correct value if needed
                                newVal = SIUS.newud(
                                    1., 2
                                );
                            }

                            // Objects.equals avoids writing an equal value back. Each write fires
                            // this listener again, so writing anyway would loop between columns 2
                            // and 3.
                            if (!Objects.equals(newVal, currVal)) {
                                d_table.setValueAt(newVal, row, 3);
                            }
                        } else if (e.getColumn() == 3) {
                            //value column - sync type if needed
                            String newType = currType;
                            if (currVal instanceof Ramp) {
                                //was it ramp-able?
                                newType = CUSTOM;
                            } else if (currVal instanceof UnitDouble &&
                                CUSTOM.equals(currType)) {
                                //change back to tanh
                                newType = TANH;
                            }

                            // Same guard for the type column. Without it the model event would
                            // bounce back into the column-2 branch again and again.
                            if (!Objects.equals(newType, currType)) {
                                d_table.setValueAt(newType, row, 2);
                            }
                        }
                    }
                }
            };
            d_table.getModel().addTableModelListener(ml);
            d_editor = new guiTableEditor (d_table, 0);
            d_table.autoSizeColumns(100);

            GridBagUtil.add(
                this, d_massFracRB, 0, 0, 2, 1, 12, 12, 6, 0, 0, 0.0, 0.0,
                GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_massFluxRB, 0, 1, 2, 1, 0, 12, 0, 0, 0, 0.0, 0.0,
                GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_editor, 0, 4, 10, 1, 12, 12, 12, 12, 1, 1.0, 1.0
            );
        }

        private class RampUpValueClipboard extends
			DefaultTableClipboard {
            @Override
            public boolean pasteObject(
                final guiTable table,
                final Object data,
                final int pasteRow,
                final int pasteCol
            ) {
                // Null data is never pasted.
                if (data == null) {
                    return false;
                }

                if (data instanceof UnitDouble) {
                    return super.pasteObject(
                        table, data, pasteRow, pasteCol
                    );
                } else if (!(data instanceof Ramp)) {
                    //see if we can paste it as unit double
                    final String strRep = data.toString();
                    try {
                        final UnitDouble ud = Global.parseUnitDouble(
                            strRep,
                            UnitSystem.getSource(2).getUnit()
                        );
                        return super.pasteObject(
                            table, ud, pasteRow, pasteCol
                        );
                    } catch (final Throwable t) {
                        return false;
                    }
                }

                //paste the underlying GUI data (Ramp);
                //handle dependencies
                final Ramp ramp = (Ramp)data;
                final PyroMod domain =
                    ((EltaBex)EltaBex.getApp()).getMediator();

				final DepSnapshot dsnapshot =
					new DepSnapshot(Collections.singleton(ramp));
				dsnapshot.takeSnapshot(ramp);
				final List<IPyroObject> toPaste = new ArrayList<IPyroObject>();
				for (
					final IPyroObject dep : dsnapshot.getAllDependedOn()
				) {
					// Dependencies that already live in this model are used as they are. Only
					// objects from another model's domain are copied in.
					if (dep.getDomain() != domain) {
						toPaste.add(dep);
					}
				}

				final Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {
					@Override
					public Actions.PasteOverwrite getReplaceModelObject(
						final IPyroObject modelObj,
						final IPyroObject pasteObj
					) throws CancellationException {
						//use real dependencies only
						return Actions.PasteOverwrite.KEEP_EXISTING;
					}
				};

				final Actions.PasteInfo pinfo =
					Actions.taskInsertObjects(domain, toPaste, pasteCallback, 2);
				// Every command must be of kind 1 and carry an IPyroObject as its result. If any
				// one fails, the whole paste is abandoned before pinfo.task runs, so nothing is
				// inserted.
				for (final Actions.PasteCommand cmd: pinfo.commands.values()) {
					if (cmd.command == 1 &&
						cmd.param instanceof IPyroObject) {
						continue;
					}
					//error val, so we quit
					return false;
				}

				pinfo.task.run();

				//fix the dependencies in the object we are copying
				for (final IPyroObject pasteObj: toPaste) {
					final Actions.PasteCommand cmd = pinfo.commands.get(pasteObj);
					final IPyroObject replacement = (IPyroObject)cmd.param;

					for (
						final Dependency dependent : dsnapshot.getDependents(pasteObj)
					) {
						if (dependent.source == ramp) {
							ramp.taskReplaceDep(pasteObj, replacement).run();
						}
					}
				}
				return super.pasteObject(table, ramp, pasteRow, pasteCol);
            }
        }

        /**
         * Sets the state of the two buttons controlling the way the species
         * are injected.
         *
         * If both arguments are true, the radio buttons are enabled.
         * Note that only one of the arguments can be false.
         *
         * @param massFlux
         *   {@code true} if the mass flux can be set.
         * @param massFraction
         *   {@code true} if the mass fraction can be set.
         */
        public void setInjectionOptions(
            final boolean massFlux,
            final boolean massFraction
        ) {
            // At least one mode must be allowed. With both false, both buttons would end up
            // disabled and still visible.
            assert (massFlux || massFraction);
            d_massFluxRB.setEnabled(massFlux);
            d_massFracRB.setEnabled(massFraction);
            boolean vis = true;
            // When only one mode is allowed, that button is selected and both are hidden, since
            // there is no choice to offer.
            if (massFlux && !massFraction) {
                d_massFluxRB.setSelected(true);
                vis = false;
            } else if (!massFlux && massFraction) {
                d_massFracRB.setSelected(true);
                vis = false;
            }
            d_massFluxRB.setVisible(vis);
            d_massFracRB.setVisible(vis);
        }

        @Override
        public boolean validateData(
            final boolean showWarn,
            final boolean allowModify
        ) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            //check if the ramp table is set
            if (
                d_tabs.indexOfComponent(d_specInjPanel) > -1 &&
                !isRampTableSet()
            ) {
                // allowModify lets validation move focus to the bad spot; showWarn only controls
                // the message. Each flag works on its own.
                if (allowModify) {
                    d_tabs.setSelectedComponent(d_specInjPanel);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(
                        this, Intl.intl("Included species cannot have empty ramp value tables.")
                    );
                }
                return false;
            }

            //check if any cell is blank
            for (int m = 0; m < d_table.getRowCount(); ++m) {
                if (
                    d_table.getValueAt(m, 1) == null ||
                    d_table.getValueAt(m, 2) == null ||
                    d_table.getValueAt(m, 3) == null
                ) {
                    d_table.flagInvalidCell(
                        m, -1, showWarn, allowModify,
                        Intl.intl("Empty cells are not allowed")
                    );
                    return false;
                }
            }

            //check for negative values
            for (int m = 0; m < d_table.getRowCount(); ++m) {
                // Column 1 holds boxed Doubles, as set in loadData. Null is skipped here because
                // the blank-cell loop above already returned for it.
                final Double d = (Double)d_table.getValueAt(m, 1);
                // Zero passes this check. Only strictly negative values are rejected, even though
                // the message says "positive".
                if (d == null || d >= 0.) {
                    continue;
                }
                if (allowModify) {
                    d_surfPanel.d_tabs.setSelectedComponent(
                        d_surfPanel.d_specInjPanel
                    );
                    d_table.setRowSelectionInterval(m, m);
                    d_table.setColumnSelectionInterval(1, 1);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(
                        d_surfPanel, Intl.intl("The value must be positive.")
                    );
                }
                return false;
            }

            return true;
        }

        public void loadData(final SpecInjList sil) {
            // The table is cleared and rebuilt every time. Rows are the sorted species list, in
            // the order Util.sort returns them.
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_massFracRB.setSelected(true);

            final Collection<ExSpec> sortedSpecs = Util.sort(
                SurfacePanel.this.d_exSpecList
            );
            d_availExSpec = new ExSpec[sortedSpecs.size()];
            d_availExSpec = sortedSpecs.toArray(d_availExSpec);
            // Identity map: rows are looked up by the exact ExSpec instance from the list, not by
            // equals.
            d_esMap = new IdentityHashMap<ExSpec, Integer>();
            int es = 0;
            // Each species first gets a default row: value 0, DEFAULT type and the default ramp
            // value. Injections below then overwrite only the rows they name.
            for (final ExSpec e: d_availExSpec) {
                d_table.setValueAt(e, es, 0);
                d_table.setValueAt(0., es, 1);
                d_table.setValueAt(DEFAULT, es, 2);
                d_table.setValueAt(TimeFunction.newDefault().val, es, 3);
                d_esMap.put(e, es++);
            }

            final Unit massFracUnit =
                SurfacePanel.this.d_currentUS.getMassFractionUnit();
            final Unit massFluxUnit = SurfacePanel.this.d_currentUS.getUnit(45);
            // With no injection list, the defaults stay and the mass-fraction button stays
            // selected.
            if (sil == null || sil.getInjections() == null) {
                return;
            }

            // An injType of 1 means mass fraction. Any other value is shown as mass flux.
            if (sil.injType == 1) {
                d_table.getColumnModel().getColumn(1).setHeaderValue(
                    MASSFRAC + " (" + massFracUnit + ")"
                );
                d_massFracRB.setSelected(true);
            } else {
                d_massFluxRB.setSelected(true);
                d_table.getColumnModel().getColumn(1).setHeaderValue(
                    MASSFLUX + " (" + massFluxUnit + ")"
                );
            }

            for (final SpeciesInjection si: sil.getInjections()) {
                // The injected species must be in the current ExSpec list. If it is missing, get
                // returns null and unboxing throws.
                final int row = d_esMap.get(si.species);
                final double dval;
                if (si.val instanceof UnitDouble) {
                    // A UnitDouble value is converted to the mass-flux unit; a plain Double is
                    // used as it is.
                    dval = ((UnitDouble)si.val).getValue(massFluxUnit);
                } else {
                    dval = ((Double)si.val).doubleValue();
                }
                d_table.setValueAt(dval, row, 1);

                final TimeFunction func = si.func;
                String type = null;
                Object val = func.val;
                // A function equal to the default one is shown as DEFAULT with the default value,
                // whatever its class.
                if (TimeFunction.newDefault().equals(func)) {
                    type = DEFAULT;
                    val = TimeFunction.newDefault().val;
                } else if (func instanceof TimeFunction.Custom) {
                    type = CUSTOM;
                } else if (func instanceof TimeFunction.TanH) {
                    type = TANH;
                } else if (func instanceof TimeFunction.TSquared) {
                    type = TSQUARED;
                }
                d_table.setValueAt(type, row, 2);
                d_table.setValueAt(val, row, 3);
            }
        }
	}
}

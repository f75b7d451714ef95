package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.util.Collections;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.gui.geom.IGeomEditor;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiPanel;

/**
 * The panel of one kind of device: the editor's data panel, and as asked its
 * name, its location editor and its alarm (setpoint) panel.
 */
public class DevicePnl<T extends IDevice> extends guiPanel {
    private static final long serialVersionUID = -4815087005521433916L;

    /** show the name field */
    public static final int SHOW_NAME = 1 << 0;
    /** show the location editor */
    public static final int SHOW_GEOM = 1 << 1;

    private final Class<? extends T> d_type;
    private final IDevcEditor<T> d_editor;
    private final NamePnl d_namePnl;
    private final IGeomEditor<? extends IGeom> d_geomEditor;
    private final AlarmInfoPanel d_alarmPnl;
    private T d_loaded;

    /**
     * @param options  {@link #SHOW_NAME} and {@link #SHOW_GEOM}, or 0 for the data panel alone
     *                 (the drawing tool supplies name and location)
     */
    @SuppressWarnings("unchecked")
    public DevicePnl(PyroMod pyMod, Class<? extends T> type, IDevcEditor<? extends T> editor, int options) {
        super(new GridBagLayout());
        d_type = type;
        // The editor is of the device kind; the panel only hands it devices of that kind.
        d_editor = (IDevcEditor<T>) editor;
        // Only name and location follow the options. The alarm panel is shown whenever the editor
        // gives one.
        d_namePnl = (options & SHOW_NAME) != 0 ? new NamePnl(pyMod, editor.getDefName()) : null;
        d_geomEditor = (options & SHOW_GEOM) != 0 ? editor.createGeomEditor() : null;
        d_alarmPnl = editor.createAlarmPanel();

        // The rows run name, data, Location, Setpoint. Sections with no panel are left out.
        GridBagHelper gb = new GridBagHelper(this, false);
        if (d_namePnl != null)
            d_namePnl.add(gb);
        gb.addFilledRow(editor.getDataPanel());
        if (d_geomEditor != null) {
            gb.addFilledRow(new TitleSeparator(Intl.intl("Location")));
            gb.addIdentRow(d_geomEditor.getPanel(), 1.0, 0);
        }
        if (d_alarmPnl != null) {
            gb.addFilledRow(new TitleSeparator(Intl.intl("Setpoint")));
            gb.addIdentRow(d_alarmPnl, 1.0, 0);
        }
        gb.finalizeRows();
    }

    public Class<? extends T> getDevcType() { return d_type; }

    public IDevcEditor<T> getDevcEditor() { return d_editor; }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The data panel is enabled apart from the panel, since it is the editor's own component.
        d_editor.getDataPanel().setEnabled(enabled);
    }

    public void load(T devc) {
        // Kept so validateData can check the device being edited. It stays null until a device is
        // loaded.
        d_loaded = devc;
        if (d_namePnl != null)
            d_namePnl.load(devc.getName());
        d_editor.load(devc);
        // Location and alarm load only for devices of the matching type. Otherwise those editors
        // keep their previous values.
        if (d_geomEditor != null && devc instanceof IPyroGeomSrc)
            d_geomEditor.load(Collections.singleton((IPyroGeomSrc) devc));
        if (d_alarmPnl != null && devc instanceof AMeasuringDevc) {
            AMeasuringDevc msr = (AMeasuringDevc) devc;
            d_alarmPnl.load(msr.getQuantity(), msr.getMsrInfo().getAlarmInfo());
        }
    }

    /**
     * Saves the fields into the device.
     * @param devc  the device, or null for a new one
     * @return the device saved into
     */
    public T save(T devc) {
        // A new device comes from create(), which already saved the editor fields into it. The
        // steps below then set the name that create() left empty, plus location and alarm.
        T result = devc != null ? devc : d_editor.create();
        if (d_namePnl != null)
            result.setName(d_namePnl.save());
        d_editor.save(result);
        if (d_geomEditor != null && result instanceof IPyroGeomSrc)
            d_geomEditor.save(Collections.singleton((IPyroGeomSrc) result));
        // Only measuring devices carry alarm info.
        if (d_alarmPnl != null && result instanceof AMeasuringDevc)
            ((AMeasuringDevc) result).getMsrInfo().setAlarmInfo(d_alarmPnl.save());
        return result;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Checks run in row order and stop at the first failure, so at most one warning is shown.
        if (!super.validateData(showWarn, allowModify))
            return false;
        if (d_namePnl != null && !d_namePnl.validateData(showWarn, allowModify))
            return false;
        if (!d_editor.validateData(this, d_loaded, showWarn, allowModify))
            return false;
        // With no device loaded, the location is checked against an empty set.
        if (d_geomEditor != null && !d_geomEditor.validateData(d_loaded instanceof IPyroGeomSrc
                ? Collections.singleton((IPyroGeomSrc) d_loaded) : Collections.<IPyroGeomSrc>emptySet(), showWarn, allowModify))
            return false;
        return true;
    }
}

package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.devices.IDevice;
import eltabex.gui.geom.IGeomEditor;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.guiPanel;

/**
 * Edits the properties of one kind of device. The device dialog and the device
 * drawing tool wrap it in a {@link DevicePnl}, which adds the name, location
 * and alarm around the editor's data panel.
 */
public interface IDevcEditor<T extends IDevice> {

    /** Whether the editor makes a new device or edits an existing one. */
    public enum Mode {
        /**
         * CREATE makes a new device and EDIT changes an existing one.
         */
        CREATE,
        EDIT
    }

    /** @return the name of the device kind shown to the user */
    String getDesc();

    /** @return the base of the names of new devices */
    String getDefName();

    /** @return the panel of the kind's own fields */
    guiPanel getDataPanel();

    /** @return the editor of the device's location, or null when it has none */
    IGeomEditor<? extends IGeom> createGeomEditor();

    /** @return the alarm (setpoint) panel, or null when the kind has no alarm */
    AlarmInfoPanel createAlarmPanel();

    /** @return a new device with the fields' values */
    T create();

    /**
     * Fills the editor's fields from the device.
     */
    void load(T devc);

    /**
     * Writes the editor's fields into the device. The name, location and alarm are handled by
     * DevicePnl.
     */
    void save(T devc);

    /**
     * loadedObj is null when no device has been loaded, such as for a new one. parent owns any
     * warning shown.
     */
    boolean validateData(Component parent, T loadedObj, boolean showWarn, boolean allowModify);

    /** @return whether the device dialog shows the custom FDS parameters tab */
    boolean getCustomEnabled();

    /** @return the FDS record types the custom parameters tab offers */
    Collection<String> getCustomTypes();

    /** @return whether the device dialog previews the device's FDS records */
    boolean getPreviewEnabled();

    /** @return the FDS record types shown in the preview */
    Set<String> getFDSPreviewTypes();
}

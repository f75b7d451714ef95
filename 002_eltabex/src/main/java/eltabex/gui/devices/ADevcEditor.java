package eltabex.gui.devices;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.devices.IDevice;
import melvotra.util.Sets;

/**
 * The defaults of a device editor: no alarm, custom parameters and the record
 * preview for the DEVC record.
 */
public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T> {

    protected ADevcEditor() {
    }

    /**
     * With null, DevicePnl leaves out the Setpoint section.
     */
    @Override
    public AlarmInfoPanel createAlarmPanel() { return null; }

    @Override
    public boolean getCustomEnabled() { return true; }

    @Override
    public Collection<String> getCustomTypes() {
        // The custom parameters tab offers only the DEVC record.
        return Collections.singleton("DEVC");
    }

    @Override
    public boolean getPreviewEnabled() { return true; }

    @Override
    public Set<String> getFDSPreviewTypes() {
        // The preview shows only the device's DEVC records.
        return Sets.fromArrayHS(new String[] { "DEVC" });
    }
}

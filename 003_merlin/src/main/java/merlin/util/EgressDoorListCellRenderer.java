/*
 * Draws each door in a Swing list by passing its name, not the object, to the default renderer,
 * which keeps the usual selection and focus styling.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer {

    public EgressDoorListCellRenderer() {
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        EgressDoor door = (EgressDoor) value;
        // A null entry shows the translated "Nearest" label in place of a name.
        String label = (door != null) ? door.getName() : Intl.intl("Nearest");
        return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
    }
}

/*
 * Shows each occupancy profile in a list by its name property and passes that string to the
 * default renderer. A null list value is shown as an empty string.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.OccProfile;

public class OccProfileListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	OccProfile prof = (OccProfile) value;
    	String str = "";
    	if (prof != null){
    		str = prof.getProperty(OccProfile.PROP_NAME);
    	}
        return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
    }    
}

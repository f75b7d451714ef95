/*
 * Edits a property that holds a set of avatars, shown as one button whose HTML label lists the
 * chosen names. On its first click the button creates an AvatarChooser with min 1 and a max of 1
 * or Integer.MAX_VALUE, depending on the multi-select bit, and keeps it for later clicks. Each
 * click loads the editor's value into the chooser and takes the chooser's value back when doModal
 * returns 1. AvatarComparator sets the order used both for this label and for the chooser's
 * buttons.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.gui.value.AValEditor;
import melvotra.util.BitOptions;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.util.Property;
import melvotra.util.stat.IUrn;
import melvotra.util.theUtil;

public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {
    /**
     * These bit flags are combined into options: 1 allows several avatars, 2 adds a hidden (null)
     * entry, and 4 adds the shape entry.
     */
    public static final int OPT_MULTI_SELECT = 1;
    public static final int OPT_NULL_AVATAR = 2;
    public static final int OPT_SHAPE_AVATAR = 4;
	private final HTMLBtn	d_btn;
	// Once opened, the chooser is kept around for reuse
	private AvatarChooser	d_chooser;
	private final BitOptions d_options;

	public AvatarEditor(int options, ResourceAvatar.Type type) {
		super(IUrn.class);
		d_options = new BitOptions(options);
		d_btn = new HTMLBtn("");
		d_chooser = null;
		d_btn.addActionListener(e -> {
            if (d_chooser == null) {
                Window parent = e.getSource() instanceof Component
                        ? SwingUtilities.getWindowAncestor((Component)e.getSource())
                        : null;
                int min = 1;
                int max = d_options.get(OPT_MULTI_SELECT)
                        ? Integer.MAX_VALUE
                        : 1;
                // The raw options are passed on so the chooser reads the same null and shape bits;
                // the owner is the button's window ancestor, or null.
                d_chooser = new AvatarChooser(parent,min,max,options, type);
            }
            d_chooser.setValue(getValue());
            if (d_chooser.doModal() == 1) {
                setValue(d_chooser.getValue());
            }
        });
		d_btn.setPreferredWidth(100);
		d_btn.setWrapEnabled(false);
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.nextRow();
	}
	
	public static class AvatarComparator implements Comparator<IAvatar> {

		@Override
		public int compare(IAvatar o1, IAvatar o2) {
			// Hidden first, shape followed by models
			boolean o1null = o1 == null;
			boolean o2null = o2 == null;
			if (o1null && o2null) return 0;
			if (o1null) return -1;
			if (o2null) return 1;
			boolean o1shape = o1 instanceof ShapeAvatar;
			boolean o2shape = o2 instanceof ShapeAvatar;
			if (o1shape && o2shape) return 0;
			if (o1shape) return -1;
			if (o2shape) return 1;
			return o1.getName().compareToIgnoreCase(o2.getName());
			
		}
		
	};

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_btn,1.0);
	}

	@Override
	protected void loadValue(Property<IUrn<IAvatar>> models) {
		if (models.isUniform()) {
			List<IAvatar> values = new ArrayList<>();
			models.get().getUnique(values);
			Collections.sort(values, new AvatarComparator());
			Collection<String> names = theUtil.map(values, a -> {
                IAvatar occ = (IAvatar) a;
                if (occ == null) return "&lt;" + Intl.intl("hidden") + "&gt;";
                return guiUtil.escapeHTML(occ.getName());
            });
			String txt = values.isEmpty()
					? "&lt;" + Intl.intl("none") + "&gt;"
					: String.join(", ", names);
			
			d_btn.setText(txt);
		} else {
			d_btn.setText("&lt;" + Intl.intl("multiple") + "&gt;");
		}
	}

	@Override
	protected Property<IUrn<IAvatar>> saveValue() {
	    return getValue();
	}

}

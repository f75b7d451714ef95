/*
 * Shows a resizable dialog with one toggle button per available avatar, so the user can choose
 * between d_min and d_max of them. The constructor builds the buttons through loadModels, lays out
 * the panels and sets a default selection through initSelection. Preview images are attached
 * later, when the dialog is shown, by a separate thread; that thread then queues button-width
 * equalizing and scrolling on the event queue. setValue stores the incoming property and clears
 * the modified flag, so getValue returns that same property until a button click or Clear All
 * marks the dialog modified.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.data.egress.agents.AvatarImportUtil;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import melvotra.util.BitOptions;

import melvotra.gui.FilteredIcon;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ImageFilterToBufferedImageOp;
import melvotra.gui.NoIcon;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Property;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;

/**
 * Listens to its own component events: resizing re-applies the selector panel width, and showing
 * starts image loading.
 */
public class AvatarChooser extends guiDialog implements ComponentListener {
	/**
	 * Every preview image is scaled to this height in pixels, with its width scaled in proportion;
	 * the label-shortening estimate uses the same height.
	 */
	private static final int IMAGE_HEIGHT = 200;
	private guiPanel		d_selectorPanel;
	private JButton			d_btnClearAll;
	private JButton			d_btnImport;
	private guiLabel		d_info;
	/**
	 * Taken from the first button built, since loadModels assigns it only while it is null; the
	 * one exception is the no-avatar case, where it is reassigned.
	 */
	private Dimension		d_szBtn;
	private int				d_vgap;
	private int				d_hgap;
	/**
	 * The LinkedHashMap keeps the sorted insertion order from loadModels, and that order may
	 * include a null key for the hidden entry; initSelection picks its defaults from the front of
	 * this order.
	 */
	private Map<IAvatar, ModelImageButton> d_buttonMap;
	private boolean			d_loaded;
	
	private final int		d_min;
	private final int		d_max;
	private final ButtonGroup d_btnGroup;
	private final JScrollPane d_imageScroll;
	/**
	 * Holds the property last given to setValue, which getValue returns unchanged while nothing is
	 * modified, so a non-uniform property survives a dialog the user did not change.
	 */
	private Property<IUrn<IAvatar>> d_loadedValue;
	private boolean			d_modified = false;
	private final BitOptions   d_options;
	private final ResourceAvatar.Type   d_type;
	private final Collection<File> d_modelDirs;
	private Thread			  d_imageThread;
	public AvatarChooser(Window owner, int min, int max, int options, ResourceAvatar.Type type) {
		super(owner, Intl.intl("3D Model"), 9);
		d_type = type;
		d_options = new BitOptions(options);
		d_modelDirs = ResourceAvatar.getAvatarDirs(false,type);
		// min may be zero, but max must allow at least one model; these checks run only when
		// assertions are enabled.
		assert(min <= max);
		assert(max >= 1);
		d_min = min;
		d_max = max;
		d_btnGroup = new ButtonGroup();
		d_loaded = false;
		d_szBtn = null;
		d_hgap = 6;
		d_vgap = 4;
		d_buttonMap = new LinkedHashMap<>();
		// The selector panel must exist before loadModels, because loadModels adds the buttons
		// straight into it.
		d_selectorPanel = new guiPanel(new WrapLayout(WrapLayout.LEFT, d_hgap, d_vgap));
		loadModels();
		String info = (d_max == 1)
				? Intl.intl("Select a 3D model.")
				: Intl.intl("Click to enable or disable 3D models.") ;
		d_info = new guiLabel(info);
		
		d_btnClearAll = new JButton(new ClearAllAction());
		// Clear All appears only in multi-select mode; in single-select mode the buttons share a
		// ButtonGroup.
		d_btnClearAll.setVisible(d_max > 1);
		
		d_btnImport = new JButton(new ImportModelAction(this));

		// The inherited button panel is moved into a new south panel, with Import on the left,
		// glue stretching in the middle and the dialog buttons on the right.
		super.getContentPane().remove(super.getButtonPanel());
		guiPanel southPnl = new guiPanel(new GridBagLayout());
		GridBagUtil.add(southPnl, d_btnImport, 0, 0, 1, 1,
				6, 12, 0, 12, 0, 0.0d, 0.0d);
		GridBagUtil.add(southPnl,Box.createGlue(), 1, 0, 1, 1,
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0d, 0.0d);
		GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1,
				0, 12, 0, 0, 0, 0.0d, 0.0d);
		super.getContentPane().add(southPnl, BorderLayout.SOUTH);
		pack();
		// setPreferredWidth sets the panel's current size, with height 1, instead of its preferred
		// size; componentResized does the same with the dialog's width.
		setPreferredWidth(d_selectorPanel, 640);
		setSize(640,480);
		d_imageScroll = new JScrollPane(d_selectorPanel);
		// Each scroll step moves 16 pixels.
		d_imageScroll.getVerticalScrollBar().setUnitIncrement(16);
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		GridBagUtil.add(p,d_info,0, 0, 1, 1,
				0, 0,6,0,0,0.0,0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(p, d_btnClearAll, 1,0,1,1,
				0, 0, 6, 0, 0,0.0,0.0,
				GridBagConstraints.EAST);
		// The scroll pane spans both columns of row 1 and takes all extra space in both
		// directions.
		GridBagUtil.add(p,d_imageScroll,0,1,2,1,
				0,0,0,0,GridBagConstraints.BOTH,1.0,1.0,
				GridBagConstraints.WEST);
		
		setResizable(true);
		addComponentListener(this);
		// The selection is set last, once every button exists in d_buttonMap.
		initSelection();
	}
	
	private void setPreferredWidth(Component c,int width) {
		c.setSize(new Dimension(width,1));
	}
	
	@Override
	public boolean validateData(boolean showWarn,boolean allowModify) {
		// Rejects confirmation when fewer than d_min or more than d_max models are selected.
		if (!super.validateData(showWarn,allowModify)) return false;
		List<IAvatar> sel = getSelectedModels();
		// For example, the editor passes min 1, so an empty selection shows the one-model message;
		// the %d form is used only when d_min is larger than 1.
		if (sel.size() < d_min) {
			String msg = (d_min == 1)
					? Intl.intl("Select at least one 3D model.")
					: String.format(Intl.intl("Select at least %d 3D models."),
							d_min);
			showMessageBox(msg);
			return false;
		}
		if (sel.size() > d_max) {
			showMessageBox(String.format(Intl.intl("Select at most %d 3D models."),
					d_max));
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds all buttons. Optional null (hidden) and shape entries are added according to the
	 * option bits, then the valid resource avatars, and the whole list is sorted so null comes
	 * first and shape second. Images are not set here.
	 */
	public void loadModels()
	{
		List<IAvatar> avatars = new ArrayList<>();
		
		if (d_options.get(AvatarEditor.OPT_NULL_AVATAR)) avatars.add(null);
		if (d_options.get(AvatarEditor.OPT_SHAPE_AVATAR)) avatars.add(ShapeAvatar.INSTANCE);

		avatars.addAll(ResourceAvatar.getValidAvatars(d_modelDirs));
		Collections.sort(avatars, new AvatarEditor.AvatarComparator());
		d_selectorPanel.removeAll();
		d_buttonMap.clear();
		for (IAvatar occModel : avatars) {
			ModelImageButton btn = newBtn(occModel);
			d_buttonMap.put(occModel,btn);
			d_selectorPanel.add(btn);
			if (d_szBtn == null) {
				d_szBtn = btn.getPreferredSize();
			}
			// Sharing the ButtonGroup only when d_max is 1 gives radio-button behavior; in
			// multi-select mode each button toggles on its own.
			if (d_max == 1) {
				d_btnGroup.add(btn);
			} else {
				d_btnGroup.remove(btn);
			}
		}
		// With no avatars, a button is built only to measure a default size; it is added to
		// neither the panel nor the map.
		if (avatars.isEmpty()) {
			ModelImageButton btn = newBtn(null);
			d_szBtn = btn.getPreferredSize();
		}
	}
	
	public void initSelection()
	{
		// Choose the first ones by default if there is no selection information
		// from the model.
		if (d_min == 0) {
			setValue(Property.of(new Urn<IAvatar>()));
		} else {
			Iterator<? extends IAvatar> it = d_buttonMap.keySet().iterator();
			List<IAvatar> iniSel = new ArrayList<>();
			// For example, with d_min 2 and keys [null, shape, A], the defaults are null and
			// shape; if there are fewer buttons than d_min, all of them are taken.
			for (int m = 0; m < Math.min(d_min, d_buttonMap.size()); m++) {
				iniSel.add(it.next());
			}
			setValue(Property.of(new Urn<IAvatar>(iniSel)));
		}
	}
	
	/**
	 * Only a uniform property yields avatars to select; a non-uniform one leaves the set empty,
	 * which deselects everything, yet it is still stored in d_loadedValue. The modified flag is
	 * cleared after selecting, so these programmatic changes do not count as user edits.
	 */
	public void setValue(Property<IUrn<IAvatar>> models) 
	{
		d_loadedValue = models;
		Set<IAvatar> avatars = new HashSet<>();
		if (models.isUniform()) (models).get().getUnique(avatars);
		selectModels(avatars);
		setModified(false);
	}
	
	private void selectModels(Set<? extends IAvatar> models) {
		// In single-select mode, a set with several avatars is cut down to whichever one its
		// iterator yields first; for the HashSet built by setValue, that order is undefined.
		if (d_max == 1 && models.size() > 1) {
			models = Collections.singleton(models.iterator().next());
		}
		if (models.isEmpty() && d_max == 1) {
			d_btnGroup.clearSelection();
		} else {
			// Every button is set to whether its avatar is in the set, so buttons not listed are
			// deselected.
			for (Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap
					.entrySet()) {
				boolean select = models.contains(entry.getKey());
				entry.getValue().setSelected(select);
			}
		}
	}
	
	/**
	 * Returns the button of the first non-null avatar, in sorted order, whose name equals name
	 * exactly, or null if none matches; the hidden entry is skipped because it has no avatar.
	 */
	public ModelImageButton getButtonFromName(String name){
	    List<IAvatar> validAvatars = d_buttonMap.keySet().stream()
                .filter(avatar -> avatar != null)
                .filter(avatar -> name.equals(avatar.getName()))
                .collect(Collectors.toList());
	    return validAvatars.size() == 0 ? null : d_buttonMap.get(validAvatars.get(0));
	}
	public Property<IUrn<IAvatar>> getValue() {
		if (!isModified()) return d_loadedValue;
		// Once modified, the result is a new uniform property built from the selected buttons, in
		// map order.
		return Property.of(new Urn<IAvatar>(getSelectedModels()));
	}

	/**
	 * Collects avatars in sorted map order; the result can contain null when the hidden entry is
	 * selected.
	 */
	private List<IAvatar> getSelectedModels() {
		List<IAvatar> selected = new ArrayList<>();
		for (Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap
				.entrySet()) {
			IAvatar avatar = entry.getKey();
			ModelImageButton btn = entry.getValue();
			if (btn.isSelected()) selected.add(avatar);
		}
		return selected;
	}
	
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}
	
	@Override
	public boolean isModified() {
		// The dialog counts as modified if either this class's flag or the inherited state says
		// so.
		return d_modified || super.isModified();
	}

	/**
	 * name is the avatar itself, null for the hidden entry; every click on the button marks the
	 * dialog modified.
	 */
	private ModelImageButton newBtn(IAvatar name) {
		ModelImageButton	btn = new ModelImageButton(name);
		btn.addActionListener(e -> setModified(true));
		return btn;
	}
	
	/**
	 * Shows an avatar's name under its preview. The colored image is the selected icon and a
	 * grayed copy is the normal icon, so unselected avatars appear gray.
	 */
	private static class ModelImageButton extends JToggleButton { 
		public final IAvatar model;
		public ModelImageButton(IAvatar model) {
		    super(model == null ? Intl.intl("<hidden>") : model.getName());
			this.model = model;
			if(getText() != null && this.model != null) {
			    setToolTipText(getText());
	            // Only real avatars are shortened; this reads the preview image's size in the
	            // constructor, before initImage sets any icon.
	            shortenButtonText(this.model.getPreviewImage().getWidth(this), this.model.getPreviewImage().getHeight(this));
			}

			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			Insets margin = getMargin();
			margin.top = margin.left;
			setMargin(margin);
		}

		/**
		 * Cuts the label to fit the width the image will have at IMAGE_HEIGHT, keeping maxLength-3
		 * leading characters plus three dots. For example, a 400 by 400 preview scales to width
		 * 200, so maxLength is round(200/5.26316) = 38, and a 50-character name becomes its first
		 * 35 characters followed by three dots.
		 */
		public void shortenButtonText(int imageWidth, int imageHeight) {
            if (imageHeight != IMAGE_HEIGHT) {
                //Images are the correct aspect ratio, so rescale image width if needed
                imageWidth = (int) Math.round(imageWidth / (double) imageHeight * IMAGE_HEIGHT);
            }

            // Estimate how many characters fit under the image, at roughly
            // 5.26 px per character
            int maxLength = (int) Math.round(imageWidth/5.26316);
            if (getToolTipText().length() <= maxLength) return;

            char[] shortenedText = new char[maxLength];
            // getText still holds the full name at this point, because the tooltip was just set to
            // the same text.
            for(int i = 0; i < maxLength - 3; ++i){
                shortenedText[i] = getText().charAt(i);
            }
            Arrays.fill(shortenedText, maxLength - 3, maxLength, '.');
            setText(new String(shortenedText));
        }
		
		/**
		 * The hidden entry gets a red NoIcon, 100 by IMAGE_HEIGHT, as its selected icon; its
		 * unselected icon uses that red passed through the disabled filter. Real avatars use their
		 * scaled preview.
		 */
		public void initImage() {
			if (model == null) {
				Function<Color, NoIcon> newIcon = color -> new NoIcon(
						color, 100, IMAGE_HEIGHT);
				Color selColor = Color.RED;
				Color nselColor = new Color(melvotra.gui.guiUtil.DISABLED_FILTER
						.filterRGB(0, 0, selColor.getRGB()));
				setIcons(newIcon.apply(selColor), newIcon.apply(nselColor));
			} else {
				setImage(model.getPreviewImage());
			}
		}

		/**
		 * Scales the image to IMAGE_HEIGHT while keeping its aspect ratio; for example, an image
		 * 300 wide and 150 high becomes 600 by 200. It then derives a gray copy through a
		 * GrayFilter; the original becomes the selected icon and the gray copy the normal icon.
		 */
		private void setImage(Image img) {
			int height = img.getHeight(this);
			if (height != IMAGE_HEIGHT) {
				int width = img.getWidth(this);
				//Images are the correct aspect ratio, so rescale image width if needed
				width = (int) Math.round(width / (double) height * IMAGE_HEIGHT);
				img = img.getScaledInstance(width,IMAGE_HEIGHT,Image.SCALE_SMOOTH);
			}
			ImageFilter filter = getFilter();
			ImageProducer producer = new FilteredImageSource(
					img.getSource(),filter);
			Image blkWht = createImage(producer);

			setIcons(new ImageIcon(img), new ImageIcon(blkWht));
		}

		/**
		 * Derives the gray icon from any Icon by wrapping it in a FilteredIcon that uses the same
		 * gray filter.
		 */
		private void setIcons(Icon selectedIcon) {
			GrayFilter filter = getFilter();
			ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp(filter);
			FilteredIcon blkWht = new FilteredIcon(selectedIcon,op);
			setIcons(selectedIcon, blkWht);
		}
		
		private void setIcons(Icon selectedIcon, Icon notSelectedIcon) {
		    // The plain icon shows while the button is off; the selected icon replaces it while
		    // the button is on.
		    setIcon(notSelectedIcon);
		    setSelectedIcon(selectedIcon);
		}
		
		private static GrayFilter getFilter() {
			// Brightened gray at 50 percent, created anew on each call.
			return new GrayFilter(true,50);
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}
	
	@Override
	public void componentResized(ComponentEvent e) {
		// Keeps the selector panel's width equal to the dialog's width, so the buttons are laid
		// out against the current width.
		Dimension szControlling = getSize();
		setPreferredWidth(d_selectorPanel,szControlling.width);
	}
	
	/**
	 * Runs on the thread started by startImageThread. It sets every button's icons first, then
	 * queues the layout work on the event queue, because that work depends on preferred sizes that
	 * come from the icons.
	 */
	private void loadImages(String modelToFocus){
	    //Set the preview images on all buttons
	    for(ModelImageButton mib : d_buttonMap.values()){
	        mib.initImage();
        }

        //Give all buttons the same width
		EventQueue.invokeLater(() -> {
		    int maxWidth = 0;
		    for(ModelImageButton mib : d_buttonMap.values()){
		        maxWidth = Math.max(maxWidth, mib.getPreferredSize().width);
            }
            System.out.println(maxWidth);
		    for(ModelImageButton mib : d_buttonMap.values()){
		        mib.setPreferredSize(new Dimension(maxWidth, mib.getPreferredSize().height));
            }

            // Expand the dialog so that at least two columns of buttons fit
            int width2 = maxWidth*2 + d_hgap*3 + d_imageScroll.getInsets().left + d_imageScroll.getInsets().right + d_imageScroll.getVerticalScrollBar().getWidth();
            if(width2 > getSize().width){
                d_imageScroll.setSize(new Dimension(width2, d_imageScroll.getSize().height));
                setSize(width2, getHeight());
                pack();
            }

            d_selectorPanel.invalidate();
            Runnable r;
            if(modelToFocus != null){
                r = () -> scrollToModel(modelToFocus);
            } else{
                r = () -> scrollToFirstSelected();
            }
            // Scrolling is queued one more time so it runs after the invalidated panel has been
            // laid out and the buttons have their final bounds; a name from an import is scrolled
            // to, otherwise the first selected button.
            EventQueue.invokeLater(r);
        });
	}

    /**
     * Expects getButtonFromName to find a button for modelName, then scrolls the button's parent
     * until the button's bounds are visible.
     */
    private void scrollToModel(String modelName){
        ModelImageButton button = getButtonFromName(modelName);
        if(button.getParent() instanceof JComponent){
            ((JComponent) button.getParent()).scrollRectToVisible(button.getBounds());
        }
    }

    private void scrollToFirstSelected(){
        // Takes the first selected button in sorted map order; if none is selected, nothing
        // scrolls.
        d_buttonMap.values().stream()
                .filter(AbstractButton::isSelected)
                .findFirst()
                .ifPresent(b -> {            if(b.getParent() instanceof JComponent){
                ((JComponent) b.getParent()).scrollRectToVisible(b.getBounds());
            }});
    }
	
	@Override
	public void componentShown(ComponentEvent e) {
	    startImageThread(null);
	}

	/**
	 * Starts a new loading thread on each call while d_loaded is false; modelToFocus chooses the
	 * scroll target.
	 */
	public void startImageThread(String modelToFocus){
        if(!d_loaded){
            d_imageThread = new Thread(() -> loadImages(modelToFocus));
            d_imageThread.start();
        }
    }

	private class ClearAllAction extends AbstractAction {
		public ClearAllAction() {
			super(Intl.intl("Clear All"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Deselecting all and setting the modified flag makes getValue report the empty
			// selection instead of d_loadedValue.
			selectModels(Collections.EMPTY_SET);
			AvatarChooser.this.setModified(true);
		}
	}
	
	private static class ImportModelAction extends AbstractAction {
		private final AvatarChooser d_parent;

		public ImportModelAction(AvatarChooser parent) {
			super(Intl.intl("Import..."));
			d_parent = parent;
		}

		@Override
		public void actionPerformed(ActionEvent e){
            // A non-null result is the imported model's name; null means nothing was imported, and
            // the dialog is left as it was.
            String modelName = AvatarImportUtil.importFBXModel(d_parent, d_parent.d_type);
            if(modelName != null){
                // The current value is captured before loadModels replaces the buttons, then
                // restored by setValue on top of initSelection's defaults; setValue also clears
                // the modified flag.
                Property<IUrn<IAvatar>> selState = d_parent.getValue();
                d_parent.loadModels();
                d_parent.startImageThread(modelName);
                d_parent.initSelection();
                d_parent.setValue(selState);
            }
        }
	}
}

package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.gui.comboboxes.SurfaceComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

/**
 * Asks for a name and a starting point for a new surface: a type prototype, or a non-predefined
 * existing surface used as a template.
 */
public class NewSurfaceDlg extends guiDialog
{
	private static final long serialVersionUID = -785877814498679308L;
	// data fields
	private SurfaceManager			d_surfMgr	= null;				// used to generate unique name
	private guiTextField		d_name		= null;				// user-supplied name for new surface
	private guiComboBox<Surface>	d_baseMat	= null;			// base surface
	private guiComboBox<Surface>	d_surfType	= null;			// type of new surface



	/**
	 * @param parent The parent window for this dialog box.
	 * @param surfMgr The surface manager used to choose a unique name for the new
	 * surface.
	 * @param init The surface initially selected as the template, or null.
	 */
	public NewSurfaceDlg(Window parent, SurfaceManager surfMgr, Surface init)
	{
		super(parent, Intl.intl("New Surface"), 9);

		d_surfMgr  = surfMgr;

		// initialize all gui components
		// predefined surfaces can't serve as templates
		d_baseMat = getSurfCombo(d_surfMgr, init);
		boolean hasSurface = false;
		for (Surface s : d_surfMgr.flatten())
		{
			if (s.isPredefined())
			{
				d_baseMat.removeItem(s);
			}
			else
			{
				hasSurface = true;
			}
		}
		// The basic type borrows the inert surface's color. This assumes the manager always holds
		// the INERT predefined surface, since a missing one would fail at getColor().
		Surface inert = surfMgr.get(PredefSurf.INERT);

		d_surfType = new guiComboBox<Surface>();

		// disable the template combo box if there aren't any base surfaces to choose from
		d_baseMat.setEnabled(hasSurface);

		d_surfType.setRenderer(new typeCBRenderer());

		// Type prototypes carry each kind's default color and descriptor. The renderer shows only
		// their names, which are the SurfacePanel type labels.
		d_surfType.addItem(new Surface(SurfacePanel.BASIC, inert.getColor(), null, Surface.newBasicDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.BURNER, new Color(1.0f, 0.0f, 0.0f), null, new BurnerSurfDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.GENERAL, new Color(1.0f, 0.4f, 0.0f), null, new GeneralSurfDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.CONSTANT_TEMP, new Color(1.0f, 0.4f, 0.0f), null, new ConstantTempSurfDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.SUPPLY, new Color(0.1f, 0.8f, 0.1f), null, new BlowerSurfDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.EXHAUST, new Color(0.1f, 0.5f, 0.1f), null, new InFlowSurfDesc()));
		d_surfType.addItem(new Surface(SurfacePanel.LAYERED, new Color(146, 202, 166), null, new LayeredSurfDesc()));   // pale green
		// The leak prototype starts with a ZonePath whose two ends are both null.
		d_surfType.addItem(new Surface(SurfacePanel.LEAK, new Color(127, 221, 255), null, new LeakSurfDesc(new ZonePath(null, null))));   // sky blue

		d_name    = new guiTextField(generateUniqueName());

		// dialog layout
		guiPanel       dlgPanel = getDialogPane();
		int row = 0;
		dlgPanel.setLayout(new GridBagLayout());

		GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Surface Name") + ":"),
			0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_name,
			1, row++, 1, 1, 0, 0, 6, 0);

		if (hasSurface)   // are there surfaces to choose from?
		{
			guiRadioButton   typeSurfRB      = new guiRadioButton(Intl.intl("Surface Type") + ":");
			guiRadioButton   tempSurfRB      = new guiRadioButton(Intl.intl("Template Surface") + ":");

			GridBagUtil.add(dlgPanel, typeSurfRB,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_surfType,
				1, row++, 1, 1, 0, 0, 6, 0);

			GridBagUtil.add(dlgPanel, tempSurfRB,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_baseMat,
				1, row++, 1, 1, 0, 0, 6, 0);

			// Each radio button enables only its own combo box. getBaseMat reads that enabled
			// state to know which choice is active.
			LinkStatus.link(tempSurfRB, new Component[] {d_baseMat});
			LinkStatus.link(typeSurfRB, new Component[] {d_surfType});

			ButtonGroup group = new ButtonGroup();
			group.add(typeSurfRB);
			group.add(tempSurfRB);
			// The type choice is selected by default, so at first the template combo box should be
			// disabled through the link.
			typeSurfRB.setSelected(true);
		}
		else   // there aren't any surfaces listed, so only allow creating a default one
		{
			guiLabel     typeSurfLab = new guiLabel(Intl.intl("Surface Type") + ":");

			GridBagUtil.add(dlgPanel, typeSurfLab,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_surfType,
				1, row++, 1, 1, 0, 0, 6, 0);
		}
	}



	// -----   IValidate methods   ------------------------------------------------------

	/**
	 * Ensure that this object's data is complete and correct.
	 *
	 * @return false if the superclass fails to validate, or the name is empty or
	 * already in use; otherwise true.
	 */
	@Override
	public boolean  validateData(boolean showWarn, boolean allowModify)
	{
		if (!super.validateData(showWarn, allowModify))
		{
			return false;   // superclass can't validate
		}

		String reqName = d_name.getText();

		// The in-use check runs before the empty check. An empty name that is registered therefore
		// reports the in-use message.
		if (nameInUse(reqName))
		{
			String msg = Intl.intl("Surface name already in use.") + '\n' +
				Intl.intl("Each surface must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		if (d_name.getText().length() < 1)
		{
			String msg = Intl.intl("You must name the surface.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}


	private guiComboBox<Surface> getSurfCombo(SurfaceManager surfMgr, Surface init)
	{
		SurfaceComboBox     cbSurfs = new SurfaceComboBox(surfMgr, init);
		return cbSurfs;
	}



	// -----   guiDialog override methods   ---------------------------------------------

	@Override
	public int doModal()
	{
		return super.doModal();
	}
	

	/**
	 * Return the name to give the new surface.
	 *
	 */
	@Override
	public String getName()
	{
		return d_name.getValue();
	}

	
	/**
	 * Return the surface that is to be the parent or base surface for this surface.
	 *
	 */
	public Surface getBaseMat()
	{
		// Template wins when its combo box is enabled. It returns null only if both combo boxes
		// are disabled.
		if (d_baseMat.isEnabled())
		{
			return d_baseMat.getSelectedItem();   // template surface
		}
		else if (d_surfType.isEnabled())
		{
			return d_surfType.getSelectedItem();   // surface type
		}

		return null;
	}


	/**
	 * Return a new unique surface name. This is used to initialize the
	 * name text box.
	 *
	 */
	private String generateUniqueName()
	{
		// Used only to prefill the name field. validateData still rejects a name that has since
		// been registered.
		return d_surfMgr.getDomain().getNames(Surface.class).generateName();
	}


	/**
	 * Return true if specified name is already registered for a surface.
	 *
	 */
	private boolean nameInUse(String name)
	{
		return d_surfMgr.getDomain().getNames(Surface.class).isRegistered(name);
	}



	// -----   Drill Down for Combo Boxes   ---------------------------------------------

	protected class typeCBRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 6096926854130472386L;

		// fields
		private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);


		@Override
		public Component getListCellRendererComponent(JList<?> list,
													  Object     value,
													  int        index,
													  boolean    isSelected,
													  boolean    cellHasFocus)
		{
			// use the superclass method to do most of the work for us
			super.getListCellRendererComponent(list, value, index,
										isSelected, cellHasFocus);

			Surface   surf = (Surface)value;

			// Null values such as an empty selection keep the superclass rendering.
			if (surf == null)
			{
				return this;
			}

			String     name = ((Surface)value).getName();
			
			setText(name);
			setFont(d_normalFont);   // reset to normal font

			return this;
		}
	}

}

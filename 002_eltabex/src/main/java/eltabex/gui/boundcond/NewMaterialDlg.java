package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.gui.comboboxes.MaterialComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

/**
 * Asks for a name and a starting point for a new material. That starting point is either a type
 * prototype (solid or liquid) or, when materials exist, an existing material used as a template.
 */
public class NewMaterialDlg extends guiDialog
{
	private static final long serialVersionUID = 2991484737392308368L;
	// data fields
	private MaterialManager		d_matMgr	= null;				// used to generate unique name
	private guiTextField		d_name		= null;				// user-supplied name for new material
	private guiComboBox<Material>	d_baseMat	= null;			// template material
	private guiComboBox<Material>	d_surfType	= null;			// type of new material



	/**
	 * @param parent The parent window for this dialog box.
	 * @param matMgr The material manager used to choose a unique name for the new
	 * material.
	 * @param init The material initially selected as the template, or null.
	 */
	public NewMaterialDlg(Window parent, MaterialManager matMgr, Material init)
	{
		super(parent, Intl.intl("New Material"), 9);

		d_matMgr  = matMgr;

		// initialize all gui components
		d_baseMat = new MaterialComboBox(matMgr);
		if (init != null)
		{
			d_baseMat.setSelectedItem(init);
		}

		d_surfType = new guiComboBox<Material>();

		// disable the template combo box if there aren't any materials to choose from
		d_baseMat.setEnabled(!d_matMgr.flatten().isEmpty());

		d_surfType.setRenderer(new typeCBRenderer());
		// These throwaway prototypes are only for choosing a type. The renderer shows their names,
		// which are the MaterialPanel type labels.
		d_surfType.addItem(new Material(MaterialPanel.SOLID, new SolidPyrolysis(), new ThermalProps()));
		d_surfType.addItem(new Material(MaterialPanel.LIQUID, new LiquidPyrolysis(), new ThermalProps()));

		d_name     = new guiTextField(generateUniqueName());

		// dialog layout
		guiPanel       dlgPanel = getDialogPane();
		int row = 0;
		dlgPanel.setLayout(new GridBagLayout());

		GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Material Name") + ":"),
			0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_name,
			1, row++, 1, 1, 0, 0, 6, 0);

		if (!d_matMgr.flatten().isEmpty())   // are there materials to choose from?
		{
			guiRadioButton   typeSurfRB      = new guiRadioButton(Intl.intl("Material Type") + ":");
			guiRadioButton   tempSurfRB      = new guiRadioButton(Intl.intl("Template Material") + ":");

			GridBagUtil.add(dlgPanel, typeSurfRB,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_surfType,
				1, row++, 1, 1, 0, 0, 6, 0);

			GridBagUtil.add(dlgPanel, tempSurfRB,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_baseMat,
				1, row++, 1, 1, 0, 0, 6, 0);

			// Each radio button enables only its own combo box. getBaseMat relies on that enabled
			// state to tell which choice the user made.
			LinkStatus.link(typeSurfRB, new Component[] {d_surfType});
			LinkStatus.link(tempSurfRB, new Component[] {d_baseMat});

			ButtonGroup group = new ButtonGroup();
			group.add(typeSurfRB);
			group.add(tempSurfRB);
			// The type choice is selected by default, so at first the template combo box should be
			// disabled through the link.
			typeSurfRB.setSelected(true);
		}
		else   // there aren't any materials listed, so only allow creating a default one
		{
			guiLabel     typeSurfLab = new guiLabel(Intl.intl("Material Type") + ":");

			GridBagUtil.add(dlgPanel, typeSurfLab,
				0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_surfType,
				1, row++, 1, 1, 0, 0, 6, 0);

			// With no materials, only the type combo box stays enabled, so getBaseMat returns the
			// chosen type.
			d_baseMat.setEnabled(false);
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
			String msg = Intl.intl("Material name already in use.") + '\n' +
				Intl.intl("Each material must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		if (d_name.getText().length() < 1)
		{
			String msg = Intl.intl("You must name the material.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}



	// -----   guiDialog override methods   ---------------------------------------------

	@Override
	public int doModal()
	{
		return super.doModal();
	}
	

	/**
	 * Return the name to give the new material.
	 *
	 */
	@Override
	public String getName()
	{
		return d_name.getValue();
	}

	
	/**
	 * Return the material that the new material is to be based on.
	 *
	 */
	public Material getBaseMat()
	{
		// Template wins when its combo box is enabled. It returns null only if both combo boxes
		// are disabled.
		if (d_baseMat.isEnabled())
		{
			return d_baseMat.getSelectedItem();   // template material
		}
		else if (d_surfType.isEnabled())
		{
			return d_surfType.getSelectedItem();   // material type
		}

		return null;
	}


	/**
	 * Return a new unique material name. This is used to initialize the
	 * name text box.
	 *
	 */
	private String generateUniqueName()
	{
		// Used only to prefill the name field. validateData still rejects a name that has since
		// been registered.
		return d_matMgr.getDomain().getNames(Material.class).generateName();
	}


	/**
	 * Return true if specified name is already registered for a material.
	 *
	 */
	private boolean nameInUse(String name)
	{
		return d_matMgr.getDomain().getNames(Material.class).isRegistered(name);
	}



	// -----   Drill Down for Combo Boxes   ---------------------------------------------

	protected class typeCBRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 8976321235312427298L;

		// fields
		private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);


		@Override
		public Component getListCellRendererComponent(JList list,
													  Object     value,
													  int        index,
													  boolean    isSelected,
													  boolean    cellHasFocus)
		{
			// use the superclass method to do most of the work for us
			super.getListCellRendererComponent(list, value, index,
										isSelected, cellHasFocus);

			Material   surf = (Material)value;

			// Null values such as an empty selection keep the superclass rendering.
			if (surf == null)
			{
				return this;
			}

			String     name = ((Material)value).getName();
			
			setText(name);
			setFont(d_normalFont);   // reset to normal font

			return this;
		}
	}

}

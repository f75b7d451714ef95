/*
 * A Swing button that shows one appearance material as a painted swatch, or a "<multiple>" label
 * when several differing selections are represented. Clicking it opens a MaterialDlg over the
 * application's appearances. A choice that differs from the current one replaces the material and
 * marks the button modified, which flags the observer proxy as changed. Programmatic setMaterial
 * and setMultiple calls update the display but always leave the button unmodified.
 */
package eltabex.gui.appearance;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.gui.PyroGuiUtil;

import melvotra.gui.Modifiable;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

public class MaterialBtn extends JButton implements Modifiable, IObservable, ActionListener
{
	private static final long serialVersionUID = 8564764994813162520L;
	private final boolean d_allowNull;
	private final ObservableProxy d_helper;
	private boolean d_modified;

	/**
	 * Held weakly, so getMaterial returns null once nothing else strongly references the material,
	 * not only when none was set.
	 */
	private WeakReference<Material> d_material;
	private boolean d_multiple;


	public MaterialBtn(boolean allowNull)
	{
		// The preferred size is fixed while the "<multiple>" label is showing, so the button stays
		// wide enough for that label after the text is cleared.
		super(Intl.intl("<multiple>"));
		Insets margin = getMargin();
		setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		setPreferredSize(getPreferredSize());
		setText("");


		d_allowNull = allowNull;
		PyroGuiUtil.initButton(this, (Material)null);

		d_helper = new ObservableProxy(this);
		d_modified = false;

		d_material = new WeakReference<Material>(null);
		d_multiple = false;


		addActionListener(this);
	}


	// -----   IObservable implementation   ---------------------------------------------

	@Override
	public void addObserver(IObserver observer, boolean weakRef) {
		d_helper.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer) {
		d_helper.deleteObserver(observer);
	}



	// -----   Modifiable implementation   ----------------------------------------------

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		// Only a change to true marks the proxy changed; clearing the flag notifies no one.
		if (d_modified == modified) {
			return;
		}

		d_modified = modified;

		if (d_modified) {
			d_helper.setChanged(true);
		}
	}



	// -----   Pick-Specific Methods   --------------------------------------------------

	public Material getMaterial()
	{
		return d_material.get();
	}


	public void setMaterial(Material tex)
	{
		set(tex, false);
	}


	public boolean isMultiple()
	{
		return d_multiple;
	}


	public void setMultiple()
	{
		set(null, true);
	}


	private void set(Material tex, boolean multiple)
	{
		if (!isDifferent(tex, multiple)) {
			return;
		}

		d_material = new WeakReference<Material>(tex);
		d_multiple = multiple;

		updateInfo();
		setModified(false);   // changing the data programmatically, so no modification!
		repaint();
	}


	/**
	 * Materials are compared by identity. For example, in multiple mode set(null, false) still
	 * counts as different, because it leaves multiple mode.
	 */
	private boolean isDifferent(Material tex, boolean multiple)
	{
		if (multiple) {
			return !d_multiple;
		}

		return d_multiple || getMaterial() != tex;   // accept 'null' but not duplicates!
	}




	// -----   ActionListener Implementation   ------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		PyroMod md = EltaBex.getApp().getMediator();
		Material oldTex = d_material.get();
		MaterialDlg dlg =
				new MaterialDlg(
						EltaBex.getApp().getActiveFrame(),
						Intl.intl("Pick an Appearance"),
						md.getAppearances(),
						oldTex,
						d_allowNull);

		if (dlg.doModal() == 1)
		{
			Material newTex = dlg.getSelectedEntry();

			// setMaterial resets the modified flag, so setModified(true) must follow it or the
			// user's choice would not be reported.
			if (isDifferent(newTex, false))
			{
				setMaterial(newTex);
				setModified(true);
			}
		}
	}




	// -----   Implementation   ---------------------------------------------------------

	protected void updateInfo()
	{
		if (isMultiple())
		{
			setText(Intl.intl("<multiple>"));
			setToolTipText(null);
		}
		else
		{
			setText("");
			Material tex = d_material.get();
			PyroGuiUtil.initButton(this, tex);
		}

		repaint();
	}




	// -----   JButton overrides   ------------------------------------------------------

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// In multiple mode only the text label is drawn, with no swatch.
		if (d_multiple) {
			return;
		}

		if (g == null) {
			return;
		}

		Graphics scratchGraphics = g.create();
		Dimension size = this.getSize();
		Insets insets = this.getInsets();

		// With left inset 3 and bottom inset 5 on a 40x20 button, inset is 3 and the clip becomes
		// (3, 3, 34, 14).
		int inset = Math.min(insets.left, insets.bottom);

		scratchGraphics.setClip(inset, inset, size.width - inset*2, size.height - inset*2);

		PyroGuiUtil.paintComponent(this, scratchGraphics, this.getMaterial());

		scratchGraphics.dispose();
	}


}

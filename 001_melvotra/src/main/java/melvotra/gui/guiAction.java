package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import melvotra.util.IPropertySet;

/**
 * The action of menus and tool bars. It may be given the work to do as an ActionListener, or a
 * subclass overrides actionPerformed.
 */
public class guiAction extends AbstractAction implements IPropertySet
{
	private static final long serialVersionUID = 1L;

	/** Key of the icon shown while the action is disabled. */
	public static final String DISABLED_ICON = "guiAction.DISABLED_ICON";

	private final ActionListener d_listener;
	private final List<KeyStroke> d_extraAccels = new ArrayList<>();
	private final Map<Object, Object> d_props = new HashMap<>();
	private java.util.function.BooleanSupplier d_enabledUpdator;

	public guiAction()
	{
		this(null, null, null);
	}

	public guiAction(String name)
	{
		this(name, null, null);
	}

	public guiAction(String name, Icon icon)
	{
		this(name, icon, null);
	}

	public guiAction(String name, ActionListener listener)
	{
		this(name, null, listener);
	}

	public guiAction(String name, Icon icon, ActionListener listener)
	{
		// No name goes to super, so that setName can strip the '&' first.
		super(null, icon);
		setName(name);
		d_listener = listener;
		if (icon != null)
			putValue(DISABLED_ICON, guiUtil.createDisabledIcon(icon));
	}

	public Icon getIcon()
	{
		return (Icon) getValue(SMALL_ICON);
	}

	public void setIcon(Icon icon)
	{
		putValue(SMALL_ICON, icon);
		// Also replaces any disabled icon set before, so call setDisabledIcon after setIcon.
		putValue(DISABLED_ICON, guiUtil.createDisabledIcon(icon));
	}

	public String getName()
	{
		return (String) getValue(NAME);
	}

	/** A '&' in the name marks its mnemonic ("E&xit": Alt+X) and is not shown. */
	public void setName(String name)
	{
		int amp = name == null ? -1 : name.indexOf('&');
		// With no '&', or a '&' as the last character, the name is kept as it is. Only the first
		// '&' is removed; any later one is shown.
		if (amp < 0 || amp + 1 == name.length())
		{
			putValue(NAME, name);
			return;
		}
		putValue(NAME, name.substring(0, amp) + name.substring(amp + 1));
		// Uses the upper-case character as the key code, as the VK codes of letters and digits
		// equal those characters.
		putValue(MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(amp + 1)));
		// The '&' stood just before the mnemonic, so in the stripped name its index is amp:
		// "E&xit" underlines index 1.
		putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
	}

	public void setDisabledIcon(Icon icon)
	{
		putValue(DISABLED_ICON, icon);
	}

	/** Sets how updateEnabled decides whether the action is enabled. */
	public void setEnabledUpdator(java.util.function.BooleanSupplier updator)
	{
		d_enabledUpdator = updator;
		// The new updator applies at once.
		updateEnabled();
	}

	/** Enables the action as its enabled updator says (no updator: no change). */
	public void updateEnabled()
	{
		if (d_enabledUpdator != null)
			setEnabled(d_enabledUpdator.getAsBoolean());
	}

	/** Adds an item of the action to the menu; returns the item. */
	public javax.swing.JMenuItem addToMenu(javax.swing.JMenu menu)
	{
		return menu.add(guiUtil.initMenuItem(new javax.swing.JMenuItem(this), this, null));
	}

	/**
	 * Adds a key that runs the action. The first becomes its ACCELERATOR_KEY (shown in menus),
	 * the others are bound where the action is installed.
	 */
	public void addAccelerator(KeyStroke ks)
	{
		// Only the first key becomes ACCELERATOR_KEY; later ones go to the extra list.
		if (getValue(ACCELERATOR_KEY) == null)
			putValue(ACCELERATOR_KEY, ks);
		else
			d_extraAccels.add(ks);
	}

	/** All keys of the action: its ACCELERATOR_KEY, then those added after it. */
	public KeyStroke[] getAccelerators()
	{
		List<KeyStroke> all = new ArrayList<>();
		Object main = getValue(ACCELERATOR_KEY);
		// instanceof also skips a missing (null) value.
		if (main instanceof KeyStroke)
			all.add((KeyStroke) main);
		all.addAll(d_extraAccels);
		return all.toArray(new KeyStroke[all.size()]);
	}

	// -----   IPropertySet: typed properties kept with the action   ----------------------

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// These properties are kept apart from the Action values set with putValue.
		d_props.put(prop.key, val);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.containsKey(prop.key);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop.key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		// containsKey, so a null stored on purpose is returned as null, not as the default.
		return d_props.containsKey(prop.key) ? (T) d_props.get(prop.key) : prop.defVal;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Without a listener, and without an override, the action does nothing.
		if (d_listener != null)
			d_listener.actionPerformed(e);
	}
}

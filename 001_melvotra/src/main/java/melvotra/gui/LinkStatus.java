/*
 * Keeps components enabled or disabled in step with toggle buttons, recording each link in a list
 * stored as a client property on the component. Every linking call hangs an update on the button
 * for both selection and enabled changes, and runs it once so the components start in the right
 * state. Chaining works through the enabled event: if unchecking A disables button B, B's enabled
 * event reruns the update of the components linked to B.
 */
package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Ties the enabled state of components to a toggle button (check box, radio button).
 * <p>
 * link: the components are enabled while the button is selected (or, inverted, while it is not)
 * and the button itself is enabled.
 * <p>
 * link2: the same, but a component may be linked to several buttons; it is then enabled only while
 * all of them allow it. Because a button's own enabled state counts, links chain: a component
 * linked to a button that is itself linked follows both.
 */
public class LinkStatus
{
	private static final String KEY = "LinkStatus.links";

	private static class Link
	{
		final AbstractButton button;
		final boolean invert;

		Link(AbstractButton button, boolean invert)
		{
			this.button = button;
			this.invert = invert;
		}

		boolean allows()
		{
			// Example: with invert true, an enabled but unselected button allows; a disabled
			// button never allows.
			return button.isEnabled() && (button.isSelected() != invert);
		}
	}

	private LinkStatus()
	{
	}

	public static void link(AbstractButton button, Component... components)
	{
		link(button, false, components);
	}

	public static void link(AbstractButton button, boolean invert, Component... components)
	{
		Link link = new Link(button, invert);
		// The link is recorded even though this update looks only at its own button, so a later
		// link2 on the same component still takes it into account.
		for (Component c : components)
			linksOf(c).add(link);
		Runnable update = () -> {
			boolean on = link.allows();
			for (Component c : components)
				c.setEnabled(on);
		};
		listen(button, update);
	}

	public static void link(AbstractButton button, ComponentGroup<?> group)
	{
		link(button, false, group);
	}

	public static void link(AbstractButton button, boolean invert, ComponentGroup<?> group)
	{
		link(button, invert, group.getElements().toArray(new Component[0]));
	}

	public static void link2(AbstractButton button, Component... components)
	{
		link2(button, false, components);
	}

	public static void link2(AbstractButton button, boolean invert, Component... components)
	{
		Link link = new Link(button, invert);
		for (Component c : components)
			linksOf(c).add(link);
		Runnable update = () -> {
			for (Component c : components)
				c.setEnabled(allAllow(c));
		};
		listen(button, update);
	}

	@SuppressWarnings("unchecked")
	private static List<Link> linksOf(Component c)
	{
		// For a component that is not a JComponent, a fresh list is returned and not stored, so
		// nothing is remembered for it.
		if (!(c instanceof JComponent))
			return new ArrayList<>();
		JComponent jc = (JComponent) c;
		List<Link> links = (List<Link>) jc.getClientProperty(KEY);
		if (links == null)
		{
			links = new ArrayList<>();
			jc.putClientProperty(KEY, links);
		}
		return links;
	}

	/** True when every button that c is linked to allows it (always for a component not linked). */
	@SuppressWarnings("unchecked")
	static boolean allAllow(Component c)
	{
		List<Link> links = c instanceof JComponent ? (List<Link>) ((JComponent) c).getClientProperty(KEY) : null;
		if (links != null)
			for (Link link : links)
				if (!link.allows())
					return false;
		return true;
	}

	private static void listen(AbstractButton button, Runnable update)
	{
		button.addItemListener(e -> update.run());
		button.addPropertyChangeListener("enabled", e -> update.run());
		update.run();
	}
}

package eltabex.domain.view;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

/**
 * The saved views of the model, and the view in use. Without a chosen view a default one is in
 * use.
 */
public class ViewMgr extends ViewList {
	static final long serialVersionUID = 1L;

	/** Fired on the manager when another view becomes the active one. */
	public static final Object EVT_ACTIVE_VIEW = new Object();

	private View d_activeView = null;
	/**
	 * Made on first need by getActiveView. It is never added as a member of the list.
	 */
	View d_defaultView = null;

	public ViewMgr() {
		super(Intl.intl("Views"));
	}

	/** The view in use (never null). */
	public View getActiveView() {
		if (d_activeView != null) return d_activeView;
		if (d_defaultView == null) {
			// Bound to the manager's model as soon as it is made, because addToDomain only binds a
			// default view that already exists.
			d_defaultView = new View(Intl.intl("Default View"));
			d_defaultView.setDomain(getDomain(), this);
		}
		return d_defaultView;
	}

	/** The default view is no member, but belongs to the model with the manager. */
	@Override
	protected void addToDomain(PyroMod domain, IPyroObject parent) {
		super.addToDomain(domain, parent);
		// Keeps the default view in the same model as the manager.
		if (d_defaultView != null) d_defaultView.setDomain(domain, this);
	}

	@Override
	protected void removeFromDomain(PyroMod domain) {
		// Unbound before the manager, the reverse of the order in addToDomain.
		if (d_defaultView != null) d_defaultView.setDomain(null, null);
		super.removeFromDomain(domain);
	}

	/** Makes the view the one in use (null for the default view). */
	public void setActiveView(View view) {
		// Fires no event when the view is already active. Null drops the choice, so the default
		// view is used.
		if (view == d_activeView) return;
		d_activeView = view;
		changedEvt(EVT_ACTIVE_VIEW);
	}

	@Override
	public ViewList newGroup(String name) {
		// Subgroups are plain lists; only the root tracks the active view.
		return new ViewList(name);
	}
}

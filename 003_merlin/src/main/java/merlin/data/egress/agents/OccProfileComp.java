/*
 * Besides its child profiles and profile groups, keeps a separate NO_CHANGE profile that is never
 * added as a child. Only the no-argument constructor seeds a "Default" profile and NO_CHANGE;
 * restoreFrom and reset each leave at least one profile present.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

/**
 * A composite to handle occupant profiles.
 */
public class OccProfileComp extends Composite<OccProfile> {
	static final long serialVersionUID = 1L;

	public OccProfileComp() {
		this(Intl.intl("Profiles"));
		addDefault();
		initNoChangeProfile();
	}

	/**
	 * Used by newGroup; groups made this way start empty, with NO_CHANGE null.
	 */
	public OccProfileComp(String name) {
		super(name);
	}

	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(new Class[]{OccProfile.class,
			             OccProfileComp.class});
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	public void addDefault() {
		final ICompElement oProf = new OccProfile();
		oProf.setProperty(OccProfile.PROP_NAME, Intl.intl("Default"));
		add(oProf);
	}

	private void initNoChangeProfile() {
		NO_CHANGE = new OccProfile();
		NO_CHANGE.setName(Intl.intl("No Change"));
		NO_CHANGE.setProperty(OccProfile.PROP_NO_CHANGE, true);
	}

	public void restoreFrom(OccProfileComp profComp) {
		super.restoreFrom(profComp);
		if (isEmpty()) addDefault();
		// The source's NO_CHANGE is taken over, and a fresh one is built only when the source has
		// none.
		NO_CHANGE = profComp.NO_CHANGE;
		if (NO_CHANGE == null) {
			initNoChangeProfile();
		}
	}

	public void reset() {
		pauseUpdates();
		clear();
		addDefault();
		resumeUpdates();
	}
	
	@Override
	public Object getProperty(Object property) {
		// Compared by identity, so only the PROP_NAME constant itself is answered with the group's
		// name.
		if (property == OccProfile.PROP_NAME) {
			return getName();
		}
		return super.getProperty(property);
	}
	
	public OccProfile NO_CHANGE;

	@Override
	public String getNewGroupName() {
		return Intl.intl("Profile Group");
	}
}

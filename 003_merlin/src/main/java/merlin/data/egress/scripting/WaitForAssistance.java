/*
 * Behavior action that makes an occupant wait for help from assisted-evacuation teams, with the
 * chosen teams kept in a property set. Every property read or write, whether through get and set
 * or through the generic getProperty and setProperty, goes to that set. A change event is raised
 * only when the value actually differs. An empty team set means any team will do, and both the
 * team filter and the display name reflect that.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

public class WaitForAssistance extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to an empty set, meaning no restriction on which team may assist.
	 */
	public static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = new IPropertySet.Prop<>("WaitForAssistance.TEAMS",Collections.emptySet());
	
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,TEAMS});
	
	/**
	 * restoreFrom walks this list to copy every property back from a saved object.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);
	
	private PropertySet d_props = new PropertySet();
	
	public WaitForAssistance(Set<AssistedEvacTeam> teams) {
		// a given set is kept as is; otherwise an identity set is built from it
		d_props.set(TEAMS, ((teams instanceof Set) ? ((Set<AssistedEvacTeam>)teams) : new LinkedIdentityHashSet<>(teams)));
	}
	
	public Predicate<AssistedEvacTeam> getTeamFilter() {
		Set<AssistedEvacTeam> teams = get(TEAMS);
		// With no teams chosen every team passes; otherwise Filters.accept builds the filter from
		// the chosen set.
		return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
	}
	
	@SneakyThrows
	@Override
	public WaitForAssistance clone() {
		WaitForAssistance clone = (WaitForAssistance)super.clone();
		// Gives the copy its own property set object, so later set calls on either the copy or
		// this object do not change the other.
		clone.d_props = this.d_props.clone();
		return clone;
	}

	@Override
	public WaitForAssistance getRestoreObj() {
		return clone();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof WaitForAssistance)) {
			return;
		}
		
		WaitForAssistance ao = (WaitForAssistance)obj;
		
		pauseUpdates();
		// Copies each listed property from the saved object while updates are paused.
		for (IPropertySet.Prop prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, ao.d_props.get(prop));
		}
		resumeUpdates();
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public String getName() {
		Set<AssistedEvacTeam> teams = get(TEAMS);
		// A single team is shown by name, an empty set shows the any-team label, and two or more
		// teams use the generic label.
		if (teams.size()==1) {
			return String.format(Intl.intl("Wait for assistance <%s>"), teams.iterator().next().getName());
		}else if(teams.isEmpty()) {
			return Intl.intl("Wait for assistance <any team>");
		}else {
			return Intl.intl("Wait for assistance");
		}
	}
	
	@Override
	public void setName(String name) {}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getProperty(Object property) {
		// Any Prop key is read from the property set, including keys that are not listed in
		// PROP_TYPES.
		if (property instanceof IPropertySet.Prop) {
			return get((IPropertySet.Prop<?>)property);
		}else if (property==NamedMerlinObj.NAME) {
			return getName();
		}
		return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property instanceof IPropertySet.Prop) {
			set((IPropertySet.Prop<T>)property, value);
		}else if (property==NamedMerlinObj.NAME) {
			setName((String)value);
		}
	}
	
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// An equal value causes no store and no change event; for example, setting the same team
		// set twice fires only once.
		if (!Objects.equals(value, d_props.get(prop))) {
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}
}

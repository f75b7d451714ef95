/*
 * Models a movement group: a composite whose children are proxies wrapping egress agents, with the
 * group's own settings kept in a property set keyed by the static Prop constants. The Object-keyed
 * getProperty and setProperty send any key found in getPropTypes(1) that is a Prop to the typed
 * overloads backed by d_props, and anything else to the superclass. Changing either color property
 * makes each agent child refresh its properties. Static helpers build a group from agents and
 * clear a group's leader when that leader's proxy is being removed, while loadTemplate copies
 * settings from a template and picks a leader.
 */
package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.APredicate;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.PropertySet;
import melvotra.util.TypeFilter;

@SuppressWarnings({"unchecked", "rawtypes"})
public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>> implements Serializable, ICompElement, IRestorable {
	static final long serialVersionUID = 1L;

	public static final Prop<String>        PROP_NAME                     = new Prop<String>       ("OccGroupObj.NAME", "");
	public static final Prop<String>        PROP_DESC                     = new Prop<String>       ("OccGroupObj.DESC", "");
	public static final Prop<Boolean>       PROP_REQUIRES_GROUP_LEADER    = new Prop<Boolean>      ("OccGroupObj.REQUIRES_GROUP_LEADER", false);
	public static final Prop<EgressAgent>   PROP_GROUP_LEADER             = new Prop<EgressAgent>  ("OccGroupObj.GROUP_LEADER", null);
	public static final Prop<UnitDouble>    PROP_MAX_DISTANCE             = new Prop<UnitDouble>   ("OccGroupObj.MAX_DISTANCE", new UnitDouble(2, SI.METER));
	public static final Prop<UnitDouble>    PROP_SLOWDOWN_TIME            = new Prop<UnitDouble>   ("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(3, SI.SECOND));
	public static final Prop<Boolean>       PROP_SOCIAL_DIST_IN_GROUP     = new Prop<Boolean>      ("OccGroupObj.SOCIAL_DIST_IN_GROUP", false);
	public static final Prop<Color>         PROP_COLOR                    = new Prop<Color>        ("OccGroupObj.COLOR", Color.BLUE);
	public static final Prop<Color>         PROP_TEMPLATE_COLOR           = new Prop<Color>        ("OccGroupObj.TEMPLATE_COLOR", Color.BLUE);
	
	// Built from the public static Prop fields of this class as returned by
	// IPropertySet.getAllDeclaredPublicStaticProps; membership here decides which Object keys are
	// stored in d_props.
	public static final Set<Object> PROP_TYPES = new HashSet<Object>(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class));
	// Holds every value set through the typed property methods; restoreFrom replaces it with
	// another object's set, and clone gives the copy its own set from d_props.clone().
	private PropertySet                 d_props            = new PropertySet();

	public OccGroupObj() {
		super("OccGroupObj");
	}
	
//*******************
//* Getters/Setters *
//*******************
	@Override
	public String       getName() {return getProperty(PROP_NAME);}
	@Override
	public void         setName(String name) {setProperty(PROP_NAME, name);}
	
	
	
	public void setRandomColor() {
		setProperty(PROP_COLOR, MerlinUtil.newRandomOccColor());
	}
	// A null color is never stored; a random one is chosen instead, whereas setTemplateColor
	// stores whatever it is given, null included.
	public void setColor(Color color) { 
		if(color!=null) this.setProperty(PROP_COLOR, color);
		else setRandomColor();
	}
	public void setTemplateColor(Color color) {
		this.setProperty(PROP_TEMPLATE_COLOR, color);
	}


	/* IRestorable implementation ********************************************************/
	@Override
	public void restoreFrom(Object obj) {
		if(!(obj instanceof OccGroupObj))
			return;
		OccGroupObj occGroup = (OccGroupObj) obj;
		// The restore object's property set is adopted as it is rather than copied; snapshots come
		// from getRestoreObj, which hands out a clone, and changedEvt lets listeners see the
		// restored values.
		d_props = occGroup.d_props;
		this.changedEvt();
	}

	@Override
	public Object getRestoreObj() {
		return this.clone(); // clone made, not saved object returned
	}
	
	@Override
	public OccGroupObj clone() {
		OccGroupObj clone = (OccGroupObj) super.clone();
		// set clone props
		clone.d_props = d_props.clone();
		return clone;
	}

// //////////////////////////////////////
// OccGroup Property Methods and Members
// //////////////////////////////////////
	public Set<Object> getPropTypes(int options) {
		// Option 1 asks for this class's own Prop set; any other option value is answered by the
		// superclass.
		if(MerlinUtil.test(options, 1)) return OccGroupObj.PROP_TYPES;
		return super.getPropTypes(options);
	}

	public <T> void setProperty(Object property, T value) {
		// getPropTypes is overridden in OccGroupTypeObj, so a subclass with a larger set widens
		// which keys are kept locally; keys outside the set, or not Prop instances, go to the
		// superclass.
		if(getPropTypes(1).contains(property)
				&& property instanceof Prop)
			setProperty((Prop<T>) property, value);
		else 
			super.setProperty(property, value);
	}
	public <T> void setProperty(Prop<T> prop, T value) {
		d_props.set(prop, value);
		// The change event fires before the children are refreshed.
		changedEvt(prop);
		
		// if the color changed, propagate changes to all children
		if(prop == PROP_COLOR || prop == PROP_TEMPLATE_COLOR)
			for(IMerlinObj child : this.getChildren()) {
				// Only Proxy children that wrap an EgressAgent are refreshed; other children and
				// proxies with no object are skipped.
				if(child instanceof Proxy) {
					ICompElement obj = ((Proxy<?>)child).getObj();
					if(obj!=null && obj instanceof EgressAgent)
						((EgressAgent)obj).updateProps();
				}
			}
	}

	public Object getProperty(Object property) {
		if(getPropTypes(1).contains(property)
				&& property instanceof Prop)
			return getProperty((Prop) property); 
		else 
			return super.getProperty(property);
	}
	public <T> T getProperty(Prop<T> prop) {
		return (T) d_props.get(prop);
	}
	
	@Override
	public boolean canAddGroup() {return false;}
	
	// Accepts only Proxy elements whose wrapped object is an EgressAgent, the same kind of child
	// that color propagation refreshes; shared by all groups through getFilter.
	private static final Predicate<ICompElement> s_filter = new APredicate<ICompElement>() {
		public boolean test(ICompElement t) {
			if(!(t instanceof Proxy)) return false;
			Proxy p = (Proxy)t;
			ICompElement obj = p.getObj();
			return obj instanceof EgressAgent;
		}
	};
	@Override
	public Predicate<ICompElement> getFilter() { return s_filter; }

	// Container for movement groups: its filter admits groups and nested containers of the same
	// type, and newGroup creates such a nested container.
	public static class OccGroupComp extends Composite<OccGroupObj> implements Serializable {
		static final long serialVersionUID = 3553758720985786240L;
		
		public OccGroupComp() { this(Intl.intl("Movement Groups")); }
		public OccGroupComp(String name) { super(name); }

		private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{OccGroupObj.class, OccGroupComp.class});
		@Override
		public Predicate<ICompElement> getFilter() { return s_filter; }

		@Override // from Composite
		public Composite<?> newGroup(String name) { return new OccGroupComp(name); }

		@Override
		public String getNewGroupName() { return Intl.intl("Movement Group Group"); }
	}

	// For each proxy, looks up its parent in md.hierarchy; proxies whose parent is not a group,
	// whose group has no leader, or that wrap no agent are skipped. Leader identity is compared by
	// reference.
	public static void removeAgentsFromGroupLeaderReferences(MerlinData md, IFilteredCollection<Proxy> proxies) {
		for(Proxy proxy : proxies) {
			Object parent = md.hierarchy.getParent(proxy);
			if(parent==null || !(parent instanceof OccGroupObj)) continue;
			OccGroupObj group = (OccGroupObj) parent;
			EgressAgent leader = group.getProperty(PROP_GROUP_LEADER);
			if(leader==null) continue;
			ICompElement obj = proxy.getObj();
			if(obj==null || !(obj instanceof EgressAgent)) continue;
			EgressAgent agent = (EgressAgent) obj;
			if(agent == leader) { // an agent is being removed which is also the leader of their group!
				// The undo entry is inserted before the leader is cleared, so it is taken while
				// the group still names this agent.
				Undo.insertUndoEntry_propRestore(md, Collections.singleton(group), PROP_GROUP_LEADER);
				group.setProperty(PROP_GROUP_LEADER, null);
			}
		}
	}
	
	// Each agent gets a new Proxy in iteration order; a null color becomes a random one, while
	// templateColor is stored unchanged.
	public static OccGroupObj newGroup(String name, Collection<EgressAgent> agents, Color templateColor, Color color) {
		OccGroupObj newGroup = new OccGroupObj();
		newGroup.setName(name);
		for(EgressAgent a : agents)
			newGroup.add(new Proxy<EgressAgent>(a));
		newGroup.setColor(color);
		newGroup.setTemplateColor(templateColor);
		return newGroup;
	}
	
	/** Assigns all properties & assigns a group leader (if required) based on the group template. */
	public void loadTemplate(OccGroupTypeObj groupTemplate, List<EgressAgent> members) {
		setProperty(PROP_MAX_DISTANCE, groupTemplate.getProperty(PROP_MAX_DISTANCE));
		setProperty(PROP_SLOWDOWN_TIME, groupTemplate.getProperty(PROP_SLOWDOWN_TIME));
		setProperty(PROP_SOCIAL_DIST_IN_GROUP, groupTemplate.getProperty(PROP_SOCIAL_DIST_IN_GROUP));
		boolean requiresLeader = groupTemplate.getProperty(PROP_REQUIRES_GROUP_LEADER);
		setProperty(PROP_REQUIRES_GROUP_LEADER, requiresLeader);
		if(requiresLeader) {
			OccProfile leaderProfile = groupTemplate.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
			// With a leader profile, the first member whose profile's parent is that same object
			// becomes leader, and if none matches the leader property keeps its earlier value.
			// Without one, the first member is taken, and an empty list throws
			// IndexOutOfBoundsException.
			if(leaderProfile!=null) {
				for(EgressAgent a : members) {
					if(a.getProfile().getProfParent()==leaderProfile) {
						setProperty(PROP_GROUP_LEADER, a);
						break;
					}
				}
			} else setProperty(PROP_GROUP_LEADER, members.get(0));
			
			// Checked only when assertions are enabled.
			assert(getProperty(PROP_GROUP_LEADER)!=null) : "Failed to assign a group leader";
		}
	}
	

}

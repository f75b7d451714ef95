/*
 * Behavior action that attaches an occupant to an occupant group, as a member or as its leader
 * depending on the type field. The group is exposed through the generic property interface
 * alongside the name. The displayed name is derived from the type and group rather than stored,
 * which is why setName does nothing.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;

import melvotra.util.IPropertySet;
import melvotra.util.Sets;

public class JoinOccGroup extends AMerlinObj implements IBehaviorAction{
	static final long serialVersionUID = 1L;
	public static enum Type {
		JOIN_GROUP,LEAD_GROUP
	}
	
	public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,PROP_GROUP});
	
	private OccGroupObj d_group;
	
	public Type type;
	
	public JoinOccGroup(OccGroupObj group, Type type) {
		d_group = group;
		this.type = type;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys are matched by reference, so only these exact constant objects are recognized, and
		// any other key is silently ignored.
		if (property==NamedMerlinObj.NAME) {
			setName((String)value);
		}else if (property==PROP_GROUP) {
			setGroup((OccGroupObj)value);
		}
	}

	
	public void setGroup(OccGroupObj value) {
		d_group = value; 
	}

	@Override
	public Object getProperty(Object property) {
		if (property==NamedMerlinObj.NAME) {
			return getName();
		}else if (property==PROP_GROUP) {
			return getGroup();
		}
		// Returned for any key other than NAME and PROP_GROUP.
		return ICompElement.NOT_SUPPORTED;
	}
	
	public OccGroupObj getGroup() {
		return d_group;
	}

	@Override
	public String getName() {
		// Any type other than LEAD_GROUP, including JOIN_GROUP, gets the join wording; with no
		// group set, the bracketed group name is left off.
		switch(type) {
			case LEAD_GROUP:
				return d_group!=null ? String.format(Intl.intl("Lead Group <%s>"), d_group.getName()) : Intl.intl("Lead Group");
			default:
				return d_group!=null ? String.format(Intl.intl("Join Group <%s>"), d_group.getName()) : Intl.intl("Join Group");
		}
	}

	@Override
	public void setName(String name) {}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof JoinOccGroup)) {
			return;
		}
		
		JoinOccGroup jog = (JoinOccGroup)obj;
		
		// Only the group is copied back from the saved object; the type field keeps its current
		// value.
		pauseUpdates();
		setGroup(jog.d_group);
		resumeUpdates();
	}

	@SneakyThrows
	@Override
	public JoinOccGroup getRestoreObj() {
		return (JoinOccGroup)clone();
	}

	@Override
	public boolean isTerminal() {return false;}

}

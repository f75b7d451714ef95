/*
 * Base for data objects that belong to a MerlinData domain. Attaching or detaching one keeps the
 * domain's hierarchy, spatial index and topology in step, and the work recurses through
 * getChildren. setDomain drives removal and addition, each wrapped in paused updates. changedEvt
 * sends every change to parent composites and to the spatial and topology indexes before passing
 * it to the superclass.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinGeomSrc;

import melvotra.gui.ADomainObject;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Abstract superclass for domain-integrated data objects.
 * 
 * 
 */
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements
		IMerlinObj, Serializable
{
    static final long serialVersionUID = 1L;

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		// Default - no children
		return new ArrayList< IMerlinObj>( 0);
	}

    /**
     * @see merlin.data.IMerlinObj#getParent()
     */
    public Object getParent()
    {
        // The parent is looked up in the domain's hierarchy, so an object outside any domain
        // reports null.
        return ( ( getDomain() != null) ? getDomain().hierarchy.getParent(
                this) : null);
    }
	
	private void writeObject( ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
	
	/**
	 * Reverses addToDomain: topology and spatial entries go first, then the children are detached,
	 * the removal event fires, and the hierarchy entry is dropped last.
	 */
	protected void removeFromDomain( MerlinData domain, IMerlinObj parent)
	{
		if ( this instanceof IEgressObj)
			domain.topology.remove( ( IEgressObj)this);
		if ( this instanceof IMerlinGeomSrc)
			domain.geomLocation.remove( ( IMerlinGeomSrc)this);
		
		// Handle children
		for ( IMerlinObj child : getChildren())
			child.setDomain( null, this);

		removedEvt( this);
		getDomain().hierarchy.removeFromHierarchy( this);
	}

	/**
	 * Children are attached with this object as their parent, so this object's own hierarchy entry
	 * must already exist when the loop runs.
	 */
	protected void addToDomain( MerlinData domain, IMerlinObj parent)
	{
		// Hierarchy is added first
		domain.hierarchy.addToHierarchy( parent, this);
		addedEvt( this);

		// Handle children
		for ( IMerlinObj child : getChildren())
			child.setDomain( domain, this);
		
		// Then spatial location data is added
		if ( this instanceof IMerlinGeomSrc)
			domain.geomLocation.add( ( IMerlinGeomSrc)this);

		// Finally, topology is added
		if ( this instanceof IEgressObj)
			domain.topology.add( ( IEgressObj)this);
	}

	@Override
	public void setDomain( MerlinData domain, IMerlinObj parent)
	{
		// No change
		if ( getDomain() == domain)
			return;

		// Remove old domain
		if ( getDomain() != null)
		{
			pauseUpdates();
				removeFromDomain( getDomain(), parent);
			resumeUpdates();
		}

		// The stored domain switches between the two phases. Removal therefore runs while
		// getDomain still returns the old domain, and addition runs once it returns the new one.
		super.setDomain( domain);

		// Add new domain
		if ( domain != null)
		{
			pauseUpdates();
				addToDomain( getDomain(), parent);
			resumeUpdates();
		}
	}

	/**
	 * Attaching the child to this object's domain also files it under this object in the
	 * hierarchy; the CHILD_ADDED change is then announced.
	 */
	protected < T extends IMerlinObj> void addChild( T child)
	{
		child.setDomain( getDomain(), this);
		changedEvt( MerlinData.CHILD_ADDED);
	}

	protected < T extends IMerlinObj> void addChildren( T... children)
	{
		addChildren( Arrays.asList( children));
	}
	
	protected < T extends IMerlinObj> void addChildren(
			Collection< T> children)
	{
		pauseUpdates();
			for ( T child : children)
				addChild( child);
		resumeUpdates();
	}

	protected < T extends IMerlinObj> void removeChild( T child)
	{
		child.setDomain( null, this);
		changedEvt( MerlinData.CHILD_REMOVED);
	}
	
	protected < T extends IMerlinObj> void removeChildren( T... children)
	{
		removeChildren( Arrays.asList( children));
	}
	
	protected < T extends IMerlinObj> void removeChildren(
			Collection< T> children)
	{
		pauseUpdates();
		for ( T child : children)
			removeChild( child);
		resumeUpdates();
	}

	/**
	 * True only when every entry of changeList is one of changes, compared by identity. For
	 * example, [SELECTION_CHANGED] against (SELECTION_CHANGED, VISIBILITY) is true, while
	 * [SELECTION_CHANGED, TOPOLOGY] is false.
	 */
	protected static boolean changesExclusiveTo( Object[] changeList,
			Object... changes)
	{
		// An empty change list is never exclusive
		if ( changeList.length == 0)
			return false;
		
		for ( Object c1 : changeList)
		{
			boolean found = false;
			for ( Object c2 : changes)
				if ( c1 == c2)
				{
					found = true;
					break;
				}

			if ( !found)
				return false;
		}
		return true;
	}

	@Override
	public boolean changedEvt( Object... changes)
	{
        // A pure selection change leaves parent composites alone. Any other change, including a
        // call with no keys, marks them changed and dirties their cached properties.
        if ( !changesExclusiveTo( changes, MerlinData.SELECTION_CHANGED))
        {
            // The identity set keeps a parent that is also a proxy parent from being notified
            // twice.
            Set< Object> parents = new LinkedIdentityHashSet< Object>();
            
            // Always add parents.
            parents.add( getParent());
            
            // If using ICompElement, also add proxy parents
            if ( this instanceof ICompElement)
            {
	            @SuppressWarnings("unchecked")
				Collection<Object> proxyParents = 
	            		Proxy.getProxyParents( (ICompElement)this, true);
	            if ( proxyParents != null)
	            	parents.addAll( proxyParents);
            }
            
            for ( Object parent : parents)
                if ( parent instanceof Composite)
                {
                    (( Composite)parent).changedEvt();
                    (( Composite)parent).markPropsCacheDirty();
                }
        }

		// Update spatial index - no selection, visibility or connection events
		if ( getDomain() != null)
		{
			// Only changes that can move geometry re-index the object; changes that are purely
			// selection, visibility or connection are skipped.
			if ( ( this instanceof IMerlinGeomSrc) && !changesExclusiveTo( changes, 
					MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY,
					MerlinData.CONNECTION))
				getDomain().geomLocation.update( ( IMerlinGeomSrc)this);

			// Update topology
			if ( ( this instanceof IEgressObj) && theUtil.contains(
					MerlinData.TOPOLOGY, changes))
				getDomain().topology.changed( ( IEgressObj)this);
		}

		return super.changedEvt( changes);
	}
}

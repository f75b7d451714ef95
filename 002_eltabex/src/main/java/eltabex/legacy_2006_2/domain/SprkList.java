/*
 * Keeps sprinkler records in a Vector, with the label acting as the key. add refuses a label
 * already present, then updates the base manager, the vector and listeners, in that order. remove
 * undoes the same steps and fires its own event. The bulk helpers pause updates around their
 * loops, and the task factories route their work back through add and remove, so label checks and
 * events also apply to tasks. getAvailable lists the names of "spk" files in the module's database
 * directory.
 */
package eltabex.legacy_2006_2.domain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;

import melvotra.util.theUtil;

public class SprkList extends APyroDomainManager<String, SprkRecord>
        implements Serializable, Cloneable, IPyroManager<String, SprkRecord> {

    static final long serialVersionUID = 1;
    
    /**
     * Insertion-ordered. Labels are unique only because add checks them.
     */
    private Vector<SprkRecord> d_sprkList = new Vector<SprkRecord>();
    
    public SprkList() {
    }
    
    public Collection<? extends SprkRecord> toCollection() {
        return new PyroCollection<SprkRecord>(this); 
    }

    @Override
    
    public Object clone() {
        // Builds a fresh list holding clones of each record, filled directly rather than through
        // add, so no events fire and the base manager is not updated.
        SprkList temp = new SprkList();
        for (int i = 0; i < d_sprkList.size(); i++) {
            SprkRecord tempRec = (SprkRecord)d_sprkList.elementAt(i); 
            temp.d_sprkList.add((SprkRecord)tempRec.clone()); 
        }
        return temp; 
    }
    
    public SprkRecord get(int index) {
        return d_sprkList.elementAt(index);
    }
    
    /**
     * Linear scan returning the first record whose label equals the argument, or null if none
     * does.
     */
    public SprkRecord get(String label) {
        for (int m = 0; m < d_sprkList.size(); m++) {
            SprkRecord r = d_sprkList.get(m);
            if (r.getLabel().equals(label)) {
                return r;
            }
        }
        return null;
    }

    public boolean contains(String label) {
        for (int m = 0; m < d_sprkList.size(); m++) {
            SprkRecord r = d_sprkList.get(m);
            if(r.getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }
    
    public int size() {
        return d_sprkList.size();
    }
    
    public SprkRecord[] toArray() {
        return d_sprkList.toArray(new SprkRecord[d_sprkList.size()]);
    }

    /**
     * A duplicate label returns false and changes nothing. Otherwise the base manager is updated
     * first, then the vector, and then a domain event of type 3 is fired.
     */
    protected boolean add(SprkRecord newSprkRecord) {
        SprkRecord old = get(newSprkRecord.getLabel());
        if (old != null) {
            return false;
        }
        super.add(newSprkRecord);
        boolean result = d_sprkList.add(newSprkRecord);
        fireDomainEvent(new PyroDomainEvent(this, newSprkRecord,
                SprkRecord.class, 3));
        
        return result;
    }

    /**
     * Returns false if any record was refused, but the remaining records are still added. The
     * pause and resume calls group the events of the loop.
     */
    private boolean addAll(Collection<? extends SprkRecord> objs) {
        pauseUpdates();
        boolean result = true;
        for (SprkRecord obj : objs) {
            if (!add(obj)) {
                result = false;
            }
        }
        resumeUpdates();
        return result;
    }
    
    public javax.swing.JList getAllLabels() {
        Vector<String> v = new Vector<String>();
        javax.swing.JList allLabels;
        // An empty list yields an empty JList rather than one built from an empty vector.
        if (this.size() != 0) {
            for (int i = 0; i < this.size(); i++) {
                v.add(this.get(i).getLabel());
            }
            allLabels = new javax.swing.JList(v);
        } else {
            allLabels = new javax.swing.JList();
        }
        return allLabels;
    }
    
    public Vector getAllNames() {
        Vector<String> names = new Vector<String>();
        if (this.size() != 0) {
            for (int i = 0; i < this.size(); i++) {
                names.add(this.get(i).getLabel());
            }
        }
        return names;
    }
    
    protected boolean remove(SprkRecord rec) {
        // The type-4 event is fired even when the record was not in the list and the result is
        // false.
        boolean result = d_sprkList.remove(rec);
        super.remove(rec);
        fireDomainEvent(new PyroDomainEvent(this, rec, 
                SprkRecord.class, 4));
        return result;
    }
    
    private boolean removeAll(Collection<? extends SprkRecord> objs) {
        pauseUpdates();
        boolean result = true;
        for (SprkRecord obj : objs) {
            if (!remove(obj)) {
                result = false;
            }
        }
        resumeUpdates();
        return result;
    }

	public boolean isEmpty() {
		return d_sprkList.isEmpty();
	}

	public SprkRecord[] toArray(SprkRecord[] array) {
		return d_sprkList.toArray(array); 
	}

	public Iterator<SprkRecord> iterator() {
		return d_sprkList.iterator();
	}

	public Class<SprkRecord> getVClass() {
		return SprkRecord.class;
	}

	@Override
	public Class<String> getKClass() {
		return String.class;
	}
	
	@Override
	public boolean canMakeUnique(SprkRecord pyroObject) {
	    return true; 
	}

	/**
	 * The task renames the record to a unique name that getUniqueName derives from its current
	 * label.
	 */
	@Override
	public Task taskMakeUnique(SprkRecord pyroObject) {
        return new AMakeUniqueNameTask<SprkRecord>(
            getDomains(), pyroObject) { 
            @Override
            protected Task taskMakeUnique(SprkRecord obj) {
                return obj.taskSetName(APyroDomainManager.getUniqueName(SprkList.this, 
                        obj.getLabel())); 
            }  
        };  
	}

	/**
	 * Strips everything from the last dot onwards, so "main.spk" is returned as "main".
	 */
	public static String[] getAvailable(PyroMod pyMod) {
		File sprkDir = pyMod.getDBDir();
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
                return name.endsWith("spk");
		    }
		};
		List<String> names = IOUtil.listFilenames(sprkDir, filter);
		for (int i = 0; i < names.size(); i++) {
		    names.set(i, names.get(i).substring(0, 
                    names.get(i).lastIndexOf('.')));
		}
		return theUtil.toArray(names, String.class);
	}
	
    @Override
    public String describeObject(SprkRecord pyroObject) {
        return pyroObject.getLabel();
    }

    @Override
    public SprkRecord get(SprkRecord pyroObject) {
        return get(pyroObject.getLabel());
    }

    @Override
    public Task taskAddAll(Collection<? extends SprkRecord> pyroObjects) {   
        // Add and undo both go through this list's add and remove, so a duplicate label is refused
        // inside the task as well.
        return new APyroManAddTask<String, SprkRecord>(this, pyroObjects) { 
            @Override
            public boolean add(SprkRecord obj) {
                return SprkList.this.add(obj);
            }
            @Override
            public boolean remove(SprkRecord obj) {
                return SprkList.this.remove(obj);
            }
        }; 
    }

    @Override
    public Task taskRemoveAll(List<SprkRecord> pyroObjects,
            List<SprkRecord> replacements) {
        return new APyroManReplaceTask<String, SprkRecord>(this, pyroObjects, 
            replacements) {
            @Override
            public boolean add(SprkRecord obj) {
                return SprkList.this.add(obj);
            }
            @Override
            public boolean remove(SprkRecord obj) {
                return SprkList.this.remove(obj);
            }
        };  
    }
    
    public Task taskClear() { 
        // Bulk add and remove go through the private helpers, whose results are ignored here.
        return new APyroManClearTask<String, SprkRecord>(this) {
            public void addAll(Collection<SprkRecord> objs) {
                SprkList.this.addAll(objs);
            }
            public void removeAll(Collection<SprkRecord> objs) {
                SprkList.this.removeAll(objs); 
            }
        }; 
    }
}

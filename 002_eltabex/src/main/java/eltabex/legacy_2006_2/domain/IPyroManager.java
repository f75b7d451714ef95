package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** A list of objects of one kind in the EltaBex 2006.2 model, keyed by K, with undoable edits. */
@Deprecated
public interface IPyroManager<K, V>
{
   int size();

   Iterator<V> iterator();

   /**
    * K is the key type and V the member type. PyroResourceFinder uses getVClass to skip managers
    * whose members cannot match.
    */
   Class<K> getKClass();

   Class<V> getVClass();

   /** @return the member equal to obj by key, or null */
   V get(V obj);

   /** @return the key text of obj */
   String describeObject(V obj);

   boolean canMakeUnique(V obj);

   Task taskMakeUnique(V obj);

   Task taskAddAll(Collection<? extends V> objs);

   /** Removes objs; their dependents are pointed at the replacements. */
   Task taskRemoveAll(List<V> objs, List<V> replacements);

   Task taskClear();
}

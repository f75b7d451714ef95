package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.INamed;

import melvotra.util.Filters;
import melvotra.util.NameGenerator;
import melvotra.util.NamesDB;
import melvotra.util.theUtil;

public class PyroNamesDB extends NamesDB {
    private static final long serialVersionUID = 6720933778221151162L;

    // Generates one name per given object, all based on baseName.
    //
    // If objsInModel is true, the names the objects currently hold are
    // accepted as available.
    public <T extends INamed> List<String> generateValidNames(
        Collection<T> objs, final String baseName, final boolean objsInModel) {
        return generateNames(objs, new INameGen<T>() {
            @Override
            public List<String> generate(NameGenerator gen, List<T> list) {
                // accepts the objects' own names if they are in the model.
                Set<String> currNames = new HashSet<String>();
                if (objsInModel) {
                    for (T obj : list) {
                        currNames.add(obj.getName());
                    }
                }
                // Only names the objects already hold are let through in addition to the
                // generator's free names; with objsInModel false the set is empty and only free
                // names are produced.
                Predicate<String> acceptNames = Filters.accept(currNames);

                return gen.generateValidNames(list.size(), baseName,
                    acceptNames);
            }
        });
    }

    // Generates one name per given object, based on each object's own name.
    // If objsInModel is true, the names the objects currently hold are
    // accepted as available.
    public <T extends INamed> List<String> generateValidNames(
        Collection<T> objs, final boolean objsInModel) {
        return generateNames(objs, new INameGen<T>() {
            @Override
            public List<String> generate(NameGenerator gen, List<T> list) {
                Set<String> currNames = new HashSet<String>();
                if (objsInModel) {
                    for (T obj : list) {
                        currNames.add(obj.getName());
                    }
                }

                // Names the objects currently hold may be reused.
                Predicate<String> acceptNames = s -> currNames.contains(s);

                // All objects share one name: generate the whole sequence
                // from the name of the first one.
                if (getUniformNames(list)) {
                    return gen.generateValidNames(list.size(), list.get(0)
                        .getName(), acceptNames);
                }
                else {
                    // Names already handed out in this call are rejected.
                    Set<String> newNamesSet = new HashSet<String>();
                    Predicate<String> rejectNames = s -> !newNamesSet
                        .contains(s);
                    List<String> newNames = new ArrayList<String>(list.size());
                    for (T obj : list) {
                        // Each object gets its own base name, so the names "A", "A", "B" may come
                        // back as "A", then a generated variant of "A", then "B".
                        String name = gen.generateValidNames(1, obj.getName(),
                            acceptNames, rejectNames).get(0);
                        newNames.add(name);
                        newNamesSet.add(name);

                        // a name taken by one object is no longer free for
                        // the next ones.
                        currNames.remove(name);
                    }
                    return newNames;
                }
            }
        });
    }

    // Returns true if all object names in given List have the same name.
    private static boolean getUniformNames(List<? extends INamed> objs) {
        if (objs.isEmpty()) {
            return true;
        }
        String name = objs.get(0).getName();
        for (int m = 1; m < objs.size(); ++m) {
            // theUtil.equal is used to compare names instead of String.equals.
            if (!theUtil.equal(name, objs.get(m).getName())) {
                return false;
            }
        }
        return true;
    }
}

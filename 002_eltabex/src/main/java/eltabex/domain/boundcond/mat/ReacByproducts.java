package eltabex.domain.boundcond.mat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * The composition of a material that results from a reaction.
 */
public class ReacByproducts implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;

    private final Map<NamedPyroObject,Residue> d_residues = new LinkedIdentityHashMap<NamedPyroObject,Residue>();
    /** The heat released by the reaction. */
    public UnitDouble d_heat;

    /**
     * Constructor. Creates an empty reaction composition.
     */
    public ReacByproducts() {
        // Null lists leave the map empty and the heat null.
        this(null, null, null, null, null);
    }

    /**
     * Constructor. Performs a shallow copy of the given reaction composition.
     * @param bp the composition to copy.
     */
    public ReacByproducts(ReacByproducts bp) {
        // Residue objects are immutable, so sharing them is enough; the map itself is new.
        for (Residue r : bp.getResidues()) {
            d_residues.put(r.d_type, r);
        }
        d_heat = bp.d_heat;
    }

    /**
     * Constructor.
     * @param nuMatl stoichiometric coefficients of residue materials
     * @param matlId the residue materials
     * @param nuSpec stoichiometric coefficients of residue species
     * @param specId the residue species
     * @param heat the heat of reaction
     */
    public ReacByproducts(List<Double> nuMatl, List<Material> matlId,
                          List<Double> nuSpec, List<ExSpec> specId,
                          UnitDouble heat) {
        // Lists of unequal length are ignored entirely rather than truncated.
        if (nuMatl != null && matlId != null && nuMatl.size() == matlId.size()) {
            for (int i = 0; i < nuMatl.size(); ++i) {
                // Entries are keyed by identity, so a material listed twice keeps only its last
                // coefficient.
                d_residues.put(matlId.get(i), new Residue(nuMatl.get(i), matlId.get(i)));
            }
        }
        if (nuSpec != null && specId != null && nuSpec.size() == specId.size()) {
            for (int j = 0; j < nuSpec.size(); ++j) {
                d_residues.put(specId.get(j), new Residue(nuSpec.get(j), specId.get(j)));
            }
        }
        d_heat = heat;
    }

    @Override public int hashCode() {
        int hash = 11;
        hash = 31 * hash + theUtil.hashCode(d_heat);
        // The hash uses the map, whose keys are compared by identity, but equals compares residue
        // values. Equal objects may therefore hash differently.
        hash = 31 * hash + theUtil.hashCode(d_residues);
        return hash;
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof ReacByproducts))
            return false;
        ReacByproducts byp = (ReacByproducts)obj;
        return Objects.equals(d_heat, byp.d_heat)
               && equal(d_residues, byp.d_residues);
    }

    /**
     * Compares the residues as multisets, ignoring order. Each residue in residues2 can match only
     * once, tracked by position in found2. The cost is quadratic.
     */
    private static boolean equal(Map<NamedPyroObject,Residue> residues1, Map<NamedPyroObject,Residue> residues2) {
        if (residues1.size() != residues2.size())
            return false;
        BitSet found2 = new BitSet(residues2.size());
        for (Residue r1 : residues1.values()) {
            boolean found = false;
            int ix2 = 0;
            for (Residue r2 : residues2.values()) {
                if (found2.get(ix2)) {
                    ++ix2; continue;
                }
                if (r1.equals(r2)) {
                    found = true; found2.set(ix2); ++ix2; break;
                }
                ++ix2;
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * @return the residues from the reaction.
     */
    public Collection<Residue> getResidues() { return d_residues.values(); }

    /**
     * @return the residue materials.
     */
    public List<Material> getMaterials() {
        List<Material> mats = new ArrayList<Material>();
        for (Residue r : d_residues.values()) {
            if (r.d_type instanceof Material)
                mats.add((Material)r.d_type);
        }
        return mats;
    }

    /**
     * @return the residue species.
     */
    public List<ExSpec> getSpecies() {
        List<ExSpec> specs = new ArrayList<ExSpec>();
        for (Residue r : d_residues.values()) {
            if (r.d_type instanceof ExSpec)
                specs.add((ExSpec)r.d_type);
        }
        return specs;
    }

    /**
     * @return the residue material mass fractions.
     */
    public List<Double> getNuMaterials() {
        List<Double> nuMats = new ArrayList<Double>();
        for (Residue r : d_residues.values()) {
            if (r.d_type instanceof Material)
                nuMats.add(r.d_fraction);
        }
        return nuMats;
    }

    /**
     * @return the residue species mass fractions.
     */
    public List<Double> getNuSpecies() {
        List<Double> nuSpecs = new ArrayList<Double>();
        for (Residue r : d_residues.values()) {
            if (r.d_type instanceof ExSpec)
                nuSpecs.add(r.d_fraction);
        }
        return nuSpecs;
    }

    /**
     * Adds a residue to this composition, replacing any existing entry for
     * the same residue.
     * @param residue the residue to be aded.
     * @param nuResidue the stoichiometric coefficient of the residue.
     */
    public void addResidue(NamedPyroObject residue, double nuResidue) {
        d_residues.put(residue, new Residue(nuResidue, residue));
    }

    /**
     * Determines if the given residue creates a cycle in the material tree
     * (thereby creating an unavoidable infinite numberof loops as the cycle
     * repeats.
     * @param residue residue material to test.
     * @return true if the given residue creates a cycle.
     */
    public boolean residueCreatesCycle(Material residue) {
        // Recursion follows residue materials and ends when this object turns up among their
        // reactions; it terminates only if the existing graph has no cycle.
        for (Reaction reac : residue.getPyrolysis().getReactions()) {
            ReacByproducts byprod = reac.d_byproducts;
            if (byprod == this)
                return true;
            for (Material mat : byprod.getMaterials()) {
                if (residueCreatesCycle(mat))
                    return true;
            }
        }
        return false;
    }

    public void takeDepSnapshot(DepList deps) {
        for (Residue r : d_residues.values()) {
            deps.add(DLink.WEAK, r.d_type);
        }
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        if (old instanceof Material) {
            // Keeps only null or Material candidates when a material is being replaced.
            Util.keepIfNullOr(objs, Material.class);
            List<Material> toRemove = new ArrayList<Material>();

            for (Iterator<T> replit = objs.iterator(); replit.hasNext();) {
                Material residue = (Material)replit.next();
                if (residue == null)
                    continue;
                Set<Material> descendants = residue.getResidueMaterials();
                // Candidates whose residue tree contains the old material are dropped, and so are
                // candidates whose tree is cyclic (null here).
                if (descendants == null || descendants.contains(old)) {
                    toRemove.add(residue);
                }
            }

            objs.removeAll(toRemove);
        }

        if (old instanceof ExSpec) {
            Util.keepIfNullOr(objs, ExSpec.class);
        }
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // Returns null when old is not a residue here, meaning nothing to replace.
        if (!d_residues.containsKey(old))
            return null;

        return new AUndoableTask() {
            private Map<NamedPyroObject,Residue> d_oldRes;
            @Override public void undo() {
                d_residues.clear();
                d_residues.putAll(d_oldRes);
                d_oldRes = null;
            }
            @Override public void run() {
                // The map is copied before the change so undo can restore it exactly.
                d_oldRes = new LinkedIdentityHashMap<NamedPyroObject,Residue>(d_residues);
                Residue oldRes = d_residues.remove(old);
                Residue existingRes = d_residues.get(replacement);
                // A null replacement simply drops the old residue.
                if (existingRes == null && replacement != null) {
                    Residue newRes = new Residue(oldRes.d_fraction, (NamedPyroObject)replacement);
                    d_residues.put((NamedPyroObject)replacement, newRes);
                } else if (replacement != null) {
                    // If the replacement is already a residue, the fractions are summed, e.g. 0.3
                    // + 0.2 gives one entry of 0.5.
                    Residue combinedComp = new Residue(oldRes.d_fraction + existingRes.d_fraction,
                                                       (NamedPyroObject)replacement);
                    d_residues.put((NamedPyroObject)replacement, combinedComp);
                }
            }
        };
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return EmptyTask.INSTANCE;
    }

    /**
     * Represents a residue created from a reaction.
     */
    public static final class Residue implements Serializable {
        static final long serialVersionUID = -7132955491265279813L;

        /** Mass fraction. */
        public final double d_fraction;
        /** The residue type (material or species). */
        public final NamedPyroObject d_type;

        /**
         * Constructor.
         * @param fraction the mass fraction of the reaction product.
         * @param type the <b>type</b> produced by the reaction.
         */
        public Residue(double fraction, NamedPyroObject type) {
            d_fraction = fraction;
            d_type = type;
        }

        @Override public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(d_fraction);
            hash = 31 * hash + theUtil.hashCode(d_type);
            return hash;
        }

        @Override public boolean equals(Object obj) {
            if (!(obj instanceof Residue))
                return false;
            Residue res = (Residue)obj;
            // Fractions are compared exactly, so values differing only by rounding are not equal.
            return d_fraction==res.d_fraction
                   && Objects.equals(d_type, res.d_type);
        }
    }

    // Replaces residues with a missing type by the default fuel after deserialization.
    private Object readResolve() throws ObjectStreamException {
        Residue nullRes = null;
        for (Map.Entry<NamedPyroObject,Residue> entry : d_residues.entrySet()) {
            // A residue with a missing type is noted here and replaced once the iteration is done.
            if (entry.getKey() == null) {
                nullRes = entry.getValue();
            }
        }
        if (nullRes != null) {
            Residue newRes = new Residue(nullRes.d_fraction, ExSpecList.getDefaultFuel(true));
            d_residues.remove(null);
            d_residues.put(newRes.d_type, newRes);
        }

        return this;
    }

}

package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;
import java.util.Stack;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Represents a material with thermal and pyrolysis properties.
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer {
    static final long serialVersionUID = 1L;

    /** Event fired when the FYI is changed. */
    public static final Object EVT_FYI = new Object();

    private ThermalProps d_thermalProps;
    private IPyrolysis d_pyrolysis;
    /** Additional comments. */
    private String d_fyi;
    private CustomFDSProps d_customFDSProps;

    /**
     * Constructor. Initializes member data to defaults.
     * @param name 
     */
    public Material(String name) {
        this(name, new SolidPyrolysis(), new ThermalProps());
    }

    /** Constructor. */
    public Material(String name, IPyrolysis pyrolysis, ThermalProps thermalProps) {
        super(name);
        d_pyrolysis = pyrolysis;
        d_thermalProps = thermalProps;
        d_fyi = "";
        d_customFDSProps = CustomFDSProps.EMPTY;
    }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Streams written before d_customFDSProps existed leave it null, so it is reset to the
        // empty value.
        if (d_customFDSProps == null) // For backward compatability
            d_customFDSProps = CustomFDSProps.EMPTY;
    }

    /**
     * Equality covers the name check in super plus thermal, pyrolysis and custom FDS properties;
     * the FYI text is ignored.
     */
    @Override public boolean equals(Object obj) {
        if (!(obj instanceof Material))
            return false;
        Material mat = (Material)obj;
        return super.equals(obj)
               && d_thermalProps.equals(mat.d_thermalProps)
               && d_pyrolysis.equals(mat.d_pyrolysis)
               && d_customFDSProps.equals(mat.d_customFDSProps);
    }

    @Override public boolean isEquiv(Object obj) {
        if (!(obj instanceof Material))
            return false;
        Material mat = (Material)obj;
        // isEquiv calls super.equals rather than super.isEquiv, so it applies the same test as
        // equals.
        return super.equals(obj)
               && d_thermalProps.equals(mat.d_thermalProps)
               && d_pyrolysis.equals(mat.d_pyrolysis)
               && d_customFDSProps.equals(mat.d_customFDSProps);
    }

    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("MATL");
    }

    /**
     * A material has a single custom record type, so recType is ignored.
     */
    public CustomFDSProps getCustomFDSProps(String recType) { return d_customFDSProps; }
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customFDSProps = props; changedEvt();
    }

    /**
     * Determines if the given material is a valid residue material.
     * @param mat is the material to test.
     * @return true if the given material is a vlid residue material.
     * @see #hasValidResidues()
     */
    public boolean isValidResidue(Material mat) {
        // Rejects a residue whose own residue tree, which includes mat itself, holds this
        // material; a residue whose own tree has a cycle is also rejected.
        Set<Material> residues = mat.getResidueMaterials();
        return residues != null && !residues.contains(this);
    }

    /**
     * Determines if the residue materials of this material are valid.
     * @return true if the residue materials of this material are valid.
     * @see #isValidResidue(Material)
     */
    public boolean hasValidResidues() {
        // getResidueMaterials returns null when it finds a cycle, so this is false for a cyclic
        // residue graph.
        return getResidueMaterials() != null;
    }

    /**
     * Gets a flat list of the reaction residue materials associated with this material.
     * @return the list of reaction residue materials.
     * @see #getResidueSpecies()
     */
    public Set<Material> getResidueMaterials() { return getResidueMaterials(this); }

    /**
     * Gets a flat list of the reaction residue materials associated with the given material.
     * @param root the material for which to find residue materials.
     * @return the list of reaction residue materials.
     * @see #getResidueSpecies()
     */
    private static Set<Material> getResidueMaterials(Material root) {
        // An identity set, so two distinct but equal materials are tracked separately.
        Set<Material> closed = new LinkedIdentityHashSet<Material>();
        if (hasCycle(root, new LinkedIdentityHashSet<Material>(), new LinkedIdentityHashSet<Material>()))
            return null; // Invalid!
        Stack<Material> open = new Stack<Material>();
        open.push(root);
        while (!open.isEmpty()) {
            Material mat = open.pop();
            // A material reached twice through shared residues is only collected once.
            if (!closed.add(mat))
                continue;
            for (Reaction reac : mat.d_pyrolysis.getReactions()) {
                Collection<Material> materials = reac.d_byproducts.getMaterials();
                for (Material residue : materials) {
                    if (residue != null)
                        open.push(residue);
                }
            }
        }
        // The result includes the root material itself.
        return closed;
    }

    private static boolean hasCycle(Material mat, Set<Material> path, Set<Material> done) {
        if (done.contains(mat))
            return false;
        if (!path.add(mat))
            return true;
        for (Reaction reac : mat.d_pyrolysis.getReactions()) {
            for (Material residue : reac.d_byproducts.getMaterials()) {
                if (residue != null && hasCycle(residue, path, done))
                    return true;
            }
        }
        path.remove(mat);
        done.add(mat);
        return false;
    }

    /**
     * Gets a flat list of the reaction residue species associated with this material.
     * @return the list of reaction residue species.
     * @see #getResidueMaterials()
     */
    public Set<ExSpec> getResidueSpecies() { return getResidueSpecies(this); }

    /**
     * Gets a flat list of the reaction residue species associated with the given material.
     * @param root the material for which to find residue species.
     * @return the list of reaction residue species.
     * @see #getResidueMaterials()
     */
    private static Set<ExSpec> getResidueSpecies(Material root) {
        // Only direct species of this material's reactions are collected; residue materials are
        // not traversed.
        Set<ExSpec> specs = new LinkedIdentityHashSet<ExSpec>();
        for (Reaction reac : root.d_pyrolysis.getReactions()) {
            Collection<ExSpec> residue = reac.d_byproducts.getSpecies();
            if (residue != null)
                specs.addAll(residue);
        }
        return specs;
    }

    /**
     * Determines if this is a solid material.
     * @return true if this is a solid material.
     */
    public boolean isSolid() {
        return d_pyrolysis instanceof SolidPyrolysis;
    }

    /**
     * Determines if this is a liquid material.
     * @return true if this is a liquid material.
     */
    public boolean isLiquid() {
        return d_pyrolysis instanceof LiquidPyrolysis;
    }

    /**
     * Gets the FYI
     * @return the FYI
     */
    public String getFYI() { return d_fyi; }

    /**
     * Sets the FYI
     * @param fyi the FYI
     */
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    public IPyrolysis getPyrolysis() { return d_pyrolysis; }

    public void setPyrolysis(IPyrolysis pyrolysis) {
        d_pyrolysis = pyrolysis;
        changedEvt();
    }

    public ThermalProps getThermalProps() { return d_thermalProps; }

    public void setThermalProps(ThermalProps props) {
        d_thermalProps = props;
        changedEvt();
    }

}

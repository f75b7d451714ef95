package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.guiPanel;

/**
 * An editor for the geometry of model objects. The geometry type it edits is
 * {@code T}; the editor loads from and saves to the geometry sources.
 */
public interface IGeomEditor<T> {

    /** @return the name of the geometry kind shown in titles */
    public String getGeomName();

    /** @return the panel holding the editor's fields */
    public guiPanel getPanel();

    /** Checks the entered values against the objects that are edited. */
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify);

    /** Loads the fields from the objects. */
    public void load(Collection<? extends IPyroGeomSrc> geoms);

    /** Saves the fields into the objects. */
    public void save(Collection<? extends IPyroGeomSrc> geoms);

    /** @return the number of faces of the geometry, 0 when it has none to name */
    public int getNumFaces();

    /** @return the names of the faces, in face order */
    public String[] getFaceNames();

    /** @return for each face of the editor, the face index on the given geometry */
    public int[] getFaceOrder(IGeomNode geom);
}

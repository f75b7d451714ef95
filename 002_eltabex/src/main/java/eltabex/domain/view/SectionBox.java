/*
 * Holds a box geometry used as a view's section box, together with an outline color, and renders
 * it as thin patterned edge lines. The display mesh is built by tessellating each face outline
 * curve at the display's curve error. It then concatenates all segment meshes into one line mesh.
 * The name is a fixed localized label, and rename requests are ignored.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.INamed;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Properties of a view section box.
 *
 */
public class SectionBox
    extends AViewGeomProp<IGeom>
    implements INamed {
  
  static final long serialVersionUID = 1;
  
  private Color d_color;

  public SectionBox(IGeom box) {
    super(box);
    // The assertion caps the level-1 primitive count at six. It only runs when assertions are
    // enabled.
    assert (box.getNumPrims(1) <= 6);
    d_color = Color.GREEN;
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // A stream without a stored color leaves the field null. Defaulting to green makes
    // deserialized boxes draw like newly built ones.
    if (d_color == null) d_color = Color.GREEN;
  }

  public Color getColor() {
    return d_color;
  }

  public void setColor(Color color) {
    d_color = color;
    changedEvt();
  }

  @Override
  public String getName() {
    return Intl.intl("Section Box");
  }

  @Override
  public void setName(String id) {
    /* cannot be renamed */
  }
  
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // get box outline edges
    final IPrimProps eprops = new IPrimProps.Edge(d_color, 2, 0xf0f0, 0);
    
    final List<Point3d> verts = new ArrayList<>();
    final List<Integer> ixes = new ArrayList<>();
    for (final Pair<ICurve, Integer> edge : GeomUtil.getFaceOutlines(get())) {
      final Mesh segments = edge.v1.getSegments(props.getCurveError());
      // Each segment mesh numbers its vertices from zero, so its indices are shifted past the
      // vertices already gathered. For example, if the first outline added 4 vertices, the second
      // outline's index 0 becomes 4.
      final int offset = verts.size();
      verts.addAll(Arrays.asList(segments.vertices));
      for (int i : segments.indices) {
        ixes.add(i + offset);
      }
    }
    final Mesh result = new Mesh(theUtil.toArray(verts, Point3d.class), theUtil.toIntArray(ixes), (byte) 1);
    return new DisplayGeom(GeomNodeUtil.newNode(result), eprops);
  }

  @Override
  public void setGeom(final IGeomNode node) {
    // As for cameras, the node is flattened and its local geometry is stored as the box.
    setGeom(node.flatten().getLocalGeom());
  }
  
  public void setGeom(final IGeom geom) {
    set(geom);
  }
  
  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getBoxGeom());
  }

  public IGeom getBoxGeom() {
    return get();
  }
  
  @Override
  public boolean isEquiv(final Object otherObj) {
    return this == otherObj;
  }
}

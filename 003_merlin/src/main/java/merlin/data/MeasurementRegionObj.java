/*
 * Represents a named axis-aligned box region that can be drawn in a 3D scene, reshaped through its
 * geometry, and exported as JSON. The box and name feed constructJson, which caches a JSON string.
 * setGeom and setName rebuild that cache before firing a change event, so getJson tracks the
 * current state. getRestoreObj and restoreFrom pair up for undo: the first takes a shallow clone,
 * and the second copies a clone's fields back. Properties are read and written by key through
 * getProperty and setProperty, limited to the keys in PROP_TYPES.
 */
package merlin.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import merlin.geom.IMerlinGeomSrc;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.EventChannel;
import melvotra.util.Sets;

@SuppressWarnings("serial")
public class MeasurementRegionObj extends NamedMerlinObj
      implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc, IGetJson {

   static final long serialVersionUID = 1L;

   /**
    * getPropTypes returns this same set for every options value, and setProperty and getProperty
    * compare keys with ==, so callers must pass these exact constant objects rather than equal
    * strings.
    */
   public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(new Object[] { //
         NamedMerlinObj.NAME, //
         MerlinData.VISIBILITY, //
         MerlinData.ENABLED, //
   });

   private boolean d_visible = true;
   private boolean d_enabled = true;

   /**
    * This object only ever replaces the box (setGeom, restoreFrom) and never mutates it.
    */
   private AABox d_box;
   /**
    * Cached output of constructJson, handed out unchanged by getJson.
    */
   private String d_json;

   public MeasurementRegionObj(final AABox box, final String name) {
      super(name);
      d_box = box;
      // Builds the JSON right away so getJson has a value from construction on; a null box fails
      // here, since constructJson reads its corners.
      constructJson();
   }

   /**
    * Produces {"density-regions":[{"min":…,"max":…,"name":…}]}: a one-element array whose corners
    * are written with their toString form rather than as numeric arrays.
    */
   private void constructJson() {
      final JSONObject regionObj = new JSONObject();

      regionObj.put("min", d_box.getMin().toString());
      regionObj.put("max", d_box.getMax().toString());
      regionObj.put("name", getName());

      final JSONArray list = new JSONArray();
      list.add(regionObj);

      final JSONObject rootObj = new JSONObject();
      rootObj.put("density-regions", list);

      setJson(rootObj.toJSONString());
   }

   private void setJson(final String json) {
      d_json = json;
   }

   @Override
   public String getJson() {
      return d_json;
   }

   @Override
   public void setName(final String name) {
      // The name must be stored before the rebuild, because constructJson reads getName.
      super.setName(name);
      constructJson();
      changedEvt();
   }

   @Override
   public void restoreFrom(final Object obj) {
      final MeasurementRegionObj c = (MeasurementRegionObj) obj;
      // The box is shared by reference with the snapshot.
      d_box = c.d_box;
      d_visible = c.d_visible;
      d_enabled = c.d_enabled;
      // Calls the base setName to skip this class's override and its JSON rebuild, since the
      // snapshot's JSON is copied as-is just below.
      super.setName(c.getName());

      setJson(c.d_json);

      changedEvt(MerlinData.TOPOLOGY);
   }

   @Override
   public Object getRestoreObj() {
      // The snapshot is a shallow clone, so d_box and d_json are shared with it.
      return clone();
   }

   @Override
   @SneakyThrows
   public MeasurementRegionObj clone() {
      // Object.clone copies fields shallowly; SneakyThrows rethrows CloneNotSupportedException
      // unchecked, and Cloneable is implemented here.
      return (MeasurementRegionObj) super.clone();
   }

   @Override
   public Set<Object> getPropTypes(final int options) {
      return PROP_TYPES;
   }

   @Override
   public <T> void setProperty(final Object property, final T value) {
      if (property == NamedMerlinObj.NAME) {
         setName((String) value);
      } else if (property == MerlinData.VISIBILITY) {
         // The value must be a non-null Boolean; null fails when unboxed.
         setVisible((Boolean) value);
      } else if (property == MerlinData.ENABLED) {
         setEnabled((Boolean) value);
      }
   }

   @Override
   public Object getProperty(final Object property) {
      if (property == NamedMerlinObj.NAME) {
         return getName();
      } else if (property == MerlinData.VISIBILITY) {
         return isVisible();
      } else if (property == MerlinData.ENABLED) {
         return isEnabled();
      }
      // An unknown key yields the NOT_SUPPORTED sentinel, while setProperty simply ignores it.
      return NOT_SUPPORTED;
   }

   public boolean isEnabled() {
      return d_enabled;
   }

   public void setEnabled(final boolean enabled) {
      // Fires only on a real change. VISIBILITY is signalled too because isVisible depends on the
      // enabled flag.
      if (enabled != d_enabled) {
         d_enabled = enabled;
         changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
      }
   }

   @Override
   public void setVisible(final boolean visible) {
      // Unlike setEnabled, this fires an event even when the value is unchanged.
      d_visible = visible;
      changedEvt(MerlinData.VISIBILITY);
   }

   @Override
   public boolean isVisible() {
      // A disabled region reports itself invisible whatever d_visible holds.
      return d_visible && d_enabled;
   }

   @Override
   public DisplayGeom getDisplayGeom(final IDisplayProps props) {
      // Twelve edge entries followed by six face entries, matching the twelve segments and the
      // box's six faces grouped below in that order.
      final PropsBuilder gprops = new PropsBuilder();
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
      gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));

      // Alpha 120 of 255 leaves the faces a little under half opaque.
      final Color translucentRed = new Color(255, 0, 0, 120);
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));
      gprops.add(new IPrimProps.Face(translucentRed, null, 0));

      final AABoxGeom geom = getMeasureAreaGeom();
      final Point3d min = geom.min;
      final Point3d max = geom.max;
      // p1 to p4 walk the z = min face in a loop, and p5 to p8 repeat that loop at z = max; p1 and
      // p7 reuse the box geometry's own corner objects.
      final Point3d p1 = geom.min;
      final Point3d p2 = new Point3d(max.x, min.y, min.z);
      final Point3d p3 = new Point3d(max.x, max.y, min.z);
      final Point3d p4 = new Point3d(min.x, max.y, min.z);
      final Point3d p5 = new Point3d(min.x, min.y, max.z);
      final Point3d p6 = new Point3d(max.x, min.y, max.z);
      final Point3d p7 = geom.max;
      final Point3d p8 = new Point3d(min.x, max.y, max.z);
      final List<LineSeg> lss = new ArrayList<>();
      // The first four segments form the bottom ring, the next four are the vertical edges, and
      // the last four form the top ring.
      lss.add(new LineSeg(p1, p2));
      lss.add(new LineSeg(p2, p3));
      lss.add(new LineSeg(p3, p4));
      lss.add(new LineSeg(p4, p1));
      lss.add(new LineSeg(p1, p5));
      lss.add(new LineSeg(p2, p6));
      lss.add(new LineSeg(p3, p7));
      lss.add(new LineSeg(p4, p8));
      lss.add(new LineSeg(p5, p6));
      lss.add(new LineSeg(p6, p7));
      lss.add(new LineSeg(p7, p8));
      lss.add(new LineSeg(p8, p5));

      final List<IGeom> geoms = new ArrayList<>();
      geoms.addAll(lss);
      // The box itself goes last, after the twelve edges.
      geoms.add(geom);

      final IGeom result = GeomUtil.group(geoms);
      return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
   }

   @Override
   public void setGeom(final IGeomNode node) {
      // Only an AABoxGeom is accepted. Any other geometry leaves the region unchanged and fires no
      // event.
      final IGeom geom = node.flatten().getLocalGeom();
      if (!(geom instanceof AABoxGeom))
         return;
      final Point3d min = ((AABoxGeom) geom).min;
      final Point3d max = ((AABoxGeom) geom).max;
      d_box = new AABox(min, max);
      // The JSON is rebuilt before the event, so listeners reading getJson see the new bounds.
      constructJson();
      changedEvt();
   }

   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(getMeasureAreaGeom());
   }

   private AABoxGeom getMeasureAreaGeom() {
      // Each call wraps the box in a new AABoxGeom.
      return new AABoxGeom(d_box);
   }
}

/*
 * A named surface that supplies material attributes for 3D display, a surface description, custom
 * FDS properties for SURF records, and a free-text note. Its colour lives in default attributes,
 * but an assigned appearance material takes their place in getAttributes. Setters raise change
 * events; a colour or appearance event, or an event with no changes, clears the cached icons,
 * which getIcons rebuilds on demand. For dependency tracking the surface weakly references its
 * appearance. It replaces that reference through setAppearance and answers updates to it with
 * GeomUtil.taskChanged.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.gui.ColorIcon;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatUtil;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Surface extends NamedPyroObject implements IMaterial, IDirectDependent, ICustomFDSPropsContainer {
  
  static final long serialVersionUID = 1L;
  
  /**
   * Plain Object tokens, so a change event matches only these exact instances.
   */
  public static final Object
    EVT_APPEARANCE = new Object(),
    EVT_COLOR = new Object(),
    EVT_FYI = new Object();
  
  private MatAttrs d_defAttrs;
  private Material d_appearance;
  
  @SkipDep // cached icons
  private transient Icon[] d_icons = null;
  
  private ISurfDesc d_surfDesc = null;
  private String d_fyi;
  
  private CustomFDSProps d_customFDSProps;
  
  static {
    TVEntryPoint.registerReferencedUpdateTypes(
      Material.class);
  }
  
  
  /** For use by the Basic surface */
  public static ISurfDesc newBasicDesc() {
    return new SurfDescStatic.Inert();
  }
  
  public static boolean isBasicDesc(ISurfDesc desc) {
    return desc instanceof SurfDescStatic.Inert;
  }
  
  public Surface(String name) {
    this(name, new Color(0xFF, 0xCC, 0x66), null);
  }
  
  public Surface(String name, Color color, Material texInfo) {
    this(name, color, texInfo, newBasicDesc());
  }
  
  public Surface(String name, Color color, Material texInfo, ISurfDesc desc) {
    super(name);
    d_defAttrs = new MatAttrs();
    d_appearance = texInfo;
    d_surfDesc = desc;
    d_fyi = "";
    d_customFDSProps = CustomFDSProps.EMPTY;
    // The colour is applied last through setColor, which fires EVT_COLOR unless the colour equals
    // that of the fresh default attributes.
    setColor(color);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Streams without custom properties get the empty set, so getCustomFDSProps never returns null
    // for them.
    if (d_customFDSProps == null) d_customFDSProps = CustomFDSProps.EMPTY;
  }
  
  @Override
  public Surface clone() {
    Surface clone = (Surface) super.clone();
    return clone;
  }
  
  public IMatAttrs getAttributes() {
    // An assigned appearance takes precedence over the surface's own colour attributes.
    if (d_appearance != null) return d_appearance.getAttributes();
    return d_defAttrs;
  }

  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof Surface)) return false;
    Surface s = (Surface) obj;
    // Both default attributes must be non-null. Appearances are compared with pseudoEquals, and
    // the FYI note is not part of equality.
    return super.equals(obj) && this.d_defAttrs != null && s.d_defAttrs != null &&
              MatUtil.makeImagesHashable(this.d_defAttrs).equals(s.d_defAttrs) && equal(this.d_appearance, s.d_appearance) && 
              this.d_surfDesc.equals(s.d_surfDesc) && this.d_customFDSProps.equals(s.d_customFDSProps);
  }
  
  private static boolean equal(Material app1, Material app2) {
    // Two null appearances are equal; a null and a non-null appearance are not.
    return app1 == null ? app2 == null : app1.pseudoEquals(app2);
  }

  public void getCustomFDSTypes(Collection<String> recTypes) {
    recTypes.add("SURF");
  }

  /**
   * The record type is ignored, so one property set serves every type.
   */
  public CustomFDSProps getCustomFDSProps(String recType) {
    return d_customFDSProps;
  }

  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    d_customFDSProps = props;
    changedEvt();
  }
  
  public void setSurfDesc(ISurfDesc desc) {
    d_surfDesc = desc;
    changedEvt();
  }
  
  public ISurfDesc getSurfDesc() {
    return d_surfDesc;
  }

  public Color getColor() {
    return d_defAttrs.getDiffuseColorWithOpacity();
  }
  
  public void setColor(Color col) {
    // Setting an equal colour returns early, without touching the cached icons or firing an event.
    if (getColor().equals(col)) return;
    d_defAttrs = d_defAttrs.applyColorToDiffuseAndOpacity(col);
    changedEvt(EVT_COLOR);
  }
  
  public Material getAppearance() {
    return d_appearance;
  }
  
  public void setAppearance(Material mat) {
    // Appearances are compared by reference, so an equal but distinct material still fires
    // EVT_APPEARANCE.
    if (d_appearance == mat) return;
    d_appearance = mat;
    changedEvt(EVT_APPEARANCE);
  }

  public String getFYI() {
    return d_fyi;
  }
  
  public void setFYI(String fyi) {
    d_fyi = fyi;
    changedEvt(EVT_FYI);
  }
  
  public boolean changedEvt(Object... changes) {
    // An event with no listed changes is treated as a possible change to everything and also
    // clears the icons.
    if (changes.length == 0 || theUtil.contains(EVT_COLOR, changes) || theUtil.contains(EVT_APPEARANCE, changes))
      invalidateIcon();
    return super.changedEvt(changes);
  }

  private void invalidateIcon() {
    d_icons =  null;
  }
  
  public Icon[] getIcons(int width, int height) {
    // Width and height matter only when the cache is empty; later calls with other sizes get the
    // icons built at the first size until an invalidating event.
    if (d_icons == null) {
      Material ti = getAppearance();
      int colorOptions = 0x3;
      if (ti != null)
        d_icons = PyroGuiUtil.getIcons(ti, width, height, colorOptions, guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED);
      else {
        Icon icon = new ColorIcon(getColor(), width, height, colorOptions);
        // Without an appearance, the same colour icon fills both the normal and the disabled slot.
        d_icons = new Icon[] { icon, icon };
      }
    }
    return d_icons;
  }
  
  public boolean isPredefined() {
    for (PredefSurf psurf : PredefSurf.values())
      if (isPredefined(psurf))
        return true;
    return false;
  }
  
  public boolean isPredefined(PredefSurf psurf) {
    // A surface counts as predefined when its name matches the enum constant's name exactly.
    return theUtil.equal(getName(), psurf.name());
  }
  
  public String toString() {
    return "Surface: " + getName() + " (" + d_fyi + ")"; 
  }

  public void takeDepSnapshot(DepList deps) {
    deps.add(DLink.WEAK, d_appearance);
  }

  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    if (old instanceof Material)
      Util.keepIfNullOr(objs, Material.class);
  }

  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    // Only the appearance reference can be replaced; every other object gets an empty task.
    if (old == d_appearance)
      return new AReplaceRefTask<Material>(old, replacement) {
        protected void set(Material obj) {
          setAppearance(obj);
        }};
        
    return EmptyTask.INSTANCE;
  }

  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    if (dep == d_appearance)
      return GeomUtil.taskChanged(this);
    return EmptyTask.INSTANCE;
  }
  
  
}

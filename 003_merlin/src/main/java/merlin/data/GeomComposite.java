/*
 * Geometry group whose visibility is either kept in its own field or delegated to the Composite
 * property machinery. The choice is made on every call by whether getPropTypes(OPT_LOCAL_ONLY)
 * lists VISIBILITY. isVisible, setVisible, getProperty and setProperty all route VISIBILITY
 * through that same test, and restoreFrom copies the local flag.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.util.Filters;

public class GeomComposite<ObjT extends ICompElement> extends Composite<ObjT>{

  private static final long serialVersionUID = 6410485383956905837L;
  private boolean d_visible;

  public GeomComposite(String name){
    super(name);
    d_visible = true;
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // For VER_0007 streams, the flag is seeded from isVisible after the default fields are read.
    if (MerlinOIS.isVersion(in, MerlinIO.Version.VER_0007)){
      d_visible = isVisible(); // get the current value from super class
    }
  }
  
  @Override
  public Composite<?> newGroup(String name){
    return new GeomComposite<>(name);
  }

  @Override
  public Predicate<ICompElement> getFilter(){
    return Filters.acceptAll();
  }
  
  @Override
  public void restoreFrom(Object obj){
    super.restoreFrom(obj);
    // obj must be a GeomComposite, or the cast fails.
    d_visible = ((GeomComposite)obj).d_visible;
  }
  
  protected boolean isVisibilityLocal(){
    return getPropTypes(OPT_LOCAL_ONLY)
      .contains(MerlinData.VISIBILITY);
  }
  
  @Override
  public boolean isVisible(){
    if (!isVisibilityLocal()){
      Object vis = super.getProperty(MerlinData.VISIBILITY);
      // Mixed or unsupported visibility among the members counts as visible; any other value must
      // be a Boolean.
      return (vis == Composite.NON_UNIFORM 
          || vis == Composite.NOT_SUPPORTED
          || (Boolean)vis);
    }
    return d_visible;
  }
  
  @Override
  public void setVisible(boolean visible){
    if (!isVisibilityLocal()){
      super.setProperty(MerlinData.VISIBILITY, visible);
    } else {
      d_visible = visible;
      changedEvt(MerlinData.VISIBILITY);
    }
  }
  
  @Override
  public Object getProperty(Object property){
    if (property == MerlinData.VISIBILITY){
      if (!isVisibilityLocal()){
        return super.getProperty(property);
      } else {
        return d_visible;
      }
    }
    return super.getProperty(property);
  }
  
  @Override
  public <T> void setProperty(Object property, T value){
    // value must be a Boolean, and null fails on unboxing.
    if (property == MerlinData.VISIBILITY){
      setVisible((Boolean)value);
    } else {
      super.setProperty(property, value);
    }
  }
  
  @Override
  public String getNewGroupName(){
    return Intl.intl("Geometry Group");
  }

}

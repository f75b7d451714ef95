/*
 * Shared base for egress components. It holds visibility, the enabled flag, colour and opacity,
 * raises change events only when a value actually changes, and exposes these values through the
 * generic getProperty/setProperty keys listed in PROP_TYPES. restoreFrom copies the values from a
 * snapshot made by getRestoreObj, and wraps the setters in pauseUpdates/resumeUpdates so the
 * individual changes are batched. Opacity is stored inverted, as transparency. A disabled
 * component reports itself invisible whatever its own visibility flag holds.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;

import melvotra.util.EventChannel;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private boolean d_visible = true;
    private boolean d_enabled = true;

    public static final Object PROP_CAPACITY = "AEgressComp.CAPACITY";
    public static final Object PROP_CAPACITY_ENABLED = "AEgressComp.CAPACITY_ENABLED";
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS
    (
        MerlinData.VISIBILITY,
        NAME,
        MerlinData.COLOR,
        MerlinData.OPACITY,
        MerlinData.ENABLED,
        PROP_CAPACITY,
        PROP_CAPACITY_ENABLED
    );

    private Color d_color = null;
    /**
     * Holds 1 minus opacity, so the default 0 means fully opaque. For example, setOpacity(0.25f)
     * stores 0.75f, and getOpacity returns 0.25f again.
     */
    private float d_transparency = 0f;

    public AEgressComp(String name) { super(name); }

    @Override
    public void restoreFrom(Object obj)
    {
        AEgressComp c = (AEgressComp) obj;
        
        // Pauses updates so the five setters below do not each publish on their own; resumeUpdates
        // must follow, or updates stay paused.
        pauseUpdates();
        setName(c.getSetName());
        setVisible(c.isVisible());
        setEnabled(c.isEnabled());
        setColor(c.getColor());
        setOpacity(c.getOpacity());
        resumeUpdates();
    }
    
    // Components are enabled by default after deserialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_enabled = true;
        in.defaultReadObject();
    }

    @Override
    public Object getRestoreObj() { try { return this.clone(); } catch (Throwable e){ throw sneakyThrow(e); } }

    @Override
    public boolean propEquals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof AEgressComp)) return false;
        
        AEgressComp comp = (AEgressComp) obj;
        
        // Only the inherited properties and the colour are compared here; visibility, enabled
        // state and opacity play no part.
        return (   super.propEquals(comp) &&
                   theUtil.equal(d_color, comp.d_color));
    }
    
    //////////////////////////
    // IEgressComp methods  //
    //////////////////////////

    @Override
    public Collection<Pair<IEgressComp,ConflictType>> getConflicts() { return Collections.emptyList(); }
    
    @Override
    public Color getColor() { return d_color; }
    @Override
    public void setColor(Color color)
    {
        if (!theUtil.equal(d_color, color))
        {
            d_color = color;
            changedEvt();
        }
    }
    
    @Override
    public void setOpacity(float opacity)
    {
        float trans = 1f - opacity;
        // With a tolerance of 0, any difference in transparency counts as a change, and an equal
        // value fires no event.
        if (theUtil.eq(trans, d_transparency, 0)) return;
        
        d_transparency = trans;
        changedEvt();
    }
    @Override
    public float getOpacity() { return 1f - d_transparency; }
    @Override
    public boolean isEnabled() { return d_enabled; }

    public void setEnabled(boolean enabled) 
    {
        if(enabled != d_enabled)
        {
            d_enabled = enabled; 
            // Enabling affects topology as well as display, so listeners on visibility, the
            // enabled flag, general events and topology are all notified.
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
        }
    }

    public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md)
    {
        return Collections.emptyList();
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Unlike the other setters, this fires a visibility event even when the value is
        // unchanged.
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }
    
    /**
     * Effective visibility: a component whose d_enabled is false reads as hidden even if d_visible
     * is true.
     */
    @Override
    public boolean isVisible() { return d_visible && d_enabled; }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value)
    {
        if(property == MerlinData.VISIBILITY) setVisible((Boolean)value);
        if(property == MerlinData.ENABLED) setEnabled((Boolean)value);
        else if(property == NAME) setName((String)value);
        else if(property == MerlinData.COLOR) setColor((Color)value);
        else if(property == MerlinData.OPACITY) setOpacity(((IOpacity)value).getValue());
    }
    
    @Override
    public Object getProperty(Object property)
    {
        if (property == MerlinData.VISIBILITY) return isVisible();
        if (property == MerlinData.ENABLED) return isEnabled();
        if (property == NAME) return getName();
        if (property == MerlinData.COLOR) return getColor();
        // Opacity is wrapped in an Opacity object, matching setProperty, which reads it back
        // through IOpacity.getValue.
        if (property == MerlinData.OPACITY) return new Opacity(getOpacity());
        
        // Any key other than the five handled above, the capacity keys included, yields
        // NOT_SUPPORTED.
        return NOT_SUPPORTED;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        // The same shared set is returned whatever options is passed.
        return PROP_TYPES;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure turns the cast to T into no cast, so a checked exception leaves the method
        // undeclared; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}

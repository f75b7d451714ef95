/*
 * Object output stream for saving models. Its constructor writes a fixed header before anything
 * else. It also carries a property set, delegated to a private PropertySet, that callers holding
 * the stream can set and query.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream
    implements IPropertySet
{
    private final PropertySet d_props = new PropertySet();
    
    public MerlinOOS(OutputStream out) throws IOException
    {
        super(out);
        
        // Save important header stuff
        writeInt(MerlinIO.Version.curr().num);
        // The header is the current format number, then TECI_VERSION, then a revision string, and
        // a reader must consume them in that order. With VER_0140 declared last, the first int is
        // 140.
        writeInt(MerlinIO.TECI_VERSION);
        writeObject("2020.4.0902");
    }

    public boolean writeModel(MerlinData md) throws IOException
    {
        // Always returns true; a write failure surfaces as IOException instead.
        writeObject(md);
        return true;
    }
    
    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        d_props.set(prop,  val);
    }
    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_props.remove(prop);
    }
    @Override
    public <T> T get(Prop<T> prop)
    {
        return d_props.get(prop);
    }
    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return d_props.isDefined(prop);
    }
}

/*
 * Describes a blockage as a group of faces (d_faceId) inside the model of its owning EgressRoom,
 * with a speed factor, a time-varying boolean state and an optional texture, all settable through
 * the generic property keys. The room reference is transient and is written separately through
 * writeTopology/readTopology; visibility is delegated entirely to the room. Geometry is derived
 * rather than stored. getGeom filters the room's model down to the faces in the blockage group and
 * their outline edges, and the result feeds display (getDisplayGeom), geometry consumers
 * (getGeom/getBlockageGeom) and the inferno export. Without a room, the geometry is empty.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.Sets;

/**
 * Describes a blockage in the Egress module
 * @see EgressRoom
 *
 */
public class EgressBlockage extends NamedMerlinObj implements Serializable, IRestorable, ICompElement, IMerlinGeomSrc, IInfernoComp
{
	static final long serialVersionUID = 1L;

	/**
	 * Must be paired with readTopology in the same stream order, because default serialization
	 * skips the transient d_room.
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException { oos.writeObject(d_room); }
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException { d_room = (EgressRoom)ois.readObject(); }
	public void setRoom(EgressRoom room) { d_room = room; changedEvt(); }
	public EgressRoom getRoom() { return d_room; }

	
    public static final Object SPEED_FACTOR = "EgressBlockage.SPEED_FACTOR";
    public static final Object TEXTURE = "EgressBlockage.TEXTURE";
    public static final Object STATE = "EgressBlockage.STATE";

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS
    (
        NAME,
        MerlinData.VISIBILITY,
        SPEED_FACTOR,
        STATE,
        TEXTURE
    );
    
    ////////////////////////////
    // Members and Constants  //
    ////////////////////////////

	// Written separately through writeTopology/readTopology
	private transient EgressRoom d_room;
	/**
	 * Group id that selects the faces of the room's model belonging to this blockage.
	 */
	private int d_faceId;
	private double d_speedFactor;
	private IVariant<Boolean> d_state;
	private Material d_texture;
	
	////////////////
	// Constructors
	////////////////
	
	public EgressBlockage(EgressRoom room, String name, int faceId)
	{
		super(name);
		d_room = room;
		d_faceId = faceId;
		d_speedFactor = 0d;
		// Starts as a constant false state.
		d_state = new ConstVariant<>(false);
		d_texture = null;
	}

	////////////////////
	// Public Methods //
	////////////////////

	@Override
	public void restoreFrom(Object obj)
	{
		// Anything that is not an EgressBlockage is ignored without error.
		if(!(obj instanceof EgressBlockage)) return;
		
		EgressBlockage blockage = (EgressBlockage) obj;
		d_faceId = blockage.d_faceId;
		d_state = blockage.d_state;
		d_room = blockage.d_room;
		d_speedFactor = blockage.d_speedFactor;
		d_texture = blockage.d_texture;
		// Fields are copied directly rather than through the setters, so a single change event
		// covers the whole restore.
		changedEvt(this);
	}

	@Override
	public Object getRestoreObj() { try { return this.clone(); } catch (Throwable e){ throw sneakyThrow(e); } }
	
	@Override
	public boolean isVisible()
	{
	    // Without a room, the blockage counts as visible; with one, it shares the room's
	    // visibility.
	    return d_room != null ? d_room.isVisible() : true;
	}
	
	@Override
	public void setVisible(boolean visible)
	{
	    // Visibility belongs to the room, so hiding a blockage hides its whole room; with no room,
	    // the call does nothing.
	    if(d_room != null) d_room.setVisible(visible);
	}

	public int getFaceId()
	{
		return d_faceId;
	}
	
	public void setFaceId(int faceId)
	{
		d_faceId = faceId;
		// Fires an event even when the id is unchanged.
		changedEvt();
	}
	
	public double getSpeedFactor()
	{
		return d_speedFactor;
	}
	
	public void setSpeedFactor(double factor)
	{
		if (d_speedFactor != factor)
		{
			d_speedFactor = factor;
			changedEvt();
		}
	}
	
	public void setState(IVariant<Boolean> state)
	{
	    // Compared with equals, so an equal state, even as a different object, is ignored and
	    // fires no event.
	    if(state.equals(getState())) return;
	    d_state = state;
	    changedEvt();
	}
	
	public IVariant<Boolean> getState() { return d_state; }
	
	////////////////////
	// Merlin Overrides
	////////////////////
    @Override
    public Set<Object> getPropTypes(int options) { return PROP_TYPES; }
    
    @Override
	public Object getProperty(Object property)
	{
        if (property == SPEED_FACTOR) return getSpeedFactor();
        if(property == STATE) return getState();
        if (property == NAME) return getName();
        if (property == MerlinData.VISIBILITY) return isVisible();
        if (property == TEXTURE) return getTexture();
	    
        return NOT_SUPPORTED;
	}
    
    @SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value)
	{
        if (property == SPEED_FACTOR) setSpeedFactor((Double)value);
        else if(property == STATE) setState((IVariant<Boolean>)value);
        else if (property == NAME) setName((String) value);
        else if (property == MerlinData.VISIBILITY) setVisible((Boolean)value);
        else if (property == TEXTURE) setTexture((Material)value);
	}
    
    public Material getTexture() { return d_texture; }
    public void setTexture(Material texture) 
    {
    	// Compared by identity, not equals.
    	if(d_texture == texture) return;
    	d_texture = texture;
    	changedEvt();
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // Only IMerlinDispProps can supply the room-based styling, and without a room there is no
        // model to draw from.
        if(!(props instanceof IMerlinDispProps) || d_room == null) return DisplayGeom.EMPTY;
        
        IMerlinDispProps mprops = (IMerlinDispProps) props;
        final int options = 4;
        IGeom geom = getGeom(options);
        int numFaces = geom.getNumPrims(1);
        int numEdges = geom.getNumPrims(2);
        
        PropsBuilder dprops = new PropsBuilder();
        // Faces take the room's colour and opacity and are styled as ROOM; edges are styled as
        // BLOCKAGE with no colour but with the room's opacity. Each props entry is sized by the
        // count the geometry reports for prim kinds 1 and 2.
        dprops.add(mprops.getFaceProps(d_room, IMerlinDispProps.EgressType.ROOM, d_room.getColor(), d_room.getOpacity()), numFaces);
        dprops.add(mprops.getEdgeProps(d_room, IMerlinDispProps.EgressType.BLOCKAGE, null, d_room.getOpacity()), numEdges);
        
        return new DisplayGeom(GeomNodeUtil.newNode(geom), dprops.finalizeProps());    
    }
    
    /**
     * Geometry is derived from the room's model, so any geometry passed in is discarded.
     */
    @Override
    public void setGeom(IGeomNode geom) {} // Readonly

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getBlockageGeom());
    }
    
	/**
	 * Consumers of the plain geometry get option value 1, while the display path uses 4.
	 */
	public IGeom getBlockageGeom()
    {
        final int options = 1;
        return getGeom(options);
    }
	
	//////////////////////
	// IInfernoComp
	//////////////////////

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms)
	{
		// The blockage outline is exported as a REMOVABLE inferno item.
		geoms.add(new InfernoGeom(this, InfernoType.REMOVABLE, getBlockageGeom()));
	}

	///////////////////////
	// Protected Methods //
	///////////////////////

	protected IGeom getGeom(int options)
    {
        if(d_room == null) return EmptyGeom.INSTANCE;
        
        Model model = d_room.getModel();
        
        // A face belongs to the blockage when it is part of group d_faceId.
        Predicate<Face> faceFilter = new Predicate<Face>() { @Override public boolean test(Face o) { return o.partOfGroup(d_faceId); } };
        Predicate<Edge> edgeFilter = new Predicate<Edge>() { 
            @Override 
            public boolean test(Edge o) 
            {
                // Skip edges in group 1
                if(o.partOfGroup(1)) return false;
                
                // Only include edges that have exactly one face that is part of d_faceId
                int fCount = 0;
                // Counting faces in the group keeps only outline edges. An edge between two
                // blockage faces counts 2 and is dropped; an edge between a blockage face and a
                // room face counts 1 and is kept.
                for(Face face : o.faces) if(face.partOfGroup(d_faceId)) fCount++;
                return fCount == 1;
            } 
        };
        
        // The room's in-use edge filter is combined with the two blockage filters, and the
        // caller's options are passed through.
        return new EgressModelGeom(model, d_room.getInUseEdgeFilter(), faceFilter, edgeFilter, options);
    }

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

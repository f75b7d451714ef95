package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import melvotra.gui.IDomainObject;

/**
 * Container for "binary" room transfer data.
 * 
 * <p>
 * Used as the Transferable object for
 * copy operations, and as the returned transfer data for
 * paste operations.</p>
 */
public class PthCopyDataContainer
   implements Transferable, Serializable
{
	/**
	 * Binary data flavor for room transfer data.
	 * 
	 * @see #DATAFLAVOR_STRING
	 */
	public static final DataFlavor DATAFLAVOR_BINARY
	   = new DataFlavor(PthCopyDataContainer.class, Intl.intl("Copied Pathfinder Data"));
	
	/**
	 * String data flavor for room transfer data.
	 * 
	 * @see #DATAFLAVOR_BINARY
	 */
   public static final DataFlavor DATAFLAVOR_STRING = DataFlavor.stringFlavor;
	
	/**
	 * Map used to store the objects into which the copied objects should be
	 * "pasted". Values stored in the map are the OIS style lookup IDs for the
	 * objects into which the copy objects should be pasted.
	 */
	private final Map<IDomainObject, String> d_pasteObjMap;
	
	/**
	 * Creates a new <code>PthCopyDataContainer</code> object
	 */
	public PthCopyDataContainer( Map<IDomainObject, String> pasteObjMap )
	{
		// Copies the caller's map so later changes to it do not alter what was copied, and keeps
		// the caller's insertion order for the paste.
		d_pasteObjMap = new LinkedHashMap<>( pasteObjMap );
	}
	
	/**
	 * Returns the live internal map, not a copy, so callers can change this container's contents.
	 */
	public Map<IDomainObject,String> getObjs() { return d_pasteObjMap; }
	
	/**
	 * Gets the transfer data flavors
	 * 
	 * @return DataFlavor[]
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// The binary flavor is listed first as the preferred flavor. The string flavor is the same
		// object as DATAFLAVOR_STRING.
		return new DataFlavor[] { DATAFLAVOR_BINARY, DataFlavor.stringFlavor };
	}
	
	/**
	 * Gets a value indicating whether this object supports the given flavor
	 * 
	 * @param flavorReq The candidate flavor to check
	 * @return boolean True if this object supports the given flavor. False
	 *         otherwise.
	 */
	public boolean isDataFlavorSupported( DataFlavor flavorReq )
	{
		for( DataFlavor flavorAvail : getTransferDataFlavors() )
		{
			if( flavorAvail.equals( flavorReq ) )
				return true;
		}
		
		return false;
	}
	
	public static Object serialize( PthCopyDataContainer obj )
	{
		try( ByteArrayOutputStream baos = new ByteArrayOutputStream(); )
		{
			try( ObjectOutputStream serializer = new MerlinOOS( baos ); )
			{
				serializer.writeObject( obj );
				byte[] data = baos.toByteArray();
				return data;
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		
		// On an I/O failure this returns an empty byte array rather than null, so callers always
		// get a byte[] back.
		return new byte[0];
	}
	
	public static PthCopyDataContainer deserialize( byte[] bytes )
	{
		try( ByteArrayInputStream bais = new ByteArrayInputStream( bytes ); )
		{
			try( ObjectInputStream reader = new MerlinOIS( bais, (progress)->{} ); )
			{
				// The cast throws ClassCastException, which is not caught here, if the stream
				// holds some other serialized type.
				return (PthCopyDataContainer)reader.readObject();
			}
		}
		catch( IOException | ClassNotFoundException e )
		{
			e.printStackTrace();
		}
		
		// A failed read gives back an empty container instead of null, so a bad clipboard payload
		// pastes nothing.
		return new PthCopyDataContainer( Collections.emptyMap() );
	}
	
	/**
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public Object getTransferData( DataFlavor flavor )
	   throws UnsupportedFlavorException, IOException
	{
		if( flavor.equals( DataFlavor.stringFlavor ) )
			return toString();
		
		// Every flavor except string, including an unsupported one, gets the serialized bytes;
		// UnsupportedFlavorException is never thrown.
		return serialize( this );
	}
	
	/**
	 * Generates a "human-readable" string description of this object
	 * 
	 * @return A string description of this object
	 */
	@Override
	public String toString()
	{
		return String.format( "PthCopyDataContainer[d_objs=%s]" , d_pasteObjMap );
	}
}

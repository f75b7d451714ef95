package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.material.Material;

/**
 * The material database was previously implemented as a class, but was later refactored to
 * be a simple ordered collection of Materials.
 */

public class MaterialDB extends AMerlinObj
	{
	public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		// The version must still be read so the stream sits at the material collection, even
		// though its value is ignored.
		@SuppressWarnings("unused")
		int version = in.readInt();
		
		//List of all materials
		Collection<Material> materials = (Collection<Material>)in.readObject();
		
		//Create the database and add all materials
			{
			merlin.data.material.MaterialDB newDB = new merlin.data.material.MaterialDB(Intl.intl("Materials"));
			// Materials are added in the order the stored collection iterates them.
			for(Material tex: materials)
				newDB.add(tex);
			return newDB;
			}
		}
	}

package merlin.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* For saving only new materials...
 *  Need to know whether a material is already in the database.
 * Materials in database have local images.
 */
public class MaterialCache
{
	/**
	 * Null until the first add, so old materials are hashed only when needed.
	 */
	private Map<HashMaterial, Material> d_matMap = new HashMap<HashMaterial, Material>();
	
	private final List<Material> d_oldMats, d_newMats;
	
	public MaterialCache(Collection<? extends Material> mats)
	{
		d_oldMats = new ArrayList<>(mats);
		d_newMats = new ArrayList<>();
		d_matMap = null;
	}
	
	public Material add(Material mat)
	{
		// Old materials are keyed first, so a match returns the existing one rather than counting
		// the new one as added.
		if(d_matMap == null)
		{
			d_matMap = new HashMap<>();
			for(Material omat: d_oldMats)
				d_matMap.put(omat.makeImagesHashable(), omat);
		}
		
		HashMaterial hmat = mat.makeImagesHashable();
		Material existing = d_matMap.get(hmat);
		if(existing == null)
		{
			existing = mat;
			// A new material also goes into the map, so later duplicates within the same session
			// resolve to it.
			d_matMap.put(hmat, existing);
			d_newMats.add(mat);
		}
		return existing;
	}
	
	public List<Material> getAddedMaterials()
	{ return d_newMats; }
}

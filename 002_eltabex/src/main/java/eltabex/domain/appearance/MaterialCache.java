package eltabex.domain.appearance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reuses appearances while importing: an appearance equal in content to an existing or earlier
 * added one is given back as that one; new ones are kept and listed.
 */
public class MaterialCache {
	private final List<Material> d_oldMats;
	private final List<Material> d_newMats = new ArrayList<>();
	/** Built at the first add. */
	private Map<HashMaterial, Material> d_matMap = null;

	public MaterialCache(Collection<? extends Material> mats) {
		// A copy, so later changes to mats do not reach the cache.
		d_oldMats = new ArrayList<>(mats);
	}

	/** The appearance equal to mat, or mat itself when it is new. */
	public Material add(Material mat) {
		// The map of existing appearances is built once, at the first add.
		if (d_matMap == null) {
			d_matMap = new HashMap<>();
			for (Material omat : d_oldMats)
				d_matMap.put(new HashMaterial(omat), omat);
		}
		HashMaterial hmat = new HashMaterial(mat);
		Material existing = d_matMap.get(hmat);
		if (existing == null) {
			// A new appearance is both returned and remembered, so a later equal one maps to it.
			existing = mat;
			d_matMap.put(hmat, mat);
			d_newMats.add(mat);
		}
		return existing;
	}

	/** The appearances added that were new. */
	public List<Material> getAddedMaterials() {
		// The live list, not a copy; it grows with later adds.
		return d_newMats;
	}
}

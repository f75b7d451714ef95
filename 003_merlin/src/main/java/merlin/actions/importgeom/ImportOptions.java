/*
 * Holds import options in a wrapped property set and attaches a lazily built material cache under
 * MAT_CACHE. The cache supplier is replaced on construction, on reset(file) and whenever NEW_MODEL
 * changes, so the next get builds a fresh cache from md.materials.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.util.MerlinUtil;

import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

public class ImportOptions implements IPropertySet
{
	public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("ImportOptions.FILE", null);
	public static final IPropertySet.Prop<MerlinData> MD = new IPropertySet.Prop<>("ImportOptions.MD", null);
	public static final IPropertySet.Prop<Boolean> NEW_MODEL = new IPropertySet.Prop<>("ImportOptions.NEW_MODEL", true);
	public static final IPropertySet.Prop<Supplier<MaterialCache>> MAT_CACHE = new IPropertySet.Prop<Supplier<MaterialCache>>("ImportOptions.MAT_CACHE", () -> null);
	
	private final IPropertySet d_props = new PropertySet();
	
	public ImportOptions(MerlinData md)
	{
		d_props.set(MD, md);
		resetMaterialCache();
	}
	
	private void resetMaterialCache()
	{
		// The one-element array is both the memo slot and the lock, so concurrent first calls
		// build the cache once per supplier.
		final MaterialCache[] cache = new MaterialCache[1];
		d_props.set(MAT_CACHE, () -> {
			synchronized(cache) {
				if (cache[0] == null) {
					
					Predicate<Material> matFilter;
					// For a new model only materials that md.materials reports as permanent are
					// offered; otherwise every Material found under its children is.
					if (d_props.get(NEW_MODEL)) 
						matFilter = mat -> d_props.get(MD).materials.isPermanent(mat);
					else
						matFilter = Filters.acceptAll();
					
					Collection<Material> availableMats = MerlinUtil.flatten(
							d_props.get(MD).materials.getChildren(), Material.class, matFilter);
					cache[0] = new MaterialCache(availableMats);
				}
				
				return cache[0];
			}
		});
	}
	
	public void reset(File file) throws IOException
	{
		d_props.set(FILE, file);
		
		resetMaterialCache();
	}
	
	public void cleanup()
	{
		// Drops the file and the cache supplier; a later reset(file) installs a new supplier.
		d_props.remove(FILE);
		d_props.remove(MAT_CACHE);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Setting an equal value is a no-op, so writing the same NEW_MODEL value keeps an already
		// built cache.
		if (Objects.equals(d_props.get(prop), val))
			return;
		
		d_props.set(prop, val);
		
		if (prop == NEW_MODEL)
			resetMaterialCache();
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		if (!isDefined(prop))
			return;
		
		d_props.remove(prop);
		
		if (prop == NEW_MODEL)
			resetMaterialCache();
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}
}

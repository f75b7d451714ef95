/*
 * Saves and restores a video compressor choice and its settings in a property store. Keys take the
 * form setName.prefName, so setName "movie" gives "movie.compressor.quality". save writes the
 * compressor's description plus each setting it supports. load picks the first compressor whose
 * description matches the saved one and pushes the saved settings back into it.
 */
package results.nativebuffered.mv;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import melvotra.units.UnitDouble;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.video.IVideoCompressor;

public class VideoCompressorPrefs {
	private final TypedProp<String> DESCRIPTION;
	private final PrefInfo<UnitDouble> QUALITY;
	private final PrefInfo<UnitDouble> DATARATE;
	private final PrefInfo<Integer> KEYFRAME_INTERVAL;
	/**
	 * Holds only the adjustable settings. The description is kept apart because it selects the
	 * compressor rather than configuring it.
	 */
	private final List<PrefInfo<?>> d_all;
	
	public VideoCompressorPrefs(String setName) {
		DESCRIPTION = newPref(setName, IVideoCompressor.DESCRIPTION, "compressor.name");
		QUALITY = newPrefInfo(setName, IVideoCompressor.QUALITY, "compressor.quality");
		DATARATE = newPrefInfo(setName, IVideoCompressor.DATARATE, "compressor.datarate");
		KEYFRAME_INTERVAL = newPrefInfo(setName, IVideoCompressor.KEYFRAME_INTERVAL, "compressor.frameinterval");
		
		d_all = Arrays.asList(QUALITY, DATARATE, KEYFRAME_INTERVAL);
	}
	private static <T> PrefInfo<T> newPrefInfo(String setName, RWProp<T> cprop, String prefName) {
		return new PrefInfo<T>(newPref(setName, cprop, prefName), cprop); 
	}
	private static <T> TypedProp<T> newPref(String setName, RProp<T> cprop, String prefName) {
		String key = setName+'.'+prefName;
		// If the compressor property has no default, the pref is typed by class alone; otherwise
		// it carries that default.
		return cprop.defVal == null ? new TypedProp<>(key, cprop.type) : new TypedProp<>(key, cprop.defVal);
	}
	public void save(TeciProps prefs, IVideoCompressor compressor) {
		// A null compressor clears the saved description, so the next load returns null.
		if (compressor == null) {
			prefs.remove(DESCRIPTION);
			return;
		}
		prefs.set(DESCRIPTION, compressor.get(IVideoCompressor.DESCRIPTION));
		for (PrefInfo p : d_all) {
			// Settings this compressor does not support are skipped, leaving any previously stored
			// value untouched.
			if (!compressor.isSupported(p.cprop)) continue;
			prefs.set(p.pref, compressor.get(p.cprop));
		}
	}
	public IVideoCompressor load(TeciProps prefs, List<IVideoCompressor> compressors) {
		// Returns null for an empty list or a missing or empty saved description.
		if (compressors.isEmpty()) return null;
		// find selected compressor
		String cname = prefs.get(DESCRIPTION);
		if (cname == null || cname.isEmpty()) return null;
		
		// find compressor with the saved name
		Optional<IVideoCompressor> initC = compressors.stream().filter(c -> c.get(IVideoCompressor.DESCRIPTION).equals(cname)).findFirst();
		// apply previously saved settings
		initC.ifPresent(c -> initCompressor(c, prefs));
		// return matched compressor
		return initC.orElse(null);
	}
	private void initCompressor(IVideoCompressor c, TeciProps props) {
		for (PrefInfo<?> p : d_all) {
			if (!c.isSupported(p.cprop)) continue;
			initProp(c, p, props);
		}
	}
	private <T> void initProp(IVideoCompressor c, PrefInfo<T> p, TeciProps props) {
		// The generic T ties the stored pref and the compressor property to the same value type.
		c.set(p.cprop, props.get(p.pref));
	}
	private static class PrefInfo<T> {
		public final TypedProp<T> pref;
		public final RWProp<T> cprop;
		public PrefInfo(TypedProp<T> pref, RWProp<T> cprop) {
			this.pref = pref;
			this.cprop = cprop;
		}
	}
}

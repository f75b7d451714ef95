/*
 * Writes one CSV of cumulative per-occupant results: open builds the print stream from the
 * configured output path, write emits one header row and then one row per agent that the stats
 * report, and close releases the stream. Fixed columns cover exit, active, jam, start and finish
 * times and travel distance. Each user-defined tag adds one or three columns, depending on whether
 * any occupant was ever tagged or untagged with it. NaN or infinite values are written as a single
 * blank.
 */
package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

/** Snapshot of cumulative occupant state.  Currently this information includes exit, active, jam,
start and finish times, travel distance and tag times. */
public class OccDataCumulativeWriter {

	public static PrintStream open(Param param) throws FileNotFoundException {

		SerializedOutputStream stream = new SerializedOutputStream(param.out_occ_cumulative);
		PrintStream out = Output.openTxtStream(stream);
		return out;
	}
	public static void close(PrintStream out) {
		Output.close(out);
	}

	/**
	 * Returns nanStr for NaN or either infinity. Otherwise it formats with the English locale so
	 * the decimal separator is always a period, e.g. ("%.3f", " ", 1.5) gives "1.500".
	 */
	private static String strFormatValue(String printfStr, String nanStr,
			double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value) ?
				String.format(Locale.ENGLISH, printfStr, value) : nanStr;
	}
	
	/**
	 * Records which kinds of column one tag needs: both flags true gives three columns, and
	 * exactly one true gives one column.
	 */
	private static class TagSummary {
		public final Tag tag;
		public final boolean tagged, untagged;
		public TagSummary(Tag tag, boolean tagged, boolean untagged) {
			this.tag = tag;
			this.tagged = tagged;
			this.untagged = untagged;
		}
	}
	
	/** Puts quotes around `str` and doubles quotes inside of it if str contains a comma or quote already.  Otherwise returns str unchanged */
	private static String escape(String str) {
		// Example: a,b becomes "a,b", and say "hi" becomes "say ""hi""" (inner quotes doubled,
		// then the whole value wrapped).
		if(!str.contains(",") && !str.contains("\"")) {
			return str;
		}
		
		String escaped = str.replace("\"", "\"\"");
		return "\"" + escaped + "\"";		
	}
	private static String escape(String format, Object ... args) {
		return escape(String.format(format, args));
	}
	
	public static void write(PrintStream out, KB kb, OccStats stats) {
		List<TagSummary> tagSummaries = new ArrayList<>();
		// Predefined tags and tags that no occupant ever changed are dropped; the header and every
		// row walk this same filtered list in the same order, so their column counts match.
		for(Tag tag : kb.getTags()) {
			if(tag.predefined)
				continue;
			
			boolean everTagged = tag.getAnyWereEverTagged();
			boolean everUntagged = tag.getAnyWereEverUntagged();
			if(!everTagged && !everUntagged)
				continue;
			
			tagSummaries.add(new TagSummary(tag, everTagged, everUntagged));
		}

		// The exit time column is the last time each agent received the predefined exited tag.
		Tag exitTag = kb.getPredefTag(PredefTag.EXITED);

		//headers
		out.printf("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "id", "name", "exit time(s)", "active time(s)", "jam time total(s)", "jam time max continuous(s)",
				//Jam times for terrain types
				String.format("%s jam time", Tri.Terrain.OPEN.description),
				String.format("%s jam time", Tri.Terrain.STAIR.description),
				String.format("%s jam time", Tri.Terrain.RAMP.description),
				"start time(s)", "finish time(s)", "distance (m)"
		);

		for(TagSummary tag : tagSummaries) {
			final String name = tag.tag.name;

			// This header order (total, tag last, untag last) matches the row loop, which prints
			// accumulated time, then last tagged time, then last untagged time.
			if( tag.tagged && tag.untagged) {
				out.printf(",%s", escape("%s time total(s)", name));
				out.printf(",%s", escape("tag:%s time last(s)", name));
				out.printf(",%s", escape("untag:%s time last(s)", name));
			} else if(tag.tagged) {
				out.printf(",%s", escape("%s time(s)", name));
			} else if(tag.untagged) {
				out.printf(",%s", escape("untag:%s time(s)", name));
			}
		}
		out.println();

		out.flush();

		//blank for NaN or infinite values
		DoubleFunction<String> formatdbl = d -> strFormatValue("%.3f", " ", d);
		
		// Read once so every agent's accumulated tag time is measured at the same simulation time.
		final double currTime = kb.getCurrentSimTime();
		
		for(OccAgent oa : stats.getAllAgentsEver(kb)) {
			String name = escape(oa.getOcc().name);

			// The id is zero-padded to six digits (42 becomes 000042), and the escaped name and
			// all values are right-aligned to width nine.
			out.printf("%06d,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s",
					oa.getId(),
					name,
					formatdbl.apply(exitTag.getInfo(oa).tLastTagged),
					formatdbl.apply(stats.getActiveTime(oa)),
					formatdbl.apply(stats.getSlowTimeTotal(oa)),
					formatdbl.apply(stats.getSlowTimeMc(oa)),
					formatdbl.apply(stats.getOpenSlowTimeTotal(oa)),
					formatdbl.apply(stats.getStairsSlowTimeTotal(oa)),
					formatdbl.apply(stats.getRampsSlowTimeTotal(oa)),

					formatdbl.apply(stats.getStartTime(oa)),
					formatdbl.apply(stats.getFinishTime(oa)),
					formatdbl.apply(stats.getTravelDistance(oa))
			);

			for(TagSummary tag : tagSummaries) {
				Tag.Info ti = tag.tag.getInfo(oa);
				
				if( tag.tagged && tag.untagged) {
					out.printf(",%9s", formatdbl.apply(ti.getTAccum(currTime)));
				}
				if(tag.tagged) {
					double t = ti.tLastTagged;
					out.printf(",%9s", formatdbl.apply(t));
				}
				if(tag.untagged) {
					// A last-untag time of exactly 0 is turned into NaN so it prints as a blank
					// field.
					double t = ti.tLastUntagged == 0 ? Double.NaN : ti.tLastUntagged;
					out.printf(",%9s", formatdbl.apply(t));
				}
			}
			out.println();
		}
		out.flush();
	}
}

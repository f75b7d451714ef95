/*
 * Writes a separate data file for each occupant agent. The constructor creates a writer for each
 * agent the filter keeps, and open, writeHeader and writeFrame are passed on to every writer, so
 * open must run before the header and frames. writeFrame can close and drop the writers of
 * finished agents. addAgents brings later agents up to date at once by opening, writing the header
 * and writing the first frame. Formatting is done by static writeHeader and writeFrame helpers
 * reached through this class.
 */
package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

/** Snapshot of individual occupant states - writes them to independent files.
 * 
 * Note that this class simply extracts data from the KB.
 */
public class OccDataWriterMultiple extends AOccDataWriter {
	
	private static final long serialVersionUID = 1L;
	private final KB d_kb;
	private Map<OccAgent, Writer> d_occDataWriters;
	
	
	public OccDataWriterMultiple(KB kb) {
		
		d_kb = kb;
		// Identity-keyed and insertion-ordered, so writers run in the order their agents were
		// added.
		d_occDataWriters = new LinkedIdentityHashMap();

		for(OccAgent oa : filterAgents(d_kb.getAgents())) {
			d_occDataWriters.put(oa, new Writer(d_kb, oa));
		}
	}
	
	@Override
	public void open(Param param) throws FileNotFoundException {
		for(Writer writer : d_occDataWriters.values())
			writer.open(param);
	}
	@Override
	public void close() {
		for(Writer writer : d_occDataWriters.values())
			writer.close();
	}
	@Override
	public void writeHeader() {
		for(Writer writer : d_occDataWriters.values())
			writer.writeHeader();
	}
	@Override
	public void writeFrame(double t, boolean removeFinished) {
		// An explicit iterator lets finished writers be removed during the loop without a
		// ConcurrentModificationException.
		for(Iterator<Writer> it = d_occDataWriters.values().iterator(); it.hasNext(); ) {
			Writer writer = it.next();
			writer.writeFrame(t);
			// The frame is written before closing, so a finished agent's file ends with the frame
			// in which it is done.
			if(removeFinished && writer.getAgent().isDone()) {
				writer.close();
				it.remove();
			}
		}
	}
	
	@Override
	public void addAgents(final double t, Collection<OccAgent> agents) {
		agents = filterAgents(agents);
		
		Param d_param = d_kb.getParams();
		for(OccAgent newAgent : agents) {
			Writer newWriter = new Writer(d_kb, newAgent);
			// If a file cannot be opened, only a message goes to the parameter error stream; that
			// agent gets no writer and the rest continue.
			try {
				newWriter.open(d_param);
				newWriter.writeHeader();
				newWriter.writeFrame(t);
				// An agent that is already done gets its header and a single frame, and then its
				// file is closed instead of being kept.
				if(!newWriter.getAgent().isDone())
					d_occDataWriters.put(newWriter.getAgent(), newWriter);
				else
					newWriter.close();
					
			} catch (java.io.FileNotFoundException e) {
				d_param.err.println(e.getLocalizedMessage());
			}
		}
	}
	
	
	/**
	 * Holds one agent's output file. d_out and d_tags are transient: the stream is reopened by
	 * open, and the tag list is rebuilt in readObject.
	 */
	private static class Writer implements Serializable, Closeable {
		private KB d_kb;
		private OccAgent d_oa;
		private SerializedOutputStream d_stream;
		private transient PrintStream d_out;
		private transient List<Tag> d_tags;

		public Writer(KB kb, OccAgent oa) {
			d_kb = kb;
			d_oa = oa;
			d_out = null;
			
			String fn = kb.getParams().out_occ_individual;
			// The {id} placeholder becomes the five-digit zero-padded id and the name, e.g. id 7
			// and name bob give 00007_bob.
			fn = fn.replace("{id}", String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name));
			d_stream = new SerializedOutputStream(fn);
			d_tags = calcPossibleTags();
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		    in.defaultReadObject();
		    d_tags = calcPossibleTags();
		}
		/**
		 * Tags are collected for this single agent and deduplicated by identity, so the header and
		 * every frame share one column list.
		 */
		private List<Tag> calcPossibleTags() {
			Set<Tag> tags = new LinkedIdentityHashSet();
			OccDataWriterMultiple.calcPossibleTags(d_kb, Collections.singleton(d_oa), tags);

			return new ArrayList<>(tags);
		}
		private void writeHeader() {
			OccDataWriterMultiple.writeHeader(d_out, d_kb, d_tags);		
		}
		public OccAgent getAgent() {
			return d_oa;
		}
		public void open(Param param) throws FileNotFoundException {
			d_out = Output.openTxtStream(d_stream);
		}
		public void close() {
			Output.close(d_out);
		}
		public void writeFrame(double t) {
			OccDataWriterMultiple.writeFrame(d_out, d_kb, t, d_oa, d_tags);
			d_out.flush();
		}
	}
}

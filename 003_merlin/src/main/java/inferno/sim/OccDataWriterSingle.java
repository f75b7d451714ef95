package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 *  Writes all agent outputs into a single CSV file, each agent on multiple lines.
 */
public class OccDataWriterSingle extends AOccDataWriter {
    private static final long serialVersionUID = 1L;
    private final KB        d_kb;
    private Set<OccAgent>   d_agents;
    private final SerializedOutputStream d_stream;
    private transient PrintStream d_out;
    private List<Tag>   d_tags;//all profile properties we will output

    public OccDataWriterSingle(final KB kb) {
        super();
        d_kb = kb;
        
        // An identity-based set keeps insertion order, so agents are written in a stable order and
        // equal-but-distinct agents are not merged.
        d_agents = new LinkedIdentityHashSet(filterAgents(kb.getActiveAgents()));
        d_tags   = calcSingleFileTags(d_kb,d_agents);
        final String fn = kb.getParams().out_occ_detailed;
        
        d_stream = new SerializedOutputStream(fn);
        
        d_out = null;
    }
    private boolean oneFile(){
        return d_kb.getParams().occ_csv_file_as_one;
    }
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // d_tags keeps the columns of the header already written; only an older state without it
        // rebuilds it from the deserialized KB and agent set. d_out stays null until open() is
        // called again.
        if (d_tags == null)
            d_tags = calcSingleFileTags(d_kb,d_agents);//try re-calculating after deserialized
    }
    private static List<Tag> calcSingleFileTags(final KB d_kb, final Collection<OccAgent> d_agents){
        final Set<Tag> tags = new LinkedIdentityHashSet();
        calcPossibleTags(d_kb,d_agents,tags);
        
        //get all tags that any source might print if extra output is enabled
        for (final OccSource source : d_kb.getOccSources()) {
            final boolean[] mayOutput = new boolean[1];
            try {
                ///  this callback will only throw a RuntimeException if it hits what it is looking for. We throw the exception
                ///  to end processing.  Must also be prepared to catch the exception and cope.
                source.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT,timeline->{
                    // The timeline's unique values are a set of flags for the print-extra-output
                    // property; finding TRUE at any time is enough to include the source's
                    // behavior tags.
                    final HashSet<?> printExtra = (HashSet<?>) timeline.getUnique(HashSet.class);
                    if (printExtra.contains(Boolean.TRUE)) {
                        mayOutput[0] = true;
                        // Throwing aborts the scan of remaining timelines as soon as one TRUE is
                        // found; the catch below swallows it, so any other RuntimeException from
                        // the callback is also ignored.
                        throw new RuntimeException();
                    }
                });                
            } catch (final RuntimeException e) {
                //ignore, initialized by callback
            }

            if (mayOutput[0]) {
                for (final BehaviorSim behavior : source.getBehaviors()){
                    getPossibleTags(behavior,tags);
                }
            } else {
                //if the source can't generate the property, the behavior can't either.
            }
        }
        return new ArrayList(tags);
    }
    @Override
    public void open(final Param param) throws FileNotFoundException {
        d_out = Output.openTxtStream(d_stream);
    }
    @Override
    public void close() {
        if (d_out!=null) {
            Output.close(d_out);
        }
    }
    @Override
    public void writeHeader() {
        writeHeader(d_out,d_kb,d_tags);
    }
    @Override
    public void writeFrame(final double t, final boolean removeFinished) {
        // An explicit iterator is needed so finished agents can be removed during the loop without
        // a concurrent modification error.
        final Iterator<OccAgent> it = d_agents.iterator();
        while (it.hasNext()){
            final OccAgent agent = it.next();
            // Each agent gets one row for this frame before any removal, so a finished agent's
            // last state is still written.
            writeFrame(d_out,d_kb,t,agent,d_tags);
            
            //remove if done
            if (removeFinished && agent.isDone()) {
                it.remove();
            }
        }
    }
    private void writeFrame(final double t, final OccAgent agent){
        writeFrame(d_out,d_kb,t,agent,d_tags);
    }
    @Override
    public void addAgents(final double t, Collection<OccAgent> agents) {
        //remove any agents that should not be included in CSV
        agents = filterAgents(agents);
        
        for (final OccAgent agent : agents) {
            writeFrame(t,agent);
            // An agent that is already done gets its single row here but is never tracked for
            // later frames.
            if (!agent.isDone()){//can happen if source has short or 0 length time profiles and simulation end time is beyond that
                d_agents.add(agent);
            }
        }
    }
}

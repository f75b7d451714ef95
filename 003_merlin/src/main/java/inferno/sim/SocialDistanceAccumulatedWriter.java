/*
 * Accumulates, for every occupant, how long each other occupant has spent within the
 * social-distance radius of it, then writes one CSV row per occupant summarizing those contacts.
 * update is called repeatedly during the run. On first sight it registers an active agent with a
 * baseline time. Later, once an agent's last update is at least UPDATE_INTERVAL old or an update
 * is forced, it credits the elapsed time to every neighbour whose measured social distance is
 * finite and within the radius. open must run before writeHeader and writeOuptut; the latter
 * prints the totals gathered in d_data.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.UnorderedPair;

public class SocialDistanceAccumulatedWriter implements Serializable, Closeable
{
    /**
     * explicit serial version id for backwards compatibility during serialization
     */
    static final long serialVersionUID = 1L;
    
    /**
     * Minimum sim-time gap, s, between accumulations for one agent. The whole gap since the last
     * update is credited at once, e.g. a 0.7 s gap adds 0.7 s to each close neighbour.
     */
    private static final double UPDATE_INTERVAL = 0.5;
    
    public enum Header implements Supplier<WriterIntl.ColHeader>
    {
        ID               (WriterIntl.intl("ID")),
        NAME             (WriterIntl.intl("Name")),
        GROUP_ID         (WriterIntl.intl("Group ID")),
        SD               (WriterIntl.intl("SD (m)")),
        LONGEST_ID       (WriterIntl.intl("Longest Occupant ID")),
        LONGEST_Name     (WriterIntl.intl("Longest Occupant Name")),
        LONGEST_TIME     (WriterIntl.intl("Longest Occupant Time (s)")),
        OVER_60          (WriterIntl.intl("Occupants > 60s (count)")),
        OVER_60_ID       (WriterIntl.intl("Occupants > 60s IDs")),
        OVER_300         (WriterIntl.intl("Occupants > 300s (count)")),
        OVER_300_ID      (WriterIntl.intl("Occupants > 300s IDs"));
        
        public final WriterIntl.ColHeader val;
        
        Header(WriterIntl.ColHeader val)
        {
            this.val = val;
        }
        
        @Override
        public String toString()
        {
            return val.toString();
        }
        
        @Override
        public WriterIntl.ColHeader get()
        {
            return val;
        }
    }
    
    private final KB d_kb;
    private final double d_detectionRadius;
    
    // map of maps
    // key: the "primary" occupant. Contains map of other occupants
    //      within radius.
    // value: map of occupants within the radius of the "primary".
    //        key: the "other" occupant (agent).
    //        value: amount of time that the other agent has spent within
    //               detection radius of the "primary"
    private final ConcurrentMap<OccAgent, Map<OccAgent,Double>> d_data;
    
    private final SerializedOutputStream d_strmOut;
    private transient PrintStream d_out;
    /**
     * Sim time at which each agent was last registered or accumulated; it is the baseline for the
     * next elapsed-time step.
     */
    private final ConcurrentMap<OccAgent, Double> d_lastUpdate;
    
    /**
     * Constructor
     * 
     * @param kb the simulation knowledge base
     * @param detectionRadius the social distance radius, m
     */
    public SocialDistanceAccumulatedWriter(KB kb, double detectionRadius)
    {
        d_kb = kb;
        d_detectionRadius = detectionRadius;
        d_data = new ConcurrentHashMap<>();
        d_lastUpdate = new ConcurrentHashMap<>();
        
        d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_accumulated);
    }
    
    public void open(Param params) throws FileNotFoundException
    {
        d_out = Output.openTxtStream(d_strmOut);
    }
    
    @Override
    public void close() throws IOException
    {
        if(d_out != null)
            Output.close(d_out);
    }

    
    public void writeHeader()
    {
        // Header cells are quoted and joined with ", ", matching the separator used by the data
        // rows.
        String quotedJoined = Arrays.stream(Header.values())
                                .map((h) -> "\"" + h.get() + "\"")
                                .collect(Collectors.joining(", "));
        d_out.println(quotedJoined);
        d_out.flush();
    }
    
    
    /**
     * Takes a {@link Map} of occupant-duration pairs and filters it down to just
     * the occupants whose duration is at least the given time.
     * 
     * @param agentSdMap occupant-duration pairs
     * @param minTime minimum duration, s
     * @return the number of matching occupants and their space-separated IDs
     */
    private Pair<Integer,String> filterToTime(Map<OccAgent, Double> agentSdMap, double minTime)
    {
        // The comparison is inclusive, so a contact of exactly 60.0 s counts as over 60.
        Map<OccAgent,Double> overTime = 
                agentSdMap.entrySet()
                    .stream()
                    .filter((entry) -> entry.getValue() >= minTime)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        
        // ID order follows the iteration order of the collected map, not numeric order.
        List<String> overTimeIds = 
                overTime
                    .keySet()
                    .stream()
                    .map((agent) -> Integer.toString(agent.getOcc().getId()))
                    .collect(Collectors.toList());
        
        String ids = String.join(" ", overTimeIds);
        
        return new Pair<>(overTime.size(), ids);
    }
    
    
    public void writeOuptut()
    {
        // Rows are printed in ascending agent ID, including agents that never had a contact.
        List<OccAgent> sortedAgents = new ArrayList<OccAgent>(d_data.keySet());
        Collections.sort(sortedAgents,(k1,k2)->Integer.compare(k1.getId(),k2.getId()));
        for(OccAgent agent : sortedAgents)
        {
            List<String> values = new ArrayList<>();
            // Stays empty when the occupant belongs to no group.
            String groupId = "";
            
            if(agent.getOcc().occupantGroup != null)
            {
                OccGroup og = agent.getOcc().occupantGroup;
                groupId = Integer.toString(og.getID());
            }
            
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", agent.getOcc().getId()));
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", agent.getOcc().name));
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", groupId));
            values.add(String.format(Locale.ENGLISH, "%9.2f", d_detectionRadius));
            
            Map<OccAgent,Double> agentSdMap = d_data.get(agent);
            String longestId = "";
            String longestName = "";
            String longestTime = "";
            int countOver60 = 0;
            String csvOver60 = "";
            int countOver300 = 0;
            String csvOver300 = "";
            
            // Without any recorded contact, the longest-contact cells stay empty and both counts
            // stay zero.
            if(agentSdMap != null && !agentSdMap.isEmpty())
            {   
                List<OccAgent> contacts = new ArrayList<>(agentSdMap.keySet());
                // Sorted by accumulated time, largest first, so element 0 is the longest contact.
                contacts.sort((o1,o2)->-Double.compare(agentSdMap.get(o1),agentSdMap.get(o2)));
                OccAgent longest = contacts.get(0);
                longestId = 
                        ""+longest.getId();
                longestName =
                        longest.getName();
                longestTime = 
                    String.format(Locale.ENGLISH, "%9.2f", agentSdMap.get(longest));
                
                // For contacts {A: 75 s, B: 400 s, C: 20 s}, longest is B, over 60 gives count 2
                // (A, B), and over 300 gives count 1 (B).
                Pair<Integer,String> over60 = filterToTime(agentSdMap, 60);
                countOver60 = over60.v1;
                csvOver60 = over60.v2;
                Pair<Integer,String> over300 = filterToTime(agentSdMap, 300);
                countOver300 = over300.v1;
                csvOver300 = over300.v2;
            }
            
            values.add(String.format(Locale.ENGLISH, "\"%5s\"", longestId));
            values.add(String.format(Locale.ENGLISH, "\"%10s\"", longestName));
            values.add(String.format(Locale.ENGLISH, "%10s", longestTime));
            values.add(String.format(Locale.ENGLISH, "%10s", countOver60));
            values.add(String.format(Locale.ENGLISH, "\"%10s\"", csvOver60));
            values.add(String.format(Locale.ENGLISH, "%10s", countOver300));
            values.add(String.format(Locale.ENGLISH, "\"%10s\"", csvOver300));
            
            String rowStr = String.join(", ", values);
            d_out.println(rowStr);
        }
        
        d_out.flush();
    }
    
    
    public void update(boolean forceUpdateAll)
    {
        // Built fresh on each call and shared across the parallel workers. It caches the distance
        // per unordered pair, so when two agents find each other the distance is computed only
        // once in that call.
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap =
                new ConcurrentHashMap<>(d_kb.getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors());
        
        d_kb.getActiveAgents().parallelStream().forEach((agent) -> {
            // An agent seen for the first time gets an empty contact map and a baseline time, and
            // accumulates nothing this call.
            if(!d_data.containsKey(agent))
            {
                d_data.put(agent, new HashMap<>());
                d_lastUpdate.put(agent, d_kb.getCurrentSimTime());
                return;
            }
            
            double dt = d_kb.getCurrentSimTime() - d_lastUpdate.get(agent);
            // Unless forced, agents updated less than UPDATE_INTERVAL ago are skipped and keep
            // their old baseline, so their elapsed time keeps growing until the next accepted
            // call.
            if(dt < UPDATE_INTERVAL & !forceUpdateAll)
                return;
            
            // The agent itself is excluded, so it never counts as its own contact.
            List<OccAgent> nearOccs = 
                    d_kb.findOccs((ITest) new BoundingSphere(agent.getPos(), d_detectionRadius), OccLocator.exclude(agent, Filters.acceptAll()), true);
            Mesh m = d_kb.getMesh();
            
            for(OccAgent nearOcc : nearOccs)
            {
                double distance = 
                        distMap.computeIfAbsent(
                                new UnorderedPair<>(agent, nearOcc), 
                                (upair)-> SocialDistanceTransientWriter.getSocialDistance(m, upair.v1, upair.v2, d_detectionRadius));
                
                // Neighbours found by the sphere search are kept only if the measured social
                // distance is finite and within the radius.
                if(Double.isFinite(distance) && distance <= d_detectionRadius)                
                {
                    // This agent's inner map is written only inside the lambda call for this
                    // agent.
                    Map<OccAgent, Double> agentSdMap = d_data.get(agent);
                    Double prevDt = agentSdMap.get(nearOcc);
                    
                    if(prevDt == null)
                        prevDt = 0.0;
                    
                    // Time is credited per direction, so A's total near B and B's total near A are
                    // kept separately and can differ when their update times differ.
                    agentSdMap.put(nearOcc, prevDt + dt);
                }
            }
            
            // The baseline advances even when no neighbour qualified, so that interval is not
            // credited again later.
            d_lastUpdate.put(agent, d_kb.getCurrentSimTime());
        });
    }
}

/*
 * Reads one saved model, collects every occupant by walking the occupant group tree, and writes n
 * variant model files in a new sibling folder, each with re-placed occupants and/or new profile
 * seeds, plus two batch scripts filled in from resource templates. Command-line filters pick
 * occupants by substring of their group path. The general include/exclude filter runs first, and
 * the position and profile filters each narrow its result independently. Static flags set while
 * the arguments are parsed are read later by randomizeAgentPosition, so parsing must finish before
 * any case is generated. A single Random seeded with 0 is shared by all cases, so its sequence
 * repeats from run to run.
 */
package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import merlin.actions.OccGenerator;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Command-line tool with static state only. main drives everything; the other methods are helpers
 * called from it.
 */
public class CreateCases {
    private final static String INCLUDE = "include";
    private final static String EXCLUDE = "exclude";
    private final static String INCLUDE_PROPS = "include_props";
    private final static String EXCLUDE_PROPS = "exclude_props";
    private final static String INCLUDE_POS = "include_pos";
    private final static String EXCLUDE_POS = "exclude_pos";
    private final static String OCCUPANTS = "Occupants";
    private final static String UNIFORM_DIST = "uniform_dist";
    private final static String ANY_ROOM = "any_room";
    /**
     * Both flags are static and set only by processAdditionalParameters; they keep their value for
     * the rest of the run and apply to every generated case.
     */
    private static boolean d_uniform_distribution = false;  //flag to enable uniform location randomization
    private static boolean d_any_room = false;  //if true, occupants will be randomized across all rooms, default is to randomize occupants within same room


    /**
     * Expects the model path and the case count n, then optional key=value or dashed flag
     * arguments. With fewer than two arguments it prints them and returns without writing
     * anything.
     */
    public static void main(String[] args) throws Exception {

        if (args.length < 2) {
            System.err.println(Arrays.toString(args));
            System.err.println("Parameters missing: <pthfile> <n>");
            return;
        }
        String fn = args[0];
        // Strips only the last extension: "tower.pth" becomes "tower", "a.b.pth" becomes "a.b",
        // and a name with no dot is left unchanged.
        String fnWithoutExt = new File(fn).getName().replaceFirst("[.][^.]+$", "");
        int n = Integer.parseInt(args[1]);

        // try to create an unused folder name
        String baseName = fnWithoutExt + "_variations";
        // When fn is a bare file name, getParentFile is null and the folder resolves against the
        // working directory.
        File outputRootFile = new File(new File(fn).getParentFile(), baseName);
        int autonum = 1;
        // Tries "tower_variations" first, then "tower_variations1", "tower_variations2" and so on,
        // until it finds a name that does not yet exist.
        while (outputRootFile.exists()) {
            outputRootFile = new File(new File(fn).getParentFile(), baseName + autonum);
            autonum++;
        }

        HashMap<String,String> addlParams = new HashMap<String,String>();
        //Process additional parameters
        if(!processAdditionalParameters(args, addlParams)) return;

        // mkdir also fails when the parent directory is missing, and the run stops at that point.
        if (!outputRootFile.mkdir()) {
            System.err.println("Unable to create output folder: " + outputRootFile.getPath());
            return;
        }

        MerlinData original;
        try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(fn)), tp -> {
        })) {

            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            decisions.pre104UseNewDefaults = () -> false;

            original = ois.readModel(decisions);
        }

        // md is the starting point for every case; each randomize step builds its result from it
        // rather than from the previous case.
        MerlinData md = new MerlinData(false);
        md.loadFrom(original);

        //Append All Agents to a list with association
        List<Pair<String,EgressAgent>> allAgents = new ArrayList<Pair<String,EgressAgent>>();
        //Use a breadth-first search for all agents
        List<Pair<String,Composite<EgressAgent>>> search = new ArrayList<Pair<String,Composite<EgressAgent>>>();
        // The list acts as a FIFO queue: remove(0) takes the oldest group, so groups are visited
        // level by level. Each pair keys a group by a path such as "Occupants/Floor1/East".
        search.add(new Pair<String,Composite<EgressAgent>>(OCCUPANTS, md.agents));
        while(!search.isEmpty()) {
            Pair<String,Composite<EgressAgent>> group = search.remove(0);
            Collection<EgressAgent> groupAgents = group.v2.getMembers(EgressAgent.class);
            Iterator<EgressAgent> iter = groupAgents.iterator();
            while(iter.hasNext()) {
                EgressAgent obj = iter.next();
                // Agent keys extend the group path, for example "Occupants/Floor1/Guest3". Every
                // filter below matches substrings of this key.
                allAgents.add(new Pair<String,EgressAgent>(group.v1+"/"+obj.getName(),obj));
            }
            Collection<Composite<EgressAgent>> comps = group.v2.getComposites();
            Iterator<Composite<EgressAgent>> iter2 = comps.iterator();
            while(iter2.hasNext()) {
                Composite<EgressAgent> comp = iter2.next();
                search.add(new Pair<String,Composite<EgressAgent>>(group.v1+"/"+comp.getName(), comp));
            }
        }

        //Filter Agents based on Include/Exclude parameters
        List<Pair<String,EgressAgent>> filtered_agents = new ArrayList<Pair<String,EgressAgent>>(allAgents);
        // The include filter runs before the exclude filter. With include=Floor1 and
        // exclude=Staff, "Occupants/Floor1/Guest3" is kept and "Occupants/Floor1/Staff2" is
        // dropped.
        if(addlParams.containsKey(INCLUDE)) {
            filtered_agents = filterAgentList(filtered_agents,addlParams.get(INCLUDE),INCLUDE);
        }
        if(addlParams.containsKey(EXCLUDE)) {
            filtered_agents = filterAgentList(filtered_agents,addlParams.get(EXCLUDE),EXCLUDE);
        }

        //Filter Pos specific Agents
        List<Pair<String,EgressAgent>> pos_filtered_agents = new ArrayList<Pair<String,EgressAgent>>(filtered_agents);
        if(addlParams.containsKey(INCLUDE_POS)) {
            pos_filtered_agents = filterAgentList(pos_filtered_agents,addlParams.get(INCLUDE_POS),INCLUDE_POS);
        }
        if(addlParams.containsKey(EXCLUDE_POS)) {
            pos_filtered_agents = filterAgentList(pos_filtered_agents,addlParams.get(EXCLUDE_POS),EXCLUDE_POS);
        }

        //Filter Props specific Agents
        List<Pair<String,EgressAgent>> props_filtered_agents = new ArrayList<Pair<String,EgressAgent>>(filtered_agents);
        if(addlParams.containsKey(INCLUDE_PROPS)) {
            props_filtered_agents = filterAgentList(props_filtered_agents,addlParams.get(INCLUDE_PROPS),INCLUDE_PROPS);
        }
        if(addlParams.containsKey(EXCLUDE_PROPS)) {
            props_filtered_agents = filterAgentList(props_filtered_agents,addlParams.get(EXCLUDE_PROPS),EXCLUDE_PROPS);
        }

        if (d_any_room)
            System.out.print("\n\nOccupant positions will be distributed between all rooms.\n");

        if (d_uniform_distribution)
            System.out.print("\n\nOccupant position distribution will be uniform.\n");

        // The table shows, for each discovered agent, which of the three lists it ended up in.
        printOccupantFilterResult(allAgents,filtered_agents,pos_filtered_agents,props_filtered_agents);

        Random rng = new Random(0);  // add a consistent seed for repeated runs
        List<String> cases = new ArrayList<>();
        for (int id = 1; id <= n; id++) {
            // The selected agents are collected into a Set so that randomizeAgentPosition can do
            // membership tests and split them by room.
            MerlinData newMD = randomizeAgentPosition(md, rng, pos_filtered_agents.stream().map(pair -> pair.v2).collect(Collectors.toSet()));
            // The profile step runs on the model that already has new positions, so each case
            // carries both kinds of variation.
            newMD = randomizeAgentProfileData(newMD, rng, props_filtered_agents.stream().map(pair -> pair.v2).collect(Collectors.toList()));
            // Cases are numbered from 1 to n, for example tower_1.pth. With n below 1, no case is
            // written, but both scripts are still created with an empty case list.
            File caseFile = new File(outputRootFile, fnWithoutExt + "_" + id + ".pth");
            cases.add(caseFile.getName());
            MerlinIO.writeModel(caseFile.getPath(), newMD);
        }

        // Both scripts receive the file names in creation order.
        writeRunnerScript(outputRootFile + File.separator + "_run.bat", cases);
        writeResultsScript(outputRootFile + File.separator + "_make_plots.bat", cases);
    }

    /**
     * Check all input for additional parameters and stores them in addlArgs
     * @param args the command line arguments
     * @param addlArgs map receiving the filter parameters
     * @return true if params stored successfully
     */
    private static boolean processAdditionalParameters(String[] args,
            HashMap<String, String> addlArgs) {
        // Only the first two arguments are positional; any arguments after them are options.
        if (args.length < 3) return true;  //no additional params

        for(int i = 2; i < args.length; i ++) {
            // "--include=Floor1" splits into the key "--include" and the value "Floor1". A
            // repeated key overwrites the value stored earlier.
            String[] param = args[i].split("=");
            // Every dash is removed from the key only, so "--uniform_dist" and "uniform_dist" are
            // treated the same.
            param[0] = param[0].replace("-", "");   //remove dashes so params also work written as flags
            if (param[0].startsWith(ANY_ROOM)) {
                d_any_room = true;
            } else if (param[0].startsWith(UNIFORM_DIST)) {
                d_uniform_distribution = true;
            } else if (param[0].startsWith(INCLUDE_PROPS)) {
                addlArgs.put(INCLUDE_PROPS,param[1]);
            } else if (param[0].startsWith(EXCLUDE_PROPS)) {
                addlArgs.put(EXCLUDE_PROPS, param[1]);
            } else if (param[0].startsWith(INCLUDE_POS)) {
                addlArgs.put(INCLUDE_POS,param[1]);
            } else if (param[0].startsWith(EXCLUDE_POS)) {
                addlArgs.put(EXCLUDE_POS, param[1]);
            } else if (param[0].startsWith(INCLUDE)) {
                addlArgs.put(INCLUDE,param[1]);
            } else if (param[0].startsWith(EXCLUDE)) {
                addlArgs.put(EXCLUDE, param[1]);
            } else {    //  any unrecognized param
                System.err.println("Parameter Format Error: " + args[i]);
                return false;
            }
        }

        return true;
    }

    /**
     * Loads runner.bat.template from the class's package resources and fills in three
     * placeholders. Case names are quoted and joined by spaces, for example "tower_1.pth"
     * "tower_2.pth". The template is read and the file written with the platform default charset.
     */
    private static void writeRunnerScript(String fn, List<String> cases) throws Exception {
        // Read in template and replace parameters
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("runner.bat.template");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                data.append(line).append("\n");
            }
        }

        // Replace parameters as needed
        String installFolder = findInstallFolder();
        String jreFolder = findJreFolder(installFolder);
        String casesStr = cases.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(" "));
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        content = content.replace("{CASES}", casesStr);
        Files.write(Paths.get(fn), content.getBytes());
    }

    /**
     * Same flow as writeRunnerScript, but each case is given as "%ROOT%\tower_1.pth" so the batch
     * variable ROOT prefixes the file name.
     */
    private static void writeResultsScript(String fn, List<String> cases) throws Exception {
        // Read in template and replace parameters
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("results.bat.template");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                data.append(line).append("\n");
            }
        }

        // add quotes and prefix the case names with the root folder
        List<String> casesBetter = new ArrayList<>();
        for(String caseName : cases) {
            casesBetter.add(String.format("\"%s\"", "%ROOT%\\" + caseName));
        }

        // Replace parameters as needed
        String installFolder = findInstallFolder();
        String jreFolder = findJreFolder(installFolder);
        String casesStr = String.join(" ", casesBetter);
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        content = content.replace("{CASES}", casesStr);
        Files.write(Paths.get(fn), content.getBytes());
    }

    /**
     * Prefers a folder named exactly "jre". Otherwise it takes the first subfolder whose name
     * starts with "jre", in whatever order listFiles returns them. Otherwise it returns the "jre"
     * path even though that folder does not exist.
     */
    private static String findJreFolder(String installFolder) {
        File root = new File(installFolder);
        File jreFolder = new File(root, "jre");
        if (jreFolder.exists()) {
            return jreFolder.getPath();
        }

        for (File f : root.listFiles()) {
            if (f.isDirectory() && f.getName().startsWith("jre")) {
                return f.getPath();
            }
        }

        // no correct folder found, just return the expected one
        return jreFolder.getPath();
    }

    /**
     * Starts from the location the class was loaded from and URL-decodes it, turning "%20" into a
     * space. Note that the decoder also turns '+' into a space.
     */
    private static String findInstallFolder() {
        // find the install folder by first getting the current jar file
        String applicationDir = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // navigate up to find the testsim.bat file
        if (applicationDir.endsWith(".jar")) {
            // When running from a jar, the search starts in the folder that holds the jar.
            applicationDir = new File(applicationDir).getParent();
        } else {
            // this would most likely happen during debugging from source code
            applicationDir += CreateCases.class.getName().replace('.', '/');
            applicationDir = new File(applicationDir).getParent();
        }

        File currentDir = new File(applicationDir);
        // Walks up to the filesystem root. If no testsim.bat is found, it falls back to the
        // starting folder.
        while (currentDir != null) {
            // The first folder, walking upward, that contains testsim.bat is taken as the install
            // folder.
            File test = new File(currentDir, "testsim.bat");
            if (test.exists()) {
                return currentDir.getPath();
            }
            currentDir = currentDir.getParentFile();
        }

        return applicationDir;
    }

    /**
     * Matching is a case-sensitive substring test on the path key. Include types keep matches,
     * exclude types drop them, and any other type returns the same list unchanged.
     */
    private static List<Pair<String,EgressAgent>> filterAgentList(List<Pair<String,EgressAgent>> agentList, String filter, String filterType) {
          if ((filterType.equals(INCLUDE)) || (filterType.equals(INCLUDE_POS)) || (filterType.equals(INCLUDE_PROPS))) {
              return agentList.stream()
                .filter(pair -> pair.v1.contains(filter))
                .collect(Collectors.toList());
          } else if ((filterType.equals(EXCLUDE)) || (filterType.equals(EXCLUDE_POS)) || (filterType.equals(EXCLUDE_PROPS))) {
              return agentList.stream()
                .filter(pair -> !pair.v1.contains(filter))
                .collect(Collectors.toList());
          } else {
              return agentList;
          }
    }

    /**
     * An empty selection returns the model passed in, with no copy made. Otherwise the model is
     * copied and new profile seeds are assigned on agents of the copy that compare equal to
     * selected agents.
     */
    private static MerlinData randomizeAgentProfileData(MerlinData original, Random rng, Collection<EgressAgent> occsToRandomize) {
        if (occsToRandomize.isEmpty()) {
            return original;
        }
        
        MerlinData md = new MerlinData(false);
        md.loadFrom(original);

        // give each selected agent a new profile seed
        Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);
        for(EgressAgent ea : allAgents) {
            if(occsToRandomize.contains(ea)) {      //We only need to randomize the supplied agents
                ea.newProfileSeed();
            }
        }
        
        return md;
    }
    
    /**
     * Helper method attempts to randomize occupants' positions, room by room or across all rooms.
     *
     * @param original MerlinData with agents
     * @param rng the random number generator to use while creating new agents
     * @param occsToRandomize if the agent is inside this set we will randomize location data
     * @return a new MerlinData with new agent positions
     */
    private static MerlinData randomizeAgentPosition(MerlinData original, Random rng, Set<EgressAgent> occsToRandomize) {
        // An empty selection returns the model passed in unchanged, so no generator runs.
        if (occsToRandomize.isEmpty()) {
            return original;
        }

        MerlinData md = new MerlinData(false);
        md.loadFrom(original);
        
        // The parent profiles feed OccGenerator.getMaxDiam. The saved locations and orientation
        // seeds are kept so they can be put back if generation fails.
        Set<OccProfile> profiles = new LinkedHashSet<OccProfile>();
        Map<EgressAgent,OccLocation> locMap = new LinkedHashMap<EgressAgent,OccLocation>();
        Map<EgressAgent,Long> orientSeedMap = new LinkedHashMap<EgressAgent,Long>();
        for (EgressAgent occ : occsToRandomize) {
            profiles.add(occ.getProfile().getProfParent());
            locMap.put(occ, occ.getLocInfo());
            orientSeedMap.put(occ, occ.getOrientSeed());
        }

        //Find Scenario Rooms
        Collection<IEgressOccupiable> rooms = new HashSet<IEgressOccupiable>();
        for(EgressAgent ea : occsToRandomize){
            IEgressOccupiable m = ea.getRoom();
            if(!rooms.contains(m)){
                rooms.add(m);
            }
        }

        // Builds a fresh OccGenerator over the given rooms for each call and reports whether it
        // succeeded. The two modes differ only in the second argument to generate: 0 with
        // uniform_dist, 1 otherwise.
        BiFunction<Set<IEgressOccupiable>,Set<EgressAgent>,Boolean> randomize = ((rooms1, occs) -> {
            OccGenerator occGenerator = new OccGenerator(md, rng,
                    OccGenerator.getModels(rooms1), OccGenerator.getMaxDiam(profiles), new UnitDouble(0.125, SI.SECOND), 400, null, null);
            
            boolean success = false;
            
            if(d_uniform_distribution) {
                success = occGenerator.generate(occs.size(),0,2,occs);  //Hist, Territory, Group Type
            } else {
                success = occGenerator.generate(occs.size(),1,2,occs);  //Hist, Territory, Group Type
            }
            return success;
        });
        
        boolean successful = true;
        if(d_any_room) { //If the d_any_room flag is set
            // In any_room mode, a single call places every selected occupant across all of their
            // rooms together, so occupants may change rooms.
            successful &= randomize.apply(new HashSet<IEgressOccupiable>(rooms), new HashSet<EgressAgent>(occsToRandomize));
        }
        else {      //Default option is room by room
            Set<EgressAgent> occs = new HashSet<EgressAgent>();
            for(IEgressOccupiable room : rooms){
                // By default each room gets only its own selected occupants. The loop stops at the
                // first failed room, and any remaining rooms are not tried.
                occs = getOccsToRandomizeByRoom(room.getOccupants(),occsToRandomize);
                successful &= randomize.apply(Collections.singleton(room), occs);
                if (!successful) { //break if one room fails
                    break;
                }
            }
        }
        
        // On any failure, every selected occupant gets its saved location and orientation seed
        // back, including those in rooms that succeeded. The model is still returned as a case.
        if (!successful) {
            System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
            System.out.println("Occupant positions reverted.");
            for (EgressAgent occ : occsToRandomize) {
                occ.setLocation(locMap.get(occ));
                occ.setOrientSeed(orientSeedMap.get(occ));
            }
        }
        
        return md;
    }
    
    /**
     * Helper method gets a subset of occupants that reside in the given room.
     *
     * @param roomOccs the occupants in a room
     * @param allOccsToRandomize a set of occupants to randomize
     * @return a subset of occupants to randomize in the same room
     */
    private static Set<EgressAgent> getOccsToRandomizeByRoom(Set<EgressAgent> roomOccs, Set<EgressAgent> allOccsToRandomize) {
        // Returns the intersection of the two sets. A room holding A, B and C with selection {A,
        // C, D} yields {A, C}. Neither input is changed.
        Set<EgressAgent> roomOccsToRandomize = new HashSet<EgressAgent>();
        for (EgressAgent occ : roomOccs) {
            if (allOccsToRandomize.contains(occ)) {
                roomOccsToRandomize.add(occ);
            }
        }
        return roomOccsToRandomize;
    }
    
     
    /**
     * The filtered lists hold the same Pair objects as masterList, so contains finds each kept
     * entry. Rows follow the breadth-first discovery order.
     */
    private static void printOccupantFilterResult(List<Pair<String, EgressAgent>> masterList,
                                                    List<Pair<String, EgressAgent>> filteredList,
                                                    List<Pair<String, EgressAgent>> posFilteredList,
                                                    List<Pair<String, EgressAgent>> propsFilteredList) {
        // The Id column is 50 characters wide; a longer path pushes the other columns of its row
        // to the right.
        System.out.printf("%n%-50s %-10s %-10s %-10s %n", "Id", "Include", "Rng Pos", "Rng Props");
        Iterator<Pair<String, EgressAgent>> iter = masterList.iterator();
        while(iter.hasNext()) {
            Pair<String, EgressAgent> nextPair = iter.next();
            System.out.printf("%-50s %-10s %-10s %-10s %n",
                nextPair.v1,
                (filteredList.contains(nextPair))?"yes":"no",
                (posFilteredList.contains(nextPair))?"yes":"no",
                (propsFilteredList.contains(nextPair))?"yes":"no");
        }
    }

}

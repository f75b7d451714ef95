/*
 * Turns text commands from a client into actions on a loaded simulation problem and sends back
 * binary replies. invoke splits each message into tokens and calls the public Api method named by
 * the first token, using reflection. Query-style commands pass an IOperation to invokeOperation,
 * which computes a result, serializes it big-endian into a MessageStream and sends it back on the
 * server that received the request. Commands that change the world either pause the engine around
 * direct KB access or queue an EngineOp for the engine to run. All commands share the loaded Prob
 * and two agent-id caches, and every command except load needs a loaded problem.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.ITimeEstimate;
import inferno.data2.Obscuration;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.CameraAgent;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.GeomVisWriter;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.OccVisWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.Sphere;
import melvotra.util.CSVLineParser;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import melvotra.util.UncUtil;
import melvotra.util.theUtil;

/**
 * Holds the command handlers plus the session state they share: one optional Prob, the caches from
 * occupant id to agent, and the servers and configuration handed in at construction.
 */
public class Api {

    /**
     * Only stores its arguments; no problem is loaded until a client sends "load", so until then
     * most commands answer "No problem loaded".
     */
    public Api(Config cfg, TeciProps appPrefs, IServer syncServer, IServer asyncServer) {
        d_config = cfg;
        d_appPrefs = appPrefs;
        d_syncServer = syncServer;
        d_asyncServer = asyncServer;
    }

    /**
     * Result pair is (status, text): the status is -1 for unknown commands and for exceptions, and
     * otherwise whatever the handler returns (some handlers return a count). An empty message
     * yields (0, "") and invokes nothing.
     */
    public Pair<Integer,String> invoke(IServer server, IPacket msgRecv) {
        // Tokens are split on spaces, and double quotes group a token, so a name with a space can
        // arrive as one argument.
        List<String> toks = CSVLineParser.parse(msgRecv.getMsg()," ", "\"");
        if (toks.isEmpty())
            return new Pair<>(0,"");
        String func = toks.get(0);
        toks.remove(0);

        try {
            Method m = null;
            try {
                // Any public method with exactly the (IServer, IPacket, List) signature can be
                // called as a command, including quit; the token must match the method name's case
                // exactly.
                m = Api.class.getMethod(func, IServer.class, IPacket.class, List.class);
            } catch (NoSuchMethodException e) {
                return new Pair<>(-1,"Unknown Command: " + func);
            }
            // Handlers return the same Pair type, so the unchecked cast holds for every method
            // that this lookup can find.
            Pair<Integer, String> imsg = (Pair<Integer, String>) m.invoke(this, server, msgRecv, toks);
            return imsg;
        } catch (Throwable e) {
            // Reflection wraps exceptions thrown inside the handler, so the wrapper is peeled off
            // to report the real exception, and its full stack trace becomes the reply text.
            Throwable t = e;
            if (t instanceof InvocationTargetException)
                t = ((InvocationTargetException) t).getCause();
            StringWriter stackTraceStr = new StringWriter();
            PrintWriter writer = new PrintWriter(stackTraceStr);
            t.printStackTrace(writer);
            return new Pair<Integer, String>(-1, stackTraceStr.toString());
        }
    }

    // Command has no arguments.
    public Pair<Integer,String> quit(IServer server, IPacket recvPacket, List<String> args) {
        // Exits immediately. No data written back to client.
        System.exit(0);
        return null;
    }

    // Argument is optional path to problem to load.
    public Pair<Integer,String> load(IServer server, IPacket recvPacket, List<String> args) {
        // Only one problem can be loaded at a time; stop resets d_prob to null, and after that
        // load can be used again.
        if (d_prob != null)
            return new Pair<>(-1, "Problem already loaded.");

        // Use problem path defined in the config if none given in command.
        String probPath = d_config.getString("PTH_FILE");      // default problem

        // An explicit first argument overrides the configured PTH_FILE path; any further arguments
        // are ignored.
        if (!args.isEmpty())
            probPath = args.get(0);     // use path defined in command

        File probfile = new File(probPath);
        if (!probfile.exists())
            return new Pair<>(-1, "File not found: " + probPath);

        try {
            // If the Prob constructor throws, the assignment never happens, so d_prob stays null
            // and a later load can try again.
            d_prob = new Prob(
                    d_appPrefs,
                    "acme-prob",
                    probfile,
                    new RealTimeTweak()
            );
        } catch (Throwable t) {
            return new Pair<>(-1,
                    "Error loading model: " + t.getClass().getName() + ": " + t.getMessage());
        }

        // Double check that we actually loaded a problem.
        if (d_prob.getEngine() == null) {
            // A Prob without an engine is dropped at once, so every other handler can assume that
            // a non-null d_prob has an engine.
            d_prob = null;
            return new Pair<>(-1, "Unable to load model: " + probfile.getName());
        }

        // Register call back for posting async events to the client.
        AsyncUpdates updates = new AsyncUpdates(
                d_prob.getEngine(),
                d_asyncServer,
                d_prob.getOccTracker());
        // The AsyncUpdates callback pushes engine changes to clients through the async server, not
        // through the server that carried this request.
        d_prob.getEngine().setTimedCallback(0.0, updates);

        return new Pair<>(0, "Loaded model: " + probfile.getName());
    }

    /**
     * Replies with the KB's blockage names as one comma-joined string, while the engine is paused.
     */
    private static class GetBlockagesCSV implements IOperation<Collection<String>> {
        @Override
        public Collection<String> getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return Collections.EMPTY_LIST;
        }

        @Override
        public Collection<String> performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            // The pause is matched by resume in the finally block, so the engine restarts even
            // when reading the names fails; the copy into an ArrayList is made before the resume.
            prob.getEngine().pause(true);
            try {
                return new ArrayList<>(prob.getEngine().getKB().getBlockageNames());
            } finally {
                prob.getEngine().resume();
            }
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Collection<String> nameSet, OutputStream out) throws IOException {
            // Names are joined with a comma after every name except the last, e.g. {"b1","b2"}
            // becomes "b1,b2"; an empty set gives "".
            Iterator<String> itr = nameSet.iterator();
            StringBuilder names = new StringBuilder();
            while (itr.hasNext()) {
                String name = itr.next();
                names.append(name);
                if (itr.hasNext()) {
                    names.append(",");
                }
            }
            String namesStr = names.toString();
            DataOutputStream strmBin = new DataOutputStream(out);
            // The reply is a 4-byte length and then the bytes in the platform default charset; for
            // "b1,b2" that is writeInt(5) followed by 5 bytes. The error path sends writeInt(0)
            // with no bytes.
            byte[] bytes = namesStr.getBytes();
            strmBin.writeInt(bytes.length);
            strmBin.write(bytes);
            strmBin.flush();
            // The status slot carries the number of names, not 0, so a successful call can return
            // a positive status.
            return new Pair<>(nameSet.size(), "Returned blockages.");
        }
    }

    // Command has no arguments.
    public Pair<Integer,String> get_blockages_csv(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetBlockagesCSV());
    }

    /**
     * Replies with one int, the number of distinct blockage names; the error path writes 0.
     */
    private static class GetNumBlockages implements IOperation<Integer> {
        @Override
        public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return 0;
        }

        @Override
        public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            prob.getEngine().pause();
            try {
                Set<String> blockageNames = prob.getEngine().getKB().getBlockageNames();
                return blockageNames.size();
            } finally {
                prob.getEngine().resume();
            }
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer count, OutputStream out) throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            strmBin.writeInt(count);
            strmBin.flush();
            return new Pair<>(count, "Returned num blockages.");
        }
    }

    public Pair<Integer,String> get_num_blockages(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetNumBlockages());
    }

    /**
     * Sends a position captured before invokeOperation runs, so performOp has no work to do and
     * the reply is built only from the stored point.
     */
    private static class GetAgentPosition implements IOperation<Integer> {
        private final Point3d d_agentPosition;

        public GetAgentPosition(Point3d agentPosition) {
            d_agentPosition = agentPosition;
        }

        @Override
        public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return 0;
        }

        @Override
        public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {

            // The position was read in get_agent_position; this result only fills the status slot
            // of the returned pair.
            return 0;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer count, OutputStream out) throws IOException {
            // A missing position is sent as valid=0 with -1 for x, y and z, so the reply always
            // has the same 28-byte layout of an int and three doubles.
            int valid = (d_agentPosition != null) ? 1 : 0;
            double x = (d_agentPosition != null) ? d_agentPosition.x : -1;
            double y = (d_agentPosition != null) ? d_agentPosition.y : -1;
            double z = (d_agentPosition != null) ? d_agentPosition.z : -1;

            DataOutputStream strmBin = new DataOutputStream(out);
            strmBin.writeInt(valid);
            strmBin.writeDouble(x);
            strmBin.writeDouble(y);
            strmBin.writeDouble(z);
            strmBin.flush();
            return new Pair<>(count, "Returned num blockages.");
        }
    }

    // Command sends back the agent's position,
    public Pair<Integer,String> get_agent_position(IServer server, IPacket recvPacket, List<String> args) {
        // When no problem is loaded the id is not parsed, and invokeOperation's error path still
        // sends the valid=0 layout to the client.
        Point3d agentPosition = null;
        if (d_prob != null) {
            // Only controlled agents, the ones added by add_agent, can be found here; simulated
            // occupants that are not controlled give valid=0.
            int id = Integer.parseInt(args.get(0));
            OccAgent agent = d_controlledIdToAgentMap.get(id);
            if (agent != null) {
                agentPosition = agent.getPos();
            }
        }
        return invokeOperation(server, recvPacket, args, new GetAgentPosition(agentPosition));
    }

    /**
     * The defaults here are also the error reply: an empty name, inactive, and a velocity factor
     * of 1.
     */
    private static class BlockageInfo {
        public int id = -1;
        public String name = "";
        public int active = 0;
        public double velFactor = 1;
    }

    /**
     * Looks up the blockage name at a given position in the KB's name set and reports that name,
     * its active flag and its velocity factor.
     */
    private static class GetBlockage implements IOperation<BlockageInfo> {
        @Override
        public BlockageInfo getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return new BlockageInfo();
        }

        @Override
        public BlockageInfo performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            if (args.isEmpty())
                throw new ApiException("No arguments - Api.get_blockage().");
            prob.getEngine().pause();
            try {
                String numstr = args.get(0);

                int num = Integer.parseInt(numstr);
                Set<String> nameSet = prob.getEngine().getKB().getBlockageNames();

                // The index counts positions in the set's iteration order; an index equal to or
                // past the number of names is rejected with an ApiException.
                if (num >= nameSet.size())
                    throw new ApiException("Request too large - Api.get_blockage().");

                // Get name and active for requested blockage.
                Iterator<String> itr = nameSet.iterator();
                // Skips num names and then takes the next one, e.g. with names iterated as A, B, C
                // and num=2, two next() calls pass A and B, and C is returned.
                int count = 0;
                while (count < num) {
                    ++count;
                    itr.next();
                }
                String name = itr.next();
                List<Blockage> blockages = prob.getEngine().getKB().getBlockages(name);
                assert (!blockages.isEmpty());
                // Several Blockage objects can share one name; only the first one's active flag
                // and velocity factor are reported.
                Blockage blockage = blockages.get(0);
                BlockageInfo bi = new BlockageInfo();
                bi.id = num;
                bi.name = name;
                bi.active = blockage.isActive() ? 1 : 0;
                bi.velFactor = blockage.getVelFactor();
                return bi;
            } finally {
                prob.getEngine().resume();
            }
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, BlockageInfo bi, OutputStream out) throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            // Reply layout: name length as an int, name bytes, active as an int (1 or 0), then the
            // velocity factor as a double.
            byte[] bytes = bi.name.getBytes();
            strmBin.writeInt(bytes.length);
            strmBin.write(bytes);
            strmBin.writeInt(bi.active);
            strmBin.writeDouble(bi.velFactor);
            strmBin.flush();
            return new Pair<>(1, "Returned blockage " + bi.id);
        }
    }

    public Pair<Integer,String> get_blockage(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetBlockage());
    }

    /**
     * Queued EngineOp that adds one appearance modification of a single type for each sphere
     * region, when the engine runs it.
     */
    private static class CreateAppearanceModOp implements EngineOp {
        private final AppearanceMod.Type d_type;
        private final List<Sphere> d_regions;

        public CreateAppearanceModOp(AppearanceMod.Type type, List<Sphere> regions) {
            d_type = type;
            d_regions = regions;
        }

        @Override
        public void run(Engine e) {
            for (Sphere region : d_regions)
            {
                // A fresh id is taken from the KB before each add, so every region gets its own id
                // in list order.
                int nextId = e.getKB().getNextAppearanceModId();
                AppearanceMod appMod = new AppearanceMod(nextId, d_type, region);
                e.getKB().addAppearanceMod(appMod);
            }
            // Asks the engine to send an async update so that clients learn about the new
            // modifications.
            e.scheduleCallbackNotification();
        }
    }

    /**
     * Syntax: create_appearance_mod <type> -sphere cx cy cz r, where type is 0, 1, 2 or one of the
     * damage_* names, compared without regard to case.
     */
    public Pair<Integer,String> create_appearance_mod(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();

            TokenIterator tokens = new TokenIterator(args);
            AppearanceMod.Type amType;
            try {
                // next() moves tix forward before parsing, so a name token has already been
                // consumed when NumberFormatException is thrown.
                int type = tokens.nextInt();
                switch (type) {
                    case 0:
                        amType = AppearanceMod.Type.DAMAGE_SLIGHT;
                        break;
                    case 1:
                        amType = AppearanceMod.Type.DAMAGE_MODERATE;
                        break;
                    case 2:
                        amType = AppearanceMod.Type.DAMAGE_SEVERE;
                        break;

                    default:
                        throw new IOException(String.format("Unknown appearance modification: %d", type));
                }
            }
            catch (NumberFormatException e) {
                // Stepping back one token lets the same token be read again as a string, e.g.
                // "damage_moderate" fails nextInt with tix at 1, rewind sets it back to 0, and
                // next() returns the word.
                tokens.rewind(1);
                String typeStr = tokens.next();
                if (typeStr.equalsIgnoreCase("damage_slight")) {
                    amType = AppearanceMod.Type.DAMAGE_SLIGHT;
                }
                else if (typeStr.equalsIgnoreCase("damage_moderate")) {
                    amType = AppearanceMod.Type.DAMAGE_MODERATE;
                }
                else if (typeStr.equalsIgnoreCase("damage_severe")) {
                    amType = AppearanceMod.Type.DAMAGE_SEVERE;
                }
                else {
                    throw new IOException(String.format("Unknown appearance modification: %s", typeStr));
                }
            }

            // Only the tokens after the type reach Status.procArgs, e.g. [2, -sphere, 1, 2, 0, 3]
            // passes [-sphere, 1, 2, 0, 3].
            Map<Status.StatusArg, Object> statusArgs = Status.procArgs(args.subList(tokens.tix, args.size()));
            Status.SphereData sd = (Status.SphereData)statusArgs.get(Status.StatusArg.SPHERE);
            if (sd == null) {
                throw new IOException(
                    "Region for appearance modification must be specified with \"-sphere cx cy cz r\"");
            }

            // Only one sphere is accepted per command, although the op can take a list of regions.
            EngineOp op = new CreateAppearanceModOp(
                amType,
                Arrays.asList(new Sphere(new Point3d(sd.x, sd.y, sd.z), sd.r)));
            // The change is applied later on the engine's side, so status 1 means queued, and the
            // new id is not known to this reply.
            prob.getEngine().pushOp(op);
            return new Pair<>(1, "Queued new appearance modification.");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Queued EngineOp that removes the appearance modification with a given id, found by a linear
     * scan of the KB.
     */
    private static class DeleteAppearanceModOp implements EngineOp {
        public final int appId;

        public DeleteAppearanceModOp(int appId) {
            this.appId = appId;
        }

        @Override
        public void run(Engine e) {
            // Find the AppearanceMod object.
            AppearanceMod appMod = null;
            // The scan stops at the first match, so if two entries had the same id only the first
            // would be removed.
            for (AppearanceMod mod : e.getKB().getAppearanceMods()) {
                if (mod.id == appId) {
                    appMod = mod;
                    break;
                }
            }

            // A missing id is only logged on stderr; the client already got "queued" and hears
            // nothing more.
            if (appMod == null) {
                System.err.format("Could not find appearance modification with id=%d%n", appId);
                return;
            }

            e.getKB().removeAppearanceMod(appMod);
            e.scheduleCallbackNotification();
        }
    }

    public Pair<Integer,String> delete_appearance_mod(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();
            TokenIterator tokens = new TokenIterator(args);
            int id = tokens.nextInt();
            DeleteAppearanceModOp op = new DeleteAppearanceModOp(id);
            prob.getEngine().pushOp(op);
            return new Pair<>(0, "Queued appearance modification deletion");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Queued EngineOp that creates one obscuration with the next free id and the given floor,
     * color, density and starting active state.
     */
    private static class CreateObscurationOp implements EngineOp {
        private final String d_floorName;
        private final Color d_color;
        private final double d_density;
        private final boolean d_initState;

        public CreateObscurationOp(String floorName, Color color, double density, boolean initState) {
            d_floorName = floorName;
            d_color = color;
            d_density = density;
            d_initState = initState;
        }

        @Override
        public void run(Engine e) {
            // The id is chosen when the op runs on the engine, not when the command is parsed, so
            // the client does not get the new id from the reply.
            int nextId = e.getKB().getNextObscurationId();
            Obscuration obsc = new Obscuration(nextId, d_floorName, d_color, d_density);
            obsc.active = d_initState;

            e.getKB().addObscuration(obsc);
            e.scheduleCallbackNotification();
        }
    }

    /**
     * Syntax: create_obscuration <floor> <r> <g> <b> <density> <active>; missing tokens make
     * args.get throw, and that exception is rethrown by getErrorResult.
     */
    public Pair<Integer,String> create_obscuration(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();
            int argix = 0;

            String floorName = args.get(argix++);
            int r = Integer.parseInt(args.get(argix++));
            int g = Integer.parseInt(args.get(argix++));
            int b = Integer.parseInt(args.get(argix++));
            // java.awt.Color accepts 0..255 per channel and throws IllegalArgumentException
            // otherwise; being a RuntimeException, it passes through getErrorResult to invoke.
            Color color = new Color(r, g, b);
            double density = Double.parseDouble(args.get(argix++));
            // Boolean.parseBoolean yields true only for "true" in any case, so "1" or "yes"
            // creates an inactive obscuration.
            boolean initState = Boolean.parseBoolean(args.get(argix++));

            EngineOp op = new CreateObscurationOp(floorName, color, density, initState);
            prob.getEngine().pushOp(op);

            return new Pair<>(1, "Queued new obscuration.");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Queued EngineOp that removes the obscuration with a given id; an unknown id is only logged
     * on stderr and no update is sent.
     */
    private static class DeleteObscurationOp implements EngineOp {
        public final int obscId;

        public DeleteObscurationOp(int obscId) {
            this.obscId = obscId;
        }

        @Override
        public void run(Engine e) {
            Obscuration obsc = e.getKB().getObscuration(obscId);
            if (obsc == null) {
                System.err.format("Could not find obscuration with id=%d%n", obscId);
                return;
            }

            e.getKB().removeObscuration(obsc);
            e.scheduleCallbackNotification();
        }
    }

    public Pair<Integer,String> delete_obscuration(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();
            int id = Integer.parseInt(args.get(0));
            DeleteObscurationOp op = new DeleteObscurationOp(id);
            prob.getEngine().pushOp(op);
            return new Pair<>(0, "Queued obscuration deletion");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Queued EngineOp that sets one obscuration's active flag; an unknown id is ignored without
     * any message.
     */
    public static class ActivateObscurationOp implements EngineOp {
        public final int id;
        public final boolean state;

        public ActivateObscurationOp(int id, boolean state) {
            this.id = id;
            this.state = state;
        }

        @Override
        public void run(Engine e) {
            Obscuration obsc = e.getKB().getObscuration(id);
            // The async update is scheduled only when the obscuration exists, so an unknown id
            // causes no client traffic.
            if (obsc != null) {
                obsc.active = state;
                e.scheduleCallbackNotification();
            }
        }
    }

    public Pair<Integer,String> set_obscuration_active(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();
            int id = Integer.parseInt(args.get(0));
            boolean state = Boolean.parseBoolean(args.get(1));

            EngineOp op = new ActivateObscurationOp(id, state);
            prob.getEngine().pushOp(op);
            return new Pair<>(1, "Setting obscuration active.");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Queued EngineOp that changes an obscuration's color and/or density; a null color or a NaN
     * density means "keep the current value".
     */
    public static class SetObscurationParamsOp implements EngineOp {
        public final int id;
        public final Color color;
        public final double density;

        /**
         * Color-only form: a NaN density leaves the density as it is when the op runs.
         */
        public SetObscurationParamsOp(int id, Color color) {
            this(id, color, Double.NaN);
        }

        /**
         * Density-only form: a null color leaves the color as it is.
         */
        public SetObscurationParamsOp(int id, double density) {
            this(id, null, density);
        }

        public SetObscurationParamsOp(int id, Color color, double density) {
            this.id = id;
            this.color = color;
            this.density = density;
        }

        @Override
        public void run(Engine e) {
            Obscuration obsc = e.getKB().getObscuration(id);
            if (obsc != null) {
                if (color != null) {
                    obsc.color = color;
                }
                // NaN is the "unset" marker because NaN never compares equal, so isNaN is the
                // test; a client cannot set the density to NaN this way.
                if (!Double.isNaN(density)) {
                    obsc.density = density;
                }

                e.scheduleCallbackNotification();
            }
        }
    }

    /**
     * Syntax: set_obscuration_params <id> <r> <g> <b> <density>; this command always sends both
     * values, so both are always overwritten.
     */
    public Pair<Integer,String> set_obscuration_params(IServer server, IPacket recvPacket, List<String> args) {
        try {
            Prob prob = getProblem();
            int argix = 0;
            int id = Integer.parseInt(args.get(argix++));
            int r = Integer.parseInt(args.get(argix++));
            int g = Integer.parseInt(args.get(argix++));
            int b = Integer.parseInt(args.get(argix++));
            Color color = new Color(r, g, b);
            double density = Double.parseDouble(args.get(argix++));

            SetObscurationParamsOp op = new SetObscurationParamsOp(id, color, density);
            prob.getEngine().pushOp(op);
            return new Pair<>(1, "Setting obscuration params.");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * EngineOp that installs a modifier on one camera agent when the engine runs it.
     */
    public static class ModifyCameraOp implements EngineOp {
        public final CameraAgent camera;
        public final CameraAgent.IModifier modifier;

        public ModifyCameraOp(CameraAgent cam, CameraAgent.IModifier modifier) {
            camera = cam;
            this.modifier = modifier;
        }

        @Override
        public void run(Engine e) {
            camera.setModifier(modifier);
        }
    }

    // mod_cam <Camera Id> <Pan|Tilt|Zoom> <val>
    public Pair<Integer,String> mod_cam(IServer server, IPacket recvPacket, List<String> args) {
        // The camera is set right away on the calling thread; unlike the obscuration commands,
        // nothing is queued with pushOp.
        try {
            Prob prob = getProblem();
            CameraAgent camera = getCameraByName(prob.getEngine().getKB(), args.get(0));
            String modeStr = args.get(1);
            double weight = Double.parseDouble(args.get(2));

            // Change a specific value in the PTZ modifier while keeping
            // the others the same.
            CameraAgent.IModifier currModifier = camera.getModifier();
            double[] params;
            // The current pan, tilt and zoom weights are kept only when the installed modifier is
            // a PTZModifier; any other modifier, e.g. an AimAt from camera_to, starts from zeros.
            if (currModifier instanceof CameraAgent.PTZModifier) {
                CameraAgent.PTZModifier ptz = (CameraAgent.PTZModifier)currModifier;
                params = new double[] {ptz.panWt, ptz.tiltWt, ptz.zoomWt};
            }
            else {
                params = new double[] {0, 0, 0};
            }

            int ix;
            if (modeStr.equalsIgnoreCase("pan")) {
                ix = 0;
            }
            else if (modeStr.equalsIgnoreCase("tilt")) {
                ix = 1;
            }
            else {
                // Default to zoom in all other cases.
                ix = 2;
            }

            // Example: current weights (0.5, 0, 0) and "mod_cam 1 tilt 0.3" give (0.5, 0.3, 0); an
            // unrecognized mode word such as "foo" sets zoom.
            params[ix] = weight;
            System.out.printf("%g %g %g%n", params[0], params[1], params[2]);
            camera.setModifier(new CameraAgent.PTZModifier(
                params[0], params[1], params[2]));
            return new Pair<>(0, "");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    // camera_to <Camera Id|name> <x> <y> <z>
    public Pair<Integer,String> camera_to(IServer server, IPacket recvPacket, List<String> args) {
        // Syntax: camera_to <camera id|name> <x> <y> <z>; replaces any PTZ modifier with one that
        // aims at the given point.
        try {
            Prob prob = getProblem();
            CameraAgent camera = getCameraByName(prob.getEngine().getKB(), args.get(0));
            double xref = Double.parseDouble(args.get(1));
            double yref = Double.parseDouble(args.get(2));
            double zref = Double.parseDouble(args.get(3));
            // Setting an AimAt discards the PTZ weights, so a later mod_cam starts again from (0,
            // 0, 0).
            camera.setModifier(new CameraAgent.AimAt(new Point3d(
                    xref, yref, zref)));
            return new Pair<>(0, "");
        }
        catch (Exception e) {
            return getErrorResult(e);
        }
    }

    /**
     * Resolves a camera argument either as an index into the KB's camera list or as an exact match
     * on its PROP_NAME, with surrounding double quotes stripped.
     */
    private static CameraAgent getCameraByName(KB kb, String name) throws IOException {
        // An unquoted numeric token is read as an index; a token that does not parse as a number
        // falls through to the name search. A token quoted on one side only is searched as is,
        // quote included.
        if (!name.startsWith("\"") && !name.endsWith("\"")) {
            try {
                // If the name consists of only a number we'll consider this
                // to be a camera's index (id).
                int id = Integer.parseInt(name);

                // An out-of-range index throws instead of falling back to a name search, so a
                // camera whose name is all digits can be reached only by quoting its name.
                if (id < 0 || id >= kb.getCameraAgents().size()) {
                    throw new IOException(
                        String.format("Invalid camera id: %d", id));
                }

                return kb.getCameraAgents().get(id);
            }
            catch (NumberFormatException e) {
                // We failed, camera name is not an index value. Fall through
                // to general string name processing
            }
        }
        else if (name.startsWith("\"") && name.endsWith("\"")) {
            // Strip quotes around the name if they are there
            name = name.substring(1, name.length()-1);
        }

        // This is a linear search, and the first camera whose name matches exactly (case counts)
        // wins.
        for (CameraAgent camera : kb.getCameraAgents()) {
            if (camera.getCamera().get(Camera.PROP_NAME).equals(name)) {
                return camera;
            }
        }

        throw new IOException(String.format("Invalid camera name: %s", name));
    }

    /**
     * Unchecked exceptions are rethrown so that invoke reports them with a stack trace; checked
     * ones become (-1, message), which may be null if the exception has none.
     */
    protected Pair<Integer,String> getErrorResult(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        }
        return new Pair<Integer,String>(-1, e.getLocalizedMessage());
    }

    // Since Api methods just take a server, this gets the current problem.
    protected Prob getProblem() throws Api.ApiException {
        // ApiException is checked, so through getErrorResult a missing problem becomes (-1, "No
        // problem loaded.") rather than a stack trace.
        if (d_prob == null)
            throw new ApiException("No problem loaded.");
        return d_prob;
    }

    /**
     * Pauses the engine; with "wait" the reply is one int 1 sent after pause(true) returns, and
     * without it the reply message is empty.
     */
    private static class Pause implements IOperation<Integer> {
        @Override
        public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            // With "wait" the error path also yields a non-null result, so a client blocked
            // reading the int still receives 1 even if pausing failed.
            return getWait(args) ? 0 : null;
        }

        @Override
        public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            boolean wait = getWait(args);
            Engine e = prob.getEngine();
            if (e.isFinished()) {
                throw new ApiException("problem already finished");
            }
            // pause(true) is called only for "wait"; per the command's comments it returns once
            // the pause is in effect.
            e.pause(wait);
            return wait ? 1 : null;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer result, OutputStream out) throws IOException {
            // A null result writes no bytes, yet asyncSend still sends a message, which is empty.
            if (result != null) {
                DataOutputStream ds = new DataOutputStream(out);
                ds.writeInt(1);
                ds.flush();
            }
            return new Pair<>(0, "simulation paused");
        }

        /**
         * Only the first argument is checked, case-insensitively; any other word means "no wait".
         */
        private static boolean getWait(List<String> args) {
            if (args.size() > 0) {
                return args.get(0).equalsIgnoreCase("wait");
            }
            return false;
        }
    }

    // pause command has optional "wait" argument
    // "pause" cmd pauses and acknowledges but without waiting for pause to be in-effect.
    // "pause wait" pauses and response returned acknowledging to client when pause is in effect.
    public Pair<Integer, String> pause(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new Pause());
    }

    // Command has no arguments.
    public Pair<Integer, String> stop(IServer server, IPacket recvPacket, List<String> args) {
        // Stop cancels the engine, waits up to 100 ms (by the argument) for it to finish, and then
        // forgets the problem and both agent caches so that load can run again.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.stop().");
        }
        Engine e = d_prob.getEngine();
        if (e.isFinished()) {
            return new Pair<>(-1, "problem already finished");
        }
        // Engine failures seen while waiting are rethrown unchecked; invoke then turns them into a
        // stack-trace reply, and d_prob stays set.
        e.cancel();
        try {
            // Whether the wait runs out or completes, the code goes on to clear d_prob, so the
            // problem is dropped even if the engine is still stopping.
            e.waitUntilFinished(100L);
        } catch (ExecutionException t) {
            throw new RuntimeException(t.getCause());
        } catch (FileNotFoundException t) {
            throw new RuntimeException(t);
        }

        // Setting d_prob to null before clearing the maps means later commands see "No problem
        // loaded" rather than stale agent ids.
        d_prob = null;

        // Clear out all controlled agents.
        d_controlledIdToAgentMap.clear();
        d_npcIdToAgentMap.clear();

        return new Pair<>(0, "simulation stopped");
    }

    // Command has no arguments.
    public Pair<Integer, String> resume(IServer server, IPacket recvPacket, List<String> args) {
        // Checks only for a missing or finished problem; calling resume on an engine that is not
        // paused is left to Engine.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.resume().");
        }
        Engine e = d_prob.getEngine();
        if (e.isFinished()) {
            return new Pair<>(-1, "problem already finished");
        }
        e.resume(); // resume immediately (no request for callback)
        return new Pair<>(0, "simulation resumed");
    }

    // Optional selector (agent, door, stair, elevator, room, obscuration,
    // blockage) followed by filter arguments.
    public Pair<Integer, String> status(IServer server, IPacket recvPacket, List<String> args) {
        // The null check here returns at once without sending a binary reply, whereas the
        // invokeOperation path would still send an empty string.
        return d_prob == null
                ? new Pair<>(-1, "No problem loaded - Api.status().")
                : invokeOperation(server, recvPacket, args, new GetStatus());
    }

    /**
     * Builds a text report for one kind of object, chosen by the first argument and filtered by
     * options parsed by Status.procArgs, and times the request.
     */
    private static class GetStatus implements IOperation<String> {
        private long d_tbegin;

        @Override
        public String getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return "";
        }

        @Override
        public String performOp(Api api, IServer server, IPacket recvPacket, List<String> rawArgs, Prob prob) throws ApiException {
            // The start time is stored in the instance and read again in writeResponse, so the
            // reported time includes building and sending the text.
            d_tbegin = System.nanoTime();

            if (rawArgs.isEmpty()) {
                return Status.getNoArg(prob.getEngine());
            }
            // Options are parsed from the full list, selector included, before the selector is
            // removed from rawArgs.
            Map<Status.StatusArg, Object> args = Status.procArgs(rawArgs);
            // There is atleast one element in rawArgs. Remove it since
            // it specifies the type of data (Agent, Door, Stairs, etc)
            // to report on.
            String selector = rawArgs.remove(0);
            // Matching uses a lower-case prefix, so "agents", "Agent" and "agent_list" all pick
            // the agent report; the checks run in the order written.
            if (selector.toLowerCase().startsWith("agent")) {
                return Status.getAgents(prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID),
                        (String) args.get(Status.StatusArg.ROOM),
                        (Status.SphereData) args.get(Status.StatusArg.SPHERE));
            } else if (selector.toLowerCase().startsWith("door")) {
                return Status.getDoors(prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID));
            } else if (selector.toLowerCase().startsWith("stair")) {
                return Status.getStairs(prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID));
            } else if (selector.toLowerCase().startsWith("elevator")) {
                return Status.getElevators(prob.getEngine(),
                        (Integer) args.get(Status.StatusArg.ID));
            } else if (selector.toLowerCase().startsWith("room")) {
                return Status.getRooms(prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID),
                        (Status.SphereData) args.get(Status.StatusArg.SPHERE));
            } else if (selector.toLowerCase().startsWith("obscuration")) {
                return Status.getObscuration(
                        prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID));
            } else if (selector.toLowerCase().startsWith("blockage")) {
                return Status.getBlockages(prob.getEngine(),
                        (String) args.get(Status.StatusArg.NAME),
                        (Integer) args.get(Status.StatusArg.ID),
                        (Status.SphereData) args.get(Status.StatusArg.SPHERE));
            }
            // An unknown selector becomes an ApiException, so the client gets an empty string and
            // the status is -1.
            throw new ApiException(String.format("Unknown selector: %s%n", selector));
        }

        @Override
        public Pair<Integer,String> writeResponse(Api api, String response, OutputStream out) throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            byte[] bytes = response.getBytes();
            strmBin.writeInt(bytes.length);
            strmBin.write(bytes);
            strmBin.flush();

            // Nanoseconds are divided by 1e6, e.g. 2,500,000 ns gives "2.500 ms".
            double ms = (System.nanoTime() - d_tbegin) / 1.0e6;
            return new Pair<>(0, String.format("status completed in %.3f ms", ms));
        }
    }

    // Command has no arguments.
    // Sends back the port used for asynchronous events.
    public Pair<Integer, String> get_event_port(IServer server, IPacket recvPacket, List<String> args) {
        // Needs no loaded problem; the reply is the configured async port as one int, sent back on
        // the server that received the request.
        int port = d_config.getInt("PORT_ASYNC");
        MessageStream out = new MessageStream();
        DataOutputStream os = new DataOutputStream(out);
        try {
            os.writeInt(port);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Even if writing to the buffer fails, whatever bytes were written are still sent.
        out.asyncSend(server, recvPacket);
        return new Pair<>(0, "Event port: " + port);
    }

    // Holds the output of the GetAnimatedNodes operation.
    private static class AnimatedNodesInfo {
        /**
         * The Prob is kept with the result so that writeResponse can resume the engine that
         * performOp paused.
         */
        public Prob prob = null;
        public Collection<? extends IAnimSrc> animatedObjs = Collections.EMPTY_LIST;
    }

    private static class GetAnimatedNodes implements IOperation<AnimatedNodesInfo> {
        @Override
        public AnimatedNodesInfo getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return new AnimatedNodesInfo();
        }

        @Override
        public AnimatedNodesInfo performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            // The engine stays paused after this method returns; the matching resume is in
            // writeResponse, so the objects are not changed while they are written.
            prob.getEngine().pause(true);
            AnimatedNodesInfo ani = new AnimatedNodesInfo();
            ani.animatedObjs = GeomVisWriter.getAllObjs (prob.getEngine().getKB());
            ani.prob = prob;
            return ani;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, AnimatedNodesInfo data, OutputStream out) throws IOException {
            DataOutputStream os = new DataOutputStream(out);
            try {
                GeomVisWriter.writeGeomsAdded(os, data.animatedObjs);
                os.flush();
            } finally {
                // A null prob means the error path ran, where no pause is known to have taken
                // place, so resume is skipped.
                if (data.prob != null)
                    data.prob.getEngine().resume();
            }
            return new Pair<>(0, "");
        }
    }

    // Command sends back the list of AnimatedSource objects.
    public Pair<Integer, String> get_animated_nodes(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetAnimatedNodes());
    }

    // Holds the output of the GetActiveAgents operation.
    private static class ActiveAgentsInfo {
        /**
         * Empty defaults let writeResponse send a valid "nothing added" reply on the error path.
         */
        public Prob prob = null;
        public Collection<OccAgent> agents = Collections.EMPTY_LIST;
        public Collection<OccVisWriter.Relation> relations = Collections.EMPTY_LIST;
    }

    private static class GetActiveAgents implements IOperation<ActiveAgentsInfo> {
        @Override
        public ActiveAgentsInfo getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return new ActiveAgentsInfo();
        }

        @Override
        public ActiveAgentsInfo performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            // Same pairing as GetAnimatedNodes: paused here, resumed in writeResponse after the
            // agents and relations are serialized.
            prob.getEngine().pause(true);
            ActiveAgentsInfo aai = new ActiveAgentsInfo();
            aai.agents = prob.getEngine().getKB().getActiveAgents();
            aai.relations = OccVisWriter.getRelations(aai.agents);
            aai.prob = prob;
            return aai;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, ActiveAgentsInfo data, OutputStream out) throws IOException {
            DataOutputStream os = new DataOutputStream(out);
            try {
                // With no problem, a tracker built with null is passed so that the writer call
                // keeps its shape; the agent list is empty on that path.
                OccVisWriter.writeAgentsAdded(os, data.prob != null ? data.prob.getOccTracker() : new OccTracker(null), data.agents, false);
                OccVisWriter.writeRelationsAdded(os, data.relations);
                os.flush();
            } finally {
                if (data.prob != null)
                    data.prob.getEngine().resume();
            }
            return new Pair<>(0, "");
        }
    }

    // "get_active_agents" async response
    public Pair<Integer, String> get_active_agents(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetActiveAgents());
    }

    /**
     * Only asks the engine to schedule an async update; the reply on this connection is an empty
     * message.
     */
    private static class RequestAsyncUpdate implements IOperation<Integer> {
        @Override
        public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return 0;
        }

        @Override
        public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            prob.getEngine().scheduleCallbackNotification();
            return 0;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer data, OutputStream out) throws IOException {
            // No payload is written, so the client's data arrives through the async callback, not
            // in this reply.
            return new Pair<>(0, "");
        }
    }

    // Request an asynchronous event update from the engine.
    public Pair<Integer, String> request_async_update(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new RequestAsyncUpdate());
    }

    /////////////////////////////////////////////////////////////////////
    // Create a controlled agent.
    // Response (server->client) is the agent ID assigned to the newly added agent.
    //
    // Command syntax:
    //      add_agent -loc x y z | -door <door id>  [-name <name>] [-avatar <id>] [-radius <r>] [-maxvel <val>]
    //
    // Response is id the newly added agent.
    /////////////////////////////////////////////////////////////////////
    private static class AddAgent implements IOperation<Integer> {
        @Override
        public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            // -1 is the error reply, so a client reading the int sees -1 as "no agent added".
            return -1;
        }

        /**
         * Parses switches into a property map over the defaults, places the agent at a point or in
         * front of a door with the engine paused, and caches the new agent as controlled.
         */
        @Override
        public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            // The map starts with NAME, MODELID, RADIUS and MAXVEL set; LOC and DOOR are absent
            // unless given, which the placement checks below depend on.
            Map<AgentProp,Object> props = getDefaultOccProps();

            // parse switches into the agent properties
            int m = 0;
            try {
                // Each switch takes the next token(s) as its value; unknown tokens are skipped,
                // and a switch given twice keeps its last value.
                for ( ; m < args.size(); ++m) {
                    String arg = args.get(m);
                    if (arg.equalsIgnoreCase(AgentProp.NAME.argSwitch)) {
                        props.put(AgentProp.NAME, args.get(++m));
                    } else if (arg.equalsIgnoreCase(AgentProp.MODELID.argSwitch)) {
                        props.put(AgentProp.MODELID, args.get(++m));
                    } else if (arg.equalsIgnoreCase(AgentProp.MAXVEL.argSwitch)) {
                        props.put(AgentProp.MAXVEL, Double.parseDouble(args.get(++m)));
                    } else if (arg.equalsIgnoreCase(AgentProp.RADIUS.argSwitch)) {
                        props.put(AgentProp.RADIUS, Double.parseDouble(args.get(++m)));
                    } else if (arg.equalsIgnoreCase(AgentProp.LOC.argSwitch)) {
                        props.put(AgentProp.LOC, new Point3d(
                                Double.parseDouble(args.get(++m)),
                                Double.parseDouble(args.get(++m)),
                                Double.parseDouble(args.get(++m))));
                    } else if (arg.equalsIgnoreCase(AgentProp.DOOR.argSwitch)) {
                        props.put(AgentProp.DOOR, args.get(++m));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // A value missing at the end of the list makes args.get throw; the error names the
                // token just before the failing index, e.g. "-maxvel" for "-name a -maxvel".
                throw new ApiException(String.format("Missing argument after %s%n", args.get(m-1)));
            }

            // pause engine to add controlled agent to KB
            Engine e = prob.getEngine();
            // The KB is changed directly, not through an op, so the engine is paused first and
            // resumed in finally whatever happens.
            e.pause(true);
            OccAgent agent = null;
            try {
                // Exactly one of -loc and -door must be given; both and neither are each rejected
                // with their own message.
                if (props.containsKey(AgentProp.LOC) && props.containsKey(AgentProp.DOOR)) {
                    throw new ApiException(
                        String.format("Location overspecifid: use LOC or DOOR, not both"));
                }

                if (!props.containsKey(AgentProp.LOC) && !props.containsKey(AgentProp.DOOR)) {
                    throw new ApiException(
                        String.format("Location underspecified: LOC or DOOR required"));
                }

                // A location-placed agent faces +y, given as the last argument.
                if (props.containsKey(AgentProp.LOC) && !props.containsKey(AgentProp.DOOR)) {
                    agent = e.getKB().addControlledAgent(
                        (String)props.get(AgentProp.NAME),
                        (String)props.get(AgentProp.MODELID),
                        (Point3d)props.get(AgentProp.LOC),
                        (Double)props.get(AgentProp.RADIUS),
                        (Double)props.get(AgentProp.MAXVEL),
                        // Default orientation along +y.
                        new Vector3d(0, 1, 0));
                }
                else if (!props.containsKey(AgentProp.LOC) && props.containsKey(AgentProp.DOOR)) {
                    String doorName = (String)props.get(AgentProp.DOOR);
                    // The door token may be an animated-node id or a name; a name shared by
                    // several doors is rejected, since one door is needed.
                    Collection<ANode> doors = Api.getDoorNodeByName(e.getKB(), doorName);

                    // Validate Door
                    if (doors.size() != 1) {
                        throw new ApiException(String.format("Invalid Door Name (name=%s, found=%s)",
                            doorName, doors.size()));
                    }

                    ANode door = doors.iterator().next();
                    List<WingedEdge> edges = door.getDoorEdges();
                    if (edges.isEmpty()) {
                        throw new ApiException(String.format("Invalid Door Data (edges.size=%s)",
                            edges.size()));
                    }

                    WingedEdge edge = edges.get(0);
                    // The first edge's triangle on side t1 is preferred and t2 is the fallback;
                    // that triangle marks which side of the door the agent should stand on.
                    Tri tfacing = edge.t1 != null ? edge.t1 : edge.t2;
                    if (tfacing == null) {
                        throw new ApiException(String.format("Door is not connected to any mesh triangles."));
                    }

                    // We've found the door, now determine the agent center.
                    // The basic approach here is:
                    //  1. Find the normal to the edge by doing a cross product with the Z-axis
                    //     (vertical vector).
                    //  2. Flip the normal if needed so that it points toward the facing
                    //     triangle, i.e. inside the mesh.

                    // Edge vector.
                    Vector3d edgeDir = new Vector3d(edge.p1());
                    // Example: p1=(1,0,0) and p2=(0,0,0) give edgeDir=(1,0,0); a triangle centered
                    // at (0.5,-2,0) with edge midpoint (0.5,0,0) gives facingApprox=(0,-2,0).
                    edgeDir.sub(edge.p2());

                    // Use the facing triangle as a reference point to determine orientation
                    Vector3d facingApprox = new Vector3d(tfacing.center);
                    facingApprox.sub(edge.base.midpoint());

                    // Compute the orientation vector.
                    Vector3d orient = Util3D.cross(GeomConstants.VEC3D_ZPOS, edgeDir);
                    if (Util3D.dot(orient, facingApprox) < 0) {
                        orient = Util3D.cross(GeomConstants.VEC3D_ZNEG, edgeDir);
                    }
                    orient.normalize();

                    // The agents center is always "facing" the mesh edge.
                    double radius = (Double)props.get(AgentProp.RADIUS);
                    // The center is the edge midpoint moved one radius along orient; for the
                    // example with radius r that is (0.5,-r,0), so the agent's edge touches the
                    // door line.
                    Point3d center = new Point3d(edge.base.midpoint());
                    Vector3d offset = new Vector3d(orient);
                    offset.scale(radius);
                    center.add(offset);

                    agent = e.getKB().addControlledAgent(
                        (String)props.get(AgentProp.NAME),
                        (String)props.get(AgentProp.MODELID),
                        center, radius,
                        (Double)props.get(AgentProp.MAXVEL),
                        orient);
                }
            } finally {
                e.resume();
            }

            // Finally add this agent and id to map.
            int agentId = -1;
            // Only a successfully created agent is cached; its occupant id becomes both the map
            // key and the reply.
            if (agent != null) {
                agentId = agent.getOcc().id;
                api.d_controlledIdToAgentMap.put(agentId, agent);
            }

            // This is called after the resume, so the client gets an async update that includes
            // the new agent.
            e.scheduleCallbackNotification();

            assert(agentId != -1);
            return agentId;
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer agentId, OutputStream out) throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            // On success the reply is the new occupant id; the status text repeats it.
            strmBin.writeInt(agentId);
            strmBin.flush();
            return new Pair<>(0, "Added agent id="+agentId);
        }
    }

    /**
     * See AddAgent for the syntax and the placement rules.
     */
    public Pair<Integer, String> add_agent(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new AddAgent());
    }

    // define enum and constants to hold add_agent properties
    private enum AgentProp {
        /**
         * Each constant pairs the command-line switch with its default; LOC and DOOR have null
         * defaults, so they are left out of the default map.
         */
        NAME("-name", "controlled-1"),
        MODELID("-avatar", "Mannequin"),
        RADIUS("-radius", Util.inchesToMeters(9.0)),
        MAXVEL("-maxvel", 3.),
        LOC("-loc", null),
        DOOR("-door", null);

        /**
         * Switches are compared case-insensitively in AddAgent, so "-NAME" also works.
         */
        public final String argSwitch;
        public final Object defVal;

        AgentProp(String argSwitch, Object defVal) {
            this.argSwitch = argSwitch;
            this.defVal = defVal;
        }
    }

    /**
     * A new map is built on each call, so changes made while parsing one add_agent never reach
     * another.
     */
    private static Map<AgentProp,Object> getDefaultOccProps() {
        Map<AgentProp,Object> props = new HashMap<>();
        for (AgentProp prop : AgentProp.values()) {
            if (prop.defVal != null) {
                props.put(prop, prop.defVal);
            }
        }
        return  props;
    }

    /////////////////////////////////////////////////////////////////////
    // Remove occupant from the simulation.
    // The counterpart to a "leave" command.
    //
    // Arguments (args): list of controlled occupant ids to remove
    // Response (server->client): none (assume success)
    /////////////////////////////////////////////////////////////////////
    public Pair<Integer, String> remove_agent(IServer server, IPacket recvPacket, List<String> args) {
        // Only controlled agents from add_agent can be removed this way; the engine is paused
        // while each agent is finished against the KB.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.remove_agent().");
        }
        Engine e = d_prob.getEngine();
        e.pause(true);
        try {
            // Ids are handled in order and an unknown id returns at once, so agents already
            // processed stay removed and no async update is scheduled in that case.
            for (String strId : args) {
                int id = Integer.parseInt(strId);
                OccAgent agent = d_controlledIdToAgentMap.get(id);
                if (agent == null) {
                    return new Pair<>(-1, "Agent not found.");
                }
                // The agent stays in d_controlledIdToAgentMap afterward, so move and
                // get_agent_position can still find it by id.
                agent.finishNoExit(e.getKB());
            }
        } finally {
            e.resume();
        }
        e.scheduleCallbackNotification();

        return new Pair<>(0, "Removed: " + args.toString());
    }

    /////////////////////////////////////////////////////////////////////
    // Apply velocity to an agent
    //  - move - move on an existing agent
    //  - spin - rotate-in-place
    //
    // Response: None
    //
    // Expected input: <Agent Id> <velocity x> <velocity y> <velocity z> <turn velocity>
    /////////////////////////////////////////////////////////////////////
    public Pair<Integer, String> move(IServer server, IPacket recvPacket, List<String> args) {
        // Velocity is applied directly to a controlled agent on the calling thread; no engine
        // pause or op is used.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.move().");
        }
        int id = Integer.parseInt(args.get(0));
        OccAgent agent = d_controlledIdToAgentMap.get(id);
        if (agent == null) {
           return new Pair<>(-1, "Agent not found.");
        }

        // initialize movement parameters
        Vector3d vel = new Vector3d();
        // With fewer than four arguments a random horizontal direction is used, each of x and y
        // drawn from [-1, 1) and z=0; turnVel stays 0 unless a fifth argument is given.
        double turnVel = 0;

        // read movement inputs; don't change defaults
        if (4 <= args.size()) {
            vel.x = Double.parseDouble(args.get(1));
            vel.y = Double.parseDouble(args.get(2));
            vel.z = Double.parseDouble(args.get(3));
        } else {
            // randomly generate horizontal velocity
            vel.x = Math.random() * 2 - 1;
            vel.y = Math.random() * 2 - 1;
            vel.z = 0;
        }
        // A zero vector is left as zero; otherwise the vector is multiplied by the factor from
        // OccAgent.getMaxVel, which receives the raw vector, not a unit vector.
        if (vel.lengthSquared() > 0) {
            // normalize agent velocity for spatial maximum
            Engine engine = d_prob.getEngine();
            KB kb = engine.getKB();
            double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), vel);
            vel.scale(maxVel);
        }

        // enforce maximum agent velocity if assisting
        IRelation.Assisting assistRel = (IRelation.Assisting) agent.getRelation(IRelation.Assisting.class);
        // While assisting, speed is capped at the helped agent's maxVel, e.g. a length of 1.5 with
        // a cap of 0.8 becomes the same direction at length 0.8.
        if (assistRel != null) {
            double abhMaxVel = assistRel.agentBeingHelped.getOcc().maxVel;
            if (abhMaxVel < vel.length()) {
                vel.normalize();
                vel.scale(abhMaxVel);
            }
        }

        if (5 <= args.size()) {
            // The client's turn value is doubled, e.g. 0.5 becomes a turn velocity of 1.0.
            turnVel = 2 * Double.parseDouble(args.get(4));
        }

        // impell agent
        agent.impell(vel, turnVel);

        return new Pair<>(0, "");
    }

    /**
     * Replies with the absolute results output path from the KB parameters, converted by UncUtil;
     * the error reply is an empty string.
     */
    private static class GetResultsPath implements IOperation<String> {
        @Override
        public String getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return "";
        }

        @Override
        public String performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            Engine engine = prob.getEngine();
            File file = new File(engine.getKB().getParams().out_results);
            try {
                // Any Throwable from the conversion is wrapped, so the client gets an empty string
                // and status -1, not a stack trace.
                return UncUtil.convertToUnc(file.getAbsolutePath());
            }
            catch (Throwable e) {
                String msg = String.format(
                    "Could not determine UNC path for \"%s\".",
                    engine.getKB().getParams().out_results);
                throw new ApiException(msg, e);
            }
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, String uncPath, OutputStream out)
                throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            byte[] bytes = uncPath.getBytes();
            strmBin.writeInt(bytes.length);
            strmBin.write(bytes);
            strmBin.flush();
            return new Pair<>(0, uncPath);
        }
    }

    // Returns path where results could be saved.
    public Pair<Integer, String> get_results_path
            (IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(
            server, recvPacket, args, new GetResultsPath());
    }

    /**
     * Replies with the engine's ServerState as its ordinal; with no problem loaded the error path
     * sends UNLOADED's ordinal.
     */
    private static class GetState implements IOperation<ServerState> {
        @Override
        public ServerState getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return ServerState.UNLOADED;
        }

        @Override
        public ServerState performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            return ServerState.get(prob.getEngine());
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, ServerState data, OutputStream out) throws IOException {
            DataOutputStream strmBin = new DataOutputStream(out);
            // Clients decode the int by the enum's order, so reordering ServerState constants
            // changes the wire values.
            strmBin.writeInt(data.ordinal());
            strmBin.flush();
            return new Pair<>(0, data.toString());
        }
    }

    // Returns current state of the server.
    public Pair<Integer, String> get_state(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetState());
    }

    /**
     * Replies with the current simulation time as one double; the error path sends 0.0.
     */
    private static class GetTime implements IOperation<Double> {
        @Override
        public Double getErrorResponse(IServer server, IPacket recvPacket, List<String> args) {
            return 0.;
        }

        @Override
        public Double performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob) throws ApiException {
            return prob.getEngine().getKB().getCurrentSimTime();
        }

        @Override
        public Pair<Integer, String> writeResponse(Api api, Double data, OutputStream out) throws IOException {
            DataOutputStream ds = new DataOutputStream(out);
            // The status text rounds to two decimals, while the double sent carries full
            // precision.
            ds.writeDouble(data);
            ds.flush();
            return new Pair<>(0, String.format("Sim Time = %.2f", data));
        }
    }

    // Returns the current simulation time.
    public Pair<Integer, String> get_time(IServer server, IPacket recvPacket, List<String> args) {
        return invokeOperation(server, recvPacket, args, new GetTime());
    }

    ///////////////////////////////////////////////////////////////
    // Helper routines for "open_door" and "close_door" commands
    ///////////////////////////////////////////////////////////////
    private static Collection<ANode> getDoorNodeByName(KB kb, String name){
        // A numeric token is first tried as an animated-node id and taken only if that node is a
        // door; otherwise, or for a non-numeric token, every door whose name matches exactly is
        // returned.
        try {
            // If the name consists of only a number consider this
            // to be the door's id.
            int id = Integer.parseInt(name);
            ANode node = kb.getAnimatedNode(id);
            // A number that is not a door id does not fail but falls through to the name search,
            // so a door named "7" can still be found.
            if (node != null && node.isDoor()) {
                return Arrays.asList(node);
            }
        }
        catch (NumberFormatException e) {
            // We failed, door name is not an index. Fall through
            // to general string name processing
        }

        // The result may be empty or hold several doors with the same name; callers decide how to
        // treat counts other than one.
        Collection<ANode> nodes = new ArrayDeque<>();
        for (ANode door : kb.getDoorNodes()) {
            if (door.name.equals(name)) {
                nodes.add(door);
            }
        }
        return nodes;
    }

    // Open a door or doors, given by name or ID, or "*" for all animated doors.
    // Door path estimates are reset since opening a door impacts pathing routes.
    public Pair<Integer, String> open_door(IServer server, IPacket recvPacket, List<String> args) {
        // Door resolution runs now on this thread, so unknown doors are reported at once; the
        // state change itself is queued as an engine op.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.open_door().");
        }
        Engine e = d_prob.getEngine();

        try {
            Collection<ANode> doors = getDoorsFromArgs(args);
            // The op captures the resolved door list, so the doors are fixed when the command is
            // parsed, not when the op runs.
            e.pushOp(new EngineOp() {
                @Override
                public void run(Engine e) {
                    KB kb = e.getKB();
                    for (ANode door: doors) {
                        // A null closed time opens the door; close_door uses FOREVER. Path
                        // estimates are reset once for each door in the list.
                        door.setClosed(null);
                        kb.getPathEstimates().resetDoors();
                    }
                    e.scheduleCallbackNotification();
                }
            });
        }
        catch (IOException ex) {
            return new Pair<>(-1, ex.getLocalizedMessage());

        }

        return new Pair<>(0, String.format("Scheduled Open: %s", args.toString()));
    }

    // Close a door or doors, given by name or ID, or "*" for all animated doors.
    // Door path estimates are reset since closing a door impacts pathing routes.
    public Pair<Integer, String> close_door(IServer server, IPacket recvPacket, List<String> args) {
        // Same flow as open_door, with the doors marked closed forever.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.close_door().");
        }
        Engine e = d_prob.getEngine();
        try {
            Collection<ANode> doors = getDoorsFromArgs(args);
            e.pushOp(new EngineOp() {
                @Override
                public void run(Engine e) {
                    KB kb = e.getKB();
                    for (ANode door: doors) {
                        door.setClosed(ITimeEstimate.FOREVER);
                        kb.getPathEstimates().resetDoors();
                    }
                    e.scheduleCallbackNotification();
                }
            });
        }
        catch (IOException ex) {
            return new Pair<>(-1, ex.getLocalizedMessage());
        }

        return new Pair<>(0, String.format("Scheduled Closed: %s", args.toString()));
    }

    // Helper routine for processing command.
    private Collection<ANode> getDoorsFromArgs(List<String> args) throws IOException {
        // "*" selects all animated doors.
        if (args.size() == 1 && args.get(0).equals("*")) {
            // The "*" form selects only doors with an animation id of 0 or more; it applies only
            // when "*" is the sole argument.
            Predicate<ANode> filter = new Predicate<ANode>() {
                @Override
                public boolean test(ANode o) {
                    return o.getAnimationId() >= 0;
                }
            };

            // The KB is read here without pausing the engine.
            return theUtil.filter(d_prob.getEngine().getKB().getDoorNodes(), filter);
        }

        // Each name must match at least one door or the whole command fails; doors named twice, or
        // shared by two names, appear twice in the list.
        List<ANode> nodes = new ArrayList<>(args.size());
        KB kb = d_prob.getEngine().getKB();
        for (String doorName : args) {
            Collection<ANode> doors = getDoorNodeByName(kb, doorName);
            if (doors.isEmpty()) {
                throw new IOException(String.format("Door not found: %s", doorName));
            }
            nodes.addAll(doors);
        }
        return nodes;
    }

    // Command has no arguments.
    // Currently a no-op.
    public Pair<Integer, String> init_client_data(IServer server, IPacket recvPacket, List<String> args) {
        // Returns -1 with empty text and sends no binary reply.
        return new Pair<>(-1, "");
    }

    // Command has no arguments.
    // Currently a no-op.
    public Pair<Integer, String> update_client_data(IServer server, IPacket recvPacket, List<String> args) {
        return new Pair<>(-1, "");
    }

    ///////////////////////////////////////////////////////////////
    // Commands to add and remove blockages in the simulator
    ///////////////////////////////////////////////////////////////

    // Queue the named blockages to be added.
    public Pair<Integer,String> add_blockage(IServer server, IPacket recvPacket, List<String> args) {
        // Each argument is a blockage name; every Blockage stored under that name gets its own
        // AddBlockage op, and the count is of names, not of blockages.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.add().");
        }
        Engine e = d_prob.getEngine();

        KB kb = e.getKB();
        e.pause(true);
        int added = 0;
        try {
            // Unknown names are logged and skipped, so a mix of good and bad names still succeeds
            // for the good ones.
            for (String blkgId : args) {
                List<Blockage> blockages = kb.getBlockages(blkgId);
                if (blockages.isEmpty()) {
                    System.err.println("[add] Ignoring unknown blockage: " + blkgId);
                    continue;
                }
                for (Blockage blkg : blockages) {
                    e.pushOp(new EngineOp.AddBlockage(blkg));
                }
                ++added;
            }
        } finally {
            e.resume();
        }

        // Status 0 needs at least one known name; an empty argument list or only unknown names
        // gives -1.
        return 0 < added ?
                new Pair<>(0, "Added " + added + " blockages.") :
                new Pair<>(-1, "No blockage added");
    }

    // Queue the named blockages to be removed.
    public Pair<Integer,String> remove_blockage(IServer server, IPacket recvPacket, List<String> args) {
        // Same flow as add_blockage, but each Blockage under a known name gets a RemoveBlockage
        // op.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.remove().");
        }
        Engine e = d_prob.getEngine();

        KB kb = e.getKB();
        e.pause(true);
        int removed = 0;
        try {
            for (String blkgId : args) {
                List<Blockage> blockages = kb.getBlockages(blkgId);
                if (blockages.isEmpty()) {
                    System.err.println("[add] Ignoring unknown blockage: " + blkgId);
                    continue;
                }
                for (Blockage blkg : blockages) {
                    e.pushOp(new EngineOp.RemoveBlockage(blkg));
                }
                ++removed;
            }
        } finally {
            e.resume();
        }

        return 0 < removed ?
                new Pair<>(0, "Removed " + removed + " blockage(s).") :
                new Pair<>(-1, "No blockage added");
    }

    ///////////////////////////////////////////////////////////////
    // Helper routines for update relations
    ///////////////////////////////////////////////////////////////
    private OccAgent getAgentById(KB kb, int id) {
        // Controlled agents are checked first, then the cache of other agents; a miss scans the
        // KB's agents and caches the match, so later lookups avoid the scan.
        if (d_controlledIdToAgentMap.containsKey(id))
            return d_controlledIdToAgentMap.get(id);
        if (d_npcIdToAgentMap.containsKey(id))
            return d_npcIdToAgentMap.get(id);

        // Not in the cached map, check KB and add to caches if found.
        for (OccAgent agent : kb.getAgents()) {
            if (agent.getOcc().id == id) {
                // Only agents found by the scan go into the second cache, never controlled ones,
                // so an id is stored in at most one map.
                d_npcIdToAgentMap.put(id, agent);
                return agent;
            }
        }

        // Nothing is found - agent ID was invalid.
        throw new IllegalArgumentException(String.format("Agent id=%d not found.", id));
    }


    /**
     * Tokens: relation name (ASSISTED_BY or ASSISTING, any case) and then the other agent's id;
     * the relation holds that other agent.
     */
    private IRelation parseRelation(KB kb, List<String> args) {
        int nextArg = 0;
        String relname = args.get(nextArg++);

        if (relname.equalsIgnoreCase("ASSISTED_BY")) {
            int helperId = Integer.parseInt(args.get(nextArg++));
            OccAgent helper = getAgentById(kb, helperId);
            return new IRelation.AssistedBy(helper);
        }
        else if (relname.equalsIgnoreCase("ASSISTING")) {
            int needsHelpId = Integer.parseInt(args.get(nextArg++));
            OccAgent needsHelp = getAgentById(kb, needsHelpId);
            return new IRelation.Assisting(needsHelp);
        }

        // An unknown relation name gives null, which the callers turn into a -1 reply.
        return null;
    }


    ///////////////////////////////////////////////////////////////
    // Relations add and remove
    //
    // - add_relation <agent_id> <ASSISTED_BY|ASSISTING> <agent_id>
    // - remove_relation <agent_id> <ASSISTED_BY|ASSISTING> <agent_id>
    ///////////////////////////////////////////////////////////////
    public Pair<Integer,String> add_relation(IServer server, IPacket recvPacket, List<String> args) {
        // The target agent and the related agent are both looked up through getAgentById; an
        // unknown id throws IllegalArgumentException, which invoke reports with a stack trace.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.add_relation().");
        }
        Engine e = d_prob.getEngine();

        KB kb = e.getKB();
        e.pause();
        try {
            int targetId = Integer.parseInt(args.get(0));
            // Example: "add_relation 5 ASSISTING 9" makes agent 5 the target of a relation that
            // refers to agent 9.
            OccAgent target = getAgentById(kb, targetId);

            IRelation relation = parseRelation(kb, args.subList(1, args.size()));
            if (relation == null) {
                return new Pair<>(-1, "[Api.add_relation()] Unable to parse relation.");
            }

            // The relation is queued; the pause only keeps the KB steady while ids are resolved
            // and is ended in finally.
            e.pushOp(new EngineOp.AddRelation(target, relation));
        } finally {
            e.resume();
        }

        return new Pair<>(0, "Relation added to Occupant " + args.get(0));
    }

    /**
     * Parsing mirrors add_relation, and the relation is queued as a RemoveRelation op.
     */
    public Pair<Integer,String> remove_relation(IServer server, IPacket recvPacket, List<String> args) {
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.remove_relation().");
        }
        Engine e = d_prob.getEngine();

        KB kb = e.getKB();
        e.pause();
        try {
            int targetId = Integer.parseInt(args.get(0));
            OccAgent target = getAgentById(kb, targetId);

            IRelation relation = parseRelation(kb, args.subList(1, args.size()));
            if (relation == null) {
                return new Pair<>(-1, "[Api.remove_relation()] Unable to parse relation.");
            }

            e.pushOp(new EngineOp.RemoveRelation(target, relation));
        } finally {
            e.resume();
        }

        return new Pair<>(0, "Relation removed from Occupant " + args.get(0));
    }

    ///////////////////////////////////////////////////////////////
    // "leave" remove agent from simulation.
    ///////////////////////////////////////////////////////////////
    public Pair<Integer, String> leave(IServer server, IPacket recvPacket, List<String> args) {
        // Syntax: leave <occupant id> <door id|name>; the door must resolve to exactly one exit
        // door, and the departure is queued.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.leave().");
        }
        Engine e = d_prob.getEngine();
        KB kb = e.getKB();
        e.pause();
        try {
            // Missing tokens make TokenIterator throw IndexOutOfBoundsException, which passes
            // through the finally resume to invoke.
            TokenIterator tik = new TokenIterator(args);
            int occId = tik.nextInt();
            String doorName = tik.next();

            OccAgent agent = getAgentById(kb, occId);

            Collection<ANode> doors = getDoorNodeByName(kb, doorName);
            if (doors.isEmpty()) {
                throw new IllegalArgumentException(String.format(
                    "Door, %s, not found.", doorName));
            }

            // A name shared by several doors is rejected; a numeric id names a single door.
            if (doors.size() > 1) {
                throw new IllegalArgumentException(String.format(
                        "%s refers to multiple doors. Use a door ID instead.",
                    doorName));
            }

            ANode door = doors.iterator().next();
            String msg;
            if (door != null) {
                // A door that is not an exit door is rejected before anything is queued.
                if (!door.isExitDoor()) {
                    throw new IllegalArgumentException(String.format(
                        "Door, %s, is not an exit door.",
                        doorName));
                }
                msg = String.format("Occupant %d left via door %s.", occId, door.name);
            }
            else {
                msg = String.format("Occupant %d left the simulation.", occId);
            }

            // The same single door found above is passed to the Leave op.
            e.pushOp(new EngineOp.Leave(agent, doors.iterator().next()));
            return new Pair<>(0, msg);
        } finally {
            e.resume();
        }
    }

    ///////////////////////////////////////////////////////////////
    // Allow caller to set an agent's AI object.
    ///////////////////////////////////////////////////////////////
    public Pair<Integer, String> set_ai(IServer server, IPacket recvPacket, List<String> args) {
        // The null check returns before invokeOperation, so no binary reply is sent when no
        // problem is loaded.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.set_ai().");
        }
        return invokeOperation(server, recvPacket, args, new SetAi.Operation());
    }

    public Pair<Integer, String> idle(IServer server, IPacket recvPacket, List<String> args) {
        // Needs an "on" or "off" argument, in any case; other words give -1 after the engine is
        // resumed.
        if (d_prob == null) {
            return new Pair<>(-1, "No problem loaded - Api.idle().");
        }
        Engine e = d_prob.getEngine();
        e.pause(true);
        try {
            // An empty argument list makes args.get(0) throw; the finally block still resumes the
            // engine before the exception reaches invoke.
            if (args.get(0).equalsIgnoreCase("on")) {
                e.pushOp(new EngineOp.SetForceIdle(true));
            } else if (args.get(0).equalsIgnoreCase("off")) {
                e.pushOp(new EngineOp.SetForceIdle(false));
            } else {
                return new Pair<>(-1, "Invalid command: " + args.get(0));
            }
        } finally {
            e.resume();
        }

        return new Pair<>(0, "Idle set to: " + args.get(0));
    }

    /////////////////////////////////////////////////////////////////
    // Operations for Commands with various synchronous response messages
    /////////////////////////////////////////////////////////////////

    // Definition of error results for invokeOperation().
    protected static class ApiException extends Exception {
        /**
         * Checked, so getErrorResult turns it into a (-1, message) reply rather than rethrowing
         * it.
         */
        public ApiException() { }
        public ApiException(String msg) {
            super(msg);
        }
        public ApiException(Throwable cause) {
            super(cause);
        }
        public ApiException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    // Byte buffer whose contents are sent back to the client in one message.
    protected static class MessageStream extends ByteArrayOutputStream {
        /**
         * Sends the bytes written so far, using the inherited buf and count fields directly, as
         * one reply to the given request.
         */
        public void asyncSend(IServer server, IPacket recvPacket) {
            server.asyncSend(recvPacket, buf, 0, count, null);
        }
    }

    /**
     * Cursor over a token list; tix is the index of the next token to read, and callers may read
     * it to slice the remaining tokens.
     */
    private static class TokenIterator {

        public final List<String> tokens;
        /**
         * Public so that a caller such as create_appearance_mod can pass args.subList(tix, size)
         * to another parser.
         */
        public int tix;

        public TokenIterator(String[] tokens) {
            this(Arrays.asList(tokens), 0);
        }

        public TokenIterator(String[] tokens, int tix) {
            this(Arrays.asList(tokens), tix);
        }

        public TokenIterator(List<String> tokens) {
            this(tokens, 0);
        }

        public TokenIterator(List<String> tokens, int tix) {
            this.tokens = tokens;
            this.tix = tix;
        }

        /**
         * Moves past the token even when the caller then fails to parse it, so a numeric parse
         * error leaves tix one token further on.
         */
        public String next() {
            return tokens.get(tix++);
        }

        public int nextInt() throws NumberFormatException {
            return Integer.parseInt(next());
        }

        public double nextDouble() throws NumberFormatException {
            return Double.parseDouble(next());
        }

        public boolean hasMore() {
            return tix < tokens.size();
        }

        public int getRemaining() {
            return tokens.size() - tix;
        }

        /**
         * Lets a caller read a token again after a failed typed parse, as create_appearance_mod
         * does with rewind(1).
         */
        public void rewind(int count) {
            tix -= count;
        }
    }

    protected interface IOperation<T> {
        T performOp(Api api, IServer server, IPacket recvPacket, List<String> args, Prob prob)
                throws ApiException;
        T getErrorResponse(IServer server, IPacket recvPacket, List<String> args);
        Pair<Integer, String> writeResponse(Api api, T data, OutputStream out)
                throws IOException;
    }

    /**
     * A reply is always sent: on success the result of performOp, and on any exception the data
     * from getErrorResponse, so a client reading a fixed layout still receives it.
     */
    protected <T> Pair<Integer,String> invokeOperation(
            IServer server, IPacket recvPacket, List<String> args, IOperation<T> getter)
    {
        Pair<Integer, String> response = null;
        T result = null;
        try {
            Prob prob = getProblem();
            result = getter.performOp(this, server, recvPacket, args, prob);
        } catch (Exception e) {
            result = getter.getErrorResponse(server, recvPacket, args);
            return getErrorResult(e);
        } finally {
            MessageStream stream = new MessageStream();
            try {
                response = getter.writeResponse(this, result, stream);
                stream.asyncSend(server, recvPacket);
            } catch (IOException e) {
                e.printStackTrace();
                response = new Pair<>(-1, "Error writing response.");
            }
        }
        // On success this is writeResponse's pair; after an exception the catch block's return
        // value is used, and this line is not reached.
        return response;
    }

    ///////////////////////////////////////////////////////////////
    // Instance data
    ///////////////////////////////////////////////////////////////

    // access to project-specific preferences
    private Config d_config;

    // application preferences
    private TeciProps d_appPrefs;

    // created when the client sends "load" command
    private Prob d_prob;

    // mapping of occupant IDs to agent objects (controlled agents)
    private Map<Integer,OccAgent> d_controlledIdToAgentMap = new HashMap<>();

    // Cache of occupant IDs to agent objects as needed
    // for other client commands (uncontrolled, e.g. NPC).
    private Map<Integer,OccAgent> d_npcIdToAgentMap = new HashMap<>();

    // server for "synchronous" commands (e.g. most commands sent by client)
    private IServer d_syncServer;

    // server for "asynchronous" events
    private IServer d_asyncServer;
}

package eltabex.gui;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.GridProcessUtil;

/**
 * Helpers for starting FDS through MPI (the launcher, mpiexec and the FDS
 * program): the environment, the PATH, the number of processes, and the checks
 * that the MPI service is ready and holds the user's credentials (cluster runs).
 */
public final class MpiUtil {
    private MpiUtil() { }

    /** prefixes of the MPI variables a started process must not inherit */
    private static final String[] MPI_ENV_PREFIXES = { "I_MPI_", "MPI_", "MPICH_", "PMI_", "HYDRA_", "OMPI_" };

    /** Removes the MPI variables inherited from this program's environment. */
    public static void scrubEnvMpi(Map<String, String> env) {
        // Removing through the key set's iterator deletes entries from the map while iterating it.
        for (Iterator<String> it = env.keySet().iterator(); it.hasNext();) {
            // Upper-cased, so prefixes match whatever the case of the variable name.
            String key = it.next().toUpperCase();
            for (String prefix : MPI_ENV_PREFIXES) {
                if (key.startsWith(prefix)) {
                    it.remove();
                    // One match is enough, and removing the same entry twice would throw.
                    break;
                }
            }
        }
    }

    /** @return the folders joined into a PATH value; empty and null folders are left out */
    public static String buildEnvPath(String... folders) {
        StringBuilder sb = new StringBuilder();
        for (String folder : folders) {
            if (folder == null || folder.isEmpty())
                continue;
            // The separator goes only between folders: "a", null, "", "b" gives "a;b" on Windows
            // and "a:b" elsewhere; all empty gives "".
            if (sb.length() > 0)
                sb.append(File.pathSeparatorChar);
            sb.append(folder);
        }
        return sb.toString();
    }

    /** @return the OpenMP variables the FDS processes get */
    public static Map<String, String> getMpiEnvEx(FDSRunMonitor.OpenMpOptions omp) {
        Map<String, String> env = new LinkedHashMap<>();
        if (omp == null)
            return env;
        // A variable is set only when ticked and given; otherwise it stays unset and the system
        // default applies.
        if (omp.numThreadsFlag && omp.numThreads != null && !omp.numThreads.isEmpty())
            env.put("OMP_NUM_THREADS", omp.numThreads);
        if (omp.stacksizeFlag && omp.stacksize != null && !omp.stacksize.isEmpty())
            env.put("OMP_STACKSIZE", omp.stacksize);
        return env;
    }

    /**
     * @param rule    one process, one per mesh, or one per core (at most one per mesh)
     * @return the number of MPI processes for the enabled meshes; at least 1
     */
    public static int getNumProcs(GridProcessUtil.PROC_COUNT rule, int enabledMeshes) {
        // Zero or negative mesh counts still give one process.
        int meshes = Math.max(1, enabledMeshes);
        if (rule == null)
            return 1;
        switch (rule) {
        case PER_MESH:
            return meshes;
        case PER_CORE:
            // Cores cap the count at one process per mesh: 8 meshes on 4 cores give 4, 2 meshes on
            // 16 cores give 2.
            return Math.max(1, Math.min(meshes, Runtime.getRuntime().availableProcessors()));
        case ONE_PROC:
        default:
            return 1;
        }
    }

    /** @return the command as one line, arguments with spaces quoted */
    public static String buildCmdStr(List<String> cmd) {
        StringBuilder sb = new StringBuilder();
        for (String arg : cmd) {
            if (sb.length() > 0)
                sb.append(' ');
            // Only spaces trigger quoting: "fds", "my case.fds" gives fds "my case.fds".
            sb.append(arg.contains(" ") ? "\"" + arg + "\"" : arg);
        }
        return sb.toString();
    }

    /** @return the exit code of mpiexec run with the arguments, or -1 when it cannot start */
    private static int runMpiexec(File mpiexec, String... args) {
        String[] cmd = new String[args.length + 1];
        cmd[0] = mpiexec.getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Without this the child would inherit this program's MPI settings.
        scrubEnvMpi(pb.environment());
        pb.redirectErrorStream(true);
        // Only the exit code is used; discarding the output leaves no unread pipe to stall the
        // child.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            return pb.start().waitFor();
        } catch (IOException exc) {
            return -1;
        } catch (InterruptedException exc) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Checks that the MPI process manager service answers (needed to start
     * processes on other computers); tells the user when it does not.
     * @return 0 when ready, else the failing exit code
     */
    public static int testHydraServiceReady(Component parent, File mpiexec) {
        // Any non-zero code, including -1 when mpiexec cannot start, is reported to the user.
        int code = runMpiexec(mpiexec, "-version");
        if (code != 0) {
            JOptionPane.showMessageDialog(parent,
                    Intl.intl("The MPI process manager service is not running on this computer."),
                    Intl.intl("MPI Error"), JOptionPane.ERROR_MESSAGE);
        }
        return code;
    }

    /**
     * Checks that MPI holds credentials to start processes as this user; when it
     * does not, asks for the password and registers it.
     * @return whether MPI may start the processes
     */
    public static boolean mpiAuth(Component parent, File mpiexec) {
        // Already valid credentials skip the password prompt.
        if (runMpiexec(mpiexec, "-validate") == 0)
            return true;
        String user = System.getProperty("user.name");
        String password = JOptionPane.showInputDialog(parent,
                String.format(Intl.intl("Password of %s for starting MPI processes:"), user),
                Intl.intl("MPI Credentials"), JOptionPane.QUESTION_MESSAGE);
        // Null means the user cancelled the prompt.
        if (password == null)
            return false;
        ProcessBuilder pb = new ProcessBuilder(mpiexec.getPath(), "-register", "-username", user);
        scrubEnvMpi(pb.environment());
        try {
            Process p = pb.start();
            // The password goes in on standard input, ended by a line break.
            p.getOutputStream().write((password + System.lineSeparator()).getBytes());
            // Closing the input signals that nothing more follows.
            p.getOutputStream().close();
            // The output is drained so the process cannot block writing it before it exits.
            p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            if (p.waitFor() != 0)
                return false;
        } catch (IOException exc) {
            return false;
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            return false;
        }
        // A zero exit from registration is not taken as proof; the credentials are validated
        // again.
        return runMpiexec(mpiexec, "-validate") == 0;
    }
}

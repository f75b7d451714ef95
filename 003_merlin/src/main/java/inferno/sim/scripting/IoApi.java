/*
 * Gives scripts the simulation's standard streams and a way to open output files beside the
 * summary output file.
 */
package inferno.sim.scripting;

import inferno.sim.KB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;

public class IoApi
{
    public final ApiV1 v1;
    
    private KB d_kb;
    
    public IoApi(KB kb)
    {
        d_kb = kb;
        v1 = new ApiV1();
    }
    
    public class ApiV1
    {
        public PrintStream out;
        public PrintStream err;
        public InputStream in;
        
        public ApiV1()
        {
            // The streams are read from the parameters once, when the API is built.
            out = d_kb.getParams().out;
            err = d_kb.getParams().err;
            in = d_kb.getParams().in;
        }
        
        public PrintStream openPrintStream(String fn) throws FileNotFoundException
        {
            // fn is resolved against the directory of out_summary: an out_summary of
            // "run/summary.txt" and an fn of "agents.csv" give "run/agents.csv". The file is
            // created or truncated.
            File fRef = new File(d_kb.getParams().out_summary);
            File f = new File(fRef.getParent(), fn);
            return new PrintStream(f);
        }
    }
}

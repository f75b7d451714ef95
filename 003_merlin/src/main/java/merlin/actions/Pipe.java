package merlin.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Observable;

/**
 * Copies lines from an input stream to an output stream and sends each accepted line to observers
 * before writing it. Runs until EOF; an IOException ends the copy without any report.
 */
public class Pipe extends Observable implements Runnable
{
    private InputStream d_is;
    private OutputStream d_out;

    // if true, flushes after every line. If false, just flushes at stream close/EOF
    private final boolean d_lineFlush;

    public Pipe(InputStream readFrom, OutputStream writeTo)
    {
        this(readFrom, writeTo, true);
    }


    public Pipe(InputStream readFrom, OutputStream writeTo, boolean lineFlush)
    {
        d_is = readFrom;
        d_out = writeTo;
        d_lineFlush = lineFlush;
    }

    /* Intercepts each line before it is copied into the redirect stream and
     * notified to observers. Rejected lines are dropped.
     */
    protected boolean accept(String line)
    {
        return true;
    }


    @Override
    public void run()
    {
        BufferedReader read = new BufferedReader(new InputStreamReader(d_is));
        PrintWriter write = new PrintWriter(d_out);
        String line = null;

        try
        {
            // readLine drops line terminators; println writes them back in the platform's form.
            while ((line = read.readLine()) != null)
            {
                if (accept(line)) // give sub-classes a chance to handle the line before it's written
                {
                    setChanged();
                    notifyObservers(line);
                    write.println(line);

                    if (d_lineFlush)
                        write.flush();
                }
            }
            
            if (!d_lineFlush)
                write.flush();
        }
        catch (IOException e)
        {
        }
    }
}

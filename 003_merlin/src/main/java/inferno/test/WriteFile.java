/*
 * Writes test outcomes as CSV rows. `createWriter` opens a timestamped file in the given directory
 * and writes the header. `addResult` and `addResults` then append one row per `Prob`, and
 * `printManualEntryTemplate` prints a fill-in template instead.
 */
package inferno.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/*
 * Write test results to .csv file. 
 */

public class WriteFile 
{
	public static void addResults(Collection<Prob> tests, PrintWriter pw)
	{
		for ( Prob test : tests )
		{
			addResult(test, pw);
		}
	}

	public static void addResult(Prob test, PrintWriter pw)
	{
		// Column order matches the header written by `createWriter`: status, name, comments,
		// simTime, runTime, with name and explanation quoted.
		pw.printf("%d, \"%s\", \"%s\", %.2f, %.2f, %n", 
				test.getStatus(), 
				test.getName(),
				test.getExpl(),
				test.getSimTime(),
				test.getRunTime());
	}
	public static void printManualEntryTemplate(List<Prob> tests, PrintStream out)
	{
		out.printf("%-7s %-30s %s, %s, %s%n", "status,", "name,", "comments", "simTime", "runTime");
		for (Prob test : tests)
		{
			out.printf("%-7s \"%-30s\" %s, %s, %s%n", "-1,", test.getName() + ",", "<comments>",
					"<simTime>", "<runTime>");
		}
	}

	public static PrintWriter createWriter(String out)
	{
		Calendar cal = Calendar.getInstance();
		String[] time = {"year", "month", "date", "hour", "minute"};
		time[0] = Integer.toString(cal.get(Calendar.YEAR));
		// `Calendar.MONTH` is zero-based, so one is added to give 1–12.
		time[1] = Integer.toString(cal.get(Calendar.MONTH) + 1);
		time[2] = Integer.toString(cal.get(Calendar.DATE));
		time[3] = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		time[4] = Integer.toString(cal.get(Calendar.MINUTE));

		// Fields after the year are zero-padded and dot-joined, so month 3 and minute 5 become
		// "03" and "05" in a name of the form year.MM.dd.HH.mm.csv.
		String f = time[0];
		for (int i=1; i < 5; i++)
		{
			if (time[i].length() == 1) time[i] = "0" + time[i];
			f = f.concat("." + time[i]);
		}
		f = f.concat(".csv");
		File outFile = new File(out, f);
		try
		{
			PrintWriter pw = new PrintWriter( new FileWriter(outFile), true ); // true => autoflush
			System.out.printf("Created output file %s %n", outFile.getPath());
			pw.println("status,name,comments,simTime,runTime");
			pw.flush();
			return pw;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Reached only when opening the file failed, after the stack trace is printed; callers
		// must handle null.
		return null;
	}
}

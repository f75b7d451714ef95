/*
 * Launches an external results-viewer process for the current model file and keeps one entry per
 * file name in a shared map, guarded by synchronizing on that map. Class loading opens a loopback
 * server socket on a free port and starts a listener thread. Each viewer is given the port and a
 * random id on its command line, and when it connects and sends that id, the listener attaches the
 * socket to the matching ResultsProcess, which then runs the callbacks queued before the
 * connection. Asking again for a file that already has a viewer refreshes that viewer instead of
 * launching another. A watcher thread unregisters and closes the entry when the process exits.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import melvotra.gui.Application;
import melvotra.util.Win32Native;

public class Behemoth extends AMerlinOp
{
	
	public static final UIHook UI_HOOK = new UIHook( new Behemoth(),
			Intl.intl( "View 3D &Results..." ) + ",-," + Intl.intl( "View 3D Results" ), guiUtil.loadMerlinIcon( "pf_results_16.png" ) );

	/**
	 * The port is -1 if the server socket could not be created. In that case no listener runs, no
	 * comm arguments are passed, and the results file can only go on the command line.
	 */
	private static final int s_commPort;

	/**
	 * The map is keyed by the model file name, which may be null because HashMap accepts a null
	 * key.
	 */
	private static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<String, ResultsProcess>();

	static
	{
		// The listener is built first so its port is known before the thread starts accepting
		// connections.
		ClientListener clientListener = new ClientListener();
		s_commPort = clientListener.getCommPort();
		if( s_commPort != -1 )
		{
			new Thread( clientListener ).start();
		}
	}

	// commands sent to the results process over the socket
	private enum ClientCommand
	{

		/**
		 * Each id is written to the socket as a 4-byte int, and the viewer must interpret it the
		 * same way.
		 */
		REFRESH( 0 ), GET_PID( 1 ), LOAD_RESULTS( 2 );

		public final int id;

		private ClientCommand( int id )
		{
			this.id = id;
		}

	}

	/**
	 * Turns a model path into the results file for its root name in the same directory, or returns
	 * null when there is no model file name.
	 */
	private static File getDefaultFile( String filename )
	{
		if( filename != null )
		{
			File f = new File( filename );
			String rootFn = InfernoUtil.rootFn( f.getPath() );
			return FileUtil.getResultsFn( f.getParentFile(), rootFn );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Appends the flag and the path as two separate arguments, but only if the file exists on
	 * disk. Otherwise it adds nothing.
	 */
	private static void getFileArg( String param, String file, List<String> args )
	{
		if( file != null && new File( file ).exists() )
		{
			args.add( param );
			args.add( file );
		}
	}

	@Override
	public void run( MerlinApp app, MerlinData md )
	{
		String filename;
		md.beginRead();
		try
		{
			filename = md.filename;
		}
		finally
		{
			md.endRead();
		}

		run( filename );
	}

	public static void run( final String filename )
	{
		// hold the lock so the new process is registered before ClientListener looks it up
		synchronized( s_runningBehemoths )
		{
			// An existing entry that is not yet connected returns a null pid, so nothing is sent,
			// but the method still returns without launching a second viewer.
			if( s_runningBehemoths.containsKey( filename ) )
			{
				// focus the results window for this file
				ResultsProcess p = s_runningBehemoths.get( filename );
				Integer pid = p.call( ClientCommand.GET_PID, Integer.class );
				if( pid != null )
				{
					// allow the results process to bring its window to the foreground
					Win32Native.allowSetForegroundWindow( pid );
					p.run( ClientCommand.REFRESH );
				}
				return;
			}

			Runtime rt = Runtime.getRuntime();
			try
			{
				// When the file is opened through the socket, it is left off the command line and
				// sent with LOAD_RESULTS after the viewer connects.
				boolean openInSocket = s_commPort != -1 && MerlinPrefs.getBoolean( MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET );
				List<String> args = new ArrayList<>();
				String behemothLoc = getBehemothLoc();
				if( behemothLoc == null )
					throw new IOException( "Results viewer executable not found." );
				args.add( behemothLoc );
				if( Application.isVerbose() )
					args.add( "-debug" );

				File f = getDefaultFile( filename );
				if( f != null && !openInSocket )
				{
					getFileArg( "-r", f.getPath(), args );
				}

				args.add( "-locale" );
				args.add( Locale.getDefault().toString() );

				// find Merlin's top-left and size
				JFrame mainFrame = MerlinApp.getApp().getMainFrame();
				Point loc = mainFrame.getLocationOnScreen();
				Dimension size;
				// Both maximized bits must be set. In that case the viewer receives
				// Integer.MAX_VALUE for its width and height instead of the real frame size.
				if( ( mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH )
					size = new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
				else
					size = mainFrame.getSize();
				args.add( "-x" );
				args.add( Integer.toString( loc.x ) );
				args.add( "-y" );
				args.add( Integer.toString( loc.y ) );
				args.add( "-w" );
				args.add( Integer.toString( size.width ) );
				args.add( "-h" );
				args.add( Integer.toString( size.height ) );

				// The id falls in [0, Integer.MAX_VALUE); for example, Math.random() returning 0.5
				// gives 1073741823.
				int commId = (int) ( Math.random() * Integer.MAX_VALUE );
				if( s_commPort != -1 )
				{
					args.add( "-commport" );
					args.add( Integer.toString( s_commPort ) );
					args.add( "-commid" );
					args.add( Integer.toString( commId ) );
				}

				// give a parameter noting if social distance is enabled.
				SimParams sp = null;
				try
				{
					MerlinApp app = MerlinApp.getApp();
					if( app != null )
						sp = app.getData().simParams;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				
				if( sp != null && sp.socialDistanceEnable)
				{
					try
					{
						args.add( "-social_distance" );
						// The distance is sent in meters.
						args.add( Double.toString( sp.socialDistance.get( SI.METER ) ) );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}

				System.out.println( args );
				// Passing an array makes each list element exactly one argument to the process,
				// with no splitting on spaces.
				final Process p = rt.exec( args.toArray( new String[args.size()] ) );

				// Each of the child's output streams is handed to a Pipe on its own thread, with
				// System.out and System.err as the targets.
				Pipe oPipe = new Pipe( p.getInputStream(), System.out );
				new Thread( oPipe ).start();

				Pipe ePipe = new Pipe( p.getErrorStream(), System.err );
				new Thread( ePipe ).start();

				// register the process locally, so that we can communicate to it later (if
				// we are allowed to)
				final ResultsProcess process = new ResultsProcess( p, commId );
				if( openInSocket && f != null && f.exists() )
				{
					// If the socket is already connected, the callback runs immediately. Otherwise
					// it is queued until the listener attaches a socket.
					process.onConnect( ( proc ) -> {
						Integer pid = proc.call( ClientCommand.GET_PID, Integer.class );
						if( pid != null )
						{
							// allow the results process to bring its window to the foreground
							Win32Native.allowSetForegroundWindow( pid );
						}

						// open the file over the socket
						proc.openFile( f );
					} );
				}
				// The process is registered while the map's lock is still held, so the listener,
				// which locks the same map, cannot match the viewer's id before the entry exists.
				s_runningBehemoths.put( filename, process );

				new Thread() {

					@Override
					public void run()
					{
						try
						{
							// An interrupted wait falls through and unregisters the entry anyway.
							p.waitFor();
						}
						catch( InterruptedException e )
						{
						}

						// unregister from results when the process dies
						synchronized( s_runningBehemoths )
						{
							// The entry is removed by file name, so the lookup relies on the file
							// name still mapping to this process.
							ResultsProcess proc = s_runningBehemoths.remove( filename );
							if( proc != null )
								proc.close();
						}
					}
				}.start();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	private static String getBehemothLoc()
	{
		String installDir = Application.getApp().getInstallDir();
		String behemothLoc = "";
		if( installDir != null )
		{
			behemothLoc = installDir;
		}

		// A LinkedHashSet keeps insertion order and drops repeats, so the name matching the
		// current architecture and mode is tried before the general fallbacks without being
		// checked twice.
		Collection<String> behemothNames = new LinkedHashSet<String>();

		// try to use the same architecture and mode as the running Merlin instance
		// always try the PathfinderResults version at the highest priority
		behemothNames.add( "PathfinderResults.exe" );

		boolean debug = Application.isDebug();
		if( Version.is64Bit() && debug )
		{
			behemothNames.add( "PathfinderResults_x64_Debug.exe" );
		}
		if( Version.is64Bit() && !debug )
		{
			behemothNames.add( "PathfinderResults_x64_Release.exe" );
		}
		if( !Version.is64Bit() && debug )
		{
			behemothNames.add( "PathfinderResults_x86_Debug.exe" );
		}
		if( !Version.is64Bit() && !debug )
		{
			behemothNames.add( "PathfinderResults_x86_Release.exe" );
		}

		// default up to any installed architecture and mode
		behemothNames.add( "PathfinderResults_x64_Debug.exe" );
		behemothNames.add( "PathfinderResults_x64_Release.exe" );
		behemothNames.add( "PathfinderResults_x86_Debug.exe" );
		behemothNames.add( "PathfinderResults_x86_Release.exe" );

		for( String behemothName : behemothNames )
		{
			File f = new File( behemothLoc, behemothName );
			if( f.exists() )
			{
				System.out.println( "Behemoth Loc: " + f.getAbsolutePath() );
				return f.getAbsolutePath();
			}
		}
		// No viewer executable was found; the method returns null, and the caller reports it.
		assert false;
		return null;
	}

	/**
	 * Every method synchronizes on the instance, so a command and its reply are never interleaved
	 * with another thread's writes on the same socket.
	 */
	private static class ResultsProcess
	{

		public final Process process;
		public final int commId;

		public Socket resultsSocket;
		public DataOutputStream out;
		public DataInputStream in;

		/**
		 * The callbacks wait here until a socket is attached, and connect empties the list after
		 * running them.
		 */
		public List<Consumer<ResultsProcess>> onConnect;

		public ResultsProcess( Process process, int commId )
		{
			this.process = process;
			this.commId = commId;

			onConnect = new ArrayList<Consumer<ResultsProcess>>();
			resultsSocket = null;
			out = null;
			in = null;
		}

		public synchronized void onConnect( Consumer<ResultsProcess> func )
		{
			if( resultsSocket != null )
				func.accept( this );
			else
				onConnect.add( func );
		}

		/**
		 * Only the first socket is accepted. A false return tells the listener to keep looking for
		 * another match.
		 */
		public synchronized boolean connect( Socket resultsSocket )
		{
			if( this.resultsSocket != null )
				return false;

			try
			{
				this.out = new DataOutputStream( new BufferedOutputStream( resultsSocket.getOutputStream() ) );
				this.in = new DataInputStream( resultsSocket.getInputStream() );

				// The socket field is set before the callbacks run because run, call and openFile
				// all do nothing while it is null. The callbacks re-enter this instance's lock,
				// which Java monitors allow.
				this.resultsSocket = resultsSocket;

				// now that we are connected, run all procedures that were scheduled
				// before the connection
				for( Consumer<ResultsProcess> proc : onConnect )
					proc.accept( this );
				// Clearing the list makes each queued callback run exactly once.
				onConnect.clear();
				return true;
			}
			catch( IOException e )
			{
				e.printStackTrace();
				this.out = null;
				this.in = null;
				return false;
			}
		}
		
		/**
		 * After close, the fields are null again, so later commands are silently skipped.
		 */
		public synchronized void close( )
		{
			if( this.resultsSocket != null )
			{
				try
				{
					this.resultsSocket.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				this.resultsSocket = null;
				this.out = null;
				this.in = null;
			}
		}

		/**
		 * Sends a command without waiting for a reply. DataOutputStream writes the id as a
		 * big-endian int, and flush pushes it past the buffer.
		 */
		public synchronized void run( ClientCommand method )
		{
			if( resultsSocket == null )
				return;

			try
			{
				out.writeInt( method.id );
				out.flush();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		public synchronized void openFile( File file )
		{
			if( resultsSocket == null )
				return;
			if( !file.exists() )
				return;

			try
			{
				// The path follows the command id in writeUTF form, which is a 2-byte length
				// followed by modified UTF-8 bytes.
				out.writeInt( ClientCommand.LOAD_RESULTS.id );
				out.writeUTF( file.getPath() );
				out.flush();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		/**
		 * Writes the command and then blocks until the viewer replies with an int. Integer is the
		 * only reply type read, and an IOException yields null, which callers treat as no answer.
		 */
		@SuppressWarnings( "unchecked" )
		public synchronized <T> T call( ClientCommand method, Class<T> returnType )
		{
			if( resultsSocket == null )
				return null;

			try
			{
				out.writeInt( method.id );
				out.flush();
				if( returnType.equals( Integer.class ) )
				{
					return (T) Integer.valueOf( in.readInt() );
				}
				else
				{
					// unsupported return type
					return null;
				}
			}
			catch( IOException e )
			{
				return null;
			}
		}

	}

	/**
	 * Runs forever on its own thread, accepting viewer connections and pairing each one with a
	 * registered process by id.
	 */
	private static class ClientListener implements Runnable
	{

		private final int d_commPort;
		private final ServerSocket d_serverSkt;

		public ClientListener()
		{
			ServerSocket serverSkt = null;
			int commPort = -1;
			try
			{
				// allocate the server socket (only accept connections from this machine)
				serverSkt = new ServerSocket( 0, 0, InetAddress.getByName( null ) );

				// get the communication port
				commPort = serverSkt.getLocalPort();
			}
			catch( IOException e )
			{
				System.err.println( "[0x23489f] Failed creating a ServerSocket for results refreshing." );
				e.printStackTrace();
			}
			d_serverSkt = serverSkt;
			d_commPort = commPort;
		}

		public int getCommPort()
		{
			return d_commPort;
		}

		@Override
		public void run()
		{
			// The thread is started only when the socket was created, so d_serverSkt is not null
			// here.
			while( true )
			{
				try
				{
					// incoming connections should have an identifying integer at the start
					Socket clientSkt = d_serverSkt.accept();
					DataInputStream din = new DataInputStream( clientSkt.getInputStream() );
					// readInt blocks until the viewer's first four bytes arrive.
					int commId = din.readInt();

					// connect this socket to the process, if we recognize the id it sends
					synchronized( s_runningBehemoths )
					{
						// The search stops at the first process with the matching id that accepts
						// the socket.
						for( ResultsProcess proc : s_runningBehemoths.values() )
						{
							if( proc.commId == commId )
							{
								if( proc.connect( clientSkt ) )
									break;
							}
						}
					}
				}
				catch( Exception e )
				{
					// Any failure during accept or the id read is logged, and the loop waits one
					// second before accepting again.
					System.err.println( "[0x6723f] Failed trying to accept a results client. Trying again in 1 second." );
					e.printStackTrace();

					try
					{
						Thread.sleep( 1000 );
					}
					catch( InterruptedException e1 )
					{
						e1.printStackTrace();
					}
				}
			}
		}

	}

}

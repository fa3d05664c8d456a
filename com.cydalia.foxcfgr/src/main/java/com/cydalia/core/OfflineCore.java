package com.cydalia.core;

import com.cydalia.i18n.Loc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;

public class OfflineCore implements Runnable
{
	/**
	 * Shared instance; main builds its own separate one.
	 */
	private static final OfflineCore instance = new OfflineCore();
	
	public static OfflineCore getInstance() { return instance; }
	
	public static final int OS_WINDOWS = 1;
	public static final int OS_LINUX = 2;
	public static final int OS_MACOSX = 3;
	
	/**
	 * the external (native) process of the offline core
	 */
	private Process runProcess = null;
	
	/**
	 * tells if core is running
	 */
	private boolean coreIsRunning = false;
	
	/**
	 * A single thread runs the 10 second start watchdog, which is run() below.
	 */
	private ScheduledExecutorService scheduledOfflineCoreTicker = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});
	private ScheduledFuture<?> offlineCoreTicker = null;
	
	/**
	 * tells if offline core is available, i.e. the starter jar exists in the "offline" folder
	 */
	public boolean isOfflineCoreAvailable()
	{
		File file = new File("./offline/libs/com.cydalia.starter_1.0.0.fox.jar");
		return file.exists();
	}
	
	public static void main(String[] args)
	{
		OfflineCore c = new OfflineCore();
		String error = c.startOfflineCore();
		if( error != null ) System.out.println("ERROR:" + error);
		try {
			Thread.sleep(10000);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("we close the core now...");
		c.stopOfflineCoreDirect();
	}
	
	/**
	 * Start offline core if it exists.
	 * 
	 * @return null on success, otherwise an error message
	 */
	public String startOfflineCore()
	{
		coreIsRunning = false;
		// The watchdog is armed before the process starts. If the completion line is not seen
		// within 10 s, run() stops the process; the watchdog of an earlier start goes first.
		if (offlineCoreTicker != null) offlineCoreTicker.cancel(false);
		offlineCoreTicker = scheduledOfflineCoreTicker.schedule(this, 10, TimeUnit.SECONDS);
		// Relative paths here resolve against ./offline, the working directory passed to exec. The
		// core listens on port 8070.
		String exec = "java -Xmx250M " +
						"-Dfoxcore.port=8070 " +
						"-Dfoxcore.offline " +
						"-Dlogback.configurationFile=file:libs/logback.xml " +
						"-Dosgi.bundles=com.cydalia.starter_1.0.0.fox@start " +
						"-jar ./libs/org.eclipse.osgi_3.9.1.v20130814-1242.jar";
		
		int os = getOS();
		// An unknown OS (0) starts nothing and falls through to the error message.
		switch( os )
		{
			case OfflineCore.OS_WINDOWS:
			case OfflineCore.OS_LINUX:
			case OfflineCore.OS_MACOSX:
			{
				try
				{
					File workingDir = new File("./offline/");
					System.out.println(">> STARTING OFFLINE CORE...");
					runProcess = Runtime.getRuntime().exec(exec, null, workingDir);
					
					BufferedReader reader =
	                        new BufferedReader(new InputStreamReader(runProcess.getInputStream()));
					String line = "";
					// This blocks until the marker line appears or the process closes its output.
					// Only stdout is read.
					while ((line = reader.readLine())!= null)
					{
						if(line.contains("STARTING COMPLETE"))
						{
							System.out.println(">> OFFLINE CORE STARTED <<");
							coreIsRunning = true;
							break;
						}
					}
					reader.close();
					
					if( coreIsRunning ) return null;
				}
				catch( IOException e ) { e.printStackTrace(); }
				break;
			}
		}
		
		return Loc.get("offline_core_could_not_be_started");
	}
	
	/**
	 * Stop offline core.
	 */
	public void stopOfflineCore()
	{
		// destroy runs later on the SWT UI thread, so the process may still be alive when this
		// returns. Without a running display loop, use stopOfflineCoreDirect.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if( runProcess != null )
				{
					runProcess.destroy();
					System.out.println(">> OFFLINE CORE STOPPED <<");
				}
				runProcess = null;
			}
		});
	}
	
	
	/**
	 * Stop offline core directly.
	 */
	public void stopOfflineCoreDirect()
	{
		if( runProcess != null )
		{
			runProcess.destroy();
			System.out.println(">> OFFLINE CORE STOPPED <<");
		}
		runProcess = null;
	}
	
	/**
	 * reset offline core
	 */
	public void resetOfflineCore()
	{
		File currentConfig = new File("./offline/data/configs/current.cfg");
		if( currentConfig.exists() ) currentConfig.delete();
	}
	
	/**
	 * tells which operating system type
	 */
	public static int getOS()
	{
		String os = System.getProperty("os.name").toLowerCase();
		// A name containing "win" or "nt" counts as Windows; this test comes before the linux and
		// mac tests.
		if(os.indexOf("win") != -1 || os.indexOf("nt") != -1) return OfflineCore.OS_WINDOWS;
		else if( os.indexOf("linux") != -1 ) return OfflineCore.OS_LINUX;
		else if( os.indexOf("mac") != -1 ) return OfflineCore.OS_MACOSX;
		else return 0;
	}

	/**
	 * [Callback] is called after timeout of 10 seconds after startup of the offline core
	 */
	@Override
	public void run()
	{
		// Called once by the ticker 10 s after startOfflineCore; the process is stopped directly
		// on this thread.
		if( !coreIsRunning )
		{
			// core could not be started ok, so stop any process for it
			System.out.println("Core could not be started!");
			if( runProcess != null ) stopOfflineCoreDirect();
		}
	}

}

/*
 * Runs the agent's main loop. init builds a Communicator and DataCollector and hands off to
 * controller(); when a manager change ends that loop, both are rebuilt, until Globals.shutdown is
 * set. controller() calls handshake until connectState is true, then receives a command and runs
 * it through the DataCollector. It sends back the result ending in Globals.JAMEOT, or streams a
 * JFR snapshot file. A null or empty command or result clears connectState and forces a new
 * handshake.
 */
package zenteto;

import java.io.File;
import java.io.FileInputStream;

public class Controller {
	// The main agent functions are
	// 1. accept commands from JAMS and process them or send data back to JAMS
	// 2. obtain information from the JVM on various parameters and statistics
	
	// state of connection to jams
	public static boolean connectState = false;
	
	// communication layer to jams
	private static Communicator comm;
	
	// data collection layer from jvm
	private static DataCollector dataCollector;
	
	private static AgentLogger log = AgentLogger.getInstance(Controller.class);

	private static Boolean ResetManagerData;
	private static int reconnectCount=0;
	
	//
	// reset - called to re-initialize agent
	//
	public static void reset() {
		// Only raises the flag; controller() returns at its next check and init's loop rebuilds
		// the layers.
		Globals.changeManager = true;
	}
	
	//
	// init - called for agent initialization
	//
	public static void init () {				

		// Counts every handshake attempt from here on, across manager changes.
		reconnectCount = 0;		
		
		while (!Globals.shutdown) {
			Globals.changeManager = false;
						
			// 
			// enable communication
			//
			comm = Communicator.init();
			
			//
			// setup the data collection layer with the user inputs
			//
			dataCollector = new DataCollector();
			
			controller ();
		}
	}
	
	private static void controller() {
		String data,result;
		// -1 marks the first handshake, which sends hello without waiting.
		int retryCountdown = -1;
		connectState=false;

		while (!Globals.shutdown && !Globals.changeManager ) {
			while (!connectState ) {
				reconnectCount++;
				JVMDiagnosticsMetrics.setreconnectCount(reconnectCount);
				retryCountdown=handshake(retryCountdown);
				// Leave now if shutting down
				if (Globals.shutdown || Globals.changeManager) return;
			} 
			
			// After a connection is made, the countdown restarts at 3 for the next loss.
			retryCountdown=3;

			data = comm.recvData();

			
			if (data == null || data.length() == 0) {
				connectState = false;
				log.info("Failed to receive command from manager. " + "Need to re-establish communication");
				continue;
			} else {
				JVMDiagnosticsMetrics.setlastRequestFromManager(data);
				JVMDiagnosticsMetrics.settotalDataFromManager(data.length());
					   
			   		result = dataCollector.processCommand(data);
			   		
				if (result != null && result.length() > 0) {
					// The rest of the result is a file path: "JFR_SNAPSHOT_FILE_/tmp/a.jfr" gives
					// "/tmp/a.jfr".
					if (result.startsWith("JFR_SNAPSHOT_FILE_"))
					{
						String fileName = result.substring("JFR_SNAPSHOT_FILE_".length(),result.length());
						try 
						{
							File fileDetails=new File(fileName);
							FileInputStream fis=new FileInputStream(fileDetails);
							comm.sendFileData(fis,fileName);
						}
						catch (Exception e)
						{
							log.info("Failed to process JFR file : " + fileName + " ," + e);
						}
					}
					else
					{
						comm.sendData((result+Globals.JAMEOT).getBytes());
					}
					// Counts the result plus the terminator in characters, even when a file was
					// sent instead.
					JVMDiagnosticsMetrics.settotalDataFromAgentToManager((result+Globals.JAMEOT).length());
				} else {  
					 connectState = false;
					log.info("Will re-establish communication");
				} 
				continue;
			} 
		}
	}
	
	public static void destroyController () {
		if (comm != null) comm = null;
		if (dataCollector != null) dataCollector = null;
		if (log != null) log = null;
	}
	
	/**
	 * Returns the next countdown. From -1, or when Globals.isAgentReconnect is set, it sends at
	 * once and returns 3. From 3, 2 and 1 it waits 10 s and returns 2, 1 and 0. From 0 it waits
	 * Args.agtRetry seconds and returns 3. It returns -2 if interrupted during shutdown.
	 */
	private static int handshake(int retryCount ) {

		int retVal = -1;
		int sleepTime = 0;

		if (retryCount != -1 && !Globals.isAgentReconnect) {
			if (retryCount == 0) {
				retVal = 3;
				sleepTime = Args.agtRetry;
			} else {
				retVal = retryCount - 1;
				sleepTime = 10;
			}
			log.info("Retry countdown - " + retryCount + " . Will wait for " + sleepTime + " secs to try again.");
			try {
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException e) {
				log.info("Interrupted wait in handshake sleep.");
				if (Globals.shutdown) return -2;
			}
		} else {
			retVal = 3;
			Globals.isAgentReconnect = false;
		}
	
		log.info("Initiating Handshake");
		// The agent ID is reset before each hello, so the manager sees a fresh session.
		comm.resetID();
		comm.sendData(AgentAttr.jamHello.getBytes());
		return retVal;
	}

}

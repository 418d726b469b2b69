package zenteto;

public class Globals {
   public final static String AgentName = "JVMDAgent";
	
   public static Boolean needNative = true;
	 public static Boolean certsNeededAndLoaded = true;
	
	/**
	 * This Boolean signals to if any un-standard activity directed towards
	 * shutting down agent.
	 */
   public static Boolean shutdown = false;

	 public static Boolean changeManager = false;
   /**
    * Single control characters used as delimiters, so they cannot clash with printable text in the
    * fields.
    */
   public static final char JAMRMI = 0x1B;
   public static final char JAMEODATA = 0x1c;
   public static final char JAMEOCOL = 0x1d;
   public static final char JAMEOROW = 0x1e;
   public static final char JAMEOTAB = 0x1f;

   public static final char JAMDBPARAM = 0x1a;
   public static final char JAMADFSEP = 0x0e;
   public static final char JAMRMIDBSEP = 0x0f;

   /**
    * Boxed for string building. At least one operand must be a String: JAM_EOR + JAM_EOC unboxes
    * to int addition (0x1e + 0x1d = 59) instead of joining two characters.
    */
   public static final Character JAM_RMI = new Character(JAMRMI);
   public static final Character JAM_EOD = new Character(JAMEODATA);
   public static final Character JAM_EOC = new Character(JAMEOCOL);
   public static final Character JAM_EOR = new Character(JAMEOROW);
   public static final Character JAM_EOT = new Character(JAMEOTAB);

   public static final Character JAM_EODBP = new Character(JAMDBPARAM);
   public static final Character JAM_ADFSEP = new Character(JAMADFSEP);
   public static final Character JAM_RMIDBSEP = new Character(JAMRMIDBSEP);

   // Number of UDBQueries & UDBMBeans supported
   public static final int NUMBER_OF_DB_PARAMS = 10;

   public static final String JAMEOT = "|\t|\t\t||";
   public static final String sep = "|";
	
	 //On start-up, DB agent and Native agent send to the manager
	 //Active client.
   public static final String activeJVM = "AJVM";
   public static final String unsupportedJVM = "UJVM";
   public static final String dbAgentJVM = "AJDB";
	
	 //Setting up the SSL/TCP session
   public static final String handshakeComplete = "HANDSHAKE-COMPLETE";
   public static final String agentReady = "AGENT-READY-FOR-CMD";
   public static final String pingAck = "PING-A";

	 //When the manager GUI is busy.
    public static final String retry = "Unable to complete request, Try again";

    public static final String helloAccepted = "HELLO-ACCEPTED";
    public static final String dataAck = "DATA-ACK";
    public static final String ping = "PING";
    public static final String managerDown = "Manager Shutting down";
    public static final String reConnect = "Target Creation Failed. Agent Must reconnect";

	/**
	 * JAM: 
	 * 1. NoProcssing - Telling the agent not to do any processing on the string received.
	 * 2. Specifies jamloglevel to the agent.
	 * 3. jamloglevel is synonymous with the Logging levels in java (READ: SEVERE, WARN, WARNING,
	 *    INFO, CONFIG, FINEST, FINER, FINE)
	 */
    public static final String jamLogLevel = "NoProcessing|jamloglevel";

		//CAR Specific code.
	  public static final String enableBCI = "enablebci|";

   public static final String AGENT_RECONNECT_CMD = "AGENT-RECONNECT-CMD";
	 public static boolean isAgentReconnect = false;

	/**
	 * Configuration Parameter: Number of times the agent should retry to read a
	 * line.
	 */
	public static final int retryCount = 3;

   public static String jvmId_default = "5555";

	/**
	 * This Object is used to persist active reference to this run of the
	 * agent.
	 */
   public static Object agent_native_active = new Object();

   private static final AgentLogger log = AgentLogger.getInstance(Globals.class);

   /**
    * Clears a shutdown left from a previous run so a new agent can start. The inner lock re-enters
    * the same monitor.
    */
   public static void init() {
      synchronized (Globals.agent_native_active) {
         if (Globals.shutdown) {
            log.info("Globals.shutdown is true. Resetting to false for new agent");
            synchronized (Globals.agent_native_active) {
               Globals.shutdown = false;
            }
         }
      }
      // Set outside the lock.
      needNative = true;
   }

   public static int getSystemData = 128;
}

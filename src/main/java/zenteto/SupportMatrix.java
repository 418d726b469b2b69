/*
 * Decides which data-fetch mode the agent runs in for the current JVM and OS, and prints the
 * support tables. setDataFetchMode records the OS name and architecture in static fields, then
 * tests the requested mode with one of three check methods. When a check fails, it calls itself
 * with the next weaker mode until a mode passes or the not-supported branch is reached. The check
 * methods read those static fields, so they only give meaningful results after setDataFetchMode
 * has set them. The chosen mode ends up in Args.optLevel, and rejection is flagged in
 * AgentAttr.isNotSupported.
 */
package zenteto;

public class  SupportMatrix {

	private static AgentLogger log	= AgentLogger.getInstance(SupportMatrix.class); 

	//DATA FETCH MODE
	public static final int JVMTI 		= 0;
	public static final int JVMTIPLUS 	= 1;
	public static final int RE 			= 2;
	public static final int BCILOCAL 	= 3;
	public static final int NOLOCAL		= 9;
	public final static int NOT_SUPPORTED =-1;

	/**
	 * Comma-separated version lists for RE mode, one per vendor, OS and architecture.
	 * checkRESupported tests the running JVM version against them, and printAll prints them
	 * verbatim.
	 */
	private static String reAixIbm32        	= "1.5.0_2, 1.5.0_5, 1.5.0_6, 1.5.0_7, 1.5.0_8";
	private static String reAixIbm32_ver        = "jclap32dev-20060511a, jclap32devifx-20070725, jclap32devifx-20071025, jclap32dev-20080314, jclap32devifx-20080811b, jclap32devifx-20080906";
	private static String reHpuxHot32          = "1.5.0.03, 1.5.0.05, 1.5.0.06, 1.5.0.09, 1.5.0.10, 1.5.0.11, 1.5.0.12, 1.5.0.14, 1.6.0.01, 1.6.0.02";
	private static String reHpuxHotia64         = "1.5.0.07, 1.5.0.11, 1.5.0.14";
	private static String reHpuxHotia64_32      = "1.6.0.02";
	private static String reLinHot32            = "1.5.0, 1.5.0_01, 1.5.0_02, 1.5.0_03, 1.5.0_04, 1.5.0_05, 1.5.0_06, 1.5.0_07, 1.5.0_08, 1.5.0_09, 1.5.0_10, 1.5.0_11, 1.5.0_12, 1.5.0_13, 1.5.0_14, 1.5.0_15, 1.5.0_16, 1.5.0_17, 1.5.0_18, 1.5.0_19, 1.5.0_20, 1.5.0_21, 1.5.0_22, 1.5.0_23, 1.5.0_24, 1.5.0_25, 1.5.0_26, 1.5.0_27, 1.6.0,    1.6.0_01, 1.6.0_02, 1.6.0_03, 1.6.0_04, 1.6.0_05, 1.6.0_06, 1.6.0_07, 1.6.0_10, 1.6.0_11, 1.6.0_12, 1.6.0_13, 1.6.0_14, 1.6.0_15, 1.6.0_16, 1.6.0_17, 1.6.0_18, 1.6.0_19, 1.6.0_20, 1.6.0_21, 1.6.0_22, 1.6.0_23, 1.6.0_24, 1.6.0_25, 1.6.0_26-ea, 1.6.0_26, 1.6.0_27, 1.6.0_28, 1.6.0_28-ea, 1.6.0_29";
	private static String reLinIbm32            = "1.5.0_2, 1.5.0_5, 1.5.0_7";
	private static String reLinBea32           = "1.5.0_10, 1.5.0_12, 1.5.0_14, 1.5.0_15, 1.5.0_17, 1.5.0_191.6.0_01, 1.6.0_02, 1.6.0_03, 1.6.0_11";
	private static String reLinHot64            = "1.5.0_07, 1.5.0_08, 1.5.0_10, 1.5.0_11, 1.5.0_12, 1.5.0_13, 1.5.0_14, 1.5.0_15, 1.5.0_16, 1.5.0_17, 1.5.0_18, 1.5.0_19, 1.5.0_20, 1.5.0_21, 1.5.0_22";
	private static String reLinBea64           = "1.5.0_17, 1.5.0_19, 1.6.0_11";
	private static String reSolHot                  = "1.5.0, 1.5.0_01, 1.5.0_02, 1.5.0_03, 1.5.0_04, 1.5.0_05, 1.5.0_06, 1.5.0_07, 1.5.0_08, 1.5.0_09, 1.5.0_10, 1.5.0_11, 1.5.0_12, 1.5.0_13, 1.5.0_14, 1.5.0_15, 1.5.0_16, 1.5.0_17, 1.5.0_18, 1.5.0_19, 1.5.0_20, 1.5.0_21, 1.5.0_22, 1.5.0_23, 1.5.0_24, 1.5.0_25, 1.5.0_26, 1.5.0_27, 1.6.0_04, 1.6.0_03, 1.6.0_06, 1.6.0_07, 1.6.0_10, 1.6.0_11, 1.6.0_12, 1.6.0_13, 1.6.0_18, 1.6.0_19, 1.6.0_20, 1.6.0_22, 1.6.0_23, 1.6.0_24, 1.6.0_05, 1.6.0, 1.6.0_01, 1.6.0_02 ";
	private static String reSolHotSparcv9      = "1.5.0_06, 1.5.0_09, 1.5.0_10, 1.5.0_11, 1.5.0_12, 1.5.0_13, 1.5.0_14, 1.5.0_15, 1.5.0_16, 1.5.0_17, 1.5.0_18, 1.5.0_19, 1.5.0_20, 1.5.0_21, 1.5.0_22, 1.5.0_23, 1.5.0_24, 1.5.0_24-rev, 1.5.0_27";
	private static String reSolBeaSparcv9      = "1.6.0_05, 1.6.0_11";
	private static String reWinHot                  = "1.5.0, 1.5.0_01, 1.5.0_02, 1.5.0_03, 1.5.0_04, 1.5.0_05, 1.5.0_06, 1.5.0_07, 1.5.0_08, 1.5.0_09, 1.5.0_10, 1.5.0_11, 1.5.0_12, 1.5.0_13, 1.5.0_14, 1.5.0_15, 1.5.0_16, 1.5.0_17, 1.5.0_18, 1.5.0_19, 1.5.0_20, 1.5.0_21, 1.5.0_22, 1.6.0,    1.6.0_01, 1.6.0_02, 1.6.0_03, 1.6.0_04, 1.6.0_05, 1.6.0_06, 1.6.0_07, 1.6.0_10, 1.6.0_11, 1.6.0_12, 1.6.0_14";
	private static String reWinIbm                  = "1.5.0";
	private static String reWinBea                  = "1.5.0_12, 1.5.0_14, 1.5.0_15, 1.5.0_17, 1.6.0_01, 1.6.0_02, 1.6.0_03, 1.6.0_05, 1.6.0_11";


	/**
	 * Both stay null until setDataFetchMode runs. Every check method calls contains or equals on
	 * them, so a check run before that would throw NullPointerException.
	 */
	private static String osLower;// set at runtime, after class loading
	private static String osArch;// set at runtime, after class loading

	/**
	 * Builds a readable report of the RE version lists grouped by OS and architecture, then fixed
	 * text for the JVMTI and BCI modes. It reads only static data, so it can run before or after
	 * setDataFetchMode.
	 */
	public static String printAll(){
		StringBuilder buf=new StringBuilder("\nSupport Matrix for agent - Version: "+AgentVer.ver+" Branch: "+AgentVer.branch+"\n");
		buf.append("\n\nDetails of JVMs supported in RE mode (jamoptimizationlevel="+RE+") - \n");

		buf.append("\n\tLinux 32bit: \n"); 
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reLinHot32);
		buf.append("\n\nJrockit JVMs\n");
		buf.append(SupportMatrix.reLinBea32);
		buf.append("\n\nIBM JVMs\n");
		buf.append(SupportMatrix.reLinIbm32);

		buf.append("\n\n\tLinux 64bit: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reLinHot64);
		buf.append("\n\nJrockit JVMs\n");
		buf.append(SupportMatrix.reLinBea64);

		buf.append("\n\n\t Solaris Sparc32bit: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reSolHot);

		buf.append("\n\n\t Solaris SparcV9 64bit: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reSolHotSparcv9);
		buf.append("\n\nJrockit JVMs\n");
		buf.append(SupportMatrix.reSolBeaSparcv9);

		buf.append("\n\n\tWindows 32bit: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reWinHot);
		buf.append("\n\nJrockit JVMs\n");
		buf.append(SupportMatrix.reWinBea);
		buf.append("\n\nIBM JVMs\n");
		buf.append(SupportMatrix.reWinIbm);

		buf.append("\n\n\t Hpux PARISC: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reHpuxHot32);

		buf.append("\n\n\t Hpux IA64 32 bit: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reHpuxHotia64_32);

		buf.append("\n\n\t Hpux IA64: \n");
		buf.append("\nHotspot JVMs\n");
		buf.append(SupportMatrix.reHpuxHotia64);

		buf.append("\n\n\t AIX: \n");
		buf.append("\nIBM JVMs\n");
		buf.append(SupportMatrix.reAixIbm32_ver);

		buf.append("\n\tDetails of JVMs supported in JVMTI mode (jamoptimizationlevel="+JVMTI+")\n\n");
		buf.append("Jrockit JDK1.5 and JDK1.6 on Linux, Windows and Solaris\n");
		buf.append("Hotspot JDK1.6 and JDK1.7 on Linux, Windows, Solaris and Hpux\n");
		buf.append("IBM JDK1.6 on Linux and  Windows\n");
		buf.append("\n\tAbove JVMs supported in JVMTI mode can be used with BCI agent (jamoptimizationlevel="+BCILOCAL+") to obtain locals.\n\n");

		return buf.toString();
	}

	public static String showAgentVersion(){
		return "Agent Version: "+AgentVer.ver+"\tBranch: "+AgentVer.branch;
	}

	/**
	 * This is the one place where a final mode is committed. Each successful branch of
	 * setDataFetchMode ends here, so the stored level and the logged level always agree.
	 */
	private static void setAndLogMode(int optLevel){
		Args.optLevel=optLevel;
		log.info("Data Fetching mode is set to: "+optLevel);
	}

	/**
	 * Tries the requested mode and falls back step by step. When RE fails, a vendor match goes to
	 * BCILOCAL and anything else goes to JVMTIPLUS. The chains are JVMTIPLUS → JVMTI →
	 * NOT_SUPPORTED and BCILOCAL → NOLOCAL → NOT_SUPPORTED. Example: JVMTIPLUS on a version
	 * starting 1.5 fails checkJVMTIHackSupport, recurses with JVMTI, and is set if
	 * checkJVMTISupport passes. Any mode value not listed, such as 5, lands in the final branch.
	 */
	public static void setDataFetchMode(int mode){

		// These are re-read on every call, including each recursive fallback, so the check methods
		// always see the current OS values.
		osLower = OSAttr.osName.toLowerCase();
		osArch = OSAttr.arch;

		// Cleared first so an earlier unsupported result does not stick; only the two unsupported
		// branches set it back to true.
		AgentAttr.isNotSupported = false;

		log.fine("Checking data fetching mode "+mode);

		//JVMTI extensions not available in JVMD
		if(JVMAttr.vendType == JVMAttr.OTHERS_JVM){
			// A JVM of the OTHERS type is rejected before any mode is tried, so the requested mode
			// is ignored and Args.optLevel keeps its previous value.
			AgentAttr.isNotSupported = true;
			log.info("JVMD agent is not supported for " + JVMAttr.vmName +", " +
					JVMAttr.ver + " on " +
					OSAttr.osName + "-" + OSAttr.osVer);
		}
		else if (mode == RE){
			// When RE is unavailable, the vendor string picks the next mode: a match on the listed
			// substring goes to BCILOCAL, and everything else goes to JVMTIPLUS.
			if(!SupportMatrix.checkRESupported()) {
				if (JVMAttr.vend.toLowerCase().contains("ibm")){
					setDataFetchMode(BCILOCAL);
				} else {
					setDataFetchMode(JVMTIPLUS);
				} 
			} else {
				setAndLogMode(mode);
			}
		}
		else if(mode == BCILOCAL){
			// BCILOCAL needs the BCI data provider. Without it, the NOLOCAL mode is tried instead,
			// which goes through the JVMTI check.
			if (!ExtDataProviders.isBCI){
				setDataFetchMode(NOLOCAL);
			} else {
				setAndLogMode(mode);
			}
		}
		else if(mode == JVMTIPLUS){
			if(!SupportMatrix.checkJVMTIHackSupport()){
				setDataFetchMode(JVMTI);
			}
			else {
				setAndLogMode(mode);
			}
		}
		else if (mode == JVMTI || mode == NOLOCAL){
			// JVMTI and NOLOCAL share one requirement, so both are tested by checkJVMTISupport and
			// both fall to NOT_SUPPORTED on failure.
			if(!SupportMatrix.checkJVMTISupport()) {
				setDataFetchMode(NOT_SUPPORTED);
			}
			else {
				setAndLogMode(mode);
			}
		}
		else { //NOT_SUPPORTED
			// Reached for NOT_SUPPORTED and for any unknown mode code. Args.optLevel is not
			// written here, so it keeps whatever value it had.
			AgentAttr.isNotSupported = true;
			log.info("JVMD is not supported for " + JVMAttr.vend +", " + JVMAttr.ver + " on " +OSAttr.osName + "-" + OSAttr.osVer);
		}
	}

	/**
	 * Accepts versions starting 1.6, 1.7 or 1.8 on any of six OS name substrings. Versions
	 * starting 1.5 pass only when the vendor also matches one of two substrings and the OS matches
	 * a narrower list of three. Example: 1.5.0_12 on a Linux OS name can pass only through the
	 * second branch.
	 */
	private static boolean checkJVMTISupport(){
		if(	
				(JVMAttr.ver.startsWith("1.6") || JVMAttr.ver.startsWith("1.7") || JVMAttr.ver.startsWith("1.8")) &&           //current version supported
				(osLower.contains("win") || osLower.contains("aix") || osLower.contains("sun") || osLower.contains("sol") || osLower.contains("linux") || osLower.contains("hp"))
		)
		{
			log.fine("optLevel 0 supported"); 
			return true;
		}
		else if(    JVMAttr.ver.startsWith("1.5") &&                                                                                   //current version supported
				(JVMAttr.vend.toLowerCase().contains("bea") || JVMAttr.vend.toLowerCase().contains("oracle")) &&                       //SUN not supported below 1.6
				(osLower.contains("win") || osLower.contains("sol") || osLower.contains("linux"))     //HPUX, AIX not supported < 1.6 
		)
		{
			log.fine("optLevel 0 supported"); 
			return true;
		} else {
			log.fine("optLevel 0 not supported"); 
			return false;
		}
	}

	private static boolean checkJVMTIHackSupport(){
		// All three conditions must hold: a version starting 1.6, a vendor matching the one listed
		// substring, and one of four OS name substrings. A version starting 1.7 therefore always
		// falls back to JVMTI.
		if (JVMAttr.ver.startsWith("1.6") && 
				JVMAttr.vend.toLowerCase().contains("sun") &&
				(osLower.contains("win") || osLower.contains("sun") || osLower.contains("sol") || osLower.contains("linux"))
		) {
			log.fine("optLevel 1 (JVMTI with optimizations) supported"); 
			return true;
		}	
		log.fine("optLevel 1 not supported, checking optLevel 0"); 
		return false;
	}

	//TODO: change to enum + avoid ifs
	private static boolean checkRESupported(){
		//Windows RE mode support
		if (osLower.contains("win") && osArch.contains("x86")){
			// Each block narrows by OS name and architecture, then matches vendor and version; the
			// method returns true at the first match and false only after every block fails.
			// Version matching uses String.contains on the whole list text, so a version counts if
			// it appears anywhere in it.
			if ( JVMAttr.vend.toLowerCase().contains("sun") && reWinHot.contains(JVMAttr.ver) ){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("bea") && reWinBea.contains(JVMAttr.ver)){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("ibm") && reWinIbm.contains(JVMAttr.ver)){
				return true;
			}
		}


		//Linux RE mode support
		if (osLower.contains("linux") && osArch.contains("i386") ){
			if ( JVMAttr.vend.toLowerCase().contains("sun") && reLinHot32.contains(JVMAttr.ver) ){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("bea") && reLinBea32.contains(JVMAttr.ver)){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("ibm") && reLinIbm32.contains(JVMAttr.ver)){
				return true;
			}		
		}
		if (osLower.contains("linux") && osArch.contains("amd64") ){
			// Both the list and the version are wrapped in ", " delimiters, so only a complete
			// entry matches. For example, 1.5.0_1 would otherwise be found inside 1.5.0_10.
			if ( JVMAttr.vend.toLowerCase().contains("sun") && (", " + reLinHot64 + ", ").contains(", " + JVMAttr.ver + ", ") ){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("bea") && reLinBea64.contains(JVMAttr.ver)){
				return true;
			}
		}

		//Solaris RE mode support
		if ((osLower.contains("sun") || osLower.contains("sol") )&& osArch.equals("sparc") ){
			if ( JVMAttr.vend.toLowerCase().contains("sun") && reSolHot.contains(JVMAttr.ver) ){
				return true;
			}
		}
		if ((osLower.contains("sun") || osLower.contains("sol")) && osArch.contains("sparcv9") ){
			if ( JVMAttr.vend.toLowerCase().contains("sun") && reSolHotSparcv9.contains(JVMAttr.ver) ){
				return true;
			}
			if (JVMAttr.vend.toLowerCase().contains("bea") && reSolBeaSparcv9.contains(JVMAttr.ver)){
				return true;
			}
		}

		//AIX RE mode support
		if (osLower.contains("aix") && osArch.contains("ppc32") ){
			if ( JVMAttr.vend.toLowerCase().contains("ibm") && reAixIbm32.contains(JVMAttr.ver) ){
				return true;
			}
		}
		//Hpux RE mode support
		if (osLower.contains("hp") && osArch.contains("IA64W") ){
			if ( JVMAttr.vend.toLowerCase().contains("hewlett") && reHpuxHotia64.contains(JVMAttr.ver) ){
				return true;
			}
		}
		if (osLower.contains("hp") && osArch.contains("IA64N") ){
			if ( JVMAttr.vend.toLowerCase().contains("hewlett") && reHpuxHotia64_32.contains(JVMAttr.ver) ){
				return true;
			}
		}
		if (osLower.contains("hp") && osArch.contains("PA_RISC") ){
			if ( JVMAttr.vend.toLowerCase().contains("hewlett") && reHpuxHot32.contains(JVMAttr.ver) ){
				return true;
			}
		}

		// Reached when no block matched; setDataFetchMode then moves on to the next mode.
		log.fine("optLevel 2 not supported, Checking optLevel 1"); 
		return false;

	}
}

package oracle.sysman.e2e.model.ad4j.remote;

import zenteto.Args;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Constants and helpers for '|'-delimited text messages, each ended by JAMEOT.
 */
public class CommonUtil {

	// for Header
	public static final String EM_MODULE_HEADER = "X-EM-MODULE";
	public static final String EM_UNIQUE_TARGET_ID = "X-EM-TARGETID";
	public static final String EM_WHITELIST_ID = "X-EM-WHITELISTID";

	// PAAS mode
	public static final String PAAS_MODE = "PAAS_MODE";

	// message type
	public static final String UNKNOWN_MSG_TYPE = "UNKNOWN-MSG";
	public static final String MGR_MSG_TYPE = "MANAGER-MSG";
	public static final String AGENT_MSG_TYPE = "AGENT-MSG";

	public static final boolean SERVLET_DEBUG_FILE_WRITE = false;

	// Checksum related value
	public static final String DIGEST_TYPE = "SHA";

	// request part names
	public static final String CHECKSUM_PART_NAME = "CHECKSUM-PART";
	public static final String DATA_PART_NAME = "DATA-PART";
	public static final String SINGLE_PART_NAME = "SINGLE-PART";
	public static final String MULTI_PART_BOUNDARY = "-----boundary";

	public static final String HELLO_REQUEST = "HELLO-REQUEST";
	public static final String HELLO_ACCEPTED = "HELLO-ACCEPTED";
	public static final int HELLO_ACCEPTED_OFFSET = 0;
	public static final String HANDSHAKE_COMPLETE = "HANDSHAKE-COMPLETE";
	public static final int HANDSHAKE_COMPLETE_LEN = HANDSHAKE_COMPLETE.length();
	public static final String MGR_LISTEN = "MGR-LISTEN";
	public static final String MGR_READY_RESPONSE = "MGR-READY-RESPONSE";
	public static final String MGR_NOT_READY_RESPONSE = "MGR-NOT-READY-RESPONSE";
	public static final int MGR_NOT_READY_OFFSET = 0;
	public static final String GET_INFO = "GET_INFO";

	/**
	 * Made of '|' and tab characters, 7 in all, so getField sees its leading '|' as the end of the
	 * last real field.
	 */
	public static final String JAMEOT = "|\t|\t\t||";
	public static final int JAMEOT_OFFSET = 0;
	public static final int JAMEOT_LEN = JAMEOT.length();
	public static final int EXT_AGENT_ID_OFFSET = JAMEOT_LEN;

	public static final String TO_AGENT_ID_HDR_NAME = "TO-AGENT-ID";
	public static final String FROM_AGENT_ID_HDR_NAME = "FROM-AGENT-ID";
	public static final String AGENT_ID_INITIAL = "NOT-SET";

	public static final int MGR_ID_OFFSET = 0;
	/**
	 * Zero length: getMgrID always returns "".
	 */
	public static final int MGR_ID_LEN = 0;

	public static final int HELLO_BUFFER_SIZE = 512;
	public static final int SMALL_DATA_SIZE = 512;

	public static final String JAM_MGR = "AD4JMGR";
	public static final int JAM_MGR_OFFSET = 0;

	public static final long POLL_INTERVAL = 30000L;
	public static final String IMG_FILE_NAME = "C:\\tmp\\test_image.jpg";

	// log levels
	public static final int LOG_WARN = 0;
	public static final int LOG_INFO = 1;
	public static final int LOG_DEBUG = 2;
	public static final int LOG_TRACE = 3;
	public static final int LOG_ALL = 4;

	// message field delimiter
	public static final String DELIM = "|";
	public static final int DELIM_LEN = DELIM.length();

	public static final String JVM_HDR = "JVM";
	public static final String JDB_HDR = "JDB";


	/***
	 * Get object hex string as used by the debugger
	 */
	static public String getObjHexString(Object o) {
		// Text after the first '@'. For the default toString, "Foo@1b6d3586" gives "1b6d3586";
		// with no '@' the whole string is returned.
		return o.toString().substring(o.toString().indexOf('@') + 1);
	}


	//
	// Debug logging
	static private int LOG_LEVEL = 8;

	private static DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/***
	 * Log with date/time/caller
	 *
	 * @param o
	 *            - Caller object
	 * @param s
	 *            - Message
	 * @param logLevel
	 *            - Level printed with the message
	 */
	static public void debugLog(Object o, String s, int logLevel) {
		// Prints only when Args.logLevel is at least 8; the logLevel argument is only printed,
		// never compared.
		if (Args.logLevel >= LOG_LEVEL) {
			System.out.print("LOG[" + logLevel + "][" + _dateFormat.format(new Date()) + "]:");

			if (o != null) {
				// Keeps the text after the last '.', so "a.b.Foo@1f" prints "Foo@1f".
				System.out.print(o.toString().substring(o.toString().lastIndexOf('.') + 1) + ":");
			}
			System.out.println(s);
		}
	}


	/**
	 * Method check whether a byte array starts with the AD4J Manager name
	 * 
	 * @param ba
	 *            - Byte array
	 * @return true if there is a name
	 */
	static public boolean checkForMgr(byte[] ba) {
		boolean res = false;
		int min_len = JAM_MGR_OFFSET + JAM_MGR.length();

		// The length check keeps the String constructor from reading past the array.
		if (ba.length >= min_len) {
			String name = new String(ba, JAM_MGR_OFFSET, JAM_MGR.length());
			debugLog(null, "checkForMgr:" + name, LOG_TRACE);

			res = name.compareTo(JAM_MGR) == 0;
		}

		return res;
	}


	/**
	 * This method checks if the given byte array is a hello request
	 * 
	 * @param ba
	 *            The byte array
	 * @return True if the header field matches the hello request
	 */
	static public boolean checkForHello(byte[] ba) {
		boolean res = false;
		// 3 + 7 = 10 bytes: a header plus the end marker.
		int min_len = JVM_HDR.length() + JAMEOT_LEN;
		debugLog(null, "content=" + new String(ba) + ", pos=" + HDR_POS + ", min_len=" + min_len, LOG_DEBUG);
		if (ba.length >= min_len) {
			String val = "";

			try {
				val = getField(ba, HDR_POS);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			debugLog(null, "checkForHello:" + val, LOG_TRACE);

			// Both JVM and JDB headers count as hello.
			res = val.compareTo(JVM_HDR) == 0 || val.compareTo(JDB_HDR) == 0;
		}

		return res;
	}

	/**
	 * This method will compose a dummy hello message for the purpose of
	 * initiating a connection.
	 * 
	 * @param srvr_id
	 *            The id assigned to the server
	 * @return The dummy hello message correct for all the fields
	 */
	static public byte[] composeDummyHello(String srvr_id) {
		debugLog(null, "Preparing dummy hello", LOG_INFO);

		// The server id is field 2, which matches EXT_JVM_ID_POS. The last field needs no trailing
		// DELIM because JAMEOT starts with '|'.
		String dummy_msg = JVM_HDR // all servlet and agents use JVM for all servlet
									// hello
				+ DELIM + "vers" // dummy value instead of actual version
				+ DELIM + srvr_id // the given server id
				+ DELIM + "os_name" // dummy instead of actual os name
				+ DELIM + "osuser" // dummy instead of actual os user
				+ DELIM + "agent_loglevel_str" // dummy instead of agent log
												// level string
				+ DELIM + "max_heap_size_allowed_str" // dummy instead of actual
														// max heap size
														// allowed string
				+ DELIM + "ncpu_str" // JAM require ncpu
				+ DELIM + "jvmIdSysProp" // dummy for actual OPSS JVMID
				+ DELIM + "jvmGroupIdSysProp"; // dummy for actual OPSS JVMGROUPID

		dummy_msg = dummy_msg.concat(JAMEOT); // end with JAMEOT
		// Encoded with the platform default charset, the same one the check methods decode with.
		return dummy_msg.getBytes();
	}

	/**
	 * Method to check whether hello has been accepted
	 * 
	 * @param ba
	 *            - Byte array
	 * @return True if request has been accepted
	 */
	static public boolean checkForHelloReply(byte[] ba) {
		boolean res = false;
		int min_len = HELLO_ACCEPTED_OFFSET + HELLO_ACCEPTED.length();
		if (ba.length >= min_len) {
			String val = new String(ba).substring(HELLO_ACCEPTED_OFFSET, HELLO_ACCEPTED_OFFSET + HELLO_ACCEPTED.length());

			res = val.compareTo(HELLO_ACCEPTED) == 0;
		}

		return res;
	}

	/**
	 * Method to compose handshake completion message
	 * 
	 * @param agent_id
	 *            - String id of agent used by manager
	 * @return The message that need to be returned
	 */
	static public byte[] composeHandshakeComplete(String agent_id) {
		debugLog(null, "Preparing handshake completion", LOG_INFO);

		// Gives "HANDSHAKE-COMPLETE|<id>|" followed by JAMEOT.
		return HANDSHAKE_COMPLETE.concat(DELIM).concat(agent_id).concat(DELIM).concat(JAMEOT).getBytes();
	}

	/**
	 * Method check for completion of handshake message
	 * 
	 * @param ba
	 *            - Byte array
	 * @return True if handshake completion message has been recognized
	 */
	static public boolean checkForHandshakeComplete(byte[] ba) {
		// 18 + 1 + 1 + 7 = 27, the length of a completion message with an empty agent id.
		return matchField(ba, HANDSHAKE_COMPLETE, HANDSHAKE_COMPLETE_POS, HANDSHAKE_COMPLETE_LEN + DELIM_LEN + DELIM_LEN + JAMEOT_LEN);
	}

	/**
	 * Method to match a message field given the expected content, the position
	 * and the minimum length of it to make sure it is not a partial message
	 * 
	 * @param ba
	 *            - Byte array with the given starting position
	 * @param content
	 *            - String of the content of the message field
	 * @param pos
	 *            - Position for the field in the message
	 * @param min_len
	 *            - Minimum length of the message
	 * @return True if content of the message field match the expected content
	 *         and the message length is at least the given min_len
	 */
	static private boolean matchField(byte[] ba, String content, int pos, int min_len) {
		debugLog(null, "content=" + new String(ba) + ", criteria=" + content + ", pos=" + pos + ", min_len=" + min_len, LOG_DEBUG);

		boolean res = false;

		// Shorter input returns false without parsing. A parse failure leaves val as "", which
		// never equals a non-empty content.
		if (ba.length >= min_len) {
			String val = "";

			try {
				val = getField(ba, pos);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			debugLog(null, "matchField:" + val, LOG_TRACE);

			res = val.compareTo(content) == 0;
		}

		return res;
	}

	static public boolean checkForListen(byte[] ba) {
		// The field after "AD4JMGR|": 7 + 1 + 10 = 18 bytes minimum.
		return matchField(ba, MGR_LISTEN, MGR_LISTEN_POS, JAM_MGR.length() + DELIM_LEN + MGR_LISTEN.length());
	}

	static public byte[] composeListenRequest() {
		return JAM_MGR.concat(DELIM).concat(MGR_LISTEN).concat(JAMEOT).getBytes();
	}

	static public boolean checkForGetInfo(byte[] ba) {
		boolean res = false;
		int min_len = JAM_MGR.length() + DELIM_LEN + GET_INFO.length();

		/***
		 * Should be able to extract the field
		 */
		if (ba.length >= min_len) {
			// Compares the fixed bytes 8 to 15, so bytes after "GET_INFO" are not checked.
			String val = new String(ba, JAM_MGR.length() + DELIM_LEN, GET_INFO.length());
			debugLog(null, "checkForGetInfo:" + val, LOG_DEBUG);

			res = val.compareTo(GET_INFO) == 0;
		}

		return res;
	}

	static public byte[] composeGetInfoRequest() {
		return JAM_MGR.concat(DELIM).concat(GET_INFO).concat(JAMEOT).getBytes();
	}

	static public boolean checkForMgrNotReady(byte[] ba) {
		boolean res = false;
		int min_len = MGR_NOT_READY_OFFSET + MGR_NOT_READY_RESPONSE.length();

		if (ba.length >= min_len) {
			String val = new String(ba).substring(MGR_NOT_READY_OFFSET, MGR_NOT_READY_OFFSET + MGR_NOT_READY_RESPONSE.length());

			res = val.compareTo(MGR_NOT_READY_RESPONSE) == 0;
		}

		return res;
	}

	/**
	 * Method to get the manager id from a byte array; the id length is
	 * zero, so the result is an empty string
	 * 
	 * @param ba
	 *            - Byte array
	 * @return String as the manager id
	 */
	static public String getMgrID(byte[] ba) {
		return new String(ba, MGR_ID_OFFSET, MGR_ID_LEN);
	}

	/**
	 * Method to get the field given the field position the starting of the byte
	 * array is at the beginning of the message
	 * 
	 * @param ba
	 *            - Byte array
	 * @param pos
	 *            - Position of the message field with delimiter separated
	 * @return Extracted field
	 */
	static public String getField(byte[] ba, int pos) throws ParseException {
		// Example: for "JVM|vers|id|..." and pos 2, returns "id". ParseException carries the field
		// index, not a character offset.
		int delim_pos = 0;
		String str = new String(ba);

		/***
		 * skip forward to field
		 */
		for (int x = 0; x < pos; x++) {

			/***
			 * Seek out next delimiter
			 */
			delim_pos = str.indexOf(DELIM);

			if (delim_pos == -1) {
				throw new ParseException("Error parsing with delimiter:" + DELIM, pos);
			}

			str = str.substring(delim_pos + DELIM_LEN);
		}

		/***
		 * Seek out next delimiter
		 */
		delim_pos = str.indexOf(DELIM);

		if (delim_pos == -1) {
			throw new ParseException("Error parsing with delimiter:" + DELIM, pos);
		}

		/***
		 * Should start at offset
		 */
		return str.substring(0, delim_pos);
	}

	static public final String PING_MSG = "PING\0";

	/**
	 * Ends with DELIM, so every field, including the last, is terminated. vers is at VERS_POS and
	 * ext_jvm_id at EXT_JVM_ID_POS.
	 */
	static public final String HELLO_REAL_DUMMY = "JVM" + DELIM + "vers" + DELIM + "ext_jvm_id" + DELIM + "os_name" + DELIM + "osuser" + DELIM
			+ "agent_loglevel_str" + DELIM + "max_heap_size_allowed_str" + DELIM + "ncpu_str" + DELIM + "jvmIdSysProp" + DELIM
			+ "jvmGroupIdSysProp" + DELIM + "vipaddrlist" + DELIM + "nrmiport_str" + DELIM + "jvm_pool" + DELIM
			+ "jvmOptimizationlevel_str" + DELIM + "inputArgs" + DELIM;
	static public final String HEAP_REAL_DUMMY = "JVM Heap:" + DELIM + "vers" + DELIM + "ext_jvm_id" + DELIM + "os_name" + DELIM + "heap_log"
			+ DELIM;

	/**
	 * Zero-based field indexes passed to getField.
	 */
	static public final int HDR_POS = 0;
	static public final int MGR_LISTEN_POS = 1;

	static public final int HANDSHAKE_COMPLETE_POS = 0;

	static public final int VERS_POS = 1;
	static public final int EXT_JVM_ID_POS = 2;

}

/*
 * Controls flight recordings through the platform MBean server by calling operations and
 * attributes on the FlightRecorder MBean and on the recording MBeans it hands back. The VM kind is
 * read once at class load into jvmType, and each public method branches on it. JRockit uses the
 * FlightRecorder MBean directly. HotSpot first calls vmUnlockCommercialFeatures on the
 * DiagnosticCommand MBean when it exists, and then needs the MissionControl and FlightRecorder
 * MBeans registered. Only startJFR and dumpDefaultJfr register those two when they are absent, so
 * on HotSpot getJFRList and stopJFR return "Failed" until one of those has run. Errors are printed
 * and reported as "Failed" or -1, not thrown.
 */
package com.oracle.deepdive.javaagent.jfr;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

public class JFRHandlerImps implements JFRHandler {
	
	/**
	 * FlightRecorder MBean name: its Recordings attribute lists the recordings, and its
	 * createRecording operation returns the ObjectName of a new recording.
	 */
	private final static String JFRMBEAN = "com.oracle.jrockit:type=FlightRecorder";
	/**
	 * Recording that dumpDefaultJfr clones on JRockit when no matching recordingName is given.
	 */
	private final static String DEFAULT_RECORDING = "com.oracle.jrockit:type=FlightRecording,id=0,name=JRockit default";
	/**
	 * Holds "Sun", "JRockit" or "Unknown"; the public methods compare it against these exact
	 * strings.
	 */
	private static String jvmType=null;
	
	/**
	 * Runs once when the class loads, so the VM kind is fixed from then on.
	 */
	static 
	{
		jvmType = getJVMType();
	}

	/**
	 * Creates a JRockit recording named myrecording, sets its Destination and Duration, and starts
	 * it. Returns 0 as soon as start returns, without waiting for the recording to finish. Returns
	 * -2 on any VM other than JRockit and -1 if any MBean call fails.
	 */
	@Override
	public int makeJfrDump(String destination,int duration) 
	{
	    int retCode=0;
		if (! jvmType.equals("JRockit")) {
			return -2;
		}

  	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		ObjectName jfrOname = null;
		try {
			jfrOname = new ObjectName(JFRMBEAN);
		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
			return -1;
		}

		ObjectName recorderId = null;
		try {
			// createRecording returns the new recording's own ObjectName; the attribute settings
			// and the start call below are addressed to it.
			recorderId = (ObjectName) mbs.invoke(jfrOname,
					"createRecording",
					new Object[] { "myrecording" },
					new String[] { String.class.getName() });
		}catch (InstanceNotFoundException e1) {
	    e1.printStackTrace();
	    return -1;
		} catch (ReflectionException e1) {
			e1.printStackTrace();
			return -1;
		} catch (MBeanException e1) {
			e1.printStackTrace();
			return -1;
		}

		try {
			mbs.setAttribute(recorderId, new Attribute("Destination", destination));
			mbs.setAttribute(recorderId, new Attribute("Duration", duration));
			mbs.invoke(recorderId, "start", null, new String[] {});
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (InvalidAttributeValueException e) {
			e.printStackTrace();
			return -1;
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (ReflectionException e) {
			e.printStackTrace();
			return -1;
		} catch (MBeanException e) {
			e.printStackTrace();
			return -1;
		}
  		
 	return retCode;

	}

	/**
	 * Builds ObjectNames for the fixed names in this class and turns the checked
	 * MalformedObjectNameException into an Error, so callers need no catch for it.
	 */
	private static ObjectName createObjectName(String objectName) {
		try {
			return new ObjectName(objectName);
		} catch (MalformedObjectNameException e) {
			throw new Error(
					"Should not be possible: Could not make a new ObjectName " + objectName);
		}
	}
	/**
	 * Returns one newline-terminated line per entry in Recordings, for example
	 * "<objectName>,status=R,startTime=1000,maxAge=0,maxSize=0,duration=60000,destinationFile=a.jfr,destinationCompressed=false,toDisk=true".
	 * Times are Date.getTime() milliseconds, and a null date is left out. An empty list gives an
	 * empty string.
	 */
	@Override
	public String getJFRList() 
	{
		Date date;
		long value;
		String recordingName;
		ObjectName objectName;
		CompositeDataSupport recording;
		String jfrList = "";

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		ObjectName jfrOname = null;

		// Any VM other than HotSpot or JRockit returns "Failed" before the MBean server is
		// queried.
		if (! (jvmType.equals("Sun") || jvmType.equals("JRockit"))) {
			return "Failed";
		}

		try {

			// On HotSpot this method only checks for the MissionControl and FlightRecorder MBeans
			// and fails if either is missing; it never registers them.
			if (! jvmType.equals("JRockit")) {
	
				ObjectName dcOname = new ObjectName("com.sun.management:type=DiagnosticCommand");
				// The unlock step runs only when the DiagnosticCommand MBean is registered;
				// without it the method goes straight to the registration checks.
				if (true == mbs.isRegistered(dcOname)) {
					Object[] args = null;
					String[] signature = {};
					// no password to unlock commercial feature.
					mbs.invoke(createObjectName("com.sun.management:type=DiagnosticCommand"), 
							   "vmUnlockCommercialFeatures", 
							   args, 
							   signature); 
				}

				ObjectName mcOname = new ObjectName("com.sun.management:type=MissionControl");
				if (false == mbs.isRegistered(mcOname)) {
					return "Failed";
				}

				jfrOname = createObjectName("com.oracle.jrockit:type=FlightRecorder");
				if (false == mbs.isRegistered(jfrOname)) {
					return "Failed";
				}
			}	
			
	    try {
	    	String jfr;
	    	// Go over all of the registered recordings from the FlightRecorder MBean
	    	List recordings = (List) mbs.getAttribute(createObjectName(JFRMBEAN), "Recordings");
	    	if (recordings.size() > 1) {
	    		
	    	}
	    	// The first field is the recording's full ObjectName string; stopJFR and
	    	// dumpDefaultJfr match names against exactly this string.
	    	for (int i = 0; i < recordings.size(); i++) {
	    		jfr = "";
	    		recording = (CompositeDataSupport) recordings.get(i);
	    		objectName = (ObjectName) recording.get("objectName");
					jfr += objectName.toString();
					
					// The running flag is unboxed and shown as R when true and S otherwise.
					if ((boolean) recording.get("running") == true) {
						jfr += ",status=R";
					} else {
						jfr += ",status=S";
					}
					
					date = (Date) recording.get("dataStartTime");
					if (date != null) {
						value = date.getTime();
						jfr += ",dataStartTime="+value;
					}
					
					date = (Date) recording.get("dataEndTime");
					if (date != null) {
						value = date.getTime();
						jfr += ",dataEndTime="+value;
					}
					
					CompositeDataSupport data = (CompositeDataSupport) recording.get("options");
					date = (Date) data.get("startTime");
					if (date != null) {
						value = date.getTime();
						jfr += ",startTime="+value;
					}
					
					// The options composite must carry maxAge, maxSize, duration,
					// destinationCompressed and toDisk, because each value is cast and unboxed
					// directly. A null destinationFile is printed as the text null.
					value = (long) data.get("maxAge");
					jfr += ",maxAge="+value;
					
					value = (long) data.get("maxSize");
					jfr += ",maxSize="+value;
					
					value = (long) data.get("duration");
					jfr += ",duration="+value;
					
					recordingName = (String) data.get("destinationFile");
					jfr += ",destinationFile="+recordingName;
					
					if ((boolean) data.get("destinationCompressed") == true) {
						jfr += ",destinationCompressed=true";
					} else {
						jfr += ",destinationCompressed=false";
					}
					
					if ((boolean) data.get("toDisk") == true) {
						jfr += ",toDisk=true";
					} else {
						jfr += ",toDisk=false";
					}
					
				  jfrList += jfr + "\n";
	    	}
	    	
	    } catch (AttributeNotFoundException e) {
	    	e.printStackTrace();
	    	return "Failed";
	    }
	    
		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (MBeanException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (ReflectionException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
			return "Failed";
		}//catch
	    
      return jfrList;
	}
	
	/**
	 * Looks for the recording whose full ObjectName string equals recordingName, as shown at the
	 * start of each getJFRList line. A running recording is stopped, then also closed when close
	 * is true, giving "success". A stopped recording is closed only when close is true. Otherwise,
	 * and when no name matches, the result is lowercase "failed", while MBean errors give
	 * "Failed". close is unboxed, so it must not be null.
	 */
	@Override
	public String stopJFR(String recordingName, Boolean close) {
		String nameUuid;
		ObjectName objectName;
		CompositeDataSupport recording;
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		ObjectName jfrOname = null;
		String result = "failed";

		if (!(jvmType.equals("Sun") || jvmType.equals("JRockit"))) {
			return "Failed";
		}

		try {

			// Same HotSpot checks as getJFRList: unlock when possible, then require both MBeans to
			// be present without creating them.
			if (!jvmType.equals("JRockit")) {
				ObjectName dcOname = new ObjectName("com.sun.management:type=DiagnosticCommand");
				if (true == mbs.isRegistered(dcOname)) {
					Object[] args = null;
					String[] signature = {};
					// no password to unlock commercial feature.
					mbs.invoke(createObjectName("com.sun.management:type=DiagnosticCommand"), "vmUnlockCommercialFeatures", args, signature);
				}

				ObjectName mcOname = new ObjectName("com.sun.management:type=MissionControl");
				if (false == mbs.isRegistered(mcOname)) {
					return "Failed";
				}

				jfrOname = createObjectName("com.oracle.jrockit:type=FlightRecorder");
				if (false == mbs.isRegistered(jfrOname)) {
					return "Failed";
				}

			}

			try {
				// Go over all of the registered recordings from the
				// FlightRecorder MBean
				List recordings = (List) mbs.getAttribute(createObjectName(JFRMBEAN), "Recordings");

				for (int i = 0; i < recordings.size(); i++) {
					recording = (CompositeDataSupport) recordings.get(i);
					objectName = (ObjectName) recording.get("objectName");
					nameUuid = objectName.toString();

					// Returns at the first match, so the rest of the list is not visited.
					if (nameUuid.equals(recordingName)) {
						if ((boolean) recording.get("running") == true) {
							mbs.invoke(objectName, "stop", new Object[] {}, new String[] {});
							// Stop comes before close, so a running recording has ended before its
							// MBean is closed.
							if (close == true) {
								mbs.invoke(objectName, "close", new Object[] {}, new String[] {});
							}
							result = "success";
						} else {
							if (close == true) {
								mbs.invoke(objectName, "close", new Object[] {}, new String[] {});
								result = "success";
							}
						}
						return result;
					}
				}

			} catch (AttributeNotFoundException e) {
				e.printStackTrace();
				return "Failed";
			}

		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (MBeanException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (ReflectionException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
			return "Failed";
		} // catch

		return result;

	}

	/**
	 * Starts a recording named recordingName. duration and maxAge are in milliseconds and maxSize
	 * in bytes. A duration above zero takes precedence and the other two limits are then ignored;
	 * values of zero or less are not applied. Returns "Success" once the start call returns, and
	 * "Failed" on an unsupported VM or any MBean error in the outer catch list.
	 */
	@Override
	public String startJFR(String recordingName,String config,long duration,long maxAge,long maxSize) {
		ObjectName jfrOname = null;
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String result = "Success";

		if (! (jvmType.equals("Sun") || jvmType.equals("JRockit"))) {
			return "Failed";
		}

		try {

			if (! jvmType.equals("JRockit")) {

				ObjectName dcOname = new ObjectName("com.sun.management:type=DiagnosticCommand");
				if (true == mbs.isRegistered(dcOname)) {
					Object[] args = null;
					String[] signature = {};
					// no password to unlock commercial feature.
					mbs.invoke(createObjectName("com.sun.management:type=DiagnosticCommand"), 
							   "vmUnlockCommercialFeatures", 
							   args, 
							   signature); 
				}
				
				// On HotSpot, missing MissionControl and FlightRecorder MBeans are created and
				// told to registerMBeans, so later getJFRList and stopJFR calls find them.
				ObjectName mcOname = new ObjectName("com.sun.management:type=MissionControl");
				if (false == mbs.isRegistered(mcOname)) {
					try {
					mbs.createMBean("com.sun.management.MissionControl", 
							createObjectName("com.sun.management:type=MissionControl")); 
					} catch (ReflectionException e) {
						e.printStackTrace();
						return "Failed";
					}

					try {
					mbs.invoke(createObjectName("com.sun.management:type=MissionControl"), 
							"registerMBeans", 
							new Object[] {}, 
							new String[] {});
					} catch (ReflectionException e) {
						e.printStackTrace();
						return "Failed";
					}
				}				
				
				// Make sure the FlightRecorder MBean is registered as well.
				jfrOname = createObjectName("com.oracle.jrockit:type=FlightRecorder");
				if (false == mbs.isRegistered(jfrOname)) {
					mbs.createMBean("oracle.jrockit.jfr.FlightRecorder", 
							createObjectName("com.oracle.jrockit:type=FlightRecorder"));
					mbs.invoke(createObjectName("com.oracle.jrockit:type=FlightRecorder"), 
							   "registerMBeans",  
							   new Object[] {}, 
							   new String[] {});
				}
				
			}

			// When HotSpot has a DiagnosticCommand MBean, the recording is started through
			// jfrStart. Otherwise, including every JRockit call, the createRecording path in the
			// else branch is used.
			if (! jvmType.equals("JRockit")
					&& true == mbs.isRegistered(createObjectName("com.sun.management:type=DiagnosticCommand"))) {
				String durationOption = "";
				String maxAgeOption = "";
				String maxSizeOption = "";
				String settingsOption = "";

				// Units are converted by integer division: duration 90000 gives " duration=90s ",
				// maxAge 3600000 gives " maxage=3600s " and maxSize 1048576 gives " maxsize=1024k
				// ". A duration of 500 becomes 0s.
				if (duration > 0) {
					durationOption = " duration=" + duration/1000 + "s ";
				} else {
					if (maxAge > 0) {
						maxAgeOption = " maxage=" + maxAge/1000 + "s ";
					}
					if (maxSize > 0) {
						maxSizeOption = " maxsize=" + maxSize/1024 + "k ";
					}
				}
				
				// The settings option is added only for a non-null, non-empty config, which is
				// passed through unchanged.
				if (null != config) {
					if (config.length() > 0) {
						settingsOption = " settings=" + config;
					}
				}
				// jfrStart takes one String[] argument, so every option goes into a single string.
				// With name rec and duration 60000, that string is "compress=false
				// defaultrecording=false delay=0s dumponexit=false duration=60s  name=rec".
				String [] options = new String[1];
				options[0] = "compress=false"+ 
				             " defaultrecording=false delay=0s dumponexit=false" +
	    					 durationOption +
	    					 maxAgeOption +
	    					 maxSizeOption +
	    					 " name=" + recordingName +
	    					 settingsOption;
									
				mbs.invoke(createObjectName("com.sun.management:type=DiagnosticCommand"), 
						   "jfrStart", 
						   new Object[] {options}, 
						   new String[] {String[].class.getName()});

			} else {
				// recorderId refers to this recording during its life cycle.
				ObjectName recorderId = (ObjectName) mbs.invoke(createObjectName("com.oracle.jrockit:type=FlightRecorder"), 
						"createRecording", 
						new Object[] { recordingName }, 
						new String[] { String.class.getName() });

				// Apply the duration, or else the max size and max age.
				try {
					// On this path the values are set unconverted, in milliseconds and bytes.
					if (duration > 0) {
						mbs.setAttribute(recorderId, new Attribute("Duration", duration));
					} else {
						if (maxSize > 0) {
							mbs.setAttribute(recorderId, new Attribute("MaxSize", maxSize));
						}
						if (maxAge > 0) {
							mbs.setAttribute(recorderId, new Attribute("MaxAge", maxAge));
						}
					}
				} catch (AttributeNotFoundException e) {
		        e.printStackTrace();
	                } catch (InvalidAttributeValueException e) {
		        e.printStackTrace();
	                }
				
				// Attribute failures above are only printed, so the recording starts even if a
				// limit could not be set.
				mbs.invoke(recorderId, "start", new Object[] {}, new String[] {});
			}
		}catch (NotCompliantMBeanException e) {
			e.printStackTrace();
			return "Failed";

		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (MBeanException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (ReflectionException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
			return "Failed";
		} catch (InstanceAlreadyExistsException e1) {
			e1.printStackTrace();
			return "Failed";
		}
		
	    return result;
	}


	/**
	 * Copies recording data to destination and returns 0 on success, -1 on an MBean error, or -2
	 * on an unsupported VM. On HotSpot it first makes sure the MBeans exist, then creates and
	 * starts a recording named myRecording with a Duration of 10000 ms to serve as the source. On
	 * JRockit the source is DEFAULT_RECORDING. A non-empty recordingName that matches a
	 * recording's full ObjectName string replaces that source.
	 */
	public int dumpDefaultJfr(String destination,String recordingName) 
	{
		ObjectName jfrOname=null;
	    int result=0;
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		if (jvmType.equals("Sun")) {
			try {	
			    ObjectName mcOname = new ObjectName("com.sun.management:type=MissionControl");
				if (false == mbs.isRegistered(mcOname)) {
					try {
					mbs.createMBean("com.sun.management.MissionControl", 
							createObjectName("com.sun.management:type=MissionControl")); 
					} catch (ReflectionException e) {
						e.printStackTrace();
						return -1;
					}
					
					try {
					mbs.invoke(createObjectName("com.sun.management:type=MissionControl"), 
							"registerMBeans", 
							new Object[] {}, 
							new String[] {});
					} catch (ReflectionException e) {
						e.printStackTrace();
						return -1;
					}
				}				
								
				// Make sure the FlightRecorder MBean is registered as well.
				jfrOname = createObjectName("com.oracle.jrockit:type=FlightRecorder");
				if (false == mbs.isRegistered(jfrOname)) {
					mbs.createMBean("oracle.jrockit.jfr.FlightRecorder", 
							createObjectName("com.oracle.jrockit:type=FlightRecorder"));
					mbs.invoke(createObjectName("com.oracle.jrockit:type=FlightRecorder"), 
							   "registerMBeans",  
							   new Object[] {}, 
							   new String[] {});
				}
		        
		        // recorderId refers to this recording during its life cycle.
		    	ObjectName recorderId = (ObjectName) mbs.invoke(createObjectName("com.oracle.jrockit:type=FlightRecorder"), 
		    			                                       "createRecording", 
		    			                                       new Object[] { "myRecording" }, 
		    			                                       new String[] { String.class.getName() });
		    	// The new recording is the one to dump and close afterwards.
		    	jfrOname = recorderId;

		    	// A Duration that cannot be set is only printed; the recording is started anyway.
		    	try {
		    		mbs.setAttribute(recorderId, new Attribute("Duration", 10000L));
		    	} catch (AttributeNotFoundException e) {
		    		e.printStackTrace();
		        } catch (InvalidAttributeValueException e) {
		    		e.printStackTrace();
		        }

		    	mbs.invoke(recorderId, "start", new Object[] {}, new String[] {});
				
			} catch (NotCompliantMBeanException e) {
				e.printStackTrace();
				return -1;

			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
				return -1;
			} catch (MBeanException e1) {
				e1.printStackTrace();
				return -1;
			} catch (ReflectionException e1) {
				e1.printStackTrace();
				return -1;
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
				return -1;
			} catch (InstanceAlreadyExistsException e1) {
				e1.printStackTrace();
				return -1;
			}
			
		} else if (jvmType.equals("JRockit")) {
			try {
				jfrOname = new ObjectName(DEFAULT_RECORDING);
				
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			return -2;
		}
		
		ObjectName recordingObjectName = null;
		ObjectName objectName = null;
		CompositeDataSupport recording;
		
		// A null, empty or unmatched name leaves recordingObjectName null, and the fallback below
		// then uses jfrOname.
		if (recordingName != null) {
			if (recordingName.length() > 0) {
				try {
					List recordings = (List) mbs.getAttribute(createObjectName(JFRMBEAN), "Recordings");
					
					for (int i = 0; i < recordings.size(); i++) {
						recording = (CompositeDataSupport) recordings.get(i);
						objectName = (ObjectName) recording.get("objectName");
						if (objectName.toString().equals(recordingName)) {
							// Found the requested recording.
							recordingObjectName = objectName;
							break;
						}
						objectName = null;
					}
					
				} catch (AttributeNotFoundException e) {
					e.printStackTrace();
					return -1;
				} catch (MBeanException  e2) {
					e2.printStackTrace();
					return -1;	
				} catch (InstanceNotFoundException  e2) {
					e2.printStackTrace();
					return -1;
				} catch (ReflectionException e3) {
					e3.printStackTrace();
					return -1;
				}
			}
		}
		
		try {			
			
			if (recordingObjectName != null) {
				objectName = recordingObjectName;
			} else {
				objectName = jfrOname;
			}

			// Create a tmp recording and dump to file
			ObjectName recorderId = (ObjectName) mbs.invoke(objectName, 
					"cloneRecording", 
					new Object[] { "tmprecording", true }, 
					new String[] { String.class.getName(), "boolean" });
			// The clone, not the source, is copied to destination and then closed, whichever
			// source was chosen.
			mbs.invoke(recorderId, "copyTo", new Object[] {destination}, new String[] { String.class.getName() });
			mbs.invoke(recorderId, "close", null, new String[] {});
			
			// On HotSpot jfrOname is the myRecording started above, so it is closed after the
			// copy. A source found through recordingName is not closed.
			if ((jvmType.equals("Sun")) && (jfrOname != null)) {
				mbs.invoke(jfrOname, "close", null, new String[] {});
			}

		} catch (InstanceNotFoundException e) {
			// If an MBean involved in the clone, copy or close is missing, enableDefaultRecording
			// is called on the FlightRecorder MBean and the clone, copy and close are retried
			// against jfrOname, even when recordingName had matched.
			ObjectName jfr;
			try {
				jfr = new ObjectName(JFRMBEAN);
			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
				return -1;
			}
			
			try {
				mbs.invoke(jfr, "enableDefaultRecording", null, new String[] {});
				
				ObjectName recorderId = (ObjectName) mbs.invoke(jfrOname, 
						"cloneRecording", 
						new Object[] { "tmprecording", true }, 
						new String[] { String.class.getName(), "boolean" });
				mbs.invoke(recorderId, "copyTo", new Object[] {destination}, new String[] { String.class.getName() });
				mbs.invoke(recorderId, "close", null, new String[] {});
				
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
				return -1;
			} catch (ReflectionException e1) {
				e1.printStackTrace();
				return -1;
			} catch (MBeanException e1) {
				e1.printStackTrace();
				return -1;
			} 
			
			
		} catch (ReflectionException e4) {
			e4.printStackTrace();
			return -1;
		} catch (MBeanException e5) {
			e5.printStackTrace();
			return -1;
		}

		return result;
	
	}//dumpDefaultJFR
	/**
	 * Classifies the VM by substring of the runtime VM name: a name containing HotSpot gives
	 * "Sun", one containing JRockit gives "JRockit", and anything else gives "Unknown".
	 */
	private static String getJVMType() {
		String vm = ManagementFactory.getRuntimeMXBean().getVmName();

		if (vm.contains("HotSpot")) {
			return "Sun";
		} else if (vm.contains("JRockit")) {
			return "JRockit";
		}

		return "Unknown";
	}

}

/*
 * Attaches to the JVM's perf-data memory through the internal sun.misc.Perf and
 * sun.management.counter classes, all reached by reflection, and stores each Counter object in a
 * static map under its name. getCounter returns nothing until setUpCounters has run, and nothing
 * again after releaseCounters. A failure before the map is rebuilt leaves the previous map in
 * place. The string constants are counter names to pass to getCounter. IBM and OTHERS JVM types
 * skip setup.
 */
package zenteto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class will provide access to the JVM performance
 * counters read from the shared perf memory.
 * 
 * Prereq : Shared Memory is not turned off.
 * 
 * Reflection is used and exceptions are handled locally.
 */
public class PerfCountersApi
{
	
	//Counter names
	public static final String AGE_TABLE_SIZE = "sun.gc.generation.0.agetable.size";
	/**
	 * Unlike the other names, this one ends with a dot, so it is a prefix rather than a full
	 * counter name.
	 */
	public static final String AGE_TABLE_BYTES = "sun.gc.generation.0.agetable.bytes.";
	
	public static final String MAX_TENURING_THRESHOLD = "sun.gc.policy.maxTenuringThreshold";
	public static final String CURRENT_TENURING_THRESHOLD = "sun.gc.policy.tenuringThreshold";
	public static final String DESIRED_SURVIVOR_SIZE = "sun.gc.policy.desiredSurvivorSize";
	public static final String SURVIVED_SIZE = "sun.gc.policy.survived";
	
	public static final String PROMOTED_SIZE = "sun.gc.policy.promoSize";
	public static final String JROCKIT_PROMOTED_SIZE = "jrockit.gc.total.yc.promotedSize";
	
	
	public static final String ALLOC  		= "sun.gc.tlab.alloc";
	public static final String ALLOC_THREADS  		= "sun.gc.tlab.allocThreads";
	public static final String SLOW_ALLOC 	= "sun.gc.tlab.slowAlloc";
	public static final String MAX_SLOW_ALLOC = "sun.gc.tlab.maxSlowAlloc";
	public static final String FILLS 		= "sun.gc.tlab.fills";
	public static final String MAX_FILLS 	= "sun.gc.tlab.maxFills";
	public static final String SLOW_WASTE 	= "sun.gc.tlab.slowWaste";
	public static final String MAX_SLOW_WASTE = "sun.gc.tlab.maxSlowWaste";
	public static final String GC_WASTE 		= "sun.gc.tlab.gcWaste";
	public static final String MAX_GC_WASTE 	= "sun.gc.tlab.maxGcWaste";
	public static final String FAST_WASTE 		= "sun.gc.tlab.fastWaste";
	public static final String MAX_FAST_WASTE 	= "sun.gc.tlab.maxFastWaste";
	
	/**
	 * Groups ten of the TLAB names; FAST_WASTE and MAX_FAST_WASTE are left out of this array.
	 */
	public static final String[] TLAB_COUNTERS = new String[]{ALLOC,ALLOC_THREADS,SLOW_ALLOC,
									 MAX_SLOW_ALLOC,FILLS,	MAX_FILLS,
									 GC_WASTE,MAX_GC_WASTE,SLOW_WASTE,MAX_SLOW_WASTE};
	
	public static final String TOTAL_COMPILES = "sun.ci.totalCompiles";
	public static final String JROCKIT_TOTAL_COMPILES = "oracle.ci.jit.count";
	
	public static final String TOTAL_COMPILE_TIME = "java.ci.totalTime";
	public static final String JROCKIT_TOTAL_COMPILE_TIME = "oracle.ci.jit.timeTotal";

	public static final String TOTAL_CLASS_LOAD_TIME = "sun.cls.time";
	public static final String JROCKIT_TOTAL_CLASS_LOAD_TIME = "jrockit.cls.time";

	public static final String AVG_MAJORGC_PAUSE_TIME = "sun.gc.policy.avgMajorPauseTime";
	public static final String AVG_MINORGC_PAUSE_TIME = "sun.gc.policy.avgMinorPauseTime";
	
	public static final String GC_CAUSE = "sun.gc.lastCause";
	
	public static final String JAVA_COMMAND = "sun.rt.javaCommand";
	
	/**
	 * Logger
	 */
	private static AgentLogger log = AgentLogger.getInstance(PerfCountersApi.class);
	
	/**
	 * Starts as an empty map, so lookups before setup return null instead of throwing.
	 */
	private static Map<String,Object> counters = new HashMap<String,Object>(0); //The user will need to call setupCounters to get jvm info.
	public static void setUpCounters(){
		if((zenteto.JVMAttr.vendType != zenteto.JVMAttr.IBM_JVM) 
				&& (zenteto.JVMAttr.vendType != zenteto.JVMAttr.OTHERS_JVM) ){
			try
			{
				final Class<?> perfClass = Class.forName("sun.misc.Perf");
				// getPerf is static, so the target is null. Reflection treats the null type and
				// argument arrays as "no parameters" and "no arguments".
				final Object perf = perfClass.getMethod(
												"getPerf", nullType)
												.invoke(null, nullArguments);

				// Attaches in read mode "r" to the perf buffer chosen by id 0 and gets back a
				// ByteBuffer view of it.
				final ByteBuffer buffer = (ByteBuffer) perfClass.getMethod(
						"attach",
						new Class<?>[]{int.class,String.class})
						.invoke(perf,
									new Object[]{0,"r"});
				
				final Class<?> classPerfInstrumentation = Class.forName("sun.management.counter.perf.PerfInstrumentation");
				
				final Object perfInstrument = classPerfInstrumentation.getConstructor(ByteBuffer.class).newInstance(buffer);
				
				final Object list = classPerfInstrumentation.getMethod("getAllCounters", nullType).invoke(perfInstrument, nullArguments);
				
				final Class<?> classCounter = Class.forName("sun.management.counter.Counter");
				
				final Method getName = classCounter.getMethod("getName",nullType);
				final Method getValue = classCounter.getMethod("getValue",nullType);
				
				// The map is replaced only after every reflective lookup has succeeded. If the
				// loop then throws, the map is left partly filled.
				counters = new HashMap<String,Object>(10);
				
				
				String name = null;
				
				for(Object counter : (List<?>)list)
				{
					name = (String)getName.invoke(counter, nullArguments);
					
					// The returned value is discarded, but the call still runs, so a counter whose
					// getValue throws ends the loop.
					getValue.invoke(counter, nullArguments);
					
					// If two counters share a name, the later one overwrites the earlier one.
					counters.put(name, counter);
				}
				
			}catch(IllegalArgumentException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}catch(ClassNotFoundException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}catch(InstantiationException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}catch(IllegalAccessException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}catch(NoSuchMethodException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}catch(SecurityException e){
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			} catch (InvocationTargetException e) {
				log.finer(e.getMessage());
				log.info("Not able to load sun.management.counter.perf.PerfInstrumentation properly");
			}
		} else {
			log.info("Perf Counters are not supported for this JVM.");
		}
	}
	
	/**
	 * After this, lookups return null until setUpCounters runs again.
	 */
	public static void releaseCounters(){
		counters = new HashMap<String,Object>(0);
	}
	
	/**
	 * Returns the Counter object itself rather than its value, or null for an unknown name.
	 */
	public static Object getCounter(String counterName)
	{
		return counters.get(counterName);
	}
	
	
	
	/**
	 * Passing null here to reflective invoke means no arguments for zero-parameter methods.
	 */
	public static final Object [] nullArguments = null;
	
	public static final Class<?> [] nullType = null;
	
	
}

/*
 * Measures what a request costs its thread: CPU time, bytes allocated and elapsed time. The
 * two-argument constructor takes raw readings at request start. At stop, the three-argument
 * constructor takes that snapshot and stores the differences plus the request's ECID and RID. Only
 * a snapshot whose polled flag has been set yields a filled record.
 */
package zenteto.dms;

import zenteto.ThreadResourceUtilization;

import java.lang.management.ManagementFactory;

import oracle.dms.event.Event;

public class ThreadInfoForDMS {
    /**
     * -1 marks a value that was not measured. A start snapshot holds a raw nanoTime here; a stop
     * record holds elapsed nanoseconds.
     */
    private long duration=-1;
    private long cpuTime=-1;
	private long bytesAllocated=-1;
	private String threadId;
    private String ecid;
	private String rid;
	private boolean polled;
    public ThreadInfoForDMS(Event event, String threadId) {
        this.duration=System.nanoTime();
        this.cpuTime=ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        this.bytesAllocated=ThreadResourceUtilization.getThreadsMemoryUtilization(Long.valueOf(threadId));
    }

    public ThreadInfoForDMS(Event event, String threadId, ThreadInfoForDMS previousInfo) {
    	if (!previousInfo.isPolled()){
    		// An unpolled snapshot gives a record with every measure at -1 and polled false, which
    		// stopActionEvent discards.
    		return;
    	}
    	this.polled=true;
    	this.ecid=event.getExecutionContext().getECID();
        this.rid= event.getExecutionContext().getRIDasString();
    	// For example, 5,000,000 ns of CPU at start and 12,000,000 at stop store 7,000,000.
    	this.cpuTime=ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime()-previousInfo.getCpuTime();
        this.bytesAllocated=ThreadResourceUtilization.getThreadsMemoryUtilization(Long.valueOf(threadId))-previousInfo.getBytesAllocated();
        this.duration=System.nanoTime()-previousInfo.getDuration();
    }

	public long getCpuTime() {
		return cpuTime;
	}

	public long getBytesAllocated() {
		return bytesAllocated;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getEcid() {
		return ecid;
	}

	public long getDuration() {
		return duration;
	}

	public void setPolled(boolean polled) {
		this.polled = polled;
	}

	public boolean isPolled() {
		return polled;
	}

	public String getRid() {
		return rid;
	}
}

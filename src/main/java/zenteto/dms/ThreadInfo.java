/*
 * Holds what the destination knows about one request on one thread: the execution context's ECID
 * and RID, the start time, the request name and, on a sample of constructions, the first stack
 * frame outside the DMS and agent packages. It also keeps a stack of started phase events, which
 * update pushes on start and pops on stop. The tid, ECID, RID and request-name getters replace a
 * null or empty value with "^" and store it back.
 */
package zenteto.dms;

import java.util.EmptyStackException;
import java.util.Stack;

import oracle.dms.event.Event;
import oracle.dms.event.EventActionType;

public class ThreadInfo {
    private Stack activePhaseSensors=new Stack();
    private long requestStartTime;
    private String tid;
    private String requestName;
    private String creatorFrame=null;
    /**
     * A static counter shared by constructions on all threads; it drives the stack-frame sampling.
     */
    private static int nOneInTenCount=0;

    private String ECID=null;
	private String RID = null;

       private final String APP_IDENTIFIER_STR = "APP";

    public ThreadInfo(Event event, String threadId) {
        this.tid=threadId;
        this.ECID = event.getExecutionContext().getECID();
		this.RID = event.getExecutionContext().getRIDasString();
        if (EventActionType.START==event.getActionType()){
            requestStartTime=event.getTime();
        }
	
        // The counter is post-incremented. Constructions 1 to 11 see 0 to 10; the twelfth sees 11,
        // resets the counter and samples. So one construction in twelve captures a creator frame,
        // and the rest leave it null.
        if (nOneInTenCount++>10){
            nOneInTenCount=0;
            // A new Throwable captures the current stack without being thrown, and its frames are
            // scanned from the innermost outward.
            Throwable t=new Throwable();
            String traceStr="";
            StackTraceElement[] stackTrace = t.getStackTrace();
            for (StackTraceElement aStackTraceElement : stackTrace) {
                traceStr=aStackTraceElement.toString();
                if (traceStr.startsWith("zenteto.dms") || traceStr.startsWith("oracle.dms")){ //ignoring DMS and Agent code frame
                    continue;
                }else{
                    creatorFrame= traceStr;
                    break;
                }
            }
        }
    }

    public void update (Event event){
	    if (event.getActionType()==EventActionType.STOP){
	        // A STOP pops the latest START, so phases are matched last in, first out.
	        removePhaseEvent();
	    } else if (event.getActionType()==EventActionType.START){
	        addPhaseEvent(event);
	    }
    }

    public void addPhaseEvent(Event event){
	    activePhaseSensors.push(event);
    }
    public void removePhaseEvent(){
        try{
            activePhaseSensors.pop();
        }catch(EmptyStackException ese){
            /* a stop without a matching start is ignored */
        }
    }

    public Stack getActivePhaseSensors(){
	    return this.activePhaseSensors;
    }
    public String getTid() {
        tid =tid !=null && !tid.equals("")?tid:"^"; //"^" stands in for a missing value
   	return tid;
    }
    public String getUserID() {
	    return "";
    }

	public String getECID() {
		ECID = ECID != null && !ECID.equals("") ? ECID : "^";
		return ECID;
	}
    public String getRID() {
	   RID = RID != null && !RID.equals("") ? RID : "^";
	   return RID;
    }
    public long getRequestStartTime() {
    	return requestStartTime;
    }
    public String getRequestName() {
        requestName =requestName !=null && !requestName.equals("")?requestName:"^";
        return requestName;
    }
    public void setRequestName(String requestName) {
        this.requestName=requestName;
    }
    public String getCreator() {
        return creatorFrame;
    }
    @Override
    public String toString() {
    	// Uses the raw fields, so unlike the getters it prints null for missing ids.
    	return ECID+"/"+RID+"/"+this.tid+"/"+requestStartTime;
    }
}

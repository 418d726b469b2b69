/*
 * Checked exception that records the id of the thread that built it; toString shows only the
 * message, so one built from a cause alone shows the cause's own toString.
 */
package zenteto.wlsmbean;

public class WLSMBeanException extends Exception {

	private static final long serialVersionUID = 1L;
	private long threadID;

	public WLSMBeanException(Exception cause) {
		super(cause);
		setThreadID();	
	}

	public WLSMBeanException(String message) {
		super(message);
		setThreadID();	
	}

	public WLSMBeanException(String message, Throwable cause) {
		super(message, cause);
		setThreadID();	
	}

	public long getThreadID() {
		return this.threadID;
	}
	
	private void setThreadID() {
		Thread current = Thread.currentThread();
        this.threadID = current.getId();    
	}
	
	@Override
	public String toString() {
		return this.getMessage();
	}

}

/*
 * Contract for an application server adapter that reports HTTP and SSL ports and flags, host,
 * version, name and a data map.
 */
package zenteto.appserver;

import java.util.Map;

public interface Server {
	public int getHTTPPort();

	public boolean isHTTPEnabled();

	public int getSSLPort();

	public boolean isSSLEnabled();

	public String getHostName();

	public String getVersion();

	public String getServerName();

	public Map getServerData();
}

/*
 * Contract for JMS and JDBC metric maps, keyed by instance then attribute, plus the MBean
 * type-to-attributes lists behind them.
 */
package zenteto.wlsmbean;

import java.util.Map;

public interface WLSMBeanDataCollection {
	
	  public Map<String, Map<String, String>> getJMSData();
	  public Map<String, Map<String, String>> getJDBCData();

	  public Map<String, String[]> getMapJDBCMbeanAttrs();
	  public Map<String, String[]> getMapJMSMbeanAttrs();
}

/*
 * Wraps the static AsyncClient calls: it sends byte payloads and files to the manager, receives
 * replies, and logs payloads according to the log level. init() must run first, because it sets up
 * AsyncClient with Args.mgrHost and Args.mgrPort. It picks the secure channel when
 * Args.secureCommn or Args.paasMode is set.
 */
package zenteto;

import java.io.FileInputStream;
import java.util.logging.Level;

public class Communicator{

	private static AgentLogger log = AgentLogger.getInstance(Communicator.class);
	
	public void sendData (byte[] data) {
		if (log.isLoggable(Level.FINER))
		{
			// FINER logs the whole payload. FINE logs at most the first 64 bytes.
			log.finer("ID: "+AsyncClient.getID()+" DataToMgr(len=" + data.length+"): " +  new String(data));
		}
		else if (log.isLoggable(Level.FINE))
		{
			int dataprint = (data.length > 64) ? 64 : data.length;
			log.fine("ID: " + AsyncClient.getID() +" DataToMgr: " + new String(data, 0, dataprint) + "...");
		}
		AsyncClient.sendDataBuffer(data, null, true);

	}
	
	public void sendFileData (FileInputStream FileToManager, String filename) {
		if (log.isLoggable(Level.FINER))
		{
			log.finer("sendFileData ID: "+AsyncClient.getID());
		}
		AsyncClient.sendFileDataBuffer(FileToManager, null, true, filename);

	}
	
	public String recvData() {
		String data = null;
		// A null result is passed back as null; Controller treats null or empty as a lost
		// connection.
		byte[] datain = AsyncClient.receiveDataBuffer();
		if (datain != null) {
			// Decoded with the platform default charset.
			data = new String(datain);
			
			if (log.isLoggable(Level.FINER))
			{
				log.finer("ID: "+ AsyncClient.getID()+" DataFromMgr(len="+ data.length() +"):"+ data);
			}
			else if (log.isLoggable(Level.FINE))
			{
				// Here the cap counts characters of the decoded string, not bytes as in sendData.
				int dataprint = (data.length() > 64) ? 64 : data.length();
				log.fine("ID: "+ AsyncClient.getID()+" DataFromMgr: " + data.substring(0, dataprint) + "...");
			}
		}
		else
		{
			if (log.isLoggable(Level.FINER))
			{
				log.finer("ID: "+ AsyncClient.getID()+" DataFromMgr is null");
			}
		}
		
		return data;
	}
	
	public static Communicator init () {
		
		Communicator obj = new Communicator();
		
	// The port is passed as a string, built by concatenation.
	AsyncClient.initAsyncClient(Args.mgrHost, (Args.mgrPort )+"", Args.secureCommn  || Args.paasMode  );
	
		log.fine("Commn init"+" - "+ Args.mgrHost +":"+(Args.mgrPort));
		return obj;
	}
	
	public void resetID() {
		AsyncClient.resetAgentID();
	}
}

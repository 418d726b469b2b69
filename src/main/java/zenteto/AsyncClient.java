/*
 * Sends the agent's data to the engine's communication servlet as HTTP or HTTPS requests built by
 * ClientHttpRequest, and reads back the reply. The URL, the agent id, the last request and the
 * last reply stream are static, so initAsyncClient or setURL must run before a send, and
 * receiveDataBuffer and getHeaderInfo act on what the most recent send left. Each send clears
 * Controller.connectState and sets it again only on success, and records failures in
 * JVMDiagnosticsMetrics. Timeouts and other exceptions are retried, while an IOException ends the
 * send after checking whether the manager host and port can be reached.
 */
package zenteto;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import oracle.sysman.e2e.model.ad4j.remote.MultipartUtility;

public class AsyncClient implements SimpleDataTransport
{
    private static final int BUFFER_SIZE = 2048;
    private static final String HTTP_PROTO = "http://";
    private static final String HTTPS_PROTO = "https://";
    private static final int DEFAULT_RETRY_DELAY = 5000;
    private static final int DEFAULT_RETRY_COUNT = 1;
	private static final String CLASSNAME="AsyncClient:";

	/* 
	 * Context path of the engine's communication servlet.
	 */
    private static final String URL_CONTEXT = "/jamservlet/comm?a=b";  

    private static byte[] _xfer_buffer = null;
    private static URL _url;
    /**
     * Reply stream of the last successful send; a failed send leaves the previous one in place.
     */
    private static InputStream _responseInputStream;
    /**
     * Stays "NOT-SET" until resetAgentID assigns a UUID, and returns to it when reading a reply
     * fails; sent as FROM-AGENT-ID when no target agent is given.
     */
    private static String _id = "NOT-SET";
    /**
     * Last request built by a send, read by getHeaderInfo; null before the first send and again
     * after destoryAsyncClient.
     */
    private static ClientHttpRequest _request =null; 


    private static AgentLogger log = AgentLogger.getInstance(AsyncClient.class);

    /**
     * Creates the client and sets the engine URL.
     * */
    public AsyncClient(String host,String port,boolean https)
    {
        initBuffer();
        AsyncClient.setURL(host,port,https);
	
    }

    /**
     * Does not set the URL: the one set earlier by setURL or initAsyncClient is used, and a send
     * before either finds _url null.
     */
    public AsyncClient(String host,String port)
    {
        initBuffer();
    }

    public static void initAsyncClient(String host,String port,boolean https)
    {
        initBuffer();
        AsyncClient.setURL(host,port,https);
    }   
    
    /**
     * A method to initdata buffer
     * */
    private static void initBuffer()
    {
        /* 
         * Creates the 2K Buffer and fill all with some stupid char
         */
        _xfer_buffer = new byte[BUFFER_SIZE];      
        for(int i=0; i<BUFFER_SIZE; i++) 
        { 
            Arrays.fill(_xfer_buffer, (byte)66);
        } 
    }
    
    public static void setURL(String host,String port,boolean https)
    {
        String urlString;

        if(https)
        {
            urlString = new String(HTTPS_PROTO +host+":"+port+URL_CONTEXT);
        }
        else
        {
            urlString = new String(HTTP_PROTO +host+":"+port+URL_CONTEXT);
        }


        try 
        {
            log.fine("JVMD Engine url to use for communication: "+urlString);
            _url = new URL(urlString);
        } 
        catch (MalformedURLException e) 
        {
                e.printStackTrace();
        }

    }

    /*
    * sendFileDataBuffer
    *
    * (InputStream) data stream to send to server
    * (String) id of agent that we want to send the data to (null for normal all agents)
    *
    * Example: curl -i -F 'DATA=value' http://203.0.113.26:2080/jamservlet/comm?a=b
    */
    public static void sendFileDataBuffer(InputStream fileInputStream, String agentID, boolean digest, String fileName)
    {
        int retryCount=0;

        // retryCount starts at 1 and the loop runs while it is 0 or more, so a file gets at most
        // two attempts.
        int maxRetryAttempts=1;
        if(maxRetryAttempts>0)
            retryCount=maxRetryAttempts;
        // Marked at its start, so that a retry sends the whole file again
        fileInputStream = new BufferedInputStream(fileInputStream);
        // With a read limit of Integer.MAX_VALUE the buffered stream keeps every byte read so far
        // in memory, so the mark stays valid however large the file is.
        fileInputStream.mark(Integer.MAX_VALUE);
        while(retryCount>=0)
        {
            retryCount--;
            Controller.connectState=false;
            try
            {
                    ClientHttpRequest request = null;       
                    OutputStream oos=null;

                    // On the first attempt nothing has been read yet, so reset returns to the same
                    // position.
                    fileInputStream.reset();
                    // Kept, as in sendDataBuffer, for getHeaderInfo
                    _request = request = createRequest(agentID);
                    request.setHeader("jfrFileName",fileName);
                    request.connect();
                    int bytesRead=-1;
                    if(Args.secureCommn || Args.paasMode)
                    {
                        oos=request.getOsHttps();
                    }
                    else
                    {
                        oos=request.getOs();
                    }
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Copies the file in 2048-byte chunks until read returns -1.
                    while ((bytesRead=fileInputStream.read(
                            buffer, 0, buffer.length)) >=0)
                    {
                        oos.write(buffer,0,bytesRead);
                    }
                    oos.flush();
                    _responseInputStream = request.post(false);
                    retryCount=-1;
                    Controller.connectState=true;
                    JVMDiagnosticsMetrics.setlastCommunicationSuccessTime();
            }
            catch (SocketTimeoutException ste){
                    // Catch SocketTimeout exception and keep retrying
                    log.info("sendFileDataBuffer: Timeout Exception. "+ste.getMessage());
                    // SocketTimeoutException extends IOException, so it must be caught first; a
                    // timeout leaves retryCount as it is, so the loop tries again while attempts
                    // remain.
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendFileDataBuffer: Timeout Exception. "+ste.getMessage());
                    log.fine("Problem encountered during sendDataBuffer. See details below...",ste);
            }
            catch(IOException ioe)
            {
                log.info("sendFileDataBuffer: Fatal transport error. "+ioe.getMessage());
                JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());

                JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendFileDataBuffer: Fatal transport error. "+ioe.getMessage());
                log.fine("Problem encountered during sendDataBuffer. See details below...",ioe);
                // These checks only diagnose the failure; what they find goes to the log and the
                // metrics.
                doMgrHostPortChecks();
                // No retry after a transport error
                retryCount=-1;
            }
            catch(Exception e)
            {
                 // Any other exception also leaves retryCount unchanged and is retried like a
                 // timeout.
                 log.info("sendFileDataBuffer: Unregonized exception. "+e.getMessage()+", "+e.toString());
                 JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
                 JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendFileDataBuffer: Unregonized exception. "+e.getMessage()+", "+e.toString());
                 log.fine("Problem encountered during sendDataBuffer. See details below...",e);
            }
        }
    }


    public static void sendDataBuffer(byte[] data, String agentID, boolean digest) 
    {
        // DEFAULT_RETRY_COUNT of 1 gives two attempts.
        sendDataBuffer(data, agentID,digest, DEFAULT_RETRY_COUNT, DEFAULT_RETRY_DELAY);
    }

    /*
    * sendDataBuffer
    *
    * (byte[]) data stream to send to server
    * (String) id of agent that we want to send the data to (null for normal all agents)
    *
    * Example: curl -i -F 'DATA=value' http://203.0.113.26:2080/jamservlet/comm?a=b
    */
    public static void sendDataBuffer(byte[] data, String agentID, boolean digest,int retryCount,int retryDelay) 
    {
        // During shutdown the calling thread's interrupt flag is set, and the send still goes
        // ahead.
        if(Globals.shutdown)
          Thread.currentThread().interrupt();
        // Zero or less is raised to 1, and the loop runs while the count is 0 or more, so
        // retryCount n gives n + 1 attempts, never fewer than two.
        if(retryCount<=0)
          retryCount=1;
        while(retryCount>=0)
        {
          retryCount--;
          Controller.connectState=false;
          try
          {
              // digest selects a form whose data part is checked by a SHA checksum part; otherwise
              // the data goes as a single part.
              if (digest)
                  _request = prepareRequestWithDigest(data,agentID);
              else
                  _request = prepareRequestSimple(data,agentID);
              // The request is kept so that getHeaderInfo reads headers from the last request sent.
              _responseInputStream = _request.post();
              retryCount=-1;
              Controller.connectState=true;
              JVMDiagnosticsMetrics.setlastCommunicationSuccessTime();
          }
          catch (SocketTimeoutException ste){
              // Catch SocketTimeout exception and keep retrying
              log.info("sendDataBuffer: Timeout Exception. "+ste.getMessage());
              // As in sendFileDataBuffer, timeouts are caught before the IOException they extend
              // and are retried; transport errors are not.
              JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
              JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendDataBuffer: Timeout Exception. "+ste.getMessage());
              log.fine("Problem encountered during sendDataBuffer. See details below...",ste);
          }
          catch(IOException ioe)
          {
              log.info("sendDataBuffer: Fatal transport error. "+ioe.getMessage());
              JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());

              JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendDataBuffer: Fatal transport error. "+ioe.getMessage());
              log.fine("Problem encountered during sendDataBuffer. See details below...",ioe);
              doMgrHostPortChecks();
              // No retry after a transport error
              retryCount=-1;
          }
          catch(Exception e)
          {
              log.info("sendDataBuffer: Unregonized exception. "+e.getMessage()+", "+e.toString());
              JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
              JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("sendDataBuffer: Unregonized exception. "+e.getMessage()+", "+e.toString());
              log.fine("Problem encountered during sendDataBuffer. See details below...",e);
          }
        }
    }

    /**
     * A method to create a request
     * @param agentID
     * @return
     * @throws Exception
     */
    private static ClientHttpRequest createRequest(String agentID) throws Exception
    {
        // A given target agent id goes in TO-AGENT-ID, otherwise this agent's own id goes in
        // FROM-AGENT-ID, so a request carries one of the two, never both.
        ClientHttpRequest request=null;
        request = new ClientHttpRequest(_url);

        if(agentID != null )
          request.setHeader("TO-AGENT-ID", agentID);
        else
          request.setHeader("FROM-AGENT-ID", _id);

        request.setHeader("X-EM-MODULE", "JVMD-Agent");
        // The target id is AgentAttr.vips with every angle bracket removed, then "|" and the JVM
        // id: vips "<a><b>" gives "ab|" followed by jvmID.
        request.setHeader("X-EM-TARGETID", AgentAttr.vips.replaceAll("<","").replaceAll(">","")+"|"+AgentAttr.jvmID);
        request.setHeader("X-EM-WHITELISTID",Args.getWhitelistId());

        // Added only when PaaS mode is on, so its value is always "true".
        if(Args.paasMode)
            request.setHeader("PAAS_MODE",String.valueOf(Args.paasMode));
        return request;
    }
    /**
     * This method prepares a request with a digest for a multi-part form
     *
     * @param data
     * @param agentID
     * @return
     * @throws Exception
     */
    private static ClientHttpRequest prepareRequestWithDigest(byte[] data,String agentID) throws Exception {
    	
        ClientHttpRequest request=null;
        MessageDigest digest=null;

        request=createRequest(agentID);      
        // "SHA" is the standard alias for SHA-1. The digest is handed to setParameter along with
        // the data and read only afterwards for the checksum part.
        digest = MessageDigest.getInstance("SHA");
        request.setParameter("DATA-PART", data,digest);
        // The part is named "AsyncClient: CHECKSUM-PART" and holds the digest as hex.
        request.setParameter(CLASSNAME+" CHECKSUM-PART", MultipartUtility.getHex(digest.digest()));
        return request;

    }

    /**
     * This method prepares a simple http request without the digest.
     *
     * @param data
     * @param agentID
     * @return
     * @throws Exception
     */
    private static ClientHttpRequest prepareRequestSimple(byte[] data,String agentID) throws Exception {
        ClientHttpRequest request=null;
        request=createRequest(agentID);
        request.setParameter("SINGLE-PART", data);
        return request;

    }


     /**
     * @return  Response from the Server conevrted into a data buffer
     */
    public static byte[] receiveDataBuffer()
    {
        byte[]      bRet = null;
        try
            {
                // Without a reply stream from a successful send, null is returned.
                if(_responseInputStream != null)
                {       // read response
                    // The reply is decoded with the platform default charset and encoded back with
                    // it by getBytes below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(_responseInputStream));
                    String line;

                    StringBuffer sb=new StringBuffer();
                    // readLine drops each line ending and '\n' is appended, so CRLF endings become
                    // '\n' and a non-empty reply always ends with one.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line+'\n');
                    }
                    String responseString=sb.toString();

                    bRet = responseString.getBytes();

                    // A FROM-AGENT-ID that differs from this agent's id is logged with the whole
                    // reply and still counted as a successful communication.
                    String headerValue= getHeaderInfo("FROM-AGENT-ID");
                    if(headerValue != null)
                    {
                        if(!headerValue.equals(_id))
                        {
                            log.info("Received manager response for agent id "+headerValue+
                                     " when my id is "+_id+". Mgr response: "+responseString);
                            JVMDiagnosticsMetrics.setlastCommunicationSuccessTime();
                        }
                    }
                }
            }
            catch (SocketTimeoutException ste)
            {
                    log.info("receiveDataBuffer: Timeout Exception. "+ste.getMessage());
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("receiveDataBuffer: Timeout Exception. "+ste.getMessage());
                    // A failed read resets the agent id to "NOT-SET" and marks the connection
                    // down; null is returned.
                    _id = "NOT-SET";
                    Controller.connectState=false;
            }
            catch(IOException ioe)
            {
                    log.info("receiveDataBuffer: Fatal transport error. "+ioe.getMessage());
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
                    JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("receiveDataBuffer: Fatal transport error. "+ioe.getMessage());
                    ioe.printStackTrace();
                    _id = "NOT-SET";
                    Controller.connectState=false;
            }
        return(bRet);
    }


    /**
     * @return  Agent ID for this AgentClient 
     */
    public static String getID()
    {
            return(_id);
    }

     /**
     * Drops the current request and releases the logger.
     *
     */
    public static void destoryAsyncClient(){
        // After this, getHeaderInfo needs a new send first, because it reads _request.
        _request =null;
        // releaseLogger only sets the shared AgentLogger.logLevel to -1.
        if(log != null)
        	 log.releaseLogger();       
        
   }  
   

    /*
     * Assigns a new random agent id.
     */
    public static void resetAgentID()
    {
            _id = UUID.randomUUID().toString();
        log.info("Setting agentID to "+_id);
    }

    /**
     * Gets the header info of the header passed in
     * @param str
     * @return
     */
    public static String getHeaderInfo(String str)
    {
      // Reads from the request kept by the last send; before any send, or after
      // destoryAsyncClient, _request is null and this throws NullPointerException.
      return(_request.getHeader(str));
    }
    
    private static void doMgrHostPortChecks() 
    {
        try
        {
            // The host check runs first; if it throws, the port is not tried, and the failure's
            // message is logged at SEVERE.
            testHostAccessibility(Args.mgrHost ,Args.mgrPort);
            testPortAccessibility(Args.mgrHost, Args.mgrPort);
        }
        catch(Exception e)
        {
          log.severe(e.getMessage());
        }
    }

    /**
     * It will check the accessability of the given port on the host.
     *
     * @param host the host which needs to be verified
     * @param port the port which needs to be verified
     *
     * @throws IOException it is thrown if port is not open for access.
     */
    private static void testPortAccessibility(String host, int port) throws IOException {
        log.info("Testing port : "+port);
        Socket socket = null;
        try
        {
            // Opening a plain TCP connection is the whole test; the socket is closed straight
            // after.
            socket = new Socket(host, port);
        }
        catch (IOException e)
        {
            JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
            JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("Failed to connect on port : '"+port+"' on Host : '"+host+"'. Please make sure that Engine is Up and listening on port : '"+port +"' and it is not behind the firewall.");
            // The caught exception is replaced by one with a readable message, which
            // doMgrHostPortChecks logs.
            throw new IOException (
                      "Failed to connect on port : '"+port+"' on Host : '"+host+
                      "'. Please make sure that Engine is Up and listening on port : '"+ port+
                                 "' and it is not behind the firewall.");
        }
        log.finer(" port : '"+port+"' is rechable.");
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                //ignore the error.
            }
        }
    }

    /**
     * It checks if the host passed in as parameter is accessible from the
     * current host or not.
     *
     * @param host
     * @param port
     * @throws UnknownHostException
     */
    private static void testHostAccessibility(String host, int port) throws UnknownHostException {
        log.info("Checking accessibility for host : "+host);
        InetAddress addr = null;
        try {
            // Fails when the name cannot be resolved to any address.
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
            JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("Error :  Agent host cannot resolve manager hostname : '"+
                                        host + "'. Please check if host/ip is accessible and it is not behind any proxy server.");
            throw new UnknownHostException("Error :  Agent host cannot resolve manager hostname : '"+
                                        host + "'. Please check if host/ip is accessible and it is not behind any proxy server.");
        }
        // getCanonicalHostName returns the bare address text when no host name can be found for
        // the address, so a host with no reverse lookup entry, such as an IP address with no name
        // behind it, is also treated as unresolvable.
        if(addr.getCanonicalHostName().equals(addr.getHostAddress()))
        {
            JVMDiagnosticsMetrics.setlastCommunicationExceptionTime(new Date());
            JVMDiagnosticsMetrics.setlastCommunicationExceptionMessage("Error :  Agent host cannot resolve manager hostname : '"+
                                        host + "'. Please check if host/ip is accessible and it is not behind any proxy server.");
            throw new UnknownHostException("Error :  Agent host cannot resolve manager hostname : '"+
                                        host + "'. Please check if host/ip is accessible and it is not behind any proxy server.");
        }
        log.info("Host : '"+host+"' is reachable. Now trying to connect to engine port '"+port+"'");
    }

}

/*
 * Builds a multipart/form-data body and posts it over one of two transports, chosen on every call
 * by Args.secureCommn or Args.paasMode. On the plain path the body streams into an
 * HttpURLConnection output stream, which connect() opens lazily. On the secure path the body
 * collects in an in-memory buffer and a header map, and post() sends both through a shared
 * HTTPClient connection. Callers construct with a URL, add parts with setParameter, then call
 * post() to get the response stream. The transport flags must stay fixed from construction to
 * post, since each branch uses fields that only the matching constructor branch sets.
 */
package zenteto;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ClientHttpRequest {
	
	/**
	 * Only sizes the shared copy buffer gbuf; it does not cap the request length.
	 */
	private static final int MAX_REQUEST_SIZE = 500000;
	/**
	 * Each part starts with "--" plus "-----boundary", matching the boundary declared in
	 * Content-Type; post() closes with that delimiter followed by "--".
	 */
	private static final String BOUNDARY = "--";
	private static final String HTTPS_PROTO = "https";
	
	/**
	 * Static, like connectionHTTPs, so every instance shares one secure factory and connection,
	 * built by the first constructor that needs them.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	private HttpURLConnection connectionHTTP;
	private OutputStream os = null;
	private URL	url = null;

	private static HTTPConnection connectionHTTPs;
	private HashMap<String, String> headersHttps= new HashMap<String, String> ();
	private ByteArrayOutputStream osHttps = new ByteArrayOutputStream();
	
	private static AgentLogger log = AgentLogger.getInstance(AsyncClient.class);
  
    /**
     * On the secure path this stops the static connection that all instances share.
     */
    public  void agentDisconnect() {
    
    	if (useHttpsConnection())
    	{
    		connectionHTTPs.stop();
    	}
    	else
    	{
    		connectionHTTP.disconnect();
    	}	
    }
    
    public OutputStream getOs() {
    	return os;
    }
    
    public ByteArrayOutputStream getOsHttps(){    
    	return osHttps;    
    }
    
    /**
     * Read on every call, so the current flags decide the path for each operation.
     */
    private static boolean useHttpsConnection(){
    	return(Args.secureCommn || Args.paasMode);
    }

    //----- Methods for writing to the URLConnection OutputStream
    protected void connect() throws IOException {
            // The secure path has nothing to open. On the plain path the stream is fetched once
            // and reused; fetching it connects, so setHeader must come before the first write.
            if (useHttpsConnection() )
            {  
                return;
            }
            
        if (this.os == null)
        {
        	this.os = connectionHTTP.getOutputStream();
        }
    }

    protected void write(char c) throws IOException {
            connect();
            if (useHttpsConnection())
            { 
                osHttps.write(c);
            }
            else
            {
                this.os.write(c);
            }
    }

    protected void write(String s) throws IOException {
            connect();
            if (useHttpsConnection())
            {
               // getBytes uses the platform default charset.
               osHttps.write(s.getBytes());
            }
            else
            {
               this.os.write(s.getBytes());
            }
    }

    /**
     * Multipart framing needs CRLF line endings, not a bare newline.
     */
    protected void newline() throws IOException {
            connect();
            write("\r\n");
    }

    protected void writeln(String s) throws IOException {
            connect();
            write(s);
            newline();
    }

    private void boundary() throws IOException {
            write(BOUNDARY);
            write("-----boundary");
    }

    private void setConnectionProperties() throws Exception {
            if (useHttpsConnection())
            {                  
                    try
                   {
                        // keepAliveTimeout is in seconds and is turned into milliseconds: 30 gives
                        // 30000.
                        connectionHTTPs.setTimeout((Args.keepAliveTimeout * 1000));
                        connectionHTTPs.setAllowUserInteraction(false);
                        HTTPClient.CookieModule.setCookiePolicyHandler(null);
                    }
                    catch (Exception e)
                    {
                        throw e;
                    }
                    // On the secure path Content-Type is held in the header map and only sent in
                    // post().
                    headersHttps.put("Content-Type", "multipart/form-data; boundary=-----boundary"); 
           }
            else
            {	  	
                    this.connectionHTTP.setDoOutput(true);
                    this.connectionHTTP.setConnectTimeout(Args.keepAliveTimeout * 1000);

                    //set read time out also with same time-out value
                    this.connectionHTTP.setReadTimeout(Args.keepAliveTimeout * 1000);
                    this.connectionHTTP.setRequestProperty ("Content-Type", "multipart/form-data; boundary=-----boundary");              
             }
    }

    public ClientHttpRequest(URL Url) throws Exception{
  
    this.url = Url;
    if (useHttpsConnection())
    { 
    		// Built only once: later instances reuse the first factory and connection, even when
    		// given a different URL.
    		if (sslSocketFactory == null )
    		{
    			sslSocketFactory = SSLProtocolsHelper.createSSLSocketFactory(url, Args.paasMode);
    		}   
    		if (connectionHTTPs == null )
    		{
    			connectionHTTPs = this.createHTTPSConnection( url,sslSocketFactory );
    		}
    }
    else
    {
    	this.connectionHTTP = (HttpURLConnection) url.openConnection();
    }
    // Must run after the connection exists, because it configures that connection.
    setConnectionProperties();
    }
	
    private HTTPConnection createHTTPSConnection( URL urln, SSLSocketFactory factory) throws IOException
    {

        HTTPConnection conn = new HTTPConnection (urln);
        conn.setSSLSocketFactory( factory );
        conn.connect();

        return conn;
    }
    
    private boolean isSecureURL (URL url)
    {
        String proto = url.getProtocol();

        return (proto.compareToIgnoreCase (HTTPS_PROTO) == 0);
    }
    
    /**
     * Starts with CRLF so the part header begins on the line after the boundary.
     */
    private void writeName(String name) throws IOException {
            newline();
            write("Content-Disposition: form-data; name=\"");
            write(name);
            write('"');
    }
    
    public void setHeader(String name, String value) {
    	if(useHttpsConnection())
    	{
    		headersHttps.put(name, value);
    	}
    	else
    	{
    		connectionHTTP.setRequestProperty(name, value);
    	}
    }
    
    public String getHeader(String name) {
    
    	if (useHttpsConnection())
    	{
    		return headersHttps.get(name);
    	}
    	else
    	{
    		// On the plain path this reads a response header from the server, while the secure
    		// path returns the request header stored by setHeader.
    		return connectionHTTP.getHeaderField(name);
    	}
    
    }

    /**
     * Writes the boundary, a CRLF, the disposition line, a blank line, then the value and a CRLF.
     */
    public void setParameter(String name, String value) throws IOException {
            boundary();
            writeName(name);
            newline();
            newline();
            writeln(value);
    }
    /**
     * Shared by all instances; pipe() locks on it so concurrent copies cannot overwrite each
     * other's bytes.
     */
    static byte[] gbuf = new byte[MAX_REQUEST_SIZE];
    private static final String FILE_NAME = "; filename=\"";
    private static final String DATABUFFER = "databuffer";
    private static final String CONTENT_TYPE = "Content-Type: ";
    private static final String TYPE = "application/octet-stream";
    private void pipe(InputStream in) throws IOException {
    
            int nRead = 0;               
            synchronized (gbuf) {
                    // Copies until read returns -1, so the whole stream is consumed before the
                    // part is closed.
                    while ((nRead = in.read(gbuf, 0, gbuf.length)) >= 0) {	
                                      
                       if (useHttpsConnection())
                       {
                           osHttps.write(gbuf, 0, nRead);
                       }
                       else
                       {
                           os.write(gbuf, 0, nRead);
                       }
                        
                    }
            }
       
            // Only the plain stream is flushed; the secure buffer is sent whole by post().
            if (!useHttpsConnection())
            {
       		os.flush();
            }
    }

    /**
     * The filename is always "databuffer" and the type application/octet-stream, whatever the part
     * name.
     */
    public void setParameter(String name, InputStream is) throws IOException {
            boundary();
            writeName(name);
            write(FILE_NAME);
            write(DATABUFFER);
            write('"');
            newline();    
            write(CONTENT_TYPE);
            writeln(TYPE);
            newline();  
            this.pipe(is);
            newline();  
    }

    public void setParameter(String name, Object value) throws IOException {
            setParameter(name, value.toString());
    }

    /**
     * DigestInputStream feeds every byte that pipe() reads into the digester, so after return the
     * digester holds the hash of data.
     */
    public void setParameter(String name, byte[] data, MessageDigest digester) throws IOException {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DigestInputStream digestIs = new DigestInputStream(bais,digester);

            setParameter(name,digestIs);                 
            digestIs.close();
    }

    public InputStream post() throws Exception{
       return post(true);
    }
    public InputStream post(boolean closeBoundary) throws Exception{

      // When false, no closing delimiter is written and the body ends after the last part.
      if (closeBoundary)
      {
        boundary();
        writeln(BOUNDARY);
      }
    if (useHttpsConnection())
    {
    	 // Headers are copied in map iteration order into an array of exactly the map's size.
    	 NVPair headers[] = new NVPair[headersHttps.size()];
      
        int i=0;

      for(Map.Entry<String, String> m: headersHttps.entrySet())
      {

        headers[i++] = new NVPair(m.getKey(), m.getValue());
      }   


        HTTPResponse response = connectionHTTPs.Post(url.getFile(),osHttps.toByteArray(),headers);
        osHttps.close();
        // The buffer and headers are reset so a later post on this instance starts empty.
        osHttps = new ByteArrayOutputStream();
        headersHttps.clear();
      
        return(response.getInputStream());
    }
    else
    {
         // Closing the output stream ends the body; getInputStream then completes the request and
         // returns the response.
         os.close();
         return connectionHTTP.getInputStream();
    }
 
    }

}

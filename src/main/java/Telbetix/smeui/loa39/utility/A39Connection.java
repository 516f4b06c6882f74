/*
 * Client for a remote HTTP service reached at one base URL. connect posts credentials to the
 * authentication endpoint and keeps the connection code, hash key and provider time from the
 * reply's Oggetto element. executeFun, ping and disconnect then reuse those values to sign their
 * requests. connect must run first, because it creates the shared HttpClient and sets the base
 * URL; until then the other calls give an ERROR-prefixed message or false. Each call builds a new
 * PostMethod in the shared iPostMethod field and releases it in a finally block, so overlapping
 * calls on one instance would overwrite each other's request.
 */
package Telbetix.smeui.loa39.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.dom4j.Document;
import org.dom4j.Element;

public class A39Connection {
  
	private static final String PING =  "PING";
	  
	/**
	 * Marker at the very start of failure strings; callers test startsWith(ERROR) and strip
	 * ERROR.length() characters to get the message.
	 */
	public static final String ERROR = "ERROR";
  
	private static final String AUTH_SERVICE       = "AuthenticateService";
	private static final String A39_SERVICE        = "A39Service";
	private static final String DIS_SERVICE        = "DisconnectService";
	private static final String PING_SERVICE       = "XMLService";
  
	private HttpClient iHttpClient;
	private String     iBaseUrl;
	private PostMethod iPostMethod;

  
	/**
	 * The three session values below are set only by connect, from the reply attributes; a null
	 * iHashKey makes later requests go out unsigned.
	 */
	private String iCodiceConnessione = null;
	private String iHashKey           = null;
	private String iProviderTime      = null;
  
	public A39Connection() 
	{}
  
	/**
	* Authenticates against the remote service.
	* @return the connection code, or a message prefixed with ERROR on failure
	*/
	@SuppressWarnings("deprecation")
	public String connect(String  aAddress, 
                        int     aPort, 
                        String  aSystem, 
		                    String  aUser, 
		                    String  aPwd, 
		                    String  aEnv, 
		                    boolean aIsHttps) 
	{
	  String vResult = "";
	
		String vSecure = aIsHttps ? "s" : "";
	
		String vProtocol = "http" + vSecure;
	
		this.iBaseUrl = vProtocol + "://" + aAddress + ":" + aPort + "/";
	
		String vAuthenticationUrl = this.iBaseUrl + AUTH_SERVICE;
	
		// The client is created once and kept across later connect calls.
		if (iHttpClient == null) 
	  {
			this.iHttpClient = new HttpClient();
			iHttpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "ISO-8859-1");
		}

		this.iPostMethod = new PostMethod(vAuthenticationUrl);

	  // Form parameters are sent in UTF-8 for this request, overriding the client's ISO-8859-1
	  // default.
	  iPostMethod.getParams().setContentCharset("UTF-8");
	
		iPostMethod.addParameter("server", aSystem);
		iPostMethod.addParameter("usr", aUser);
		iPostMethod.addParameter("pwd", aPwd);
		iPostMethod.addParameter("env", aEnv);
	
		int statusCode = HttpStatus.SC_OK;
		try 
	  {
			statusCode = iHttpClient.executeMethod(iPostMethod);
			if (statusCode == HttpStatus.SC_OK) 
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(iPostMethod.getResponseBodyAsStream()));
      
				String vRequestResult = "";
				// Read the response body.
				String readLine;
				// InputStreamReader is given no charset, so the platform default decodes the body;
				// each line is rejoined with CRLF.
				while (((readLine = br.readLine()) != null)) 
				{
					vRequestResult += readLine + "\r\n";
				}
	        
				Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vRequestResult);
	        
				// If the reply does not parse or has no Oggetto, the session fields keep whatever
				// values they held before.
				if (vDoc != null && vDoc.getRootElement().element("Oggetto") != null) 
				{
					Element vOggetto = vDoc.getRootElement().element("Oggetto");
          iCodiceConnessione = vOggetto.attributeValue("Codice");
          iHashKey           = vOggetto.attributeValue("J8_HASH_KEY");
          iProviderTime      = vOggetto.attributeValue("ProviderTime");
				}
	        
				if (iCodiceConnessione != null) 
				{
					vResult = iCodiceConnessione;
				} 
				else 
				{
					// With no connection code the result is StringUtility.random(6) rather than an
					// ERROR message.
					vResult = StringUtility.random(6);
				}
			}
			else 
			{
				vResult = ERROR + "HTTP error invoking remote auth service. Status code: " + statusCode;
			}
		}
		catch (IOException e) 
		{
			vResult = ERROR + "I/O error invoking remote authentication service. Message: " + e.getMessage();
		}
		finally 
		{
			iPostMethod.releaseConnection();
		}
		return vResult;
	}
  
	/**
	 * @param a39Fun
	 * @param aParameters
	 * @return the response body, or a message prefixed with ERROR on failure
	 */
	public String executeFun(String a39Fun, Map<String, String> aParameters) 
	{
	  String vResult = "";
	
		// A null client means connect was never called.
		if (iHttpClient != null) 
		{
			String vA39RequestUrl = iBaseUrl + A39_SERVICE;
			
			iPostMethod = new PostMethod(vA39RequestUrl);
	
		  iPostMethod.getParams().setContentCharset("UTF-8");
		  
		  iPostMethod.addParameter("FUN", a39Fun);
		  
			if (this.iHashKey != null) 
			{
				// The signature covers code, function and time concatenated; for example, code
				// "C1", function "F" and time "T" hash "C1FT" with the key.
				String vHashForFunRequest = getSha1(iCodiceConnessione + a39Fun + this.iProviderTime,this.iHashKey);
	        
				iPostMethod.addParameter("codcon", this.iCodiceConnessione);
		    iPostMethod.addParameter("timestamp", this.iProviderTime);
		    iPostMethod.addParameter("hash", vHashForFunRequest);
			}
			else 
			{
        iPostMethod.addParameter("*AUTH", "null");
			}
	    	    
			// aParameters must be non-null. addParameter appends rather than replaces, so a key
			// such as "FUN" is sent a second time.
			Iterator<String> vParmIterator = aParameters.keySet().iterator();
			String vParmName = null;
			String vParmValue = null;
	    	    
			while (vParmIterator.hasNext())
			{
	      vParmName = vParmIterator.next();
	      vParmValue = aParameters.get(vParmName);
	      iPostMethod.addParameter(vParmName, vParmValue);
			}
	    
			try 
			{
		  	int statusCode = iHttpClient.executeMethod(iPostMethod);
		  	if (statusCode == HttpStatus.SC_OK) 
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(iPostMethod.getResponseBodyAsStream()));
					String readLine;
					while (((readLine = br.readLine()) != null)) 
					{
						// The whole body is returned with CRLF line ends; an empty body gives "".
						vResult += readLine + "\r\n";
					}
				}
		  	else 
		  	{
					vResult = ERROR + "HTTP error invoking remote A39 service. Code: " + statusCode;
		  	}
			} 
			catch (IOException e) 
			{
				vResult = ERROR + "I/O error invoking A39 remote service. " + "Message: " + e.getMessage();
			}
			finally {
				iPostMethod.releaseConnection();
			}
		} 
		else 
		{
			vResult = ERROR + "WebService invocation error. A39 service not connected.";
		}
	    
		return vResult;
	}
  
	public String disconnect() 
	{
	  String vResult = "";
	
		if (iHttpClient != null) 
		{
			// Without a hash key no request is sent and "" is returned.
			if (iHashKey != null) 
			{
			  String vDisconnectRequestUrl = this.iBaseUrl + DIS_SERVICE;
			
			iPostMethod = new PostMethod(vDisconnectRequestUrl);
	      iPostMethod.getParams().setContentCharset("UTF-8");
	      // Unlike executeFun, the disconnect signature leaves out a function name and hashes code
	      // plus time only.
	      String vHashForDisconnectRequest = getSha1(iCodiceConnessione + iProviderTime, iHashKey);
	        
	      iPostMethod.addParameter("codcon", iCodiceConnessione);
	      iPostMethod.addParameter("timestamp", iProviderTime);
	      iPostMethod.addParameter("hash", vHashForDisconnectRequest);
	        
	      try 
	      {
          int statusCode = iHttpClient.executeMethod(iPostMethod);
          if (statusCode == HttpStatus.SC_OK) 
          {
            BufferedReader br = new BufferedReader(new InputStreamReader(iPostMethod.getResponseBodyAsStream()));
            String readLine;
            while (((readLine = br.readLine()) != null)) 
            {
              vResult += readLine + "\r\n";
            }
          } 
          else 
          {
            vResult = ERROR + "HTTP error invoking remote disconnect service. Code: " + statusCode;
          }
        } 
	      catch (IOException e) 
	      {
          vResult = ERROR + "I/O error invoking remote disconnect service. Message: " + e.getMessage();
        }
	      finally 
	      {
          iPostMethod.releaseConnection();
	      }
			}
		} 
		else 
		{
			vResult = ERROR + "Disconnect invocation error. A39 service not connected.";
		}
	    
		return vResult;
	}
  
	public boolean ping() 
	{
		boolean vResult = false;
	  
	  if (iHttpClient != null) 
	  {
	  	// Ping goes to XMLService with FUN=PING, signed the same way as executeFun.
	  	String vA39RequestUrl = this.iBaseUrl + PING_SERVICE;
		      
	    iPostMethod = new PostMethod(vA39RequestUrl);
	    iPostMethod.getParams().setContentCharset("UTF-8");
	    iPostMethod.addParameter("FUN", PING);
		      
	    if (this.iHashKey != null) 
	    {
	      String vHashForFunRequest = getSha1(iCodiceConnessione + PING + this.iProviderTime,this.iHashKey);
			        
	      iPostMethod.addParameter("codcon", this.iCodiceConnessione);
	      iPostMethod.addParameter("timestamp", this.iProviderTime);
	      iPostMethod.addParameter("hash", vHashForFunRequest);
	    } 
	    else 
	    {
	      iPostMethod.addParameter("*AUTH", "null");
	    }
		      
	    try 
	    {
	      int statusCode = iHttpClient.executeMethod(iPostMethod);
	      if (statusCode == HttpStatus.SC_OK) 
	      {
	        BufferedReader br = new BufferedReader(new InputStreamReader(iPostMethod.getResponseBodyAsStream()));
					// Only the 200 status decides the result; the body is read and discarded.
					while (br.readLine() != null) 
					{
						// la risposta viene letta tutta, ma il suo contenuto non serve
					}
					vResult = true;
	      } 
	      else 
	      {
	        vResult = false;
	      }
	    } 
	    catch (IOException e) 
	    {
	      vResult = false;
	    }
			finally 
	    {
	      iPostMethod.releaseConnection();
	    }
	  } 
	  
	  return vResult;
	}
  
  /**
   * Appends the key between fixed literals, hashes the UTF-8 bytes with SHA-1 and returns 40
   * lowercase hex characters.
   */
  public static String getSha1(String string, String privateHashKey) 
  {
    try 
    {
      MessageDigest md = MessageDigest.getInstance("SHA1");

		  // This exception is not caught below, but every caller in this class checks iHashKey
		  // first.
		  if (privateHashKey == null) 
		  {
		  	throw new RuntimeException("HASH KEY non definita!");
		  } 
		  else
		  {
        string += "SME" + privateHashKey + "UP";
	    }
		  
      byte[] thedigest = md.digest(string.getBytes("UTF-8"));
      
      StringBuilder hexString = new StringBuilder();
      // The mask turns signed bytes into 0–255 and single digits are zero-padded; for example,
      // byte -1 gives "ff" and byte 10 gives "0a".
      for (int i=0;i<thedigest.length;i++) 
      {
          String hex=Integer.toHexString(0xff & thedigest[i]);
          if(hex.length()==1) hexString.append('0');
          hexString.append(hex);
      }
      return hexString.toString();
    } 
    catch (NoSuchAlgorithmException e) 
    {
      System.err.println(e);
    } 
    catch (UnsupportedEncodingException e) 
    {
      System.err.println(e);
    }
    // Reached only after a missing algorithm or encoding was printed to stderr.
    return null;
  }
}

/*
 * Calls a remote provider with Apache Commons HttpClient POST requests, over HTTP or HTTPS, and
 * returns a response body as text. The authenticated flow first posts credentials to
 * AuthenticateService and parses the XML reply for an Oggetto element. It then signs a function
 * request and a disconnect request with SHA-1 values from A39Connection.getSha1, built from the
 * reply's code, timestamp and hash key, and calls A39Service and then DisconnectService in that
 * order. A second flow posts straight to A39Service with a fixed *AUTH field. In both flows, any
 * step whose status is neither 200 nor 501 ends the call early with that step's body; a static
 * helper fetches profile data by reflection, and main runs the authenticated flow from the command
 * line.
 */
package Telbetix.smeui.loa39.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.Element;

/** 
 * Classe di utilità per eseguire chiamate ad un provider A39
 * 
 */
public class A39Client
{

    /**
     * When false, the timing lines are still printed but the response bodies are left out of them;
     * being static and public, it switches this for every instance at once.
     */
    static public boolean DEBUG = true;

    /**
     * Richiama il provider in modalità HTTP
     */
    public String httpCall( String aAddress, int aPort, String aSystem, String aUser,
                String aPwd, String aEnv, String aFun,
                String aParameters ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
        {
        // Defaults to plain HTTP by passing false to the full overload.
        return this.httpCall(aAddress, aPort, aSystem, aUser, aPwd, aEnv, aFun,
                             aParameters, false);
        }

    
    /**
     * Richiama il provider in modalità HTTP
     */
    public String httpCall( String aAddress, int aPort, String aSystem, final String aUser,
                final String aPwd, final String aEnv, String aFun,
                String aParameters, boolean aIsHttps) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        // The single letter s turns the scheme into https, so both protocols share the URL
        // building below.
        String vSecure = aIsHttps ? "s" : "";
        // Survives to the end only when authentication passes but its reply has no Oggetto
        // element, since the function branch overwrites it.
        String vRet = "*ERROR";
        
        /* CHIAMATE HTTP */
        String vProtocol = "http"+vSecure;
        System.out.print("*************** ");
        System.out.print("Procedo con "+vProtocol+" verso "+aAddress+":"+aPort+" su sistema "+aSystem);
        System.out.println(" ***************");

        long vVeryStart = System.currentTimeMillis();
        
        
        
        String vAuthenticationUrl = vProtocol+"://"+aAddress+":"+aPort+"/AuthenticateService";
        String vFunRequestUrl = vProtocol+"://"+aAddress+":"+aPort+"/A39Service";
        String vDisconnectUrl = vProtocol+"://"+aAddress+":"+aPort+"/DisconnectService";
        long vStart;
        long vEnd;


        vStart = System.currentTimeMillis();
        String vRequestResult = "";
        HttpClient client = new HttpClient();
        String vUrl = vAuthenticationUrl;
        // A client-level and a request-level charset are set separately; each later request
        // repeats the same pair on its new PostMethod.
        client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
        PostMethod postMethod = new PostMethod(vUrl);                
        postMethod.getParams().setContentCharset("UTF-8");
        postMethod.addParameter("server", aSystem);
        postMethod.addParameter("usr", aUser);
        postMethod.addParameter("pwd", aPwd);
        postMethod.addParameter("env", aEnv);
        // Starts as 200, so an IOException before any status arrives passes the check below and
        // the error text goes on to the XML parsing step.
        int statusCode = HttpServletResponse.SC_OK;
        try{
             statusCode = client.executeMethod(postMethod);
             // 501 is logged as a warning rather than an error, and the later checks let it
             // through just like 200.
             if (statusCode == HttpServletResponse.SC_NOT_IMPLEMENTED){
               System.err.println(statusCode+": "+  "Warning nella chiamata HTTP di autenticazione.");
             } else if ( statusCode != HttpServletResponse.SC_OK){
               System.err.println(statusCode+": "+  "Errore nella chiamata HTTP di autenticazione.");
             }
             // Reads with the platform default charset and appends CRLF after every line, so even
             // a one-line reply ends in \r\n.
             BufferedReader br = new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream()));
             String readLine;
             while(((readLine = br.readLine()) != null)){
               vRequestResult += readLine+"\r\n";
              }
          } catch (IOException e){
            // Replaces anything read so far with a fixed marker text; statusCode keeps whatever
            // value it already had.
            vRequestResult = "ERROR - WebService invocation error";
          } finally {
            // Runs on success and on failure alike, releasing the connection before the next
            // PostMethod is built.
            postMethod.releaseConnection();
          }
          String vAuthenticationResponse = vRequestResult;

        /* Se 200 d'accordo */
        if ( statusCode != HttpServletResponse.SC_NOT_IMPLEMENTED && 
             statusCode != HttpServletResponse.SC_OK ){
          // Any other status, e.g. 401, returns the authentication body at once, and neither the
          // function request nor the disconnect request is sent.
          return vRequestResult;
        }

        vEnd = System.currentTimeMillis();
        System.out.println("Risultato richiesta autenticazione "+(vEnd-vStart)+" ms.:\r\n"+(!DEBUG?"":vAuthenticationResponse));

        
        // Without a root-level Oggetto child, all remaining requests are skipped and *ERROR is
        // returned.
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vAuthenticationResponse);
        String vHashForFunRequest = "";
        
        if ( vDoc != null && vDoc.getRootElement().element("Oggetto") != null ){
            /* ESTRAI CODICE, TIMESTAMP e hashkey dalla stringa di dati */
            Element vOggetto       = vDoc.getRootElement().element("Oggetto");    
            // A missing attribute yields null from dom4j, and string concatenation below turns
            // that into the text null.
            String vCodice         = vOggetto.attributeValue("Codice");
            String vHashKey        = vOggetto.attributeValue("J8_HASH_KEY");
            String vProviderTime   = vOggetto.attributeValue("ProviderTime");

            /* GENERA HASH CODE */
            vHashForFunRequest = A39Connection.getSha1(vCodice+aFun+vProviderTime, vHashKey);
            System.out.println("Sha1 calcolato per "+vCodice+aFun+vProviderTime+" è "+vHashForFunRequest+"\r\n");
            
            /* RICHIEDI ESECUZIONE FUNZIONE */
            vStart = System.currentTimeMillis();
            String vFunResponse = "";
            vUrl = vFunRequestUrl;
            client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
            // A fresh PostMethod is built because the previous one was released; the same
            // HttpClient is reused.
            postMethod = new PostMethod(vUrl);                
            postMethod.getParams().setContentCharset("UTF-8");
            // codcon and timestamp echo values from the authentication reply, and hash is the
            // signature computed from them together with aFun.
            postMethod.addParameter("FUN", aFun);
            postMethod.addParameter("codcon", vCodice);
            postMethod.addParameter("timestamp", vProviderTime);
            postMethod.addParameter("hash", vHashForFunRequest);
            // aParameters is a query-style string split on &. Each piece splits at its first =
            // only, so a=1&b=x=y yields a=1 and b=x=y. A piece with no =, such as flag, or an
            // empty string adds nothing, and values are sent as given, with no URL decoding.
            String[] vParameters = aParameters.split("&");
            for(int vI=0; vI<vParameters.length; vI++){
                 String vParameterDef =  vParameters[vI];
                 String[] vComponents = vParameterDef.split("=", 2);
                 if ( vComponents.length == 2){
                    postMethod.addParameter(vComponents[0], vComponents[1]);
                 }
            }
            try{
                 // If this throws, statusCode keeps the authentication status, which has already
                 // passed the 200/501 check.
                 statusCode = client.executeMethod(postMethod);
                 if (statusCode == HttpServletResponse.SC_NOT_IMPLEMENTED){
                   System.err.println(statusCode+": "+  "Warning nella chiamata HTTP di richiesta funzione.");
                 } else if ( statusCode != HttpServletResponse.SC_OK){
                   System.err.println(statusCode+": "+  "Errore nella chiamata HTTP di richiesta funzione.");
                 }
                 BufferedReader br = new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream()));
                 String readLine;
                 while(((readLine = br.readLine()) != null)){
                   vFunResponse += readLine+"\r\n";
                  }
              } catch (IOException e){
                vFunResponse = "ERROR - WebService invocation error";
              } finally {
                postMethod.releaseConnection();
              }

              vEnd = System.currentTimeMillis();
              System.out.println("Risultato richiesta Fun "+(vEnd-vStart)+" ms.:\r\n"+(!DEBUG?"":vFunResponse));
              // Recorded before the status check, so after a successful disconnect the function
              // body, not the disconnect body, is what gets returned.
              vRet = vFunResponse;

              /* Se 200 d'accordo */
              if ( statusCode != HttpServletResponse.SC_NOT_IMPLEMENTED && 
                   statusCode != HttpServletResponse.SC_OK ){
                // A failed function call skips disconnection entirely and returns the function
                // body.
                return vFunResponse;
              }

            /* CHIEDI DISCONNESSIONE */
            String vHashForDisconnectRequest = A39Connection.getSha1(vCodice+vProviderTime, vHashKey);
            vStart = System.currentTimeMillis();
            String vDisconnectResponse = "";
            vUrl = vDisconnectUrl;
            client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
            postMethod = new PostMethod(vUrl);                
            postMethod.getParams().setContentCharset("UTF-8");
            postMethod.addParameter("codcon", vCodice);
            postMethod.addParameter("timestamp", vProviderTime);
            postMethod.addParameter("hash", vHashForDisconnectRequest);
            try{
                statusCode = client.executeMethod(postMethod);
                if (statusCode == HttpServletResponse.SC_NOT_IMPLEMENTED){
                  System.err.println(statusCode+": "+  "Warning nella chiamata HTTP di richiesta disconnessione.");
                } else if ( statusCode != HttpServletResponse.SC_OK){
                  System.err.println(statusCode+": "+  "Errore nella chiamata HTTP di richiesta disconnessione.");
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream()));
                String readLine;
                while(((readLine = br.readLine()) != null)){
                    vDisconnectResponse += readLine+"\r\n";
                  }
             } catch (IOException e){
               vDisconnectResponse = "ERROR - WebService invocation error";
             } finally {
               postMethod.releaseConnection();
             }
            /* Se 200 d'accordo */
            if ( statusCode != HttpServletResponse.SC_NOT_IMPLEMENTED && 
                 statusCode != HttpServletResponse.SC_OK ){
              // A failed disconnect returns its own body, discarding the function response already
              // held in vRet.
              return vDisconnectResponse;
            }

            vEnd = System.currentTimeMillis();
            // Timing is logged only when disconnection succeeds, because a failure returns above.
            System.out.println("Risultato richiesta disconnessione "+(vEnd-vStart)+" ms.:\r\n"+(!DEBUG?"":vDisconnectResponse));
          }
        
        long vVeryEnd = System.currentTimeMillis();
        // Reached only when no step returned early; the total spans from the first log line
        // through every request sent.
        System.out.println("Tempo totale: "+(vVeryEnd-vVeryStart)+" ms.");

        System.out.println("\r\n");
        return vRet;
    }
    
    
//-----------------------------------------------------------------
//
//
//                 SEZIONE HTTP SENZA AUTENTICAZIONE
//
//
//-----------------------------------------------------------------
        
    /**
     * Richiama il provider in modalità HTTP senza autenticare l'utente
     */
    public String httpCall( String aAddress, int aPort, String aFun,
                String aParameters ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
        {
        // Unauthenticated variant, defaulting to plain HTTP.
        return this.httpCall(aAddress, aPort, aFun, aParameters, false);
        }

    /**
     * Richiama il provider in modalità HTTP senza autenticare l'utente
     */
    public String httpCall( String aAddress, int aPort, String aFun,
                String aParameters, boolean aIsHttps ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
        {
        int statusCode;


        String vSecure = aIsHttps ? "s" : "";
        String vRet = "*ERROR";

        /* CHIAMATE HTTP */
        String vProtocol = "http"+vSecure;
        System.out.print("*************** ");
        System.out.print("Procedo con "+vProtocol+" verso "+aAddress+":"+aPort);
        System.out.println(" ***************");

        long vVeryStart = System.currentTimeMillis();

        // Only the function endpoint is called; with no session, no codcon, timestamp or hash is
        // sent.
        String vFunRequestUrl = vProtocol+"://"+aAddress+":"+aPort+"/A39Service";
        long vStart;
        long vEnd;


        HttpClient client = new HttpClient();

        /* RICHIEDI ESECUZIONE FUNZIONE */
        vStart = System.currentTimeMillis();
        String vFunResponse = "";
        client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
        PostMethod postMethod = new PostMethod(vFunRequestUrl);
        postMethod.getParams().setContentCharset("UTF-8");
        postMethod.addParameter("FUN", aFun);
        // *AUTH carries the literal four-letter text null, not an absent value.
        postMethod.addParameter("*AUTH", "null" );

        /* Aggiunge tutti i parametri della funzione */
        String[] vParameters = aParameters.split("&");
        for(int vI=0; vI<vParameters.length; vI++){
             String vParameterDef =  vParameters[vI];
             String[] vComponents = vParameterDef.split("=", 2);
             if ( vComponents.length == 2){
                postMethod.addParameter(vComponents[0], vComponents[1]);
             }
        }

        // Starts as 404, so an IOException before any status fails the 200/501 check below and the
        // marker text is returned.
        statusCode = HttpServletResponse.SC_NOT_FOUND;
        try{
             statusCode = client.executeMethod(postMethod);
             if (statusCode == HttpServletResponse.SC_NOT_IMPLEMENTED){
               System.err.println(statusCode+": "+  "Warning nella chiamata HTTP di richiesta funzione.");
             } else if ( statusCode != HttpServletResponse.SC_OK){
               System.err.println(statusCode+": "+  "Errore nella chiamata HTTP di richiesta funzione.");
             }
             BufferedReader br = new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream()));
             String readLine;
             while(((readLine = br.readLine()) != null)){
               vFunResponse += readLine+"\r\n";
              }
          } catch (IOException e){
            vFunResponse = "ERROR - WebService invocation error";
          } finally {
            postMethod.releaseConnection();
          }

          vEnd = System.currentTimeMillis();
          System.out.println("Risultato richiesta Fun "+(vEnd-vStart)+" ms.:\r\n"+(!DEBUG?"":vFunResponse));
          vRet = vFunResponse;

          /* Se 200 d'accordo */
          if ( statusCode != HttpServletResponse.SC_NOT_IMPLEMENTED &&
               statusCode != HttpServletResponse.SC_OK ){
            // Both exits return the same body; this one only skips the total-time log.
            return vFunResponse;
          }

        
        long vVeryEnd = System.currentTimeMillis();
        System.out.println("Tempo totale: "+(vVeryEnd-vVeryStart)+" ms.");

        System.out.println("\r\n");
        return vRet;
     }

    /**
     * Loads a class by name at run time and invokes its static getProfileData(String) by
     * reflection, so there is no compile-time dependency on it. Each caught failure is printed and
     * leaves the result null. The call is made even when aProfileName is null, but its result is
     * kept only for a non-null name.
     */
    static public String[] getProfileData(String aProfileName)
    {
        String vRet[] = null;

        try
        {
            Class vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
            try
            {
                Method vMethod = vGeneratorClass.getMethod("getProfileData", String.class);
                // A null receiver is passed, as reflection expects for a static method.
                String [] vProfileData = (String[]) vMethod.invoke(null, aProfileName);
                if ( aProfileName != null){
                    vRet = vProfileData;
                }
            }
            catch (NoSuchMethodException ex)
            {
                ex.printStackTrace();
            }
            catch (SecurityException ex)
            {
                ex.printStackTrace();
            }
            catch (IllegalAccessException ex)
            {
                ex.printStackTrace();
            }
            catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();
            }
            catch (InvocationTargetException ex)
            {
                ex.printStackTrace();
            }
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (ClassCastException ex)
        {
            // Covers a return value that the cast above cannot treat as a String[].
            ex.printStackTrace();
        }
        return vRet;
    }

    
    /**
     * Main per i test da riga comandi
     */
    static public void main(String[] args)
    {

        try
        {

            // Seven arguments are required; with fewer, the usage text is printed and no request
            // is made.
            if ( args.length < 7)
            {
                System.err.println("Parameters syntax: ");
                System.err.println("http address (mandatory)");
                System.err.println("http port (mandatory)");
                System.err.println("ERP address (mandatory)");
                System.err.println("ERP user (mandatory)");
                System.err.println("ERP password (mandatory)");
                System.err.println("ERP Environment (mandatory)");
                System.err.println("ERP Function Alias (mandatory)");
                System.err.println("ERP Function Parameters (optional)");
            }
            else
            {
                String vProviderAddr    = args[0];
                // parseInt throws NumberFormatException on a non-numeric port, and that exception
                // is not among those caught below.
                int    vProviderPort    = Integer.parseInt(args[1]);
                String vERPAddr         = args[2];
                String vERPUser         = args[3];
                String vERPPassword     = args[4];
                String vERPEnv          = args[5];
                String vERPFun          = args[6];
                // The eighth argument is optional; an empty string adds no function parameters.
                String vERPPars         = args.length > 7 ? args[7] : "";

                A39Client vTestClient = new A39Client();
                // HTTPS is chosen only when the port is exactly 443, so port 8443 still uses http.
                // The returned body is discarded; its content shows only through the method's own
                // logging, and only while DEBUG is true.
                vTestClient.httpCall(vProviderAddr, vProviderPort, vERPAddr, vERPUser, vERPPassword, vERPEnv,
                                         vERPFun, vERPPars, vProviderPort==443);

            }

        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        catch (KeyManagementException ex)
        {
            ex.printStackTrace();
        }
        catch (KeyStoreException ex)
        {
            ex.printStackTrace();
        }
        // Printed on every path that does not throw out of main, including the usage message and
        // the caught exceptions.
        System.out.println("////////////////////    FINITO    //////////////////////////");

    }

}

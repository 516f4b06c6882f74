package Telbetix.smeui.serviceclient;

import Telbetix.smeui.loa39.utility.UIXmlUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Client dei servizi AuthenticateService, ResourceService e DisconnectService:
 * autenticazione, download della risorsa richiesta e disconnessione.
 */
public class ResourceServletClient {

    /**
     * Controls only whether response bodies are printed; timings are always printed.
     */
    public static boolean DEBUG = true; // risposte stampate a video

    
    /**
     * Restituisce l'hash SHA1 esadecimale della stringa salata con l'HashKey
     * @param pInData stringa di cui calcolare l'hash
     * @param pHashKey chiave privata usata come sale
     * @return l'hash in esadecimale, null in caso di errore
     */
    public static String getSha1(String pInData, String pHashKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // A null key throws a RuntimeException that is not caught here and propagates out of
            // httpCall; null is returned only when SHA1 or UTF-8 is unavailable.
            if (pHashKey == null){
                throw new RuntimeException("HashKey privata nulla!");
            }
            // The key sits between two fixed markers after the data, so input "ab" with key "k"
            // hashes "abSMEkUP"; the server must build the same string.
            pInData += "SME" + pHashKey + "UP";
            byte[] thedigest = md.digest(pInData.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < thedigest.length; i++) {
                String hex = Integer.toHexString(0xff & thedigest[i]);
                // Pads single-digit bytes, so 0x0a becomes "0a" and the 20-byte SHA1 digest always
                // yields 40 hex characters.
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 
     * @param aAddress indirizzo del server verso cui richiedere il file
     * @param aPort porta utilizzata
     * @param aSystem sistema da cui richiedere il dato
     * @param aUser utente per l'autenticazione
     * @param aPwd password per l'autenticazione
     * @param aEnv Environment
     * @param aPath il path al file richiesto tipo filename.ext
     * @param aParameters la stringa dei parametri del WS
     * @return il file aPath prescelto e scaricato
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     */
    public File httpCall(final String aAddress, final int aPort, final String aSystem, final String aUser,
            final String aPwd, final String aEnv, final String aPath, final String aParameters) throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        return httpCall(aAddress, aPort, aSystem, aUser, aPwd, aEnv, aPath, aParameters, false);
    }
    
    /**
     * 
     * @param aAddress indirizzo del server verso cui richiedere il file
     * @param aPort porta utilizzata
     * @param aSystem sistema da cui richiedere il dato
     * @param aUser utente per l'autenticazione
     * @param aPwd password per l'autenticazione
     * @param aEnv Environment
     * @param aPath il path al file richiesto tipo filename.ext
     * @param aParameters la stringa dei parametri del WS
     * @param aIsHttps se true utilizza il protocollo https
     * @return il file aPath prescelto e scaricato
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     */
    public File httpCall(

    final String aAddress, final int aPort, final String aSystem, final String aUser, final String aPwd, final String aEnv, final String aPath, final String aParameters,
            final boolean aIsHttps) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String vSecure = aIsHttps ? "s" : "";
        File vRet = null;
        String vPath = aPath;
        // ************** Parte dedicata all'autenticazione **************
        long vVeryStart = System.currentTimeMillis();
        // A null or blank path makes no HTTP call and returns null.
        if (vPath != null && !"".equals(vPath.trim())) {
            String vProtocol = "http" + vSecure;
            System.out.print("*************** ");
            System.out.print("Procedo con " + vProtocol + " verso " + aAddress + ":" + aPort + " su sistema " + aSystem);
            System.out.println(" ***************");
            String vAuthenticationUrl = vProtocol + "://" + aAddress + ":" + aPort + "/AuthenticateService";
            String vResourceRequestUrl = vProtocol + "://" + aAddress + ":" + aPort + "/ResourceService";
            String vDisconnectUrl = vProtocol + "://" + aAddress + ":" + aPort + "/DisconnectService";
            long vStart = System.currentTimeMillis(); // Tempi di elaborazione
            String vRequestResult = "";
            HttpClient client = new HttpClient();
            String vUrl = vAuthenticationUrl;
            client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
            PostMethod postMethod = new PostMethod(vUrl);
            // The per-request UTF-8 charset takes precedence over the client-wide ISO-8859-1
            // default for the form body.
            postMethod.getParams().setContentCharset("UTF-8");
            postMethod.addParameter("server", aSystem);
            postMethod.addParameter("usr", aUser);
            postMethod.addParameter("pwd", aPwd);
            postMethod.addParameter("env", aEnv);
            // Stays 200 when executeMethod throws, so after an IO failure the flow still goes on
            // to parse, with the error text as the body.
            int statusCode = HttpStatus.SC_OK;
            try {
                statusCode = client.executeMethod(postMethod);
                if (statusCode == HttpStatus.SC_NOT_IMPLEMENTED) {
                    System.err.println(statusCode + ": Warning nella chiamata HTTP di autenticazione.");
                } else if (statusCode != HttpStatus.SC_OK) {
                    System.err.println(statusCode + ": Errore nella chiamata HTTP di autenticazione.");
                }
                // Reads with the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(postMethod
                        .getResponseBodyAsStream()));
                String readLine;
                while (((readLine = br.readLine()) != null)) {
                    vRequestResult += readLine + "\r\n";
                }
            } catch (IOException e) {
                vRequestResult = "ERROR - WebService invocation error";
            } finally {
                // Runs in finally so the connection is released even on IO failure and the same
                // client can make the next call.
                postMethod.releaseConnection();
            }
            String vAuthenticationResponse = vRequestResult;
            // ************** Fine parte dedicata all'autenticazione **************
            if ((statusCode == HttpStatus.SC_NOT_IMPLEMENTED) || (statusCode == HttpStatus.SC_OK) ) {
                long vEnd = System.currentTimeMillis();
                System.out.println("Risultato richiesta autenticazione " + (vEnd - vStart) + " ms.:\r\n" + (!DEBUG ? "" : vAuthenticationResponse));
                // Estraggo il codice di connessione e lo ProviderTime utilizzando dom4j
                Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vAuthenticationResponse);
                // A response that does not parse as XML, or has no Oggetto, skips the resource and
                // disconnect calls, and the method returns null after logging the total time.
                if (vDoc != null && vDoc.getRootElement().element("Oggetto") != null) {
                    // The root must have an Oggetto child with the Codice, J8_HASH_KEY and
                    // ProviderTime attributes.
                    Element vOggetto = vDoc.getRootElement().element("Oggetto");
                    String vCodice = vOggetto.attributeValue("Codice");
                    String vHashKey = vOggetto.attributeValue("J8_HASH_KEY");
                    String vProviderTime = vOggetto.attributeValue("ProviderTime");
                    // Compongo la stringa codice concatenato a p (path della generica risorsa richiesta precendentemente e salvata in variabile vPath)
                    // concatenato a ProviderTime
                    String vRequestStringForHash = vCodice + aPath + vProviderTime;
                    // Faccio l'hash SHA1 di vRequestStringForHash saltato
                    String vHashForFunRequest = getSha1(vRequestStringForHash, vHashKey);
                    // ************** Parte dedicata alla richiesta di una generica risorsa **************
                    vStart = System.currentTimeMillis(); // Tempi di elaborazione
                    String vFunResponse = "";
                    vUrl = vResourceRequestUrl;
                    client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
                    postMethod = new PostMethod(vUrl);
                    postMethod.getParams().setContentCharset("UTF-8");
                    postMethod.addParameter("codcon", vCodice);
                    postMethod.addParameter("timestamp", vProviderTime);
                    postMethod.addParameter("hash", vHashForFunRequest);
                    postMethod.addParameter("p", vPath);
                    // aParameters must not be null; an empty string adds no extra parameters.
                    String[] vParameters = aParameters.split("&");
                    for (int vI = 0; vI < vParameters.length; vI++) {
                        String vParameterDef = vParameters[vI];
                        String[] vComponents = vParameterDef.split("=", 2);
                        // Only pairs with a '=' are sent, split at the first one: "a=b=c" sends
                        // "b=c" as the value of a, while "flag" is dropped.
                        if (vComponents.length == 2) {
                            postMethod.addParameter(vComponents[0], vComponents[1]);
                        }
                    }
                    try {
                        statusCode = client.executeMethod(postMethod);
                        // Stream della risposta
                        InputStream vIn = postMethod.getResponseBodyAsStream();
                        if (statusCode == HttpStatus.SC_NOT_IMPLEMENTED) {
                            System.err.println(statusCode + ": Warning nella chiamata HTTP di richiesta funzione.");
                        } else if (statusCode == HttpStatus.SC_OK) {
                            // Salvataggio del file in una cartella temporanea dedicata
                            File vSourceFile = new File(vPath);
                            String vSourceFileName = vSourceFile.getName();
                            // The temp file only serves to locate the system temp directory.
                            File vDummyTempFile = File.createTempFile("" + System.currentTimeMillis(), "");
                            vDummyTempFile.delete();
                            // A subfolder named after the current milliseconds keeps downloads
                            // with the same file name from different runs apart.
                            File vDestDir = new File(vDummyTempFile.getParentFile(), "" + System.currentTimeMillis());
                            if (!vDestDir.exists()) {
                                if (!vDestDir.mkdirs()) {
                                    // If the subfolder cannot be created, the file goes straight
                                    // into the temp directory, and an existing file with that name
                                    // is overwritten.
                                    vDestDir = vDummyTempFile.getParentFile();
                                }
                            }
                            // Only the last segment of the path is kept, so "docs/a.pdf" is saved
                            // as "a.pdf".
                            File vOutFile = new File(vDestDir, vSourceFileName);
                            OutputStream out = new FileOutputStream(vOutFile);
                            byte buf[] = new byte[1024];
                            int len;
                            //Lettura del file (pezzetto alla volta. BLOCKING)
                            try {
                                while ((len = vIn.read(buf)) > 0){
                                    out.write(buf, 0, len);
                                }
                            } catch (IOException e) {
                                // Un download interrotto non lascia un file a meta'
                                out.close();
                                vOutFile.delete();
                                throw e;
                            }
                            out.close();
                            vIn.close();
                            vRet = vOutFile;
                        } else {
                            System.err.println(statusCode + ": Errore nella chiamata HTTP di richiesta funzione.");
                        }
                        
                        // No file is produced on 501 or on error statuses; the body is then read
                        // as text, only to be logged.
                        if (vRet == null){
                            BufferedReader br = new BufferedReader(new InputStreamReader(vIn));
                            String readLine;
                            while (((readLine = br.readLine()) != null)) {
                                vFunResponse += readLine + "\r\n";
                            }
                        }    
                    } catch (IOException e) {
                        vFunResponse = "ERROR - WebService invocation error";
                    } finally {
                        postMethod.releaseConnection();
                    }
                    vEnd = System.currentTimeMillis();
                    System.out.println("Risultato richiesta Fun " + (vEnd - vStart) + " ms.:\r\n" + (!DEBUG ? "" : vFunResponse));
                    // ************** Fine parte funzionale **************
                    if ((statusCode != HttpStatus.SC_NOT_IMPLEMENTED) && (statusCode != HttpStatus.SC_OK)) {
                        vRet = null; // invalido il file
                    }
                    // ************** Parte dedicata alla disconnessione **************
                    // Compongo la stringa codice concatenato a ProviderTime
                    vRequestStringForHash = vCodice + vProviderTime;
                    // Faccio l'hash SHA1 di vRequestStringForHash saltato
                    String vHashForDisconnectRequest = getSha1(vRequestStringForHash, vHashKey);
                    vStart = System.currentTimeMillis(); // Tempi di elaborazione
                    String vDisconnectResponse = "";
                    vUrl = vDisconnectUrl;
                    client.getParams().setParameter("http.protocol.content-charset", "ISO-8859-1");
                    postMethod = new PostMethod(vUrl);
                    postMethod.getParams().setContentCharset("UTF-8");
                    postMethod.addParameter("codcon", vCodice);
                    postMethod.addParameter("timestamp", vProviderTime);
                    postMethod.addParameter("hash", vHashForDisconnectRequest);
                    try {
                        statusCode = client.executeMethod(postMethod);
                        if (statusCode == HttpStatus.SC_NOT_IMPLEMENTED) {
                            System.err.println(statusCode + ": Warning nella chiamata HTTP di richiesta disconnessione.");
                        } else if (statusCode != HttpStatus.SC_OK) {
                            System.err.println(statusCode + ": Errore nella chiamata HTTP di richiesta disconnessione.");
                        }
                        BufferedReader br = new BufferedReader(new InputStreamReader(postMethod
                                .getResponseBodyAsStream()));
                        String readLine;
                        while (((readLine = br.readLine()) != null)) {
                            vDisconnectResponse += readLine + "\r\n";
                        }
                    } catch (IOException e) {
                        vDisconnectResponse = "ERROR - WebService invocation error";
                    } finally {
                        postMethod.releaseConnection();
                    }
                    // Replaces the body text so that the log shows a failed release.
                    if ((statusCode != HttpStatus.SC_NOT_IMPLEMENTED) && (statusCode != HttpStatus.SC_OK)) {
                        vDisconnectResponse = "ERROR - Release connection error";
                    }
                    vEnd = System.currentTimeMillis();
                    System.out.println("Risultato richiesta disconnessione " + (vEnd - vStart) + " ms.:\r\n" + (!DEBUG ? "" : vDisconnectResponse));
                    // ************** Fine disconnessione **************
                }
            } else {
                return null;
            }
        } else {
            System.out.println("Richiesto percorso nullo o vuoto: " + vPath);
        }
        long vVeryEnd = System.currentTimeMillis();
        System.out.println("Tempo totale: " + (vVeryEnd - vVeryStart) + " ms.");
        System.out.println("\r\n");
        return vRet;
    }

    public static String[] getProfileData(String aProfileName) {
        String[] vRet = null;
        try {
            // Loaded by name, so this class has no compile-time dependency on it; any reflection
            // failure yields null.
            Class vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
            try {
                Method vMethod = vGeneratorClass.getMethod("getProfileData", String.class);
                // A null target requires the method to be static.
                String[] vProfileData = (String[]) vMethod.invoke(null, aProfileName);
                // The result is returned only for a non-null profile name.
                if (aProfileName != null) {
                    vRet = vProfileData;
                }
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        return vRet;
    }

    public static void main(String[] args) {
        try {
            // Fewer than seven arguments only prints the syntax; the eighth, the WS parameters,
            // defaults to empty.
            if (args.length < 7) {
                System.err.println("Parameters syntax: ");
                System.err.println("http address (mandatory)");
                System.err.println("http port (mandatory)");
                System.err.println("ERP address (mandatory)");
                System.err.println("ERP user (mandatory)");
                System.err.println("ERP password (mandatory)");
                System.err.println("ERP Environment (mandatory)");
                System.err.println("ERP File Path (mandatory)");
                System.err.println("Parameters (optional)");
            } else {
                String vProviderAddr = args[0];
                // A non-numeric port throws NumberFormatException, which none of the catches below
                // handle.
                int vProviderPort = Integer.parseInt(args[1]);
                String vERPAddr = args[2];
                String vERPUser = args[3];
                String vERPPassword = args[4];
                String vERPEnv = args[5];
                String vPath = args[6];
                String vERPPars = args.length > 7 ? args[7] : "";
                ResourceServletClient vResourceServletClient = new ResourceServletClient();
                // HTTPS is chosen only when the port is 443.
                File vOutputFile = vResourceServletClient.httpCall(vProviderAddr, vProviderPort, vERPAddr, vERPUser, vERPPassword, vERPEnv, vPath, vERPPars, vProviderPort == 443);
                if (vOutputFile != null) {
                    System.out.println("Scaricato file in " + vOutputFile.getAbsolutePath());
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyManagementException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        System.out.println("////////////////////    FINITO    //////////////////////////");
    }

}

/*
 * STAND-IN, non fa parte del prodotto: un provider A39 minimo per provare i client su loopback.
 * Il provider vero e l'ERP dietro di lui non sono ricostruiti: le sessioni stanno in memoria e la
 * risposta di una funzione riporta solo la funzione e i parametri ricevuti.
 *
 * Avvio: java stubs/A39ProviderStub.java PORTA UTENTE PASSWORD CARTELLA
 *
 * Servizi (POST di un form UTF-8):
 *  /AuthenticateService  usr e pwd giusti: 200 con Oggetto (Codice, J8_HASH_KEY, ProviderTime), altrimenti 401
 *  /A39Service           FUN e parametri, con codcon, timestamp e hash oppure *AUTH=null; 403 se non valido
 *  /XMLService           FUN=PING, stesso controllo, 200
 *  /DisconnectService    hash su codcon + timestamp: chiude la sessione
 *  /ResourceService      hash su codcon + p + timestamp: i byte di CARTELLA/p, 404 se manca
 * L'hash e' lo SHA1 esadecimale di dati + "SME" + chiave + "UP".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class A39ProviderStub
{
  /** Sessioni aperte: codice connessione -> { chiave hash, timestamp } */
  private static final Map<String, String[]> SESSIONI = new ConcurrentHashMap<String, String[]>();

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final String NON_VALIDO = "Sessione o hash non validi";

  public static void main(String[] args) throws IOException
  {
    if (args.length < 4)
    {
      System.err.println("Uso: java stubs/A39ProviderStub.java PORTA UTENTE PASSWORD CARTELLA");
      return;
    }
    final String vUser = args[1];
    final String vPwd = args[2];
    final File vFolder = new File(args[3]);
    HttpServer vServer = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);

    vServer.createContext("/AuthenticateService", aExchange -> {
      Map<String, String> vForm = leggiForm(aExchange);
      if (!vUser.equals(vForm.get("usr")) || !vPwd.equals(vForm.get("pwd")))
      {
        rispondi(aExchange, 401, "Utente o password non validi".getBytes("UTF-8"));
        return;
      }
      String vCodice = casuale(8);
      String vChiave = casuale(16);
      String vTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
      SESSIONI.put(vCodice, new String[] {vChiave, vTime});
      rispondiXml(aExchange, "<Risposta><Oggetto Codice=\"" + vCodice + "\" J8_HASH_KEY=\"" + vChiave
                             + "\" ProviderTime=\"" + vTime + "\"/></Risposta>");
    });

    vServer.createContext("/A39Service", aExchange -> {
      Map<String, String> vForm = leggiForm(aExchange);
      String vFun = vForm.get("FUN");
      if (!"null".equals(vForm.get("*AUTH")) && !valido(vForm, vFun))
      {
        rispondi(aExchange, 403, NON_VALIDO.getBytes("UTF-8"));
        return;
      }
      StringBuilder vXml = new StringBuilder("<Risposta FUN=\"" + xml(vFun) + "\">");
      for (Map.Entry<String, String> vPrm : vForm.entrySet())
      {
        if (!vPrm.getKey().matches("FUN|codcon|timestamp|hash|\\*AUTH"))
        {
          vXml.append("<Parametro Nome=\"" + xml(vPrm.getKey()) + "\" Valore=\"" + xml(vPrm.getValue()) + "\"/>");
        }
      }
      rispondiXml(aExchange, vXml.append("</Risposta>").toString());
    });

    vServer.createContext("/XMLService", aExchange -> {
      Map<String, String> vForm = leggiForm(aExchange);
      boolean vOk = "PING".equals(vForm.get("FUN")) && ("null".equals(vForm.get("*AUTH")) || valido(vForm, "PING"));
      rispondi(aExchange, vOk ? 200 : 403, (vOk ? "PING" : NON_VALIDO).getBytes("UTF-8"));
    });

    vServer.createContext("/DisconnectService", aExchange -> {
      Map<String, String> vForm = leggiForm(aExchange);
      if (!valido(vForm, ""))
      {
        rispondi(aExchange, 403, NON_VALIDO.getBytes("UTF-8"));
        return;
      }
      SESSIONI.remove(vForm.get("codcon"));
      rispondiXml(aExchange, "<Risposta Disconnesso=\"" + xml(vForm.get("codcon")) + "\"/>");
    });

    vServer.createContext("/ResourceService", aExchange -> {
      Map<String, String> vForm = leggiForm(aExchange);
      String vPath = vForm.get("p");
      if (vPath == null || !valido(vForm, vPath))
      {
        rispondi(aExchange, 403, NON_VALIDO.getBytes("UTF-8"));
        return;
      }
      File vFile = new File(vFolder, vPath);
      if (vFile.isFile())
      {
        rispondi(aExchange, 200, Files.readAllBytes(vFile.toPath()));
      }
      else
      {
        rispondi(aExchange, 404, ("Risorsa non trovata: " + vPath).getBytes("UTF-8"));
      }
    });

    vServer.start();
    System.out.println("A39ProviderStub in ascolto su localhost:" + args[0]);
  }

  /** La sessione esiste e l'hash e' quello di codcon + aDati + timestamp con la sua chiave */
  private static boolean valido(Map<String, String> aForm, String aDati)
  {
    String[] vSessione = SESSIONI.get(String.valueOf(aForm.get("codcon")));
    return vSessione != null && vSessione[1].equals(aForm.get("timestamp"))
           && sha1(aForm.get("codcon") + aDati + vSessione[1] + "SME" + vSessione[0] + "UP").equals(aForm.get("hash"));
  }

  private static String sha1(String aDati)
  {
    try
    {
      return hex(MessageDigest.getInstance("SHA-1").digest(aDati.getBytes("UTF-8")));
    }
    catch (Exception vExc)
    {
      throw new IllegalStateException(vExc);
    }
  }

  private static String casuale(int aBytes)
  {
    byte[] vBytes = new byte[aBytes];
    RANDOM.nextBytes(vBytes);
    return hex(vBytes);
  }

  private static String hex(byte[] aBytes)
  {
    StringBuilder vHex = new StringBuilder();
    for (byte vByte : aBytes)
    {
      vHex.append(String.format("%02x", vByte));
    }
    return vHex.toString();
  }

  private static Map<String, String> leggiForm(HttpExchange aExchange) throws IOException
  {
    ByteArrayOutputStream vBody = new ByteArrayOutputStream();
    InputStream vIn = aExchange.getRequestBody();
    byte[] vBuf = new byte[4096];
    for (int vLen; (vLen = vIn.read(vBuf)) > 0; )
    {
      vBody.write(vBuf, 0, vLen);
    }
    Map<String, String> vForm = new LinkedHashMap<String, String>();
    for (String vCoppia : vBody.toString("UTF-8").split("&"))
    {
      int vUguale = vCoppia.indexOf('=');
      if (vUguale > 0)
      {
        vForm.put(URLDecoder.decode(vCoppia.substring(0, vUguale), "UTF-8"),
                  URLDecoder.decode(vCoppia.substring(vUguale + 1), "UTF-8"));
      }
    }
    return vForm;
  }

  private static String xml(String aTesto)
  {
    return String.valueOf(aTesto).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void rispondiXml(HttpExchange aExchange, String aXml) throws IOException
  {
    aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    rispondi(aExchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + aXml).getBytes("UTF-8"));
  }

  private static void rispondi(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException
  {
    aExchange.sendResponseHeaders(aStatus, aBody.length);
    OutputStream vOut = aExchange.getResponseBody();
    vOut.write(aBody);
    vOut.close();
  }
}

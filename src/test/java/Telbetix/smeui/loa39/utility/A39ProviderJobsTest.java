/*
 * Runs the A39 clients, the single connection and the connection pool against an A39ProviderStub
 * started in this JVM on a free loopback port, with user demo, password secret and the temporary
 * folder as its file root. The provider starts once per class and keeps its sessions in memory, so
 * all tests share it. The tests cover calls with and without authentication, a file download,
 * providers that answer with errors or never answer, and how a session behaves before and after
 * disconnect.
 */
package Telbetix.smeui.loa39.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import Telbetix.smeui.serviceclient.ResourceServletClient;

/**
 * I job dei client contro lo stand-in del provider (stubs/A39ProviderStub.java) su una porta libera di loopback.
 */
public class A39ProviderJobsTest
{
  private static final String HOST = "localhost";
  /**
   * The provider's A39Service echoes FUN and, in the order received, every form field except FUN,
   * codcon, timestamp, hash and *AUTH, so a=1&b=2 gives this fragment; contains is used because an
   * XML declaration comes first.
   */
  private static final String FUN_ATTESA = "<Risposta FUN=\"LISTA\"><Parametro Nome=\"a\" Valore=\"1\"/><Parametro Nome=\"b\" Valore=\"2\"/></Risposta>";

  /**
   * A class rule keeps the folder for the whole class, because the provider serves files from it
   * to every test.
   */
  @ClassRule
  public static TemporaryFolder iFolder = new TemporaryFolder();

  private static int iPort;

  @BeforeClass
  public static void avviaProvider() throws Exception
  {
    // Set once before the provider starts; every test targets this port.
    iPort = portaLibera();
    // The docs folder has to exist before the write below, which does not create parent folders.
    new File(iFolder.getRoot(), "docs").mkdirs();
    // Zero, a byte above 0x7F, LF and CR in a byte-exact comparison reveal any text decoding or
    // line-ending change made during the download.
    Files.write(new File(iFolder.getRoot(), "docs/report.bin").toPath(), new byte[] {0, 1, 2, (byte) 0xE8, 10, 13});
    // classe del package senza nome: raggiungibile solo per nome
    Class.forName("A39ProviderStub").getMethod("main", String[].class)
         .invoke(null, (Object) new String[] {"" + iPort, "demo", "secret", iFolder.getRoot().getPath()});
  }

  private static int portaLibera() throws Exception
  {
    // Port 0 lets the system choose a free port; the socket is closed again so the provider can
    // bind it.
    try (ServerSocket vSocket = new ServerSocket(0))
    {
      return vSocket.getLocalPort();
    }
  }

  private static Map<String, String> parametri()
  {
    // LinkedHashMap keeps insertion order a, b, the same order as the parameters in FUN_ATTESA.
    Map<String, String> vParametri = new LinkedHashMap<String, String>();
    vParametri.put("a", "1");
    vParametri.put("b", "2");
    return vParametri;
  }

  @Test
  public void clientCallsFunctionWithAuthentication() throws Exception
  {
    assertTrue(new A39Client().httpCall(HOST, iPort, "ERP", "demo", "secret", "ENV", "LISTA", "a=1&b=2").contains(FUN_ATTESA));
    // A wrong password makes the provider answer 401 with this text; the expected client result is
    // that body followed by CRLF.
    assertEquals("Utente o password non validi\r\n",
                 new A39Client().httpCall(HOST, iPort, "ERP", "demo", "sbagliata", "ENV", "LISTA", "a=1&b=2"));
  }

  @Test
  public void clientCallsFunctionWithoutAuthentication() throws Exception
  {
    // This overload carries no user or key; the provider answers A39Service without a session only
    // when *AUTH is the text null, and answers 403 otherwise.
    assertTrue(new A39Client().httpCall(HOST, iPort, "LISTA", "a=1&b=2").contains(FUN_ATTESA));
  }

  /**
   * The timeout stops the test if the call to the silent socket at the end hangs.
   */
  @Test(timeout = 20000)
  public void resourceClientDownloadsFile() throws Exception
  {
    ResourceServletClient vClient = new ResourceServletClient();
    File vFile = vClient.httpCall(HOST, iPort, "ERP", "demo", "secret", "ENV", "docs/report.bin", "");
    assertEquals("report.bin", vFile.getName());
    assertArrayEquals(Files.readAllBytes(new File(iFolder.getRoot(), "docs/report.bin").toPath()), Files.readAllBytes(vFile.toPath()));
    // A missing file makes the provider answer 404, and the expected client result is null.
    assertNull(vClient.httpCall(HOST, iPort, "ERP", "demo", "secret", "ENV", "docs/manca.bin", ""));
    // una chiamata verso questa porta resterebbe appesa senza risposta
    try (ServerSocket vTrappola = new ServerSocket(0))
    {
      // The socket listens but nothing ever reads or replies, so null is expected only if the
      // client gives up on its own before the test timeout.
      assertNull(vClient.httpCall(HOST, vTrappola.getLocalPort(), "ERP", "demo", "secret", "ENV", " ", ""));
    }
  }

  @Test
  public void authenticationReplyWithoutOggetto() throws Exception
  {
    // un provider che risponde 200 con un documento di errore
    HttpServer vServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
    vServer.createContext("/", aExchange -> {
      byte[] vBody = "<Errore Messaggio=\"ambiente sconosciuto\"/>".getBytes("UTF-8");
      aExchange.sendResponseHeaders(200, vBody.length);
      aExchange.getResponseBody().write(vBody);
      aExchange.close();
    });
    vServer.start();
    try
    {
      int vPort = vServer.getAddress().getPort();
      // A 200 reply with no Oggetto element is expected to come back as the *ERROR marker.
      assertEquals("*ERROR", new A39Client().httpCall(HOST, vPort, "ERP", "demo", "secret", "ENV", "LISTA", "a=1"));
      assertNull(new ResourceServletClient().httpCall(HOST, vPort, "ERP", "demo", "secret", "ENV", "docs/report.bin", ""));
      // come per una risposta che non e' XML: un codice casuale e nessuna chiave
      assertEquals(6, new A39Connection().connect(HOST, vPort, "ERP", "demo", "secret", "ENV", false).length());
    }
    finally
    {
      // In finally, so the port is released even when an assertion above fails.
      vServer.stop(0);
    }
  }

  @Test
  public void connectionKeepsSessionUntilDisconnect()
  {
    A39Connection vConnection = new A39Connection();
    assertFalse(vConnection.connect(HOST, iPort, "ERP", "demo", "secret", "ENV", false).startsWith(A39Connection.ERROR));
    assertTrue(vConnection.executeFun("LISTA", parametri()).contains(FUN_ATTESA));
    assertTrue(vConnection.ping());
    assertFalse(vConnection.disconnect().startsWith(A39Connection.ERROR));
    // Disconnect removes the session from the provider, so a later ping and function call are both
    // expected to fail.
    assertFalse(vConnection.ping());
    assertTrue(vConnection.executeFun("LISTA", parametri()).startsWith(A39Connection.ERROR));
  }

  @Test
  public void connectionErrors()
  {
    // Calling a function before connect gives an error result and no exception.
    assertTrue(new A39Connection().executeFun("LISTA", parametri()).startsWith(A39Connection.ERROR));
    assertTrue(new A39Connection().connect(HOST, iPort, "ERP", "demo", "sbagliata", "ENV", false).startsWith(A39Connection.ERROR));
  }

  @Test
  public void poolHandsOutLiveConnections() throws Exception
  {
    // With a pool size of 2, two checkOut calls give connections and the third gives null.
    A39ConnectionPool vPool = new A39ConnectionPool(HOST, iPort, "ERP", "demo", "secret", "ENV", false, 2, 60);
    vPool.preparePool();
    A39Connection vPrima = vPool.checkOut();
    A39Connection vSeconda = vPool.checkOut();
    assertNotNull(vPrima);
    assertNotNull(vSeconda);
    assertNull(vPool.checkOut());
    // A connection that was closed and then checked in is not handed out again; the next checkOut
    // must return a different object whose session works.
    vPrima.disconnect();
    vPool.checkIn(vPrima);
    A39Connection vNuova = vPool.checkOut();
    assertNotSame(vPrima, vNuova);
    assertTrue(vNuova.executeFun("LISTA", parametri()).contains(FUN_ATTESA));
  }
}

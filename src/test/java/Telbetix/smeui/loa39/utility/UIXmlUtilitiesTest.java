/*
 * Checks how UIXmlUtilities parses XML from a string or a file, how it handles CR, LF and form
 * feed, how it writes a document into folders that do not exist yet, and how
 * FileUtility.writeBytes overwrites, appends and reports errors.
 */
package Telbetix.smeui.loa39.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UIXmlUtilitiesTest
{
  @Rule
  public TemporaryFolder iFolder = new TemporaryFolder();

  @Test
  public void parsesStringIntoDocument()
  {
    Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<Risposta><Oggetto Codice=\"C1\" ProviderTime=\"T1\"/></Risposta>");
    Element vOggetto = vDoc.getRootElement().element("Oggetto");
    assertEquals("C1", vOggetto.attributeValue("Codice"));
    assertEquals("T1", vOggetto.attributeValue("ProviderTime"));
  }

  @Test
  public void escapesCrLfAndFormFeed() throws Exception
  {
    // The character references for CR and LF inside the attribute must become ESCAPE_CR and
    // ESCAPE_LF. The form feed in the text must appear in the serialized output as a newline and
    // then XML_ASCII_12_REPLACER between p and q.
    Document vDoc = UIXmlUtilities.buildDocumentFromXmlStringNoExceptionCatch("<R a=\"x&#xD;&#xA;y\">p\fq</R>");
    assertEquals("x" + UIXmlUtilities.ESCAPE_CR + UIXmlUtilities.ESCAPE_LF + "y", vDoc.getRootElement().attributeValue("a"));
    assertTrue(vDoc.asXML().contains("p\n" + UIXmlUtilities.XML_ASCII_12_REPLACER + "q"));
  }

  @Test
  public void invalidOrEmptyXmlGivesNull()
  {
    // Malformed and empty input both give null from this method, not an exception.
    assertNull(UIXmlUtilities.buildDocumentFromXmlString("<R><a></R>"));
    assertNull(UIXmlUtilities.buildDocumentFromXmlString(""));
  }

  @Test
  public void writesFileIntoNewFolderAndReadsItBack()
  {
    // Neither folder exists, so the write has to create them; àè checks that non-ASCII text
    // survives being written and read back.
    File vFile = new File(iFolder.getRoot(), "nuova/cartella/doc.xml");
    UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString("<R><Oggetto Codice=\"àè\"/></R>"), vFile.getAbsolutePath());
    Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(vFile);
    assertEquals("àè", vDoc.getRootElement().element("Oggetto").attributeValue("Codice"));
  }

  @Test
  public void writeBytesWritesThenAppends() throws Exception
  {
    File vFile = new File(iFolder.getRoot(), "dati.bin");
    // false writes the file from the start and true appends, so the result is 1, 2, 3.
    FileUtility.writeBytes(vFile, new byte[] {1, 2}, false);
    FileUtility.writeBytes(vFile, new byte[] {3}, true);
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(vFile.toPath()));
  }

  /**
   * writeBytes must pass a failed write to the caller as an IOException.
   */
  @Test(expected = IOException.class)
  public void writeBytesReportsFailedWrite() throws Exception
  {
    // una cartella non si apre in scrittura
    FileUtility.writeBytes(iFolder.getRoot(), new byte[] {1}, false);
  }
}

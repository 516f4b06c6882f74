package Telbetix.smeui.loa39.utility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UIXmlUtilities 
{
	public static final String XML_ASCII_12_REPLACER            = "<!--NPG-->";
	public static final char ASCII_12                                   = 12;
	public static final String CR_XML_ESC						=  "&#xD;";
	public static final String LF_XML_ESC  						=  "&#xA;";
	
	
	public static final String ESCAPE_PIPE						= "_$_PIPE_$_";
	/** Replacer dell'escape xml di CR */
	public static final String ESCAPE_CR 						= "_$_CR_$_";
	/** Replacer dell'escape xml di LF */
	public static final String ESCAPE_LF 						= "_$_LF_$_";
	public static String ENCODING = "ISO-8859-1";
	
	public static Document buildDocumentFromXmlString(String aXmlString) {
		
		return buildDocumentFromXmlString(aXmlString, false);
	}
	public static Document buildDocumentFromXmlString(String aXmlString, boolean aShowError) {
		
		return buildDocumentFromXmlString(aXmlString, ENCODING, aShowError);
	}
	/**
	 * Genera l'xml document dalla stringa xml
	 * @param aXmlString Stringa xml in entrata
	 * @param aEncoding Encoding da utilizzare
	 * @param aShowError Non utilizzato
	 * @return Document document oppure null se aXmlString è vuota, null o non valida
	 */
	public static Document buildDocumentFromXmlString(String aXmlString, String aEncoding, boolean aShowError) 
	{
		Document vDoc = null;
		try 
		{
			vDoc = buildDocumentFromXmlStringNoExceptionCatch(aXmlString, aEncoding);
		} 
		catch (DocumentException e) 
		{
			vDoc = null;
		} 
		catch (Exception exc) 
		{
			exc.printStackTrace();
		}
		return vDoc;
	}
	
	/**
	 * Costruisce il document dalla stringa xml, se l'xml è null o vuoto lo sostituisce con il solo tag <?xml version="1.0" encoding="${aEncoding}"?> 
	 */
	public static Document buildDocumentFromXmlStringNoExceptionCatch(String aXmlString) throws DocumentException, Exception 
	{
		
		return buildDocumentFromXmlStringNoExceptionCatch(aXmlString, ENCODING);
	}
	
	/**
	 * Costruisce il document dalla stringa xml, se l'xml è null o vuoto lo sostituisce con il solo tag <?xml version="1.0" encoding="${aEncoding}"?> 
	 * @param aXmlString Stringa xml in ingresso
	 * @return Document xml
	 */
	public static Document buildDocumentFromXmlStringNoExceptionCatch(String aXmlString, String aEncoding) throws DocumentException, Exception 
	{
		Document vDoc = null;
			
		if (aXmlString == null || "".equalsIgnoreCase(aXmlString.trim()))
		{
			aXmlString = "<?xml version=\"1.0\" encoding=\"" + aEncoding + "\"?>";
		}
		// Sostituzione di eventuali ASCII 12 con tags di commento
		if (aXmlString.indexOf(ASCII_12) > -1) 
		{
			aXmlString = aXmlString.replaceAll(ASCII_12 + "", "\n" + XML_ASCII_12_REPLACER);
		}
		if (aXmlString.indexOf(CR_XML_ESC) > -1) 
		{
			aXmlString = aXmlString.replace(CR_XML_ESC, ESCAPE_CR);
		}
		if (aXmlString.indexOf(LF_XML_ESC) > -1) 
		{
			aXmlString = aXmlString.replace(LF_XML_ESC, ESCAPE_LF);
		}
		InputSource vInput = new InputSource(new StringReader(aXmlString));
		vInput.setEncoding(aEncoding);
		SAXReader vReader = getXmlReader();		
		vDoc = vReader.read(vInput);
			
		return vDoc;
	}
	
	/**
	 * Restituisce il sax reader 
	 */
	public static SAXReader getXmlReader() 
	{
		return getXmlReader(null);
	}
	
	public static SAXReader getXmlReader(String aEncoding) 
	{
		SAXReader vReader = new SAXReader();
		// disabilita la risoluzione delle entita' esterne
		try 
		{
			vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} 
		catch (SAXException e) 
		{
			System.err.println(e);
		}
		if (aEncoding != null && !"".equalsIgnoreCase(aEncoding))
		{
			vReader.setEncoding(aEncoding);
		}
		return vReader;
	}
	
	public static Document buildDocumentFromXmlFile(URL aUrl) 
	{
		return buildDocumentFromXmlFile(aUrl, ENCODING);
	}
	
	public static Document buildDocumentFromXmlFile(URL aUrl, String aEncoding) 
	{
		return buildDocumentFromXmlFile(aUrl.toExternalForm(), aEncoding);
	}
	
	public static Document buildDocumentFromXmlFile(File aXmlFile) 
	{
		return buildDocumentFromXmlFile(aXmlFile, UIXmlUtilities.ENCODING);
	}
	
	public static Document buildDocumentFromXmlFile(File aXmlFile, String aEncoding) 
	{
		return buildDocumentFromXmlFile(aXmlFile.getAbsolutePath(), aEncoding);
	}
	
	public static Document buildDocumentFromXmlFile(String aXmlFilePath) 
	{
		return buildDocumentFromXmlFile(aXmlFilePath, ENCODING);
	}
	
	public static Document buildDocumentFromXmlFile(String aXmlFilePath, String aEncoding) 
	{
		Document vDoc = null;
		SAXReader vReader = null;
		try 
		{
			vReader = getXmlReader();
			vReader.setEncoding(aEncoding);
			File vFile = new File(aXmlFilePath);
			if (vFile != null && vFile.exists()) 
			{
				vDoc = vReader.read(vFile);
			} 
			 else 
			{
				vReader = null;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			vDoc = null;
			vReader = null;
		}
		return vDoc;
	}
	
	/**
	 * Genera il file xml usando il parametro aFilePath come path assoluto
	 * @param aDocument Xml Document
	 * @param aFilePath Path assoluto in cui salvare il file
	 */
	public static void buildXmlFileFromDocument(Document aDocument, String aFilePath) 
	{
		
		buildXmlFileFromDocument(aDocument, aFilePath, false);
		
	}
	
	/**
	 * Genera il file xml usando il parametro aFilePath come path assoluto
	 * @param aDocument Xml Document
	 * @param aFilePath Path assoluto in cui salvare il file
	 * @param aDeleteFileOnExit Se true allora il file viene cancellato all'uscita dalla virtual machine
	 */
	public static void buildXmlFileFromDocument(Document aDocument, String aFilePath, boolean aDeleteFileOnExit) 
	{
		buildXmlFileFromDocument(aDocument, aFilePath, ENCODING, aDeleteFileOnExit);
		
	}
	
	/**
	 * Genera il file xml partendo dal document
	 * @param aDocument Document
	 * @param aFile File in cui scrivere l'xml
	 */
	public static void buildXmlFileFromDocument(Document aDocument, File aFile) 
	{
		buildXmlFileFromDocument(aDocument, aFile, ENCODING);
	}
	
	/**
	 * Genera il file xml usando il parametro aFilePath come path assoluto
	 * @param aDocument Xml Document
	 * @param aFilePath Path assoluto in cui salvare il file
	 * @param aEncoding Encoding del file
	 */
	public static void buildXmlFileFromDocument(Document aDocument, String aFilePath, String aEncoding) 
	{
		
		buildXmlFileFromDocument(aDocument, aFilePath, aEncoding, false);
		
	}
	
	/**
	 * Genera il file xml usando il parametro aFilePath come path assoluto
	 * @param aDocument Xml Document
	 * @param aFilePath Path assoluto in cui salvare il file
	 * @param aEncoding Encoding del file
	 * @param aDeleteFileOnExit Se true allora il file viene cancellato all'uscita dalla virtual machine
	 */
	public static void buildXmlFileFromDocument(Document aDocument, String aFilePath, String aEncoding, boolean aDeleteFileOnExit) 
	{
		
		File vDestFile = new File(aFilePath);
		
		if (!vDestFile.getParentFile().exists()) 
		{
			vDestFile.getParentFile().mkdirs();
		}
		if (aDeleteFileOnExit) 
		{
			vDestFile.deleteOnExit();
		}
		
		buildXmlFileFromDocument(aDocument, vDestFile, aEncoding);
		
	}
	
	/**
	 * Genera il file xml partendo dal document
	 * @param aDocument Document
	 * @param aFile File in cui scrivere l'xml
	 * @param aEncoding Encoding del file
	 */
	public static void buildXmlFileFromDocument(Document aDocument, File aFile, String aEncoding) 
	{
		if (aDocument == null)
			return;
		
		try 
		{
			if (!aFile.getParentFile().exists()) 
			{
				aFile.getParentFile().mkdirs();
			}
			FileUtility.writeBytes(aFile, aDocument.asXML().getBytes(aEncoding), false);
			
		} 
		catch (UnsupportedEncodingException ex) 
		{
			System.err.println(ex);
		}
		catch (IOException ex) 
		{
			System.err.println(ex);
		}

	}
	
	
}

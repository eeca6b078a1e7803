package se.melsanor.stratigraph.core.sgx;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.SGResourceNotFoundException;
import se.melsanor.stratigraph.core.util.SGException;

/**
 * Class for parsing SGX documents.
 */
public final class SGXDocumentParser {

	/**
	 * Parses the XML input stream and returns a corresponding document.
	 * 
	 * @param in
	 *            The XML input stream.
	 * @return The document.
	 * @throws SGXException
	 *             If the document can not be parsed.
	 */
	public static synchronized SGXDocument parse(InputStream in)
			throws SGXException {
		// Create a factory for produce JAXP-compliant DOM parsers.
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Get the font render context
		final SGXPropertiesParser p = new SGXPropertiesParser(ResourceFetcher
				.getScreenFontRenderContext());

		final SchemaFactory sf = SchemaFactory
				.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			// Load SGX character schema
			final StreamSource c = new StreamSource(ResourceFetcher
					.openStream("se/melsanor/stratigraph/lib/xsd/sgxcharacter.xsd"));
			// Load SGX document schema
			final StreamSource d = new StreamSource(ResourceFetcher
					.openStream("se/melsanor/stratigraph/lib/xsd/sgxdocument.xsd"));
			// Compile the schemas.
			final Schema grammar = sf.newSchema(new Source[] { c, d });

			// Activate parsing properties
			f.setCoalescing(true);
			f.setValidating(false);
			f.setNamespaceAware(true);
			f.setSchema(grammar);
			// Do not resolve external entities or DTDs
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Use the DocumentBuilderFactory to create a DOMParser
			final DocumentBuilder parser = f.newDocumentBuilder();
			// Parse the document and build the semantic tree
			final Document dom = parser.parse(in);
			p.map.get("document").parse(dom.getDocumentElement(), null);

		} catch (IOException e) {
			throw new SGXException("Faild to read input stream: %s.",
					e.getMessage());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SGXException("To many rows or columns in a matrix.");
		} catch (SGException e) {
			throw new SGXException(e);
		} catch (Exception e) {
			throw new SGXException("Faild to parse input stream: %s.",
					e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
				// All reading known to be done.
			}
		}
		return p.doc;
	}

	/**
	 * Opens and parses an XML file using {@link ResourceFetcher#openStream} and
	 * then calls {@link #parse(InputStream)}.
	 * 
	 * @param uri
	 *            The XML input stream URI.
	 * @return The document.
	 * @throws SGXException
	 *             If the document can not be parsed.
	 */
	public static SGXDocument parse(String uri) throws SGXException {
		// Open the input stream
		try {
			final InputStream in = ResourceFetcher.openStream(uri);
			return parse(in);
		} catch (SGResourceNotFoundException e) {
			throw new SGXException("Could not open or read file '%s'", uri);
		}
	}
}

package se.melsanor.stratigraph.core.sgx;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Used as part of the writing of SGX XML files. It creates document
 * elements that are reused every time the writer is called. As well as
 * the <code>Hashtable</code> <code>classes</code>, created in the constructor
 * and filled when writing, that contain all the class used in the graph.
 */
public final class SGXGraphWriter {
    /** Document where all the writer inserts its elements */
    private final Document doc;
    
    /** Header part of the document containing meta information */
    private final Element header;
    
    /** Root of the document, which contain the header and the graph */
    private final Element root;
    
    /** Flags that is true until write is called once, then it is false */
    private boolean open = true;
    
    /** The ID of the window whose graph is written. */
    public final WindowID winID;
    
    /** Contains all the classes used in the graph */
    private Map<Class<?>, String> classes = new Hashtable<Class<?>, String>();
    
    /**
     * Creates an SGXGraphWriter and created the root and header of the 
     * resulting SGX document as well as setting the version number of Stratigraph, 
     * which created the file.
     * 
     * @param id The ID of the window whose graph is written.
     * @throws ParserConfigurationException
     */
    public SGXGraphWriter(WindowID id) throws ParserConfigurationException {
        this.winID = id;
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        doc = fact.newDocumentBuilder().newDocument();
        
        // The header is appended as the root's first child, so any graph content added to the root
        // later always follows it.
        header = createElement("header");
        root   = createElement("graph");
        root.setAttribute("version", PreferenceManager.version.toString());
        root.appendChild(header);
        
        doc.appendChild(root);
    }
    
    /** 
     * Create and registers a new XML element tied to this node.
     */
    public Element createElement(final SGXGraphNode<?> n) {
        // With assertions enabled, elements can only be created before the first write has closed
        // the writer.
        assert open;
        return doc.createElement(n.getXMLNodeName());
    }
    
    /** 
     * Create and registers a new XML element specified by the name.
     */
    public Element createElement(final String s) {
        assert open;
        return doc.createElement(s);
    }
    
    /**
     * Creates and registers a new XML text node belonging to this 
     * document.
     */
    public Text creatTextNode(final String s){
        assert open;
        return doc.createTextNode(s);
    }
    
    /**
     * Returns the header element of the document
     * 
     * @return The header node of the graph document.
     */
    public Element getHeader() {
        assert open;
        return header;
    }
    
    /**
     * 
     * @return The root node of the graph document.
     */
    public Element getRoot() {
        assert open;
        return root;
    }
    
    /**
     * Registers a class to be included in the header of the document.
     * @param c	the class to be registered
     * @return an id for the class used in the XML document referring to
     * this class.
     */
    public String registerClass(final Class<?> c) {
        assert open;
        String id;
    	// Ids are assigned in registration order starting at "1", so the first three distinct
    	// classes get "1", "2", "3", and registering an already known class returns its existing
    	// id.
    	if (classes.containsKey(c)) {
    	    id = classes.get(c);
    	} else {
    	    id = Integer.toString(classes.size() + 1);
    	    classes.put(c, id);
    	}
    	return id;
    }
    
    /** 
     * Writes the document to the stream. The registered classes are added
     * to the header only on the first call.
     */
    public void write(final OutputStream stream) throws UnsupportedEncodingException, TransformerException {
        // The class list is built and appended to the header only on the first call, so a later
        // call serializes the same document again without adding a second classes element.
        if (open) {
            Element classElement = createElement("classes");
            // Hashtable iteration order is not registration order, so class elements can appear in
            // any order; readers must match them by the id attribute, not by position.
            for (Map.Entry<Class<?>, String> c : classes.entrySet()) {
                Element e = createElement("class");
                e.setAttribute("path", c.getKey().getName());
                e.setAttribute("id", c.getValue());
                classElement.appendChild(e);
            }
            header.appendChild(classElement);
            open = false;
        }
        // Setup everything that transforms and renders doc in the document
        // to an xml file 
        DOMSource source = new DOMSource(doc);
        // The stream is wrapped in a UTF-8 writer to match the encoding the transformer declares
        // for the output.
        StreamResult result = new StreamResult(new OutputStreamWriter(stream, "utf-8"));
        
        TransformerFactory factory = TransformerFactory.newInstance();
        // The "indent-number" attribute is specific to the transformer implementation;
        // TransformerFactory.setAttribute throws IllegalArgumentException if the factory does not
        // recognise it.
        factory.setAttribute("indent-number", Integer.valueOf(4));
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        
        transformer.transform(source, result);
    }
}

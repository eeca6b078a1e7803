/*
 * Reads a plugin descriptor stream, checks it against two bundled XML schemas, and turns each
 * extension, setup and designer element under the plugins root into a plugin signature. The DOM is
 * walked depth-first. Each element goes to the single shared handler registered for its tag name,
 * which runs begin, then handles its children in document order, then runs end. Child handlers
 * store data by reaching through their parent chain into fields of enclosing handlers. The
 * enclosing handler turns those fields into a signature in its end. Because the handlers are
 * static singletons, all per-descriptor state lives in their fields between begin and end.
 */
package se.melsanor.stratigraph.core.sgx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.Plugin;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.filter.SGXFilterSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXDesignerSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXExtensionSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXSetupSignature;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Version;

/**
 * All members are static, and parse is the only public entry point.
 */
public final class SGXPluginParser {

	/**
	 * Holds one handler instance per tag name, filled once in the static block; every parse call
	 * reuses these instances and their fields.
	 */
	private static Map<String, Tag<?>> map;

	static {

		map = new HashMap<>();

		map.put(PluginsTag.TAG, new PluginsTag());
		map.put(ExtensionTag.TAG, new ExtensionTag());
		map.put(RequestsTag.TAG, new RequestsTag());
		map.put(RequestTag.TAG, new RequestTag());
		map.put(SetupTag.TAG, new SetupTag());
		map.put(DesignerTag.TAG, new DesignerTag());
		map.put(DependenciesTag.TAG, new DependenciesTag());
		map.put(StratiGraphTag.TAG, new StratiGraphTag());
		map.put(PluginTag.TAG, new PluginTag());
		map.put(StratasTag.TAG, new StratasTag());
		map.put(OrbitTag.TAG, new OrbitTag());
		map.put(BundleTag.TAG, new BundleTag());
		map.put(ExpanderTag.TAG, new ExpanderTag());
		map.put(FilterTag.TAG, new FilterTag());
	}

	@SuppressWarnings("unchecked")
	private static <P extends Tag<?>> Tag<P> getTag(Element e) {
		// Returns null for a tag name not in the map. The cast is unchecked, so a wrong handler
		// type only surfaces where the caller uses it, as with the PluginsTag cast in parse.
		return (Tag<P>) map.get(e.getTagName());
	}

	public static Collection<PluginSignature<?>> parse(InputStream sgxPlugin) throws PluginException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schemas = null;
		try {
			StreamSource datatypes = new StreamSource(ResourceFetcher.openStream("se/melsanor/stratigraph/lib/xsd/sgxdatatype.xsd"));
			StreamSource plugin = new StreamSource(ResourceFetcher.openStream("se/melsanor/stratigraph/lib/xsd/sgxplugin.xsd"));
			// Both schema documents are combined into one Schema, which the builder applies while
			// parsing, so an invalid descriptor fails before any handler runs.
			schemas = schemaFactory.newSchema(new Source[]{datatypes, plugin});

			// Coalescing merges CDATA sections into the adjacent text. DTD validation stays off
			// because checking is done by the schema set below.
			documentBuilderFactory.setCoalescing(true);
			documentBuilderFactory.setValidating(false);
			documentBuilderFactory.setNamespaceAware(true);

			// Do not resolve external entities from plugin descriptors
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			documentBuilderFactory.setSchema(schemas);

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// Warnings are ignored, while errors and fatal errors are rethrown, so any schema
			// violation aborts documentBuilder.parse.
			documentBuilder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException ex) {
				}

				public void error(SAXParseException ex) throws SAXException {
					throw ex;
				}

				public void fatalError(SAXParseException ex) throws SAXException {
					throw ex;
				}
			});

			Document sgxDocument = documentBuilder.parse(sgxPlugin);

			Element sgx = sgxDocument.getDocumentElement();

			// The root element's handler is cast to PluginsTag. A root with another registered
			// name gives a ClassCastException here, which the catch below turns into a
			// PluginException.
			PluginsTag tag = (PluginsTag) getTag(sgx);
			tag.parse(null, sgx);
			// PluginsTag.begin assigns a new list for each descriptor rather than clearing the old
			// one, so the collection returned here is not reused by a later call.
			return tag.signatures;

		}
		catch (Exception e) {
			// Every failure, including the unchecked SGXException thrown from end methods, is
			// reported as a PluginException carrying only the original message; the cause is not
			// attached.
			throw new PluginException(e.getMessage());
		}
		finally {
			// The caller's stream is closed on every path, and a failure to close it is ignored.
			try { sgxPlugin.close(); }
			catch (IOException e) {}
		}
	}

	@SuppressWarnings("unchecked")
	private final static <C> Class<C> validateClass(String className, Class<C> type) throws SGXException {
		try {
			// asSubclass throws ClassCastException when the loaded class is not a subtype of type.
			// That, and any loading failure, becomes an SGXException naming the class and the
			// expected type.
			return (Class<C>) ResourceFetcher.getClass(className).asSubclass(type);
		}
		catch (Exception e) {
			throw new SGXException("Class %s of type %s not found", className, type.getName());
		}
	}

	/*
	 * Base handler: each element is dispatched to the handler registered for its tag name.
	 */

	private static abstract class Tag<T extends Tag<?>> {

		/**
		 * Handler of the enclosing element. It is set in begin and cleared in end, so it is only
		 * meaningful while this element and its children are being parsed.
		 */
		T parent;

		public final void begin() {
			parent = null;
		}

		public void begin(T parent) {
			this.parent = parent;
		}

		/**
		 * Subclasses declare a narrower parent type. The bridge method Java generates casts the
		 * argument, so an element nested under an unexpected handler fails with
		 * ClassCastException.
		 */
		public abstract void begin(T parent, Element e) throws SGXException;

		/**
		 * No handler here overrides this, so text between elements is read and discarded.
		 */
		public void text(String text) {
		}

		public void end() {
			parent = null;
		}

		/**
		 * Because begin runs before the children and end runs after all of them, a parent's end
		 * can use the values its children stored.
		 */
		public void parse(T parent, Element e) throws SGXException {

			begin(parent, e);

			NodeList children = e.getChildNodes();

			int length = children.getLength();

			for (int i = 0; i < length; i++) {

				Node node = children.item(i);

				if (node instanceof Element) {
					Element element = (Element) node;
					// Passes this handler as the child's parent. getTag gives null for an
					// unregistered name, so that call throws NullPointerException.
					getTag(element).parse(this, element);
				}
				else if (node instanceof Text) {
					text(((Text) node).getTextContent());
				}
			}

			end();
		}
	}

	/*
	 * P L U G I N . P A R S E R . T A G S
	 */

	private static final class PluginsTag extends Tag<Tag<?>> {

		final static String TAG = "plugins";

		Collection<PluginSignature<?>> signatures;

		/**
		 * Ignores its arguments and clears the parent, since the root has no enclosing handler.
		 * The new list collects the signatures that the ExtensionTag, SetupTag and DesignerTag end
		 * methods add.
		 */
		public void begin(Tag<?> parent, Element e) {
			super.begin();
			signatures = new LinkedList<>();
		}
	}

	private static final class ExtensionTag extends PluginGTag<Extension> {

		final static String TAG = "extension";

		/**
		 * Request classes collected by RequestTag children of the requests element.
		 */
		Collection<Class<Request>> events;

		public void begin(PluginsTag parent, Element e) throws SGXException {

			super.begin(parent, e);

			events = new LinkedList<>();

			className = e.getAttribute("class");
		}

		public void end() {

			// For example, an extension with one dependencies/plugin child and one
			// requests/request child arrives here with one requirement and one event, and adds one
			// signature to the root list. sgMin and sgMax are null unless a stratigraph child set
			// them.
			SGXExtensionSignature signature = new SGXExtensionSignature(name, ver, className, sgMin, sgMax, false);

			for (PluginSignature.Dependency dep : requirements) {
				signature.addRequirement(dep);
			}

			for (Class<Request> r : events) {
				signature.addEvent(r);
			}

			parent.signatures.add(signature);

			// super.end nulls name, version and requirements, so it must run after the signature
			// is built.
			super.end();
			events.clear();
			events = null;
		}
	}

	private static final class RequestsTag extends Tag<ExtensionTag> {

		final static String TAG = "requests";

		public void begin(ExtensionTag parent, Element e) throws SGXException {
			super.begin(parent);
		}
	}

	private static final class RequestTag extends Tag<RequestsTag> {

		final static String TAG = "request";

		public void begin(RequestsTag parent, Element e) throws SGXException {
			super.begin(parent);
			Class<Request> r = validateClass(e.getAttribute("class"), Request.class);
			// parent.parent is the ExtensionTag, two levels up through the requests element.
			parent.parent.events.add(r);
		}
	}

	private static final class SetupTag extends PluginGTag<Setup<?>> {

		final static String TAG = "setup";

		String label;
		String setupURL;
		String infoURL;

		SGXSetupSignature setupSig;

		public void begin(PluginsTag parent, Element e) throws SGXException {

			super.begin(parent, e);

			className = e.getAttribute("class");

			label = e.getAttribute("label");

			// The signature is built at the end of this begin, so it takes the bounds from these
			// attributes. A stratigraph child later changes only the handler's fields, not
			// setupSig.
			sgMin = Version.valueOf(e.getAttribute("sg-min-version"));

			sgMax = Version.valueOf(e.getAttribute("sg-max-version"));

			try {
				infoURL = e.getAttribute("uri-information-doc");
				setupURL = e.getAttribute("uri-setup-doc");
			}
			catch (Exception ex) {
				throw new SGXException("Malformed uri: %s" + ex.getMessage());
			}

			// Built in begin, before any child runs, because ExpanderTag and FilterTag children
			// reach it through their parent chain.
			setupSig = new SGXSetupSignature(name, ver, className, sgMin, sgMax, false, 0, infoURL, setupURL);
		}

		public void end() {

			// ExpanderTag.end adds expanders while the children are parsed, which finishes before
			// this end. SGXException must be unchecked, since end declares nothing, and parse
			// wraps it in a PluginException.
			if (!setupSig.hasExpanders())
				throw new SGXException("Setup " + name + " has no expander declared.");

			setupSig.setLabel(label);

			for (PluginSignature.Dependency dep : requirements) {
				setupSig.addRequirement(dep);
			}

			parent.signatures.add(setupSig);

			super.end();
		}
	}

	private static final class StratasTag extends Tag<SetupTag> {

		final static String TAG = "stratas";

		public void begin(SetupTag parent, Element e) throws SGXException {
			super.begin(parent);
		}
	}

	private static final class ExpanderTag extends Tag<StratasTag> {

		final static String TAG = "expander";

		Collection<Strata> stratas = null;

		Collection<FilterSignature> filters = null;

		private String className;

		private String label;

		private String shortLabel;

		private String infoURI;

		private String setupURI;

		public void begin(StratasTag parent, Element e) throws SGXException {

			super.begin(parent);

			// LinkedHashSet keeps document order and stores a repeated object once, such as a
			// strata that Strata.find returns again for a second matching element.
			stratas = new LinkedHashSet<>();
			filters = new LinkedHashSet<>();

			className = e.getAttribute("class");
			label = e.getAttribute("label");
			shortLabel = e.getAttribute("short-label");

			try {
				infoURI = e.getAttribute("uri-strata-doc");
			}
			catch (Exception ex) {
				throw new SGXException("Malformed uri: %s" + ex.getMessage());
			}

			try {
				setupURI = e.getAttribute("uri-setup-doc");
			}
			catch (Exception ex) {
				throw new SGXException("Malformed uri: " + ex.getMessage());
			}
		}

		public void end() {

			Strata[] array = new Strata[stratas.size()];
			stratas.toArray(array);

			// parent.parent is the SetupTag. The expander is registered on its signature with the
			// collected stratas as an array, and the filters are then attached to the returned
			// expander signature.
			SetupSignature.ExpanderSignature expander = parent.parent.setupSig.addExpander(className, label, shortLabel, array, setupURI, infoURI);

			for (FilterSignature sig : filters) {
				expander.addFilter(sig);
			}

			super.end();
		}
	}

	private static final class OrbitTag extends Tag<ExpanderTag> {

		final static String TAG = "orbit";

		public void begin(ExpanderTag parent, Element e) throws SGXException {

			super.begin(parent);

			Strata strata = null;

			String type = e.getAttribute("type");

			// Three levels up (expander, stratas, setup) is the setup handler, so the strata id is
			// the setup plugin's name and the class is the expander's class.
			String id = parent.parent.parent.name;

			strata = Strata.find(Strata.ORBIT, id, parent.className);

			// An orbit already registered through Strata.find is reused instead of created again.
			if (strata == null) {
				strata = new Strata(Strata.ORBIT, id, parent.className);
			}

			this.parent.stratas.add(strata);
		}
	}

	private static final class BundleTag extends Tag<ExpanderTag> {

		final static String TAG = "bundle";

		public void begin(ExpanderTag parent, Element e) throws SGXException {

			super.begin(parent);

			Strata strata = null;

			String type = e.getAttribute("type");

			// Same lookup as OrbitTag, but for the bundle kind.
			String id = parent.parent.parent.name;

			strata = Strata.find(Strata.BUNDLE, id, parent.className);

			// An already-registered bundle is reused instead of created again.
			if (strata == null) {
				strata = new Strata(Strata.BUNDLE, id, parent.className);
			}

			this.parent.stratas.add(strata);
		}
	}

	private static final class FilterTag extends Tag<ExpanderTag> {

		final static String TAG = "filter";

		public void begin(ExpanderTag parent, Element e) throws SGXException {

			super.begin(parent);

			String className = e.getAttribute("class");
			String label = e.getAttribute("label");
			String description = e.getAttribute("description");
			String visualState = e.getAttribute("visualstate");

			// Ties the filter to the setup's class name, read from the signature that
			// SetupTag.begin has already built.
			SGXFilterSignature filterSig = new SGXFilterSignature(className, parent.parent.parent.setupSig.getClassName(),
					label, description, visualState);

			this.parent.filters.add(filterSig);
		}
	}

	private static final class DesignerTag extends PluginGTag<DesignerFactory<?>> {

		final static String TAG = "designer";

		private DesignerSignature.DesignerType type;

		private String label;

		public void begin(PluginsTag parent, Element e) throws SGXException {

			super.begin(parent, e);

			className = e.getAttribute("class");

			type = DesignerSignature.DesignerType.parse(e.getAttribute("type"));

			label = e.getAttribute("label");
		}

		public void end() {

			// Unlike a setup, a designer gets version bounds only from a stratigraph child;
			// otherwise they are null.
			SGXDesignerSignature designerSig = new SGXDesignerSignature(name, ver, className, sgMin, sgMax, false, type, label);

			for (PluginSignature.Dependency dep : requirements) {
				designerSig.addRequirement(dep);
			}

			parent.signatures.add(designerSig);

			super.end();
		}
	}

	private static final class DependenciesTag extends Tag<PluginGTag<?>> {

		final static String TAG = "dependencies";

		public void begin(PluginGTag<?> parent, Element e) throws SGXException {
			super.begin(parent);
		}
	}

	private static final class PluginTag extends Tag<DependenciesTag> {

		final static String TAG = "plugin";

		public void begin(DependenciesTag parent, Element e) throws SGXException {

			super.begin(parent);

			String name = e.getAttribute("name");

			Version minver = Version.valueOf(e.getAttribute("min-version"));

			Version maxver = Version.valueOf(e.getAttribute("max-version"));

			// parent.parent is the plugin-level handler (extension, setup or designer). The
			// dependency is appended to its requirements, which that handler reads in its end.
			PluginSignature.Dependency dependency = new PluginSignature.Dependency(name, minver, maxver);

			((PluginGTag<?>) parent.parent).requirements.add(dependency);
		}
	}

	private static final class StratiGraphTag extends Tag<DependenciesTag> {

		final static String TAG = "stratigraph";

		public void begin(DependenciesTag parent, Element e) throws SGXException {

			// Sets the bounds on the plugin-level handler. Extension and designer read them in
			// end, after this runs.
			super.begin(parent);

			((PluginGTag<?>) parent.parent).sgMin = Version.valueOf(e.getAttribute("min-version"));

			((PluginGTag<?>) parent.parent).sgMax = Version.valueOf(e.getAttribute("max-version"));
		}
	}

	/**
	 * Holds the fields shared by the three plugin-level elements. Sub-handlers fill these fields,
	 * and each subclass's end must read them before calling super.end, which resets them.
	 */
	private abstract static class PluginGTag<T extends Plugin<?>> extends Tag<PluginsTag> {

		String name;

		String className;

		Version ver;

		Version sgMin;

		Version sgMax;

		Collection<PluginSignature.Dependency> requirements = new LinkedList<>();

		public void begin(PluginsTag parent, Element e) throws SGXException {

			super.begin(parent);

			// Each element gets a fresh list, so one plugin's dependencies never carry into the
			// next.
			requirements = new LinkedList<>();

			name = e.getAttribute("name");

			ver = Version.valueOf(e.getAttribute("version"));
		}

		/**
		 * sgMin and sgMax are reset only here, not in begin. Each plugin therefore starts with
		 * null bounds unless its own attributes or stratigraph child set them.
		 */
		public void end() {

			name = null;

			className = null;

			ver = null;

			sgMin = null;

			sgMax = null;

			requirements.clear();

			requirements = null;

		}

	}
}

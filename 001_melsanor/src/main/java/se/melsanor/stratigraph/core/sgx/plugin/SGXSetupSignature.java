/*
 * Describes a setup plugin and the expanders and filters attached to it. Each constructor parses
 * the setup's information document at once and fails with an SGXException if it cannot be loaded.
 * Expander signatures sit in an ordered list, and each keeps its own list of filter signatures.
 * addFilter finds the target expander by its short class name, so the expander must be added
 * first. Filter problems are reported through routeMessage rather than thrown, while document
 * loading errors are both reported and thrown.
 */
package se.melsanor.stratigraph.core.sgx.plugin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXDocumentParser;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.sgx.filter.SGXFilterSignature;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Version;

public final class SGXSetupSignature extends SGXPluginSignature<Setup<?>> implements
		SetupSignature {

	final private SGXDocument infoImg;
	/**
	 * Holds expanders in insertion order; getExpander returns the first one whose short class name
	 * matches.
	 */
	private LinkedList<ExpanderSignature> expanders = new LinkedList<ExpanderSignature>();

	final private int weight;
	/**
	 * Starts as the plugin name; a null label makes getLabel fall back to getName().
	 */
	private String label;

	/**
	 * Shared by the public constructors, so every instance has a parsed info document or was never
	 * built. If opening the stream fails, in stays null and the exception from closing it is
	 * swallowed.
	 */
	private SGXSetupSignature(String name, Version version, String clazz,
			Version minVersion, Version maxVersion, boolean enabled, int weight, String infoDocName)
			throws SGXException {
		super(PluginSignature.PluginType.SETUP, name, version, clazz, minVersion, maxVersion, enabled);

		SGXDocument infoDoc;
		InputStream in = null;

		try {
			in = new BufferedInputStream(ResourceFetcher.openStream(infoDocName));
			infoDoc = SGXDocumentParser.parse(in);
		} catch (Exception e) {
			// The error is routed before the exception is thrown, so listeners see the document
			// name even when the caller only catches SGXException.
			routeMessage(null, new Message(
					Message.Level.ERROR, "Error loading SGX document",
					"Could not load information document '" + infoDocName
							+ "':\n" + e.getMessage()));
			throw new SGXException(e);
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}

		this.infoImg = infoDoc;
		this.weight = weight;
		label = name;
	}

	public SGXSetupSignature(String name, Version version, String clazz, Version minVersion,
			Version maxVersion, boolean enabled, int weight, String infoDocName, String placeholder) throws SGXException {
		// Builds a setup with no default expander.
		this(name, version, clazz, minVersion, maxVersion, enabled, weight, infoDocName);

	}

	public SGXSetupSignature(String setupName, Version setupVersion, String setupClass,
			String expanderClass, Version minVersion, Version maxVersion, boolean enabled, int weight, String infoDocName,
			String strataDocName, String placeholderName) throws SGXException {

		// Delegate constructor loads the setup infoDoc
		this(setupName, setupVersion, setupClass, minVersion, maxVersion, enabled, weight, infoDocName);

		// instantiate default expander for the setup
		setDefaultExpander(expanderClass, setupName, strataDocName, placeholderName);
	}

	public void addFilter(String expanderClass, String filterClass,
			String requiredVersion, String configDocName) {

		// The lookup compares short class names, so expanderClass must be the part after the last
		// '$', or a name with no '$' at all.
		ExpanderSignature es = getExpander(expanderClass);
		if (es != null)
			es.addFilter(filterClass, requiredVersion, configDocName);
		else
			routeMessage(null, new Message(
					Message.Level.ERROR, "Error while adding filter",
					"Could not add the filter '" + filterClass
							+ "' since the expander '" + expanderClass
							+ "' is not loaded."));

	}

	public void addFilter(String expCls, String filterCls) {
		this.addFilter(expCls, filterCls, null, null);
	}

	@Override
	public ExpanderSignature addExpander(String expCls, String expName, String expSymbol, Strata[] stratas,
			String infoDocName, String stratasDocName) {
		// Appends without checking for duplicates; a second expander with the same class name is
		// never reached by addFilter.
		ExpanderSignature es = new SGXExpanderSignature(expCls, expName, expSymbol, stratas, infoDocName, stratasDocName);
		this.expanders.add(es);

		return es;
	}

	@Override
	protected boolean checkInstance(Class<?> c) {
		return Setup.class.isAssignableFrom(c);
	}

	@Override
	public SGXDocument getInfoDocument() {
		return this.infoImg;
	}

	@Override
	public String getLabel() {
		// Example: after setLabel(null), a setup named "Demo" reports "Demo".
		return label == null ? this.getName() : label;
	}

	@Override
	protected Class<?> getSignatureClass() {
		return SetupSignature.class;
	}

	@Override
	public LinkedList<ExpanderSignature> getExpanders() {
		// Returns the stored list itself, so changes made by callers alter this signature's
		// expanders.
		return this.expanders;
	}

	private ExpanderSignature getExpander(String cls) {
		for (ExpanderSignature es : expanders)
			if (es.getClassName().equals(cls))
				return es;

		return null;
	}

	@Override
	public int getWeight() {
		return this.weight;
	}

	@Override
	public String getXMLNodeName() {
		return "setup";
	}

	@Override
	public boolean hasExpanders() {
		return !expanders.isEmpty();
	}

	@Override
	public SetupSignature parseXMLNode(Element setupNode, SGXGraphReader reader)
			throws SGXException {
		// Returns this signature; the node's content is not read.
		return this;
	}

	private void setDefaultExpander(String setupCls, String expName, String infoDocName, String stratasDocName) {
		this.expanders.add(new SGXExpanderSignature(setupCls, expName, infoDocName, stratasDocName));
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.getLabel();
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element setupNode = writer.createElement(this);
		// Only the name is written; weight, label and expanders are left out of the node.
		setupNode.setAttribute("name", this.getName());
		return setupNode;
	}

	private class SGXExpanderSignature implements ExpanderSignature {

		private final Strata[] stratas;
		private final String infoDoc, strataDoc;
		private final String label, shortLabel;
		private String symbol;

		private String className;

		private LinkedList<FilterSignature> filters = new LinkedList<FilterSignature>();

		/**
		 * Builds the default expander: empty labels, no symbol, and a BUNDLE and an ORBIT strata
		 * that both use defaultLabel and the unqualified class name.
		 */
		public SGXExpanderSignature(String expanderClass, String defaultLabel,
				String infoDocName, String stratasDocName) {
			
			// A name that already has a '$' is taken as fully qualified. Otherwise it is nested
			// under the outer plugin class, so "Grid" becomes the outer full class name plus
			// "$Grid".
			if (expanderClass.lastIndexOf('$', expanderClass.length()) != -1)
				this.className = expanderClass;
			else
				this.className = SGXSetupSignature.this.getFullClassName() + '$' + expanderClass;
			
			label = "";
			shortLabel = "";

			strataDoc = stratasDocName;
			infoDoc = infoDocName;

			stratas = new Strata[2];
			stratas[0] = new Strata(Strata.BUNDLE, defaultLabel, expanderClass);
			stratas[1] = new Strata(Strata.ORBIT, defaultLabel, expanderClass);
		}

		public SGXExpanderSignature(String expClass, String expLabel,
				String expSymbol, Strata[] renderStratas, String infoDocName,
				String stratasDocName) {
			
			if (expClass.lastIndexOf('$', expClass.length()) != -1)
				this.className = expClass;
			else
				this.className = SGXSetupSignature.this.getFullClassName() + '$' + expClass;
			
			label = expLabel;
			symbol = expSymbol;
			// An empty symbol falls back to the label: symbol "" with label "Orbit" gives
			// toString() "Orbit".
			shortLabel = expSymbol.isEmpty() ? expLabel : expSymbol;

			infoDoc = infoDocName;
			stratas = renderStratas;
			strataDoc = stratasDocName;
		}

		public void addFilter(String filterClass) {
			this.addFilter(filterClass, null, null);
		}

		public void addFilter(String filterClass, String requiredVersion,
				String configDocName) {
			// The new filter is bound to the outer setup's class name, not to this expander's
			// class.
			this.addFilter(new SGXFilterSignature(filterClass, SGXSetupSignature.this.getClassName(), requiredVersion, configDocName, null));
		}

		public void addFilter(FilterSignature filter) {

			// at most 14 filters per expander
			if (this.filters.size() == Filter.MAXFILTERS)
				SGXSetupSignature.this.routeMessage(null, new Message(
						Message.Level.WARNING, "Warning adding filter",
						"Maximum number of filters reached. Filter '"
								+ filter.toString() + "' ignored."));
			else {

				// Messages are forwarded even when the filter is then accepted; only error-level
				// messages keep it out of the list.
				if (filter.hasMessages()) {
					// Pass on messages
					for (Message m : filter.pullMessages())
						SGXSetupSignature.this.routeMessage(null, m);

					// Add filter unless errors were generated
					if (!filter.hasMessages(Message.Level.ERROR))
						this.filters.add(filter);
				} else {
					this.filters.add(filter);
				}
			}

			// Runs on every path, including the rejected one, so the filter signature holds no
			// messages afterwards.
			filter.clearMessages();
		}

		@Override
		public String getClassName() {
			// Example: "a.b.Setup$Grid" yields "Grid". With no '$', i is -1 and the whole name is
			// returned.
			int i = className.lastIndexOf('$', className.length());
			return className.substring(i + 1);
		}

		@Override
		public LinkedList<FilterSignature> getFilters() {
			return this.filters;
		}

		@Override
		public String getFullClassName() {
			return className;
		}

		@Override
		public SGXDocument getInfoDoc() {
			return readDoc(this.strataDoc);
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getMathSymbol() {
			// The default expander never sets a symbol, so this yields "" for it.
			return symbol == null ? "" : symbol;
		}

		@Override
		public SGXDocument getSetupDoc() {
			return readDoc(this.infoDoc);
		}

		@Override
		public Strata[] getStratas() {
			return this.stratas;
		}

		@Override
		public String toString() {
			return shortLabel;
		}

		// utility function
		private SGXDocument readDoc(String shortName) throws SGXException {
			// Parses the named document again on every call; nothing is cached, so each call
			// repeats the resource read.
			SGXDocument doc = null;
			InputStream in = null;

			try {
				in = new BufferedInputStream(ResourceFetcher
						.openStream(shortName));
				doc = SGXDocumentParser.parse(in);
			} catch (Exception e) {
				// Reports the document name and this expander's full class name before rethrowing.
				SGXSetupSignature.this
						.routeMessage(
								null,
								new Message(Message.Level.ERROR,
										"Error loading SGX document",
										"Could not load sgx document '"
												+ shortName
												+ "' for the expander "
												+ className + "."));
				throw new SGXException(e);
			} finally {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}

			return doc;
		}
	}

}

/*
 * Describes a designer plugin: the base class loads and checks the factory class, and this
 * subclass adds a designer type, label and tooltip. For SGX graph output it writes an element
 * named after the designer type, carrying the plugin name and plugin type.
 */
package se.melsanor.stratigraph.core.sgx.plugin;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Version;

/**
 * Implementation of designer signature for StratigraphFX.
 */
public final class SGXDesignerSignature extends
		SGXPluginSignature<DesignerFactory<?>> implements DesignerSignature,
		SGXGraphNode<DesignerSignature> {

	private final String label;
	private final String tooltip;
	private final DesignerType type;

	public SGXDesignerSignature(String name, Version version, String className,
			Version minVersion, Version maxVersion, boolean isStaticPlugin,
			DesignerType type, String label) {
		// The short form passes an empty tooltip.
		this(name, version, className, minVersion, maxVersion, isStaticPlugin,
				type, label, "");
	}

	public SGXDesignerSignature(String name, Version version, String className,
			Version minVersion, Version maxVersion, boolean isStaticPlugin,
			DesignerType type, String label, String tooltip) {
		super(PluginSignature.PluginType.DESIGNER, name, version, className, minVersion,
				maxVersion, isStaticPlugin);
		this.label = label;
		this.tooltip = tooltip;
		this.type = type;
	}

	@Override
	protected boolean checkInstance(Class<?> c) {
		return DesignerFactory.class.isAssignableFrom(c);
	}

	@Override
	public DesignerType getDesignerType() {
		return type;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	protected Class<?> getSignatureClass() {
		return DesignerSignature.class;
	}

	@Override
	public String getTooltiptext() {
		return tooltip;
	}

	@Override
	public String getXMLNodeName() {
		// The designer type's string form becomes the XML element name, so each designer type gets
		// its own tag.
		return this.type.toString();
	}

	/**
	 * Returns itself without reading designerE, so nothing in the element changes this signature.
	 */
	@Override
	public DesignerSignature parseXMLNode(Element designerE, SGXGraphReader reader)
			throws SGXException {
		// This reading is done in a different manner
		return this;
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		// Only name and plugin type are written; label, tooltip and versions are not stored in the
		// element.
		Element e = writer.createElement(this);
		e.setAttribute("name", getName());
		e.setAttribute("type", getType().toString());
		return e;
	}

}

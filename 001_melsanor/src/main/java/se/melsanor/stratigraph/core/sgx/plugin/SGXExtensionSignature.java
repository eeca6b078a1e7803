/*
 * Describes an extension plugin whose class must implement Extension. It also keeps the event
 * classes registered through addEvent, in the order they were added.
 */
package se.melsanor.stratigraph.core.sgx.plugin;

import java.util.Collection;
import java.util.LinkedList;

import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.util.Version;

/**
 * Implementation of the StratigraphX builtin extension signature
 */
public final class SGXExtensionSignature extends
		SGXPluginSignature<Extension> implements ExtensionSignature {
	
	private final Collection<Class<?>> events = new LinkedList<Class<?>>();

	public SGXExtensionSignature(String name, Version version, String className,
			Version minVersion, Version maxVersion, boolean isStaticPlugin) {
		super(PluginSignature.PluginType.EXTENSION, name, version, className, minVersion,
				maxVersion, isStaticPlugin);
		
	}
	
	public void addEvent(Class<?> c) {
		
		events.add(c);
	}

	@Override
	protected boolean checkInstance(Class<?> c) {
		return Extension.class.isAssignableFrom(c);
	}

	@Override
	public Class<?>[] getExtensionEvents() {
		// A new array is built on each call, so callers can change it without affecting the stored
		// events.
		Class<?>[] arr = new Class<?>[events.size()];
		return events.toArray(arr);
	}

	@Override
	protected Class<?> getSignatureClass() {
		
		return ExtensionSignature.class;
	}

}

/*
 * Shared base for plugin signatures. The constructor loads the plugin class and lets the subclass
 * check its type through checkInstance. It also creates the autoload option. newInstance refuses
 * to run once any ERROR message is stored, and otherwise calls the plugin constructor (WindowID,
 * signature interface). Messages go on one stack and are routed to the window's status bar
 * messenger or to the console.
 */
package se.melsanor.stratigraph.core.sgx.plugin;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import se.melsanor.stratigraph.core.conf.BooleanOption;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Plugin;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Messenger;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Version;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Abstract implementation of Plugin Signature, implementing basic features and
 * abstracting away some service and messaging implementation details.
 *
 * @param <T>
 *            Plugin interface parametrized
 */
abstract class SGXPluginSignature<T extends Plugin<?>> implements
		PluginSignature<T> {

	private final PluginType type;
	private final String name;
	private final Version version;
	private final boolean isStatic;
	private final Version sgMinVersion;
	private final Version sgMaxVersion;
	/**
	 * Filled only through addRequirement after construction; getDependensies returns this same
	 * live collection.
	 */
	private final Collection<Dependency> requires;
	private final Class<T> cls;
	
	/**
	 * Static plugins get a plain true option; others get a persisted option keyed by name, such as
	 * autoload.MyPlugin for "My Plugin", defaulting to false.
	 */
	protected final BooleanOption autoLoad;
	
	private final Stack<Message> messages = new Stack<Message>();

	@SuppressWarnings("unchecked")
	protected SGXPluginSignature(PluginType type, String name, Version version,
			String className, Version sgMinVersion, Version sgMaxVersion,
			boolean isStatic) {
		
		Class<T> cls = null;
				
		try {			
			// checkInstance runs during superclass construction, before subclass fields are set,
			// so implementations may use only their argument.
			cls = (Class<T>) ResourceFetcher.getClass(className);
			if(!checkInstance(cls)) {
				this.routeMessage(null, new Message(Message.Level.ERROR, null, "Loaded class (" + name + ") is not an extension of the correct plugin type."));
			}
			
		} catch(Exception e) {
			// A load failure leaves cls null and stores an ERROR, which later makes newInstance
			// throw IllegalStateException.
			this.routeMessage(null, new Message(Message.Level.ERROR, null, "Could not initiate class " + name));
		}
		
		this.cls = cls;
		
		this.requires = new LinkedList<Dependency>();

		this.type = type;
		this.name = name;
		this.version = version;
		this.isStatic = isStatic;
		this.sgMinVersion = sgMinVersion;
		this.sgMaxVersion = sgMaxVersion;
		
		 if (isStatic) {
			 this.autoLoad = new BooleanOption(true);
		 } else {
			 autoLoad = new BooleanOption("autoload." + 
					 name.replace(" ", ""), false);
		 }
	}

	@Override
	public final void addAutoLoadListener(OptionListener listener) {
		this.autoLoad.addOptionListener(listener);
	}
	
	/**
	 * Add dependency requirement
	 * @param dependency Require
	 */
	public final void addRequirement(Dependency dependency) {
		this.requires.add(dependency);
	}
	
	/**
	 * Subclass hook deciding whether a loaded class is the plugin kind this signature stands for.
	 */
	protected abstract boolean checkInstance(Class<?> c);
	
	@Override
	public final void clearMessages() {
		this.messages.clear();
	}
	
	@Override
	public int compareTo(PluginSignature<?> o) {
		int compare = 0;
		// Each step runs only while the result is still zero, giving the order name, version,
		// signature class, SG minimum, SG maximum, then plugin class.
		compare = compare!= 0 ? compare : this.getName().compareTo(o.getName());
		compare = compare!= 0 ? compare : this.getVersion().compareTo(o.getVersion());
		compare = compare!= 0 ? compare : this.getClass().getName().compareTo(o.getClass().getName());
		
		Pair<Version> sgMin = o.getSGVersion(); 
		compare = compare!= 0 ? compare : this.sgMinVersion.compareTo(sgMin.first);
		compare = compare!= 0 ? compare : this.sgMaxVersion.compareTo(sgMin.second);
	
		// Plugin classes are only comparable if SGX
		if (o instanceof SGXPluginSignature) {
			// The plugin class is compared only when both sides are SGX signatures, since cls is
			// private to this hierarchy.
			SGXPluginSignature<?> sgx = (SGXPluginSignature<?>) o;
			compare = compare!= 0 ? compare : this.cls.getName().compareTo(sgx.cls.getName());
		}
		
		return compare;
	}
	
	@Override
	public String getClassName() {
		String s = this.cls.getName();
		return s.substring(s.lastIndexOf('.', s.length()) + 1);
	}

	@Override
	public final Iterable<Dependency> getDependensies() {
		return this.requires;
	}

	@Override
	public String getFullClassName() {
		return this.cls.getName();
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final Pair<Version> getSGVersion() {
		// A new pair is built on each call, holding (minimum, maximum).
		return new Pair<Version>(this.sgMinVersion, this.sgMaxVersion);
	}

	protected abstract Class<?> getSignatureClass();

	@Override
	public final PluginType getType() {
		return this.type;
	}

	@Override
	public final Version getVersion() {
		return this.version;
	}

	@Override
	public boolean hasMessages() {
		return !this.messages.isEmpty();
	}

	@Override
	public boolean hasMessages(Message.Level level) {
		boolean has = false;
		for (Message m : this.messages) {
			has = has || m.level.equals(level);
		}
		return has;
	}

	@Override
	public final boolean isStatic() {
		return this.isStatic;
	}
	
	@Override
	public Message lastMessage() {
		return this.messages.peek();
	}

	@Override
	public final T newInstance(WindowID windowID) {
		// Any ERROR, including one stored by the constructor, blocks instantiation for good unless
		// clearMessages is called.
		if (hasMessages(Message.Level.ERROR)) {
			throw new IllegalStateException("Plugin '" + getName()
					+ "' has errors: " + lastMessage().toString());
		}

		T p = null;
		try {
			// Plugins must declare a public constructor taking a WindowID and the interface
			// returned by getSignatureClass.
			p = this.cls.getConstructor(WindowID.class, getSignatureClass())
					.newInstance(windowID, this);
		} catch (NoClassDefFoundError e) {
			this.routeMessage(windowID, new Message(Message.Level.ERROR,
					"Plug-in Failure",
					"Fatal error. Maybe depending class/package is not found."));
			
		} catch (NoSuchMethodException nmE) {
			this.routeMessage(
					windowID,
					new Message(Message.Level.ERROR, "Plug-in Failure",
							"Could not find an appropriate constructor in"
									+ this.cls));
		} catch (Exception e) {
			Message m = new Message(Message.Level.ERROR, "Plug-in Failure",
					"An exception caught while instantiating the plug-in "
							+ this.getName() + ": " + e.getMessage());
			m.setThrowable(e);
			this.routeMessage(windowID, m);
		}
		return p;
	}

	@Override
	public Iterable<Message> pullMessages(Message.Level... messages) {
		List<Message> l = new LinkedList<Message>();
		for (Message r : this.messages) {
			// Messages keep stack order; a level passed twice adds its matching messages twice.
			for (Message.Level lvl : messages) {
				if (r.level.equals(lvl)) {
					l.add(r);
				}
			}
		}
		return l;
	}

	@Override
	public final void removeAutoLoadListener(OptionListener listener) {
		this.autoLoad.removeOptionListener(listener);
	}
	
	@Override
	public final Message.Return routeMessage(WindowID windowID, Message message) {
		// Stored before display; a null or unknown window falls back to the console warning.
		this.messages.push(message);
		if (windowID == null) {
			Application.warning(message.toString());
			return Message.Return.OK;
		}
		ApplicationFrame app = Application.getApplication()
				.getWindow(windowID);
		if (app != null) {
			// Plugin messages are shown in the status bar of the window
			Messenger messenger = ((MainFrame.SGMessenger) app.getMessenger())
					.getStatusbarMessenger();
			if (messenger != null) {
				messenger.showPluginMessage(message);
			}
		} else {
			Application.warning(message.toString());
		}
		return Message.Return.OK;
	}
	
	@Override
	public final void setAutoLoad(boolean b) {
		this.autoLoad.set(b);
	}
	
	@Override
	public final boolean shouldAutoLoad() {
		// Static plugins always return false here even though their option is true.
		if (!isStatic() && this.autoLoad.get()) {
			return true;
		} else {
			return false;
		}
	}
}

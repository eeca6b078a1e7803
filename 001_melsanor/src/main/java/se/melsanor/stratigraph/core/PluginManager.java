package se.melsanor.stratigraph.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import se.melsanor.stratigraph.core.conf.PluginOption;
import se.melsanor.stratigraph.core.conf.StringOption;
import se.melsanor.stratigraph.core.event.DialogCommandListener;
import se.melsanor.stratigraph.core.event.DialogCommandProducer;
import se.melsanor.stratigraph.core.event.EnableListener;
import se.melsanor.stratigraph.core.event.EnableProducer;
import se.melsanor.stratigraph.core.event.SystemCommandListener;
import se.melsanor.stratigraph.core.event.SystemCommandProducer;
import se.melsanor.stratigraph.core.graph.GraphDisplayListener;
import se.melsanor.stratigraph.core.graph.GraphDisplayProducer;
import se.melsanor.stratigraph.core.graph.GraphMonitorListener;
import se.melsanor.stratigraph.core.graph.GraphMonitorProducer;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.GuiChangeListener;
import se.melsanor.stratigraph.core.plugin.GuiChangeProducer;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.Plugin;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.SGXPluginParser;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.EventProducer;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Version;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Provides static methods to load and route plugins in StratiGraph.
 */
public final class PluginManager {

	/**
	 * Per-window state: the plugins loaded in one window, its event listeners and producers, and
	 * its active designer of each type. Instances are created by addID.
	 */
	public static final class LocalPluginPrefs {

		public final WindowID winID;

		private final Collection<EventListener> listeners = 
			Collections.synchronizedList(new LinkedList<EventListener>());

		private final Collection<EdgeDesignerFactory> loadedEdgeDesigners;

		private final Collection<NodeDesignerFactory> loadedNodeDesigners;

		private final Collection<LevelDesignerFactory> loadedLevelDesigners;

		private final Collection<Extension> loadedExtensions;

		private final List<Setup<?>> loadedSetups;

		private final Collection<EventProducer> producers = 
			Collections.synchronizedList(new LinkedList<EventProducer>());

		/**
		 * Stored names of the preferred designers, with the given names as defaults. loadDesigner
		 * compares them to designer names.
		 */
		private final StringOption activeNodeDesignerOption;

		private final StringOption activeEdgeDesignerOption;

		private final StringOption activeLevelDesignerOption;

		private DesignerSignature activeNodeDesigner;

		private DesignerSignature activeEdgeDesigner;

		private DesignerSignature activeLevelDesigner;

		LocalPluginPrefs(WindowID id) {
			loadedSetups = Collections.synchronizedList(new LinkedList<Setup<?>>());
			loadedExtensions = Collections.synchronizedList(new LinkedList<Extension>());
			loadedNodeDesigners = 
				Collections.synchronizedList(new LinkedList<NodeDesignerFactory>());
			loadedEdgeDesigners = 
				Collections.synchronizedList(new LinkedList<EdgeDesignerFactory>());
			loadedLevelDesigners = 
				Collections.synchronizedList(new LinkedList<LevelDesignerFactory>());
			activeNodeDesignerOption = 
				new StringOption("designer.activeNodeDesigner", "Standard Node Designer");
			activeEdgeDesignerOption = 
				new StringOption("designer.activeEdgeDesigner", "Straight Edge Designer");
			activeLevelDesignerOption = 
				new StringOption("designer.activeLevelDesigner", "Line Level Designer");
			activeNodeDesigner = null;
			activeEdgeDesigner = null;
			activeLevelDesigner = null;
			winID = id;
		}

		public void addListener(EventListener l) {
			listeners.add(l);
		}

		public void addProducer(EventProducer p) {
			producers.add(p);
		}
		/**
		 * Checks that all dependencies for the plugin is compatible with the current
		 * environment. 
		 * @param p the signature of the plugin to check
		 * @return true if no dependency failed
		 */
		private boolean checkDepencies(PluginSignature<?> p) {
			boolean ok = true;
			Pair vers = p.getSGVersion();
			// The first value is the minimum required host version and the second the highest
			// verified one. Falling below the minimum blocks loading, while going above the
			// maximum only warns. Dependencies below follow the same rule.
			if (PreferenceManager.version.compareTo((Version)vers.first) < 0) {
				p.routeMessage(winID, new Message(Message.Level.ERROR, "Dependency failure", 
						"%s requires StratiGraph to be of at least version %s. "+
						"Current version is %s.", 
						p.getName(), ((Version)vers.first).toString(), 
						PreferenceManager.version.toString()));
				ok = false;
			}
			if (PreferenceManager.version.compareTo((Version)vers.second) > 0) {
				p.routeMessage(winID, new Message(Message.Level.WARNING, "Dependency warning", 
						"%s is only verified to work with version %s of StratiGraph. " +
						"Current version is %s.", p.getName(), 
						((Version)vers.second).toString(), 
						PreferenceManager.version.toString()));
			}
			// The per-dependency checks run only when the StratiGraph version passes, so a host
			// that is too old reports just that one error. After that, every dependency is checked
			// even once one fails, so all problems are routed together.
			if (ok) {
				Version v;
				for (PluginSignature.Dependency dep: p.getDependensies()) {
					try {
						PluginSignature<?> p2 = getPluginSignature(dep.getName());
						v = p2.getVersion();
						if (v.compareTo(dep.getMinimumVersion()) < 0) {
							p.routeMessage(winID, new Message(Message.Level.ERROR, 
									"Dependency failure", 
									"%s requires %s to be of at least version %s. " +
									"Current version is %s.", 
									p.getName(), p2.getName(), 
									dep.getMinimumVersion().toString(), 
									p2.getVersion().toString()));
							ok = false;
						}
						if (v.compareTo(dep.getMaximumVersion()) > 0) {
							p.routeMessage(winID, new Message(Message.Level.WARNING, 
									"Dependency warning", 
									"%s is only verified to work with version %s of %s. " +
									"Current version is %s.", 
									p.getName(), dep.getMaximumVersion().toString(), 
									p2.getName(), p2.getVersion().toString()));
						}
						// A dependency counts only if it is loaded in this same window, so it must
						// be loaded before the plugin that needs it. initiate loads setups before
						// designers, and extensions come later through initiateExtensions.
						if (!isLoaded(p2)) {
							p.routeMessage(winID, new Message(Message.Level.ERROR, 
									"Dependency failure", 
									"%s requires %s to be loaded.", 
									p.getName(), p2.getName()));
							ok = false;
						}
					}
					catch (NoSuchElementException e) {
						// getPluginSignature throws for an unknown dependency name. Its message
						// names the plugin, and this plugin then fails to load.
						p.routeMessage(winID, new Message(Message.Level.ERROR, 
								"Dependency failure", e.getMessage()));
						ok = false;
					}
				}
			}
			return ok;
		}

		/**
		 * Unloads the window's extensions. removeID and removeAllID call it before dropping the
		 * entry.
		 */
		public void clear() {
			unloadAllExtensions();
		}

		public Plugin<?> get(PluginSignature<?> p) {
			Plugin<?> plugin = null;
			switch (p.getType()) {
			case DESIGNER:
				// The break leaves only the current loop, so the later lists are still scanned and
				// a match there replaces an earlier one.
				for (DesignerFactory<?> q: loadedNodeDesigners) {
					if (q.getSignature().compareTo(p) == 0) {
						plugin = q;
						break;
					}
				}
				for (DesignerFactory<?> q: loadedEdgeDesigners) {
					if (q.getSignature().compareTo(p) == 0) {
						plugin = q;
						break;
					}
				}
				for (DesignerFactory<?> q: loadedLevelDesigners) {
					if (q.getSignature().compareTo(p) == 0) {
						plugin = q;
						break;
					}
				}
				break;
			case EXTENSION:
				for (Extension q: loadedExtensions) {
					if (q.getSignature().compareTo(p) == 0) {
						plugin = q;
						break;
					}
				}
				break;
			case SETUP:
				for (Setup<?> q: loadedSetups) {
					if (q.getSignature().compareTo(p) == 0) {
						plugin = q;
						break;
					}
				}
				break;
			}
			return plugin;
		}

		/**
		 * Starts all plugins that should be loaded on start up.
		 */
		public void initiate() {
			// Static plugins always load; others load only if marked to auto-load. Setups load
			// before designers, so a designer may depend on a setup.
			for (SetupSignature s: setups) {
				if (s.isStatic() || s.shouldAutoLoad()) {
					loadPlugin(s);
				}
			}
			for (DesignerSignature s: designers) {
				if (s.isStatic() || s.shouldAutoLoad()) {
					loadPlugin(s);
				}
			}
		}

		/**
		 * Starts all extensions that should be loaded on start up.
		 */
		public void initiateExtensions() {
			for (ExtensionSignature s: extensions) {
				if (s.isStatic() || s.shouldAutoLoad()) {
					loadPlugin(s);
				}
			}
		}

		public boolean isLoaded(PluginSignature<?> p) {
			boolean loaded = false;
			switch (p.getType()) {
			case DESIGNER:
				for (DesignerFactory<?> q: loadedNodeDesigners) {
					// Each list is scanned fully with no early exit, and any match makes the
					// result true.
					loaded = loaded || q.getSignature().compareTo(p) == 0;
				}
				for (DesignerFactory<?> q: loadedEdgeDesigners) {
					loaded = loaded || q.getSignature().compareTo(p) == 0;
				}
				for (DesignerFactory<?> q: loadedLevelDesigners) {
					loaded = loaded || q.getSignature().compareTo(p) == 0;
				}
				break;
			case EXTENSION:
				for (Extension q: loadedExtensions) {
					loaded = loaded || q.getSignature().compareTo(p) == 0;
				}
				break;
			case SETUP:
				for (Setup<?> q: loadedSetups) {
					loaded = loaded || q.getSignature().compareTo(p) == 0;
				}
				break;
			}
			return loaded;
		}

		/**
		 * Loads a designer from a signature and updates the active designer of its type.
		 * @param s the signature of the designer to load
		 */
		private void loadDesigner(DesignerSignature s) {
			try {
				if (checkDepencies(s)) {
					// The designer type comes from the created factory, not the signature. That
					// type decides which list and which active slot the designer joins.
					DesignerFactory<?> factory = s.newInstance(winID);
					switch (factory.getDesignerType()) {
					case LEVEL_DESIGNER:
						synchronized (loadedLevelDesigners) {
							loadedLevelDesigners.add((LevelDesignerFactory) factory);
						}
						// The designer whose name matches the stored option (ignoring case) always
						// becomes active, even replacing an earlier one. Otherwise the first
						// designer of this type to load is kept as a fallback. For example,
						// loading "X" and then "Line Level Designer" leaves the second one active.
						// Loading never writes the option.
						if (activeLevelDesignerOption.get().equalsIgnoreCase(s.getName())) {
							activeLevelDesigner = s;
						}
						else if (activeLevelDesigner == null) {
							activeLevelDesigner = s;
						}
						break;
					case NODE_DESIGNER:
						synchronized (loadedNodeDesigners) {
							loadedNodeDesigners.add((NodeDesignerFactory) factory);
						}
						if (activeNodeDesignerOption.get().equalsIgnoreCase(s.getName())) {
							activeNodeDesigner = s;
						}
						else if (activeNodeDesigner == null) {
							activeNodeDesigner = s;
						}
						break;
					case EDGE_DESIGNER:
						synchronized (loadedEdgeDesigners) {
							loadedEdgeDesigners.add((EdgeDesignerFactory) factory);
						}
						if (activeEdgeDesignerOption.get().equalsIgnoreCase(s.getName())) {
							activeEdgeDesigner = s;
						}
						else if (activeEdgeDesigner == null) {
							activeEdgeDesigner = s;
						}
					}
				}
			}
			catch (Exception e) {
				Message m = new Message(Message.Level.ERROR, "Designer Failure", 
						"An exception was caught while loading the designer plugin:\n"+
						e.toString());
				m.setThrowable(e);
				s.routeMessage(winID, m);
			}
		}

		/**
		 * Returns a snapshot array; later loads and unloads do not change it.
		 */
		public EdgeDesignerFactory[] loadedEdgeDesigners() {
			return loadedEdgeDesigners.toArray(
					new EdgeDesignerFactory[loadedEdgeDesigners.size()]);
		}

		public Extension[] loadedExtensions() {
			return loadedExtensions.toArray(new Extension[loadedExtensions.size()]);
		}

		public LevelDesignerFactory[] loadedLevelDesigners() {
			return loadedLevelDesigners.toArray(
					new LevelDesignerFactory[loadedLevelDesigners.size()]);
		}

		public NodeDesignerFactory[] loadedNodeDesigners() {
			return loadedNodeDesigners.toArray(
					new NodeDesignerFactory[loadedNodeDesigners.size()]);
		}

		public Setup<?>[] loadedSetups() {
			return loadedSetups.toArray(new Setup<?>[loadedSetups.size()]);
		}

		/**
		 * Loads an extension from a signature.
		 * @param s the signature of the extension to load
		 */
		private void loadExtension(ExtensionSignature s) {
			try {
				if (checkDepencies(s)) {
					Extension e = s.newInstance(winID);
					// A null instance is skipped without any message. loaded() runs before the
					// extension is added, so one whose loaded() throws is never listed and its
					// error is routed instead.
					if (e != null) {
						e.loaded();
						synchronized (loadedExtensions) {
							loadedExtensions.add(e);
						}
					}
				}
			}
			catch (PluginException e) {
				// A PluginException is reported by its message only. Any other exception also
				// carries the throwable.
				Message m = new Message(Message.Level.ERROR, "Extension Failure", 
						"An exception with the following message was caught while loading the extension plugin.");
				m.addParagraph("%s", e.getMessage());
				s.routeMessage(winID, m);
			}
			catch (Exception e) {
				Message m = new Message(Message.Level.ERROR, "Extension Failure", 
						"An exception was caught while loading the extension plugin:\n"+
						e.toString());
				m.setThrowable(e);
				s.routeMessage(winID, m);
			}
		}

		/**
		 * Loads a plugin from a signature. Depending on the type, the appropriate subtype
		 * will be loaded.
		 * @param p the signature of the plugin to load
		 */
		public void loadPlugin(PluginSignature<?> p) {
			// Clearing first makes the error check below reflect only this attempt. Load failures
			// never escape this method; they are recorded on the signature instead.
			p.clearMessages();
			Application.debug("Loading %s %s", p.getType(), p.getName());
			switch (p.getType()) {
			case DESIGNER:
				loadDesigner((DesignerSignature) p);
				break;
			case EXTENSION:
				loadExtension((ExtensionSignature) p);
				break;
			case SETUP:
				loadSetup((SetupSignature) p);
				break;
			}
			if (p.hasMessages(Message.Level.ERROR)) {
				Application.debug("Failed to load %s %s because error: %s", 
						p.getType(), p.getName(), p.lastMessage());
			}
		}

		/**
		 * Loads a setup from a signature.
		 * @param s the signature of the setup to load
		 */
		private void loadSetup(SetupSignature s) {
			try {
				if (checkDepencies(s)) {
					Setup<?> setup = s.newInstance(winID);
					synchronized (loadedSetups) {
						if (s.isStatic()) {
							// Static setups go to the index given by their weight, so a weight of
							// 0 puts one ahead of everything loaded so far. Other setups are
							// appended. A weight larger than the current list size makes List.add
							// throw IndexOutOfBoundsException, which the catch below reports as a
							// setup failure. For example, static setups with weights 0, 1 and 2
							// must be loaded in that order.
							loadedSetups.add(s.getWeight(), setup);
						}
						else {
							loadedSetups.add(loadedSetups.size(), setup);
						}
					}
				}
			}
			catch (Exception e) {
				Message m = new Message(Message.Level.ERROR, "Setup Failure", 
						"An exception was caught while loading the setup plugin:\n"+
						e.toString());
				m.setThrowable(e);
				s.routeMessage(winID, m);
			}
		}

		public void removeListener(EventListener l) {
			listeners.remove(l);
		}

		public void removeProducer(EventProducer p) {
			producers.remove(p);
		}

		/**
		 * Returns null when no designer is active, whereas the static getters throw.
		 */
		public DesignerSignature getActiveDesigner(DesignerSignature.DesignerType t) {
			switch (t) {
			case EDGE_DESIGNER:
				return activeEdgeDesigner;
			case LEVEL_DESIGNER:
				return activeLevelDesigner;
			case NODE_DESIGNER:
				return activeNodeDesigner;
			}
			return null;
		}

		/**
		 * Sets the active designers for these plugins.
		 * @param s the designer to make active for its type
		 */
		public void setActiveDesigner(DesignerSignature s) {
			// Records the name in the option that loadDesigner consults, so a later load of a
			// designer with this name makes it active again. The designer is not checked for being
			// loaded.
			switch (s.getDesignerType()) {
			case EDGE_DESIGNER:
				activeEdgeDesignerOption.set(s.getName());
				activeEdgeDesigner = s;
				break;
			case LEVEL_DESIGNER:
				activeLevelDesignerOption.set(s.getName());
				activeLevelDesigner = s;
				break;
			case NODE_DESIGNER:
				activeNodeDesignerOption.set(s.getName());
				activeNodeDesigner = s;
				break;
			}
		}

		public void unloadAllExtensions() {
			synchronized (loadedExtensions) {
				// Iterating a synchronized list requires holding its lock. If one extension fails
				// in unloaded(), the failure is logged and the others are still unloaded. The list
				// is cleared in any case.
				for (Extension e: loadedExtensions) {
					try {
						e.unloaded();
					}
					catch (Exception x) {
						Application.warning("Failure during unloading %s (%s)", 
								e.getSignature().getName(), x.getMessage());
					}
				}
				loadedExtensions.clear();
			}
		}

		private void unloadDesigner(DesignerFactory<?> d) {
			switch (d.getDesignerType()) {
			case EDGE_DESIGNER:
				synchronized (loadedEdgeDesigners) {
					loadedEdgeDesigners.remove(d);
				}
				break;
			case LEVEL_DESIGNER:
				synchronized (loadedLevelDesigners) {
					loadedLevelDesigners.remove(d);
				}
				break;
			case NODE_DESIGNER:
				synchronized (loadedNodeDesigners) {
					loadedNodeDesigners.remove(d);
				}
				break;
			}
		}

		private void unloadExtension(Extension e) {
			synchronized (loadedExtensions) {
				// The extension is removed before unloaded() runs, so it is gone from the list
				// even if unloaded() throws.
				loadedExtensions.remove(e);
				try {
					e.unloaded();
				}
				catch (Exception x) {
					Application.warning("Failure during unloading %s (%s)", 
							e.getSignature().getName(), x.getMessage());
				}
			}
		}

		public void unloadPlugin(PluginSignature<?> p) {
			Plugin<?> plugin = get(p);
			// Unloading a plugin that is not loaded in this window does nothing. Exceptions while
			// clearing messages are ignored so that removal still proceeds.
			if (plugin == null) return;
			try {
				p.clearMessages();
			}
			catch (Exception e) {}
			switch (p.getType()) {
			case DESIGNER:
				unloadDesigner((DesignerFactory<?>) plugin);
				break;
			case EXTENSION:
				unloadExtension((Extension) plugin);
				break;
			case SETUP:
				unloadSetup((Setup<?>) plugin);
				break;
			}
		}

		private void unloadSetup(Setup<?> s) {
			// The setup in use by this window's graph, compared by its label, stays loaded. The
			// user is shown a notice to confirm instead.
			if (GraphManager.local(winID).getSetupName().equals(s.getLabel())) {
				Message m = new Message(Message.Level.INFO, Message.Interaction.CONFIRM, 
						"Setup in use", "Cannot unload a setup that is in use.");
				Application.message(winID, m);
			}
			else {
				synchronized (loadedSetups) {
					loadedSetups.remove(s);
				}
			}
		}
	}

	/**
	 * Known signatures are shared by all windows. Each LocalPluginPrefs holds only the instances
	 * loaded in its own window.
	 */
	private static final PluginOption<SetupSignature> setups;

	private static final PluginOption<DesignerSignature> designers;

	private static final PluginOption<ExtensionSignature> extensions;

	private static Map<WindowID, LocalPluginPrefs> locals;

	static {
		// The options must exist before updateSignatures runs, since the add methods iterate them
		// during class initialisation.
		locals = Collections.synchronizedMap(new TreeMap<WindowID, LocalPluginPrefs>());
		setups = new PluginOption<SetupSignature>("loaded.Setups");
		designers = new PluginOption<DesignerSignature>("loaded.Designers");
		extensions = new PluginOption<ExtensionSignature>("loaded.Extensions");
		updateSignatures();
	}

	/**
	 * Adds a designer signature. If one with the same name already is added, it is
	 * not. 
	 * @param d the designer signature to add
	 */
	public static void addDesigner(DesignerSignature d) {
		// Names are compared exactly, so the first signature seen with a name is kept and later
		// ones are dropped silently. The active designer option, by contrast, matches names
		// ignoring case.
		boolean already = false;
		for (DesignerSignature ds: designers) {
			already = already || ds.getName().equals(d.getName());
		}
		if (!already) {
			Application.debug("Adding designer %s (%s).", d.getName(), d.getVersion().toString());
			designers.add(d);
		}
	}

	/**
	 * Adds an extension signature. If one with the same name already is added, it is
	 * not. 
	 * @param e the extension signature to add
	 */
	public static void addExtension(ExtensionSignature e) {
		boolean already = false;
		for (ExtensionSignature es: extensions) {
			already = already || es.getName().equals(e.getName());
		}
		if (!already) {
			extensions.add(e);
			Application.debug("Adding extension %s (%s).", e.getName(), e.getVersion().toString());
		}
	}

	/**
	 * Adds a windowID to track. All plugin activity relating to that ID will be saved.
	 * It is crucial to remember to call {@link #removeID(WindowID)} in order to avoid
	 * memory leaks.
	 * @param id
	 */
	public static void addID(WindowID id) {
		// Calling this again for a tracked ID keeps its existing prefs and loaded plugins.
		if (!locals.containsKey(id)) {
			locals.put(id, new LocalPluginPrefs(id));
		}
	}

	/**
	 * Adds a setup signature. If one with the same name already is added, it is
	 * not. 
	 * @param s the setup signature to add
	 */
	public static void addSetup(SetupSignature s) {
		boolean already = false;
		for (SetupSignature ss: setups) {
			already = already || ss.getName().equals(s.getName());
		}
		if (!already) {
			Application.debug("Adding setup %s (%s).", s.getName(), s.getVersion().toString());
			setups.add(s);
		}
	}

	/**
	 * Looks for event procuders in the signature manager that also implements
	 * the provided event listener. If they do, the 
	 * listener is added as listener to the producer.
	 * @param id the window whose producers are searched
	 * @param listener the listener to attach
	 */
	public static void attachListener(WindowID id, EventListener listener) {
		// Only Enable, GraphMonitor, GraphDisplay and GuiChange pairings are connected here. local
		// throws IllegalArgumentException for an untracked window.
		for (EventProducer producer: local(id).producers) {
			if ((producer instanceof EnableProducer) &&
					(listener instanceof EnableListener)) {
				((EnableProducer) producer).addEnableListener((EnableListener) listener);
			}
			if ((producer instanceof GraphMonitorProducer) &&
					(listener instanceof GraphMonitorListener)) {
				((GraphMonitorProducer) producer).addGraphMonitorListener(
						(GraphMonitorListener) listener);
			}
			if ((producer instanceof GraphDisplayProducer) &&
					(listener instanceof GraphDisplayListener)) {
				((GraphDisplayProducer) producer).addGraphDisplayListener(
						(GraphDisplayListener) listener);
			}
			if ((producer instanceof GuiChangeProducer) &&
					(listener instanceof GuiChangeListener)) {
				((GuiChangeProducer) producer).addGuiChangeListener(
						(GuiChangeListener) listener);
			}
		}
	}

	/**
	 * Looks for event listeners of different types that implement the specified methods.
	 * If any are found, the specified producer is added as a producer to the listener.
	 * @param id the window whose listeners are searched
	 * @param producer - The producer to try to attach.
	 */
	public static void attachProducer(WindowID id, EventProducer producer) {
		// This connects Enable, SystemCommand, DialogCommand, GraphRequest and GuiChange pairings.
		// A producer that matches several listener interfaces is added to each of them.
		for (EventListener listener: local(id).listeners) {
			if ((listener instanceof EnableListener) &&
					(producer instanceof EnableProducer)) {
				((EnableProducer) producer).addEnableListener((EnableListener) listener);
			}
			if ((listener instanceof SystemCommandListener) &&
					(producer instanceof SystemCommandProducer)) {
				((SystemCommandProducer) producer).addSystemCommandListener(
						(SystemCommandListener) listener);
			}
			if ((listener instanceof DialogCommandListener) &&
					(producer instanceof DialogCommandProducer)) {
				((DialogCommandProducer) producer).addDialogCommandListener(
						(DialogCommandListener) listener);
			}
			if ((listener instanceof GraphRequestListener) &&
					(producer instanceof GraphRequestProducer)) {
				((GraphRequestProducer) producer).addGraphRequestListener(
						(GraphRequestListener) listener);
			}
			if ((listener instanceof GuiChangeListener) &&
					(producer instanceof GuiChangeProducer)) {
				((GuiChangeProducer) producer).addGuiChangeListener(
						(GuiChangeListener) listener);
			}
		}
	}

	/**
	 * Clear all plugin messages from plugin signatures to ensure a clean state
	 * for messages. Should be invoked when all plugins are in a quiescent state
	 * to avoid errors.  
	 */
	public static void clearAllPluginMessages() {
		for (SetupSignature s: setups) s.clearMessages();
		for (DesignerSignature s: designers) s.clearMessages();
		for (ExtensionSignature s: extensions) s.clearMessages();
	}

	/**
	 * Looks for event procuders in the signature manager that also implements
	 * the provided event listener. If they do, the 
	 * listener is removed as listener to the producer.
	 * @param id the window whose producers are searched
	 * @param listener the listener to detach
	 */
	public static void detachListener(WindowID id, EventListener listener) {
		// This mirrors attachListener, so a pairing that method does not connect is not removed
		// here either.
		for (EventProducer producer: local(id).producers) {
			if ((producer instanceof EnableProducer) &&
					(listener instanceof EnableListener)) {
				((EnableProducer) producer).removeEnableListener((EnableListener) listener);
			}
			if ((producer instanceof GraphMonitorProducer) &&
					(listener instanceof GraphMonitorListener)) {
				((GraphMonitorProducer) producer).removeGraphMonitorListener(
						(GraphMonitorListener) listener);
			}
			if ((producer instanceof GraphDisplayProducer) &&
					(listener instanceof GraphDisplayListener)) {
				((GraphDisplayProducer) producer).removeGraphDisplayListener(
						(GraphDisplayListener) listener);
			}
			if ((producer instanceof GuiChangeProducer) &&
					(listener instanceof GuiChangeListener)) {
				((GuiChangeProducer) producer).removeGuiChangeListener(
						(GuiChangeListener) listener);
			}
		}
	}

	/**
	 * Removes this specified producer as producer from all listeners.
	 * @param id the window whose listeners are searched
	 * @param producer - The producer to remove.
	 */
	public static void detachProducer(WindowID id, EventProducer producer) {
		for (EventListener listener: local(id).listeners) {
			if ((listener instanceof EnableListener) &&
					(producer instanceof EnableProducer)) {
				((EnableProducer) producer).removeEnableListener((EnableListener) listener);
			}
			if ((listener instanceof SystemCommandListener) &&
					(producer instanceof SystemCommandProducer)) {
				((SystemCommandProducer) producer).removeSystemCommandListener(
						(SystemCommandListener) listener);
			}
			if ((listener instanceof DialogCommandListener) &&
					(producer instanceof DialogCommandProducer)) {
				((DialogCommandProducer) producer).removeDialogCommandListener(
						(DialogCommandListener) listener);
			}
			if ((listener instanceof GraphRequestListener) &&
					(producer instanceof GraphRequestProducer)) {
				((GraphRequestProducer) producer).removeGraphRequestListener(
						(GraphRequestListener) listener);
			}
			if ((listener instanceof GuiChangeListener) &&
					(producer instanceof GuiChangeProducer)) {
				((GuiChangeProducer) producer).removeGuiChangeListener(
						(GuiChangeListener) listener);
			}
		}
	}

	/**
	 * This throws until a designer of this type has loaded or been set in this window.
	 */
	public static DesignerSignature getActiveEdgeDesigner(WindowID id) {
		if (local(id).activeEdgeDesigner == null) {
			throw new IllegalStateException("No default edge designer is assigned.");
		}
		return local(id).activeEdgeDesigner;
	}

	public static DesignerSignature getActiveLevelDesigner(WindowID id) {
		if (local(id).activeLevelDesigner == null) {
			throw new IllegalStateException("No default level designer is assigned.");
		}
		return local(id).activeLevelDesigner;
	}

	public static DesignerSignature getActiveNodeDesigner(WindowID id) {
		if (local(id).activeNodeDesigner == null) {
			throw new IllegalStateException("No default node designer is assigned.");
		}
		return local(id).activeNodeDesigner;
	}

	/**
	 * Checks if the designer with the specified name is loaded, and returns it if so.
	 * Only one designer with a specific name can be loaded at a time.
	 * @param name the name of the designer
	 * @return the loaded designer
	 */
	public static DesignerFactory<?> getLoadedDesigner(WindowID id, String name) {
		// The first signature with this name is used. An unknown name and a known one not loaded
		// in this window both end in NoSuchElementException. local throws IllegalArgumentException
		// only when a name matched and the window is untracked.
		DesignerFactory<?> designer = null;
		for (DesignerSignature d: designers) {
			if (d.getName().equals(name)) {
				designer = (DesignerFactory<?>) local(id).get(d);
				break;
			}
		}
		if (designer == null) {
			throw new NoSuchElementException("The designer "+name+" is not loaded.");
		}
		return designer;
	}

	public static DesignerSignature[] getDesigners() {
		DesignerSignature[] signatures = new DesignerSignature[designers.size()];
		designers.toArray(signatures);
		return signatures;
	}

	/**
	 * Checks if the extension with the specified name is loaded, and returns it if so.
	 * Only one extension with a specific name can be loaded at a time.
	 * @param name the name of the extension
	 * @return the loaded extension
	 */
	public static Extension getLoadedExtension(WindowID id, String name) {
		Extension extension = null;
		for (ExtensionSignature e: extensions) {
			if (e.getName().equals(name)) {
				extension = (Extension) local(id).get(e);
				break;
			}
		}
		if (extension == null) {
			throw new NoSuchElementException("The extension "+name+" is not loaded.");
		}
		return extension;
	}

	public static ExtensionSignature[] getExtensions() {
		ExtensionSignature[] signatures = new ExtensionSignature[extensions.size()];
		extensions.toArray(signatures);
		return signatures;
	}

	/**
	 * Returns a signature of any type based on its name.
	 * @param name the name of the plugin
	 * @return the signature with that name
	 */
	public static PluginSignature<?> getPluginSignature(String name) {
		// Designers are searched before extensions and setups. Duplicates are rejected only within
		// one kind, so a name shared across kinds resolves to the designer.
		for (DesignerSignature d: designers) {
			if (d.getName().equals(name)) return d;
		}
		for (ExtensionSignature d: extensions) {
			if (d.getName().equals(name)) return d;
		}
		for (SetupSignature s: setups) {
			if (s.getName().equals(name)) return s;
		}
		throw new NoSuchElementException("No plugin with the name '"+name+"' is known.");
	}

	/**
	 * Checks if the setup with the specified name is loaded, and returns it if so.
	 * Only one setup with a specific name can be loaded at a time.
	 * @param name the name of the setup
	 * @return the loaded setup
	 */
	public static Setup<?> getLoadedSetup(WindowID id, String name) {
		Setup<?> setup = null;
		for (SetupSignature s: setups) {
			if (s.getName().equals(name)) {
				setup = (Setup<?>) local(id).get(s); break;
			}
		}
		if (setup == null) {
			throw new NoSuchElementException("The setup "+name+" is not loaded.");
		}
		return setup;
	}

	public static SetupSignature[] getSetups() {
		SetupSignature[] signatures = new SetupSignature[setups.size()];
		setups.toArray(signatures);
		return signatures;
	}

	/**
	 * Starts all extensions that should be loaded on start up for this particular window.
	 */
	public static void initiateExtensions(WindowID id) {
		// An untracked window is ignored here, whereas local() would throw.
		LocalPluginPrefs local = locals.get(id);
		if (local != null) {
			local.initiateExtensions();
		}
	}

	/**
	 * Starts all plugins that should be loaded on start up for this particular window.
	 */
	public static void initiatePlugins(WindowID id) {
		LocalPluginPrefs local = locals.get(id);
		if (local != null) {
			local.initiate();
		}
	}

	/**
	 * Checks if the plugin identified by p is loaded.
	 * @param p the name of the plugin
	 * @return true if the plugin is loaded in the window
	 */
	public static boolean isLoaded(WindowID id, String p) {
		LocalPluginPrefs local = locals.get(id);
		if (local != null) {
			// An unknown name throws NoSuchElementException, but only for a tracked window. An
			// untracked window returns false before the name is looked up.
			return local.isLoaded(getPluginSignature(p));
		}
		return false;
	}

	public static LocalPluginPrefs local(WindowID id) {
		if (locals.containsKey(id)) {
			return locals.get(id);
		}
		throw new IllegalArgumentException("Illegal ID");
	}

	/**
	 * Returns a string with all known plugins, each plugin on its own line.
	 */
	public static String listAllPlugins() {
		StringBuilder builder = new StringBuilder();
		ExtensionSignature[] as = PluginManager.getExtensions();
		SetupSignature[] ss = PluginManager.getSetups();
		DesignerSignature[] ds = PluginManager.getDesigners();
		for (ExtensionSignature sig: as) {
			builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
		}
		for (SetupSignature sig: ss) {
			builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
		}
		for (DesignerSignature sig: ds) {
			builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
		}
		return builder.toString();
	}

	/**
	 * Returns a string with all loaded plugins, each plugin on its own line.
	 */
	public static String listLoadedPlugins(WindowID id) {
		StringBuilder builder = new StringBuilder();
		ExtensionSignature[] as = PluginManager.getExtensions();
		SetupSignature[] ss = PluginManager.getSetups();
		DesignerSignature[] ds = PluginManager.getDesigners();
		LocalPluginPrefs local = PluginManager.local(id);
		for (ExtensionSignature sig: as) {
			if (local.isLoaded(sig)) {
				builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
			}
		}
		for (SetupSignature sig: ss) {
			if (local.isLoaded(sig)) {
				builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
			}
		}
		for (DesignerSignature sig: ds) {
			if (local.isLoaded(sig)) {
				builder.append(sig.getName()+" ("+sig.getVersion().toFullString()+")\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Removes all tracking of IDs.
	 */
	public static void removeAllID() {
		// clear() sends each window's loaded extensions unloaded() before the entries are dropped.
		synchronized (locals) {
			for (LocalPluginPrefs windowPrefs: locals.values()) {
				windowPrefs.clear();
			}
			locals.clear();
		}
	}

	/**
	 * Removes tracking of this windowID.
	 * @param id
	 */
	public static void removeID(WindowID id) {
		if (locals.containsKey(id)) {
			locals.get(id).clear();
			locals.remove(id);
		}
	}

	/**
	 * Receives a request and returns the result of the last handler called.
	 * @param request
	 * @return An error result if no handler can be found.
	 */
	public static Result routeRequest(Request request) {
		Result r = null;
		ArrayList<ExtensionSignature> handlers = 
			new ArrayList<ExtensionSignature>(PluginManager.extensions.size());
		// find plugins that handle this event.
		for (ExtensionSignature s: PluginManager.extensions) {
			for (Class<?> c: s.getExtensionEvents()) {
				// Matching is by exact class, so a subclass of a request does not reach extensions
				// that list only its parent class.
				if (c.equals(request.getClass())) {
					handlers.add(s);
				}
			}
		}
		// call every matching loaded extension. A copy is walked, as a request may close a window.
		for (LocalPluginPrefs p: new ArrayList<LocalPluginPrefs>(locals.values())) {
			for (ExtensionSignature s: handlers) {
				// A null request id reaches all tracked windows.
				if (request.id == null || request.id.equals(p.winID)) {
					Extension ext = (Extension) p.get(s);
					if (ext != null) {
						Application.debug("Routing event %s to extension %s in window %s.", 
								request.getClass().getName(), ext.getSignature().getName(), 
								ext.getWinID());
						r = ext.handleRequest(request);
					}
				}
			}
		}
		// This covers three cases: no signature handles the request, none is loaded in the target
		// windows, or the last handler returned null.
		if (r == null) {
			r = Result.error(new PluginException(
					"No appropriate extension to call is found. Plugin may not be loaded."));
		}
		return r;
	}

	/**
	 * Looks for plugin signatures on the class path.
	 */
	private static void updateSignatures() {
		Collection<PluginSignature<?>> s = new LinkedList<>();
		try {
			// Every sgxsignature.xml on the class path is read.
			Enumeration<URL> urls = ResourceFetcher.getResources("sgxsignature.xml");
			while (urls.hasMoreElements()) {
				URL u = urls.nextElement();
				InputStream in = null;
				try {
					in = u.openConnection().getInputStream();
					s.addAll(SGXPluginParser.parse(new BufferedInputStream(in)));
				}
				catch (PluginException e) {
					// A parse failure skips only that file.
					Application.warning("Failed to parse %s. %s", u.getPath(), e.getMessage());
				}
				finally {
					try {if (in != null) in.close();}
					catch (IOException e) {}
				}
			}
		}
		catch (Exception e) {
			// Any other exception, such as failing to open one resource, ends the scan. Signatures
			// parsed so far are still registered below.
			Application.warning("Failed to read plugin signatures (%s)", e.getMessage());
		}
		// Signatures are registered only after the scan. The first signature of each name, in
		// resource order, wins.
		for (PluginSignature<?> p: s) {
			switch (p.getType()) {
			case DESIGNER:
				PluginManager.addDesigner((DesignerSignature) p);
				break;
			case EXTENSION:
				PluginManager.addExtension((ExtensionSignature) p);
				break;
			case SETUP:
				PluginManager.addSetup((SetupSignature) p);
				break;
			}
		}
	}

}

/*
 * Builds the menu bar for one window, identified by a WindowID, and turns menu clicks and key
 * shortcuts into events sent through four dispatchers: system commands, dialog requests, graph
 * requests and graph display changes. Each submenu is an inner class that reads the outer panel's
 * icon array, OS string and dispatchers, so the constructor must set those before it creates any
 * submenu. State also flows back into the menu. enableChange switches single items on or off, and
 * option listeners keep the check boxes and the recent-file list in step with stored preferences.
 * Plugins can add or remove whole top-level menus at run time through an anonymous adapter that
 * tracks menus per source.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.event.DialogCommandDispatcher;
import se.melsanor.stratigraph.core.event.DialogCommandListener;
import se.melsanor.stratigraph.core.event.DialogCommandProducer;
import se.melsanor.stratigraph.core.event.EnableListener;
import se.melsanor.stratigraph.core.event.SystemCommandDispatcher;
import se.melsanor.stratigraph.core.event.SystemCommandListener;
import se.melsanor.stratigraph.core.event.SystemCommandProducer;
import se.melsanor.stratigraph.core.graph.GraphDisplayDispatcher;
import se.melsanor.stratigraph.core.graph.GraphDisplayListener;
import se.melsanor.stratigraph.core.graph.GraphDisplayProducer;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.plugin.GuiChangeAdapter;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

/** User interface menu, controlled via menu actions: fetching input events from the user and
 * constructing dispatchers to relay appropriate events to its listeners.
 */
public class MenuPanel extends JMenuBar implements OptionListener, EnableListener, SystemCommandProducer, DialogCommandProducer,
        GraphRequestProducer, GraphDisplayProducer {

	public static final int FNT_SIZE1 = 12;
	public static final int FNT_SIZE2 = 14;
	public static final int FNT_SIZE3 = 16;

	private static final long serialVersionUID = 3258410642661912629L;

	/**
	 * Each dispatcher is created in a field initializer with this panel as its producer. All four
	 * therefore exist before the constructor body runs and before any submenu listener can call
	 * them. Listeners passed to the add and remove methods below are held by these dispatchers.
	 */
	private final SystemCommandDispatcher scm = new SystemCommandDispatcher(this);
	private final DialogCommandDispatcher dcm = new DialogCommandDispatcher(this);
	private final GraphRequestDispatcher grm = new GraphRequestDispatcher(this);
	private final GraphDisplayDispatcher gdm = new GraphDisplayDispatcher(this);
	
	/**
	 * The submenu fields are assigned once in the constructor. enableChange and optionChanged
	 * reach directly into their item fields, so renaming or removing an item in a submenu needs
	 * matching changes in those two methods.
	 */
	private final JFileMenu menuFile;
	private final JGraphMenu menuGraph;
	private final JNodeMenu menuNode;
	private final JViewMenu menuView;
	private final JWindowMenu menuWindow;
	private final JHelpMenu menuHelp;

	/**
	 * Entries follow the order of the paths given to fetchAll: 0 new, 1 save, 2 open, 3 print, 4
	 * to 8 the expand icons, 10 to 13 zoom100, zoomtf, zoom+ and zoom-, 14 dlginfo, 15 dlglist, 16
	 * help, 17 sg, 18 exit. Inserting a path shifts every later index that the submenus use.
	 */
	private final Image[] img;

	/**
	 * Selects which per-window PluginManager, PreferenceManager and GraphManager instances this
	 * menu reads and writes. PreferenceManager.gui and prevFiles are reached statically, not
	 * through this id.
	 */
	private final WindowID winID;
	/**
	 * Holds the lower-cased os.name. Every submenu tests it for "mac" with indexOf to decide
	 * whether to set mnemonics, and the View menu also uses it to choose its zoom shortcuts.
	 */
	private final String OS;

	/**
	 * The order of steps matters. OS, img and the UIManager fonts are set before any submenu is
	 * built, because submenu constructors use the first two and their components take the fonts as
	 * they are created. Listener registration comes last, once every submenu field is assigned.
	 */
	public MenuPanel(WindowID winID) {
		super();
		this.winID = winID;
		OS = System.getProperty("os.name").toLowerCase();
		// The screen-menu-bar property is set only when os.name contains "mac". System.setProperty
		// affects the whole JVM, not just this window.
		if (OS.indexOf("mac") != -1) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		}
		setOpaque(true);
		setBackground(PreferenceManager.color.control.get());
		setForeground(PreferenceManager.color.text.get());
		
		// icons: new, save, open, print, exp_up, exp_rup, exp_down, exp_rdown, exp_compl, zoom, zoom100, zoomtf, zoomin, zoomout, 
		//  dlginfo, dlglist, help, sg, exit
		img = ImageFetcher.fetchAll(123, 
				"se/melsanor/stratigraph/lib/images/menu/new.png", "se/melsanor/stratigraph/lib/images/menu/save.png",
				"se/melsanor/stratigraph/lib/images/menu/open.png", "se/melsanor/stratigraph/lib/images/menu/print.png",
				"se/melsanor/stratigraph/lib/images/menu/exp_up.png", "se/melsanor/stratigraph/lib/images/menu/exp_rup.png",
				"se/melsanor/stratigraph/lib/images/menu/exp_down.png", "se/melsanor/stratigraph/lib/images/menu/exp_rdown.png",
				"se/melsanor/stratigraph/lib/images/menu/exp_compl.png", "se/melsanor/stratigraph/lib/images/menu/zoom.png",
				"se/melsanor/stratigraph/lib/images/menu/zoom100.png", "se/melsanor/stratigraph/lib/images/menu/zoomtf.png",
				"se/melsanor/stratigraph/lib/images/menu/zoom+.png",	"se/melsanor/stratigraph/lib/images/menu/zoom-.png",
				"se/melsanor/stratigraph/lib/images/menu/dlginfo.png", "se/melsanor/stratigraph/lib/images/menu/dlglist.png",
				"se/melsanor/stratigraph/lib/images/menu/help.png", "se/melsanor/stratigraph/lib/images/menu/sg.png", 
				"se/melsanor/stratigraph/lib/images/menu/exit.png");
		// Waits on the same number that was passed to fetchAll, so the images are loaded before
		// the submenu constructors below wrap img entries in ImageIcon.
		ImageFetcher.waitFor(123);
		
		// UIManager.put changes look-and-feel defaults for the whole application. Menus, menu
		// items, popups and tooltips created after this point, in any window, get the configured
		// menu font.
		UIManager.put("Menu.font", PreferenceManager.font.menu);
		UIManager.put("MenuItem.font", PreferenceManager.font.menu);
		UIManager.put("MenuBar.font", PreferenceManager.font.menu);
		UIManager.put("RadioButtonMenuItem.font", PreferenceManager.font.menu);
		UIManager.put("CheckBoxMenuItem.font", PreferenceManager.font.menu);
		UIManager.put("PopupMenu.font", PreferenceManager.font.menu);
		UIManager.put("ToolTip.font", PreferenceManager.font.menu);
		UIManager.put("Menu.acceleratorFont", PreferenceManager.font.menu);
		UIManager.put("MenuItem.acceleratorFont", PreferenceManager.font.menu);
		UIManager.put("RadioButtonMenuItem.acceleratorFont", PreferenceManager.font.menu);
		UIManager.put("CheckBoxMenuItem.acceleratorFont", PreferenceManager.font.menu);

		// Menus appear on the bar in the order they are added. Plugin menus added later by the
		// adapter are appended after Help.
		menuFile = new JFileMenu();
		add(menuFile);
		menuGraph = new JGraphMenu();
		add(menuGraph);
		menuNode = new JNodeMenu();
		add(menuNode);
		menuView = new JViewMenu();
		add(menuView);
		menuWindow = new JWindowMenu();
		add(menuWindow);
		menuHelp = new JHelpMenu();
		add(menuHelp);

		// These registrations run after every submenu field is assigned, so callbacks such as
		// enableChange or optionChanged that arrive through them find no null submenu.
		PluginManager.local(winID).addProducer(this);
		// add option listeners
		PreferenceManager.local(winID).showListWin.addOptionListener(this);
		PreferenceManager.local(winID).showNeighborsWin.addOptionListener(this);
		// The recent-file preference notifies the File menu directly, which rebuilds its list. The
		// other option listeners go to this panel's optionChanged.
		PreferenceManager.prevFiles.addOptionListener(menuFile);
		PreferenceManager.gui.showGraphSettings.addOptionListener(this);
		PreferenceManager.gui.showToolbar.addOptionListener(this);
		PreferenceManager.gui.showStatusbar.addOptionListener(this);
		
		// Create an adapter for handling plugin menu additions and removals
		PluginManager.local(winID).addListener(this);
		// Records which top-level menus each plugin source has added, so that source can later
		// remove one menu or all of its menus at once.
		PluginManager.local(winID).addListener(new GuiChangeAdapter() {
			Map<Object, java.util.List<JMenu>> map = new HashMap<Object, java.util.List<JMenu>>();

			// ADD creates the source's list on first use and appends the menu to both the list and
			// the bar. DELETE does nothing for an unknown source. With a null menu it removes
			// every menu of that source; otherwise it removes only the given one. It then drops
			// the map entry once the list is empty, so the map holds only sources that still own
			// menus. For example, two ADDs from source P followed by DELETE(P, null) remove both
			// menus and the key P. The bar is revalidated and repainted after every call, even
			// when nothing changed.
			@Override
			public void guiMenu(Object source, CollectionAction action, JMenu menu) {
				List<JMenu> list;
				
				switch (action) {
					case ADD:
						if (!map.containsKey(source)) {
							map.put(source, new ArrayList<JMenu>(1));
						}
						map.get(source).add(menu);
						MenuPanel.this.add(menu);
						break;
					case DELETE:
						if (map.containsKey(source)) {
							list = map.get(source);
							if (menu == null) {
								for (JMenu m : list) {
									MenuPanel.this.remove(m);
								}
								list.clear();
							} else {
								list.remove(menu);
								MenuPanel.this.remove(menu);
							}
							if (list.isEmpty()) {
								map.remove(source);
							}
						}
						break;
					default:
						break;
				}				
				MenuPanel.this.revalidate();
				MenuPanel.this.repaint();
			}		
		});
	}

	/** Adds dialog command listeners to this menu. Dialog command listeners will be notified
	 * of the dialog-related actions made in this menu.
	 * 
	 * @param list listener to add
	 */
	@Override
	public void addDialogCommandListener(DialogCommandListener list) {
		dcm.add(list);	
	}

	/** Enables functionality in GraphManager requests. Graph
	 * request listeners will be notified of the graph-related actions made in this menu.
	 * 
	 * @param list listener to add
	 */
	@Override
	public synchronized void addGraphRequestListener(GraphRequestListener list) {
		grm.add(list);
	}

	/** Adds system command listeners to this menu. System command listeners will be notified
	 * of the system-related actions made in this menu.
	 * 
	 * @param list listener to add
	 */
	@Override
	public synchronized void addSystemCommandListener(SystemCommandListener list) {
		scm.add(list);
	}

	/**
	 * Lists the commands whose menu items other components may switch on and off. Each entry has a
	 * matching case in enableChange. A new array is built on each call, so a caller can change the
	 * returned array without affecting later calls.
	 */
	@Override
	public Command[] enableGraphCommands() {
		// controllable commands
		Command[] c = { Command.DIALOG_GRAPH_SAVE, Command.DIALOG_PRINT, Command.GRAPH_REPAINT, Command.GRAPH_EXPAND_ALL,
				Command.GRAPH_SET_START, Command.GRAPH_DELETE_NODE, Command.GRAPH_DELETE_HIDDEN_NODE, Command.GRAPH_DELETE_MARKED_NODE,
				Command.GRAPH_ZOOM_TO_FIT, Command.GRAPH_ZOOM_IN, Command.GRAPH_ZOOM_OUT, Command.GRAPH_ZOOM_RESET, 
				Command.GRAPH_SELECT_ALL, Command.GRAPH_SELECT_NONE, Command.GRAPH_SELECT_BELOW, Command.GRAPH_SELECT_ABOVE,
				Command.GRAPH_SELECT_MARKED, Command.GRAPH_HIGHLIGHT_SELECTED, Command.GRAPH_FOCUS_ACTIVE, Command.GRAPH_FOCUS_START, 
				Command.GRAPH_FOCUS_CENTER };
		return c;
	}

	/**
	 * Applies one enabled flag to the items of every command in enables. A command can drive more
	 * than one item, as the expand commands do for their plain and recursive variants. Commands
	 * without a case fall to the default branch and are ignored, and an empty collection changes
	 * nothing. The switch also reacts to commands that enableGraphCommands does not list, such as
	 * DIALOG_GRAPH_OPEN and SYSTEM_EXIT, whenever they appear in the collection.
	 */
	@Override
	public void enableChange(boolean enabled, Collection<Command> enables) {
		for (Command command : enables) {
			switch (command) {
			case DIALOG_GENERATED:
				// These cases change only whether the check boxes can be clicked. Their checked
				// state is set separately by optionChanged.
				menuWindow.cmiListDlg.setEnabled(enabled);
				break;
			case DIALOG_GRAPH_OPEN:
				menuFile.miOpen.setEnabled(enabled);
				break;
			case DIALOG_GRAPH_SAVE:
				menuFile.miSave.setEnabled(enabled);
				// A graph can be copied to a new window exactly when it can be saved.
				menuGraph.miCopyGraph.setEnabled(enabled);
				break;
			case DIALOG_NEIGHBOURS:
				menuWindow.cmiNeighbors.setEnabled(enabled);
				break;
			case DIALOG_PRINT:
				menuFile.miPrint.setEnabled(enabled);
				break;
			case GRAPH_DELETE_NODE:
				menuNode.miCmdDeleteNode.setEnabled(enabled);
				break;
			case GRAPH_UNDELETE_NODES:
				menuNode.miCmdUndeleteNodes.setEnabled(enabled);
				break;
			case GRAPH_DELETE_HIDDEN_NODE:
				menuNode.miCmdDeleteHidden.setEnabled(enabled);
				break;
			case GRAPH_DELETE_MARKED_NODE:
				menuNode.miCmdDeleteMarked.setEnabled(enabled);
				break;
			case GRAPH_EXPAND_ALL:
				menuGraph.miCmdRecAll.setEnabled(enabled);
				break;
			case GRAPH_EXPAND_DOWNWARDS:
				menuGraph.miCmdRecChildren.setEnabled(enabled);
				menuGraph.miCmdChildren.setEnabled(enabled);
				break;
			case GRAPH_EXPAND_UPWARDS:
				menuGraph.miCmdRecParents.setEnabled(enabled);
				menuGraph.miCmdParents.setEnabled(enabled);
				break;
			case GRAPH_SET_START:
				menuNode.miCmdStartNode.setEnabled(enabled);
				break;
			case GRAPH_REPAINT:
				menuGraph.miCmdRepaintGraph.setEnabled(enabled);
				break;
			case GRAPH_SELECT_ALL:
				menuNode.miCmdSelectAll.setEnabled(enabled);
				break;
			case GRAPH_SELECT_NONE:
				menuNode.miCmdSelectNone.setEnabled(enabled);
				break;
			case GRAPH_SELECT_BELOW:
				menuNode.miCmdSelectBelow.setEnabled(enabled);
				break;
			case GRAPH_SELECT_ABOVE:
				menuNode.miCmdSelectAbove.setEnabled(enabled);
				break;
			case GRAPH_SELECT_MARKED:
				menuNode.miCmdSelectMarked.setEnabled(enabled);
				break;
			case GRAPH_HIGHLIGHT_SELECTED:
				menuNode.cmiHighlightSelected.setEnabled(enabled);
				break;
			case GRAPH_ZOOM_TO_FIT:
				menuView.miZoomToFit.setEnabled(enabled);
				break;
			case GRAPH_ZOOM_IN:
				menuView.miZoomIn.setEnabled(enabled);
				break;
			case GRAPH_ZOOM_OUT:				
				menuView.miZoomOut.setEnabled(enabled);
				break;
			case GRAPH_ZOOM_RESET:
				menuView.miZoomReset.setEnabled(enabled);
				break;
			case GRAPH_FOCUS_ACTIVE:
				menuView.miFocusActive.setEnabled(enabled);
				break;
			case GRAPH_FOCUS_START:
				menuView.miFocusStart.setEnabled(enabled);
				break;
			case GRAPH_FOCUS_CENTER:
				menuView.miFocusCenter.setEnabled(enabled);
				break;
			case SYSTEM_EXIT:
				menuFile.miExit.setEnabled(enabled);
				break;
			case SYSTEM_WINDOW_NEW:
				menuGraph.miNewGraph.setEnabled(enabled);
				break;
			default:
				break;
			}
		}
	}

	/** Updates this menu based on user preferences. */
	@Override
	public void optionChanged(OptionEvent event) {
		// Each branch compares the event source by identity with one preference object and copies
		// that preference's current value into the matching check box. A box therefore follows
		// changes to the preference wherever they are made, not only those made from this menu.
		// Events from any other source are ignored.
		if (event.getSource() == PreferenceManager.local(winID).showNeighborsWin) {
			menuWindow.cmiNeighbors.setSelected(PreferenceManager.local(winID).showNeighborsWin.get());
		} else if (event.getSource() == PreferenceManager.local(winID).showListWin) {
			menuWindow.cmiListDlg.setSelected(PreferenceManager.local(winID).showListWin.get());
		} else if (event.getSource() == PreferenceManager.gui.showGraphSettings) {
			menuWindow.cmiGraphSettings.setSelected(PreferenceManager.gui.showGraphSettings.get());			
		} else if (event.getSource() == PreferenceManager.gui.showToolbar) {
			menuWindow.cmiToolbar.setSelected(PreferenceManager.gui.showToolbar.get());
		} else if (event.getSource() == PreferenceManager.gui.showStatusbar) {
			menuWindow.cmiStatus.setSelected(PreferenceManager.gui.showStatusbar.get());
		}
	}	
	
	/** Removes a dialog command listener from this menu. Dialog command listeners will be notified
	 * of all the dialog-related actions made in this menu.
	 * 
	 * @param list list to remove
	 */
	@Override
	public void removeDialogCommandListener(DialogCommandListener list) {
		dcm.remove(list);	
	}

	/** Disables functionality in additional GraphManager requests from this menu. Graph
	 * request listeners will be notified of the graph-related actions made in this menu.
	 * 
	 * @param list listener to remove
	 */
	@Override
	public synchronized void removeGraphRequestListener(GraphRequestListener list) {
		grm.remove(list);	
	}

	/** Removes a system command listener from this menu. System command listeners will be notified
	 * of all the system related actions made in this menu.
	 * 
	 * @param list listener to remove
	 */
	@Override
	public synchronized void removeSystemCommandListener(SystemCommandListener list) {
		scm.remove(list);	
	}

	/** Allows graph display listeners to listen to changes to the graph 
	 * being observed by the user.
	 * 
	 * @param list listener to add
	 */
	@Override
	public synchronized void addGraphDisplayListener(GraphDisplayListener list) {
		gdm.add(list);
	}

	/** Stops a listener from listening to graph display events.
	 * 
	 * @param list list to remove
	 */
	@Override
	public synchronized void removeGraphDisplayListener(GraphDisplayListener list) {
		gdm.remove(list);
	}	

	/** An extension of a JMenu capable of loading and saving to a file. */
	private final class JFileMenu extends JMenu implements OptionListener, ActionListener {
		private static final long serialVersionUID = 9211386653745075275L;

		/**
		 * Pool of recent-file items reused across rebuilds. Each pooled item has this menu
		 * registered as its action listener once, and after each rebuild the pool size equals the
		 * number of valid paths.
		 */
		private LinkedList<JFileMenuItem> files = new LinkedList<JFileMenuItem>();

		private final JMenuItem miClose;
		private final JMenuItem miExit;
		private final JMenuItem miNewInstance = new JMenuItem("New Window");
		private final JMenuItem miOpen;
		private final JMenuItem miPrint;
		private final JMenuItem miSave;
		private final JMenuItem miPageSetup;
		
		/**
		 * Builds the fixed items, which keep their identity across rebuilds, then calls rebuild to
		 * lay them out together with the recent-file entries. Accelerators use the platform menu
		 * shortcut mask; Exit uses Q with that mask, while its mnemonic is E.
		 */
		private JFileMenu() {
			super("File");

			miClose = new JMenuItem("Close Window");
			miOpen = new JMenuItem("Open...", new ImageIcon(img[2]));
			miSave = new JMenuItem("Save as...", new ImageIcon(img[1]));
			miPageSetup = new JMenuItem("Page Setup");
			miPrint = new JMenuItem("Print...", new ImageIcon(img[3]));
			miExit = new JMenuItem("Exit", new ImageIcon(img[18]));

			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_F);
				miNewInstance.setMnemonic(KeyEvent.VK_N);
				miClose.setMnemonic(KeyEvent.VK_W);
				miOpen.setMnemonic(KeyEvent.VK_O);
				miSave.setMnemonic(KeyEvent.VK_S);
				miPrint.setMnemonic(KeyEvent.VK_P);
				miExit.setMnemonic(KeyEvent.VK_E);
			}

			miNewInstance.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			miNewInstance.addActionListener(this);
			miClose.addActionListener(this);
			miOpen.addActionListener(this);
			miSave.addActionListener(this);
			miPageSetup.addActionListener(this);
			miPrint.addActionListener(this);
			miExit.addActionListener(this);

			rebuild();
		}

		/**
		 * The cast holds because only JMenuItem instances register this listener. Fixed items are
		 * matched first by identity. Any other source is looked up in the recent-file pool, whose
		 * items open the dialog with their stored File, while the Open item passes null. A source
		 * matching nothing is ignored.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			JMenuItem source = (JMenuItem) e.getSource();

			if (source == miNewInstance) {
				scm.sendSystemNewWindow();			
			} else if (source == miClose) {
				scm.sendSystemClose();
			} else if (source == miExit) {
				scm.sendSystemExit();
			} else if (source == miOpen) {
				dcm.sendShowDialogOpen(null);
			} else if (source == miSave) {
				dcm.sendShowDialogSave();
			} else if (source == miPrint) {
				dcm.sendShowDialogPrint();
			} else if (source == miPageSetup) {
				dcm.sendShowDialogPageSetup();
			} else { // check if a menu item containing a file path was pushed
				for (JFileMenuItem mi : files) {
					if (source == mi) {
						dcm.sendShowDialogOpen(mi.getFile());
						return;
					}
				}
			}
		}

		/**
		 * Any change to the recent-file preference rebuilds the whole menu rather than patching
		 * the changed entry.
		 */
		@Override
		public void optionChanged(OptionEvent event) {
			rebuild();
		}

		/* rebuild the file list */
		public void rebuild() {
			// Clears and re-adds every component so the layout always matches the current list.
			// The fixed items are the same objects each time, so their listeners and accelerators
			// are kept.
			this.removeAll();

			this.add(miNewInstance);
			this.add(miClose);
			this.add(miOpen);
			this.add(miSave);
			this.addSeparator();
			this.add(miPageSetup);
			this.add(miPrint);

			// verify all paths are valid
			LinkedList<File> paths = new LinkedList<File>();
			// Paths that no longer exist or cannot be read are only left out of the menu; this
			// loop does not change the stored preference, so such a path reappears if it becomes
			// readable again.
			for (File path : PreferenceManager.prevFiles) {
				if (path.exists() && path.canRead()) {
					paths.add(path);
				}
			}

			// adjust the number of menu items
			int n = paths.size();
			// Grows or shrinks the pool to exactly n items. Surplus items are taken from the head
			// and detached from this listener, so a dropped item no longer calls into this menu.
			// New items are appended with the listener attached. With 5 pooled items and 3 valid
			// paths, two are polled; with 1 pooled item and 3 paths, two are added.
			while (n < files.size()) {
				files.poll().removeActionListener(this);
			}
			while (n > files.size()) {
				JFileMenuItem item = new JFileMenuItem();
				item.addActionListener(this);
				files.add(item);
			}

			// The separator before the file entries is added only when there is at least one
			// entry. An empty list therefore leaves a single separator before Exit.
			if (n > 0) {
				this.addSeparator();
			}

			// paths are listed in reverse order
			for (JFileMenuItem item : files) {
				// Pre-decrementing n walks the paths from last to first, so the top menu entry
				// shows the last valid path. For paths [a, b, c], n starts at 3 and the items
				// receive c, b and a. Because the pool size equals the path count, n ends at
				// exactly 0 and never indexes below it.
				File f = paths.get(--n);
				item.setText(f.getName());
				item.setFile(f);
				this.add(item);
			}

			// Exit always ends the menu after its own separator, whether or not any files are
			// listed.
			this.addSeparator();
			this.add(miExit);
		}
	}

	/** A menu item that contains a file path/directory. */
	private final static class JFileMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1171853614626760885L;
		
		/**
		 * Holds the file this item opens. rebuild sets it before adding the item to the menu, and
		 * actionPerformed reads it when the item is clicked.
		 */
		private File file;

		public final File getFile() {
			return file;
		}

		public final void setFile(File f) {
			file = f;
		}
	}

	/** Generates an extension of JMenu that will manipulate a specific Graph. */
	private final class JGraphMenu extends JMenu implements ActionListener {
		private static final long serialVersionUID = 872331583515673837L;
		private final JMenuItem miNewGraph;
		private final JMenuItem miCopyGraph;
		private final JMenuItem miCmdChildren;
		private final JMenuItem miCmdParents;
		private final JMenuItem miCmdRecAll;
		private final JMenuItem miCmdRecChildren;
		private final JMenuItem miCmdRecParents;
		private final JMenuItem miCmdRepaintGraph;

		/**
		 * The recursive expand items use the same arrow key as their plain counterparts with Shift
		 * added. Copy Graph gets neither a mnemonic nor an accelerator.
		 */
		private JGraphMenu() {
			super("Graph");

			miNewGraph = new JMenuItem("New Graph", new ImageIcon(img[0]));
			miCopyGraph = new JMenuItem("Copy Graph To New Window");
			miCmdRepaintGraph = new JMenuItem("Redraw Graph Layout");
			miCmdParents = new JMenuItem("Expand Upwards", new ImageIcon(img[4]));
			miCmdRecParents = new JMenuItem("Expand Upwards Recursively", new ImageIcon(img[5]));
			miCmdChildren = new JMenuItem("Expand Downwards", new ImageIcon(img[6]));
			miCmdRecChildren = new JMenuItem("Expand Downwards Recursively", new ImageIcon(img[7]));
			miCmdRecAll = new JMenuItem("Expand Complete Graph", new ImageIcon(img[8]));
			
			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_G);
				miNewGraph.setMnemonic(KeyEvent.VK_G);
				miCmdRepaintGraph.setMnemonic(KeyEvent.VK_R);				
				miCmdParents.setMnemonic(KeyEvent.VK_U);
				miCmdChildren.setMnemonic(KeyEvent.VK_D);
				miCmdRecAll.setMnemonic(KeyEvent.VK_E);
			}

			miNewGraph.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdRepaintGraph.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdParents.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdRecParents.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
					| InputEvent.SHIFT_DOWN_MASK));
			miCmdChildren.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdRecChildren.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
					| InputEvent.SHIFT_DOWN_MASK));
			miCmdRecAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			// manually add action for repainting the graph
			final AbstractAction repaintAction = new AbstractAction() {
				// F5 is bound in the item's input map for WHEN_IN_FOCUSED_WINDOW, so the key works
				// anywhere in the focused window without opening the menu. It sends the same
				// repaint request as the R accelerator but runs through this action instead of
				// actionPerformed.
				@Override
				public void actionPerformed(ActionEvent e) {
					grm.sendGraphRepaint();
				}
			};
			miCmdRepaintGraph.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F5"), "repaint");
			miCmdRepaintGraph.getActionMap().put("repaint", repaintAction);

			miNewGraph.addActionListener(this);
			miCopyGraph.addActionListener(this);
			miCmdRepaintGraph.addActionListener(this);
			miCmdParents.addActionListener(this);
			miCmdChildren.addActionListener(this);
			miCmdRecParents.addActionListener(this);
			miCmdRecChildren.addActionListener(this);
			miCmdRecAll.addActionListener(this);

			add(miNewGraph);
			add(miCopyGraph);
			add(miCmdRepaintGraph);
			addSeparator();
			add(miCmdParents);
			add(miCmdRecParents);
			add(miCmdChildren);
			add(miCmdRecChildren);
			add(miCmdRecAll);
		}

		/**
		 * Expand requests pass null as their first argument, with a flag that is false for the
		 * single-step items and true for the recursive ones; Expand Complete Graph always passes
		 * true. New Graph asks for a dialog, while Copy Graph goes out as a system command.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			JMenuItem source = (JMenuItem) e.getSource();
			
			if (source == miNewGraph) {
				dcm.sendShowDialogNewGraph();
			} else if (source == miCopyGraph) {
				scm.sendSystemCopyGraph();
			} else if (source == miCmdRepaintGraph) {
				grm.sendGraphRepaint();
			} else if (source == miCmdChildren) {
				grm.sendExpandDownwardsEvent(null, false);
			} else if (source == miCmdParents) {
				grm.sendExpandUpwardsEvent(null, false);
			} else if (source == miCmdRecChildren) {
				grm.sendExpandDownwardsEvent(null, true);
			} else if (source == miCmdRecParents) {
				grm.sendExpandUpwardsEvent(null, true);
			} else if (source == miCmdRecAll) {
				grm.sendExpandAllEvent(null, true);
			}
		}
	}

	/** The help menu. */
	private final class JHelpMenu extends JMenu implements ActionListener {
		private static final long serialVersionUID = 1L;
		private final JMenuItem miAbout;
		private final JMenuItem miWebsite;
		private final JMenuItem miHelp;

		/**
		 * F1 is bound without modifiers. The Website item has no accelerator, and the About item
		 * has only a mnemonic.
		 */
		public JHelpMenu() {
			super("Help");

			miHelp = new JMenuItem("StratiGraph Help", new ImageIcon(img[16]));
			miWebsite = new JMenuItem("StratiGraph Website");
			miAbout = new JMenuItem("About StratiGraph", new ImageIcon(img[17]));

			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_H);
				miHelp.setMnemonic(KeyEvent.VK_H);
				miWebsite.setMnemonic(KeyEvent.VK_W);
				miAbout.setMnemonic(KeyEvent.VK_A);
			}

			miHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

			add(miHelp);
			add(miWebsite);
			addSeparator();
			add(miAbout);

			miHelp.addActionListener(this);
			miWebsite.addActionListener(this);
			miAbout.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JMenuItem source = (JMenuItem) e.getSource();
			
			if (source == miHelp) {
				dcm.sendShowQuickHelp();
			} else if (source == miWebsite) {
				// desktop stays null when the Desktop API is unsupported, and the browse action is
				// checked on its own. Where either is missing, the click does nothing. Failures
				// from building the URI or from browse are caught and only printed to standard
				// error.
				Desktop desktop = null;
				
				if (Desktop.isDesktopSupported())
					desktop = Desktop.getDesktop();
				
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						desktop.browse(new URL("http://www.graph-project.example/").toURI());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (source == miAbout) {
				dcm.sendShowDialogAbout();
			}
		}
	}

	/** Allows access to various operations on a Node, such as setting a node as active or affecting its 
	 * visibility.
 	 */
	private final class JNodeMenu extends JMenu implements ActionListener {
		private static final long serialVersionUID = 872331583515673837L;
		private final JMenuItem miCmdStartNode;
		private final JMenuItem miCmdDeleteNode;
		private final JMenuItem miCmdUndeleteNodes;
		private final JMenuItem miCmdSelectAll = new JMenuItem("Select All");
		private final JMenuItem miCmdSelectNone = new JMenuItem("Select None");
		private final JMenuItem miCmdSelectBelow;
		private final JMenuItem miCmdSelectAbove = new JMenuItem("Select Covering (above)");
		private final JMenuItem miCmdDeleteMarked;
		private final JMenuItem miCmdSelectMarked;
		private final JMenuItem miCmdDeleteHidden;
		private final JCheckBoxMenuItem cmiHighlightSelected;
		
		private JNodeMenu() {
			super("Node");
			
			miCmdSelectBelow = new JMenuItem("Select Covered (below)");
			miCmdStartNode = new JMenuItem("Set Active As Start Node");
			miCmdDeleteNode = new JMenuItem("Delete Selected");
			cmiHighlightSelected = new JCheckBoxMenuItem("Highlight Selected");
			miCmdUndeleteNodes = new JMenuItem("Undo Delete Nodes");
			miCmdDeleteMarked = new JMenuItem("Delete Marked Nodes");
			miCmdSelectMarked = new JMenuItem("Select Marked Nodes");
			miCmdDeleteHidden = new JMenuItem("Delete Hidden Nodes");

			// FIXME: dynamic GUI updates
			cmiHighlightSelected.setSelected(PreferenceManager.local(winID).graph.highlightSelected.get());
			
			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_N);
				miCmdStartNode.setMnemonic(KeyEvent.VK_S);
				miCmdSelectAll.setMnemonic(KeyEvent.VK_A);
				miCmdSelectNone.setMnemonic(KeyEvent.VK_N);
				miCmdDeleteNode.setMnemonic(KeyEvent.VK_D);
				miCmdUndeleteNodes.setMnemonic(KeyEvent.VK_U);
				cmiHighlightSelected.setMnemonic(KeyEvent.VK_H);
			}

			// Delete Selected uses X with the shortcut mask, and Undo Delete uses V with the mask
			// and Shift. Select None is Select All's A plus Shift. The above, below, marked and
			// hidden items have no shortcuts.
			miCmdDeleteNode.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdUndeleteNodes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
			miCmdSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miCmdSelectNone.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
					| InputEvent.SHIFT_DOWN_MASK));

			miCmdStartNode.addActionListener(this);
			miCmdDeleteNode.addActionListener(this);
			miCmdUndeleteNodes.addActionListener(this);
			miCmdSelectAll.addActionListener(this);
			miCmdSelectNone.addActionListener(this);
			miCmdSelectBelow.addActionListener(this);
			miCmdSelectAbove.addActionListener(this);
			miCmdDeleteMarked.addActionListener(this);
			miCmdSelectMarked.addActionListener(this);
			miCmdDeleteHidden.addActionListener(this);
			cmiHighlightSelected.addActionListener(this);

			add(miCmdSelectAll);
			add(miCmdSelectNone);
			add(miCmdSelectAbove);
			add(miCmdSelectBelow);
			add(miCmdSelectMarked);
			addSeparator();
			add(cmiHighlightSelected);
			addSeparator();
			add(miCmdStartNode);
			addSeparator();
			add(miCmdDeleteNode);
			add(miCmdDeleteHidden);
			add(miCmdDeleteMarked);
			add(miCmdUndeleteNodes);
		}

		/**
		 * All deletion items, undelete included, go through sendDeleteNodesEvent and differ only
		 * by the Command passed. The selection items likewise share sendSelectEvent.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			JMenuItem source = (JMenuItem) e.getSource();
			
			if (source == miCmdStartNode) {
				grm.sendSetActiveAsStartEvent();
			} else if (source == miCmdDeleteNode) {
				grm.sendDeleteNodesEvent(Command.GRAPH_DELETE_NODE);
			} else if (source == miCmdDeleteHidden) {
				grm.sendDeleteNodesEvent(Command.GRAPH_DELETE_HIDDEN_NODE);
			} else if (source == miCmdDeleteMarked) {
				grm.sendDeleteNodesEvent(Command.GRAPH_DELETE_MARKED_NODE);
			} else if (source == miCmdUndeleteNodes) {
				grm.sendDeleteNodesEvent(Command.GRAPH_UNDELETE_NODES);
			} else if (source == miCmdSelectAll) {
				grm.sendSelectEvent(Command.GRAPH_SELECT_ALL);
			} else if (source == miCmdSelectNone) {
				grm.sendSelectEvent(Command.GRAPH_SELECT_NONE);
			} else if (source == miCmdSelectBelow) {
				grm.sendSelectEvent(Command.GRAPH_SELECT_BELOW);
			} else if (source == miCmdSelectAbove) {
				grm.sendSelectEvent(Command.GRAPH_SELECT_ABOVE);
			} else if (source == miCmdSelectMarked) {
				grm.sendSelectEvent(Command.GRAPH_SELECT_MARKED);
			} else if (source == cmiHighlightSelected) {
				PreferenceManager.local(winID).graph.highlightSelected.set(source.isSelected());
				gdm.sendGraphUpdateEvent();
			}
		}
	}

	/** A menu allowing for the viewing of the graph in multiple ways 
	 * (i.e. controls panning position and zoom level). 
	 */
	private final class JViewMenu extends JMenu implements ActionListener {
		private static final long serialVersionUID = 1L;

		private final JMenuItem miFocusActive = new JMenuItem("Focus Active Node");
		private final JMenuItem miFocusStart = new JMenuItem("Focus Start Node");
		private final JMenuItem miFocusCenter = new JMenuItem("Focus Center");
		private final JMenuItem miZoomToFit;
		private final JMenuItem miZoomReset;
		private final JMenuItem miZoomIn;
		private final JMenuItem miZoomOut;

		public JViewMenu() {
			super("View");
			
			miZoomToFit = new JMenuItem("Zoom To Fit", new ImageIcon(img[11]));
			miZoomReset = new JMenuItem("Normal Zoom (100%)", new ImageIcon(img[10]));
			miZoomIn = new JMenuItem("Zoom In", new ImageIcon(img[12]));
			miZoomOut = new JMenuItem("Zoom Out", new ImageIcon(img[13]));

			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_V);
				miFocusActive.setMnemonic(KeyEvent.VK_A);
				miFocusStart.setMnemonic(KeyEvent.VK_S);
				miFocusCenter.setMnemonic(KeyEvent.VK_C);
				miZoomToFit.setMnemonic(KeyEvent.VK_F);
				miZoomReset.setMnemonic(KeyEvent.VK_Z);
				miZoomIn.setMnemonic(KeyEvent.VK_PLUS);
				miZoomOut.setMnemonic(KeyEvent.VK_MINUS);
			}

			// The focus items use plain A, S and Z with no modifier, so those keys alone trigger
			// them as menu accelerators.
			miFocusActive.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
			miFocusStart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
			miFocusCenter.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0));
			
			// When os.name contains "mac", zoom in and out use Z with the shortcut mask, and Z
			// with the mask plus Shift, instead of plus and minus. Zoom to fit and reset use 0 and
			// 1 with the mask on every platform.
			if (OS.indexOf("mac") == -1) {
			miZoomIn.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miZoomOut.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			} else {
				miZoomIn.setAccelerator(KeyStroke.getKeyStroke(
						KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
				miZoomOut.setAccelerator(KeyStroke.getKeyStroke(
						KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
			}
			miZoomToFit.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miZoomReset.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			add(miFocusActive);
			add(miFocusStart);
			add(miFocusCenter);
			addSeparator();
			add(miZoomToFit);
			add(miZoomReset);
			add(miZoomIn);
			add(miZoomOut);
			miFocusActive.addActionListener(this);
			miFocusStart.addActionListener(this);
			miFocusCenter.addActionListener(this);
			miZoomToFit.addActionListener(this);
			miZoomReset.addActionListener(this);
			miZoomIn.addActionListener(this);
			miZoomOut.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The instanceof check guards the cast. Events from other source types fall through
			// without effect.
			if (e.getSource() instanceof JMenuItem) {
				JMenuItem source = (JMenuItem) e.getSource();
				
				if (source == miFocusActive) {
					gdm.sendGraphFocusActiveEvent();
				} else if (source == miFocusStart) {
					gdm.sendGraphFocusStartEvent();
				} else if (source == miFocusCenter) {
					// Focuses on the middle of the window's graph bounds. For bounds at x 0, y 0
					// with width 200 and height 100, the focus point is (100, 50).
					Rectangle2D bounds = GraphManager.local(winID).getBounds();
					gdm.sendGraphFocusEvent(new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()));
				} else if (source == miZoomToFit) {
					gdm.sendGraphZoomEvent(ZoomActions.ZOOM_FIT);
				} else if  (source == miZoomReset) {
					gdm.sendGraphZoomEvent(ZoomActions.ZOOM_RESET);
				} else if (source == miZoomIn) {
					gdm.sendGraphZoomEvent(ZoomActions.ZOOM_IN);
				} else if (source == miZoomOut) {
					gdm.sendGraphZoomEvent(ZoomActions.ZOOM_OUT);
				}
			}
		}
	}

	/** A menu to control various GUI options, such as if the status bar is visible or if
	 * various other windows are opened. 
	 */
	private final class JWindowMenu extends JMenu implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Each check box mirrors one preference. The first two are per window; the others come
		 * from PreferenceManager.gui. A click writes the preference, and optionChanged on the
		 * outer panel copies later changes back into the box.
		 */
		private final JCheckBoxMenuItem cmiListDlg;
		private final JCheckBoxMenuItem cmiNeighbors;
		private final JCheckBoxMenuItem cmiGraphSettings;
		private final JCheckBoxMenuItem cmiStatus;
		private final JCheckBoxMenuItem cmiToolbar;
		private final JMenuItem miPluginOptions;


		public JWindowMenu() {
			super("Window");

			cmiNeighbors = new JCheckBoxMenuItem("Show Closest Connected", new ImageIcon(img[14]));
			cmiListDlg = new JCheckBoxMenuItem("Show Node List", new ImageIcon(img[15]));
			cmiGraphSettings = new JCheckBoxMenuItem("Show Graph Settings");
			cmiStatus = new JCheckBoxMenuItem("Show Status Bar");
			cmiToolbar = new JCheckBoxMenuItem("Show Toolbar");
			miPluginOptions = new JMenuItem("Plugins Manager");

			// Check boxes start from the stored preferences.
			cmiNeighbors.setState(PreferenceManager.local(winID).showNeighborsWin.get());
			// On a JCheckBoxMenuItem, setState and setSelected set the same selection. The initial
			// state is read once here; later changes arrive through optionChanged.
			cmiListDlg.setState(PreferenceManager.local(winID).showListWin.get());
			cmiGraphSettings.setSelected(PreferenceManager.gui.showGraphSettings.get());
			cmiStatus.setSelected(PreferenceManager.gui.showStatusbar.get());
			cmiToolbar.setSelected(PreferenceManager.gui.showToolbar.get());

			// The two dialog check boxes and the plugin manager use F6, F7 and F8 together with
			// the shortcut mask. The other check boxes have no accelerator.
			cmiNeighbors.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			cmiListDlg.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			miPluginOptions.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

			if (OS.indexOf("mac") == -1) {
				setMnemonic(KeyEvent.VK_W);
				cmiNeighbors.setMnemonic(KeyEvent.VK_C);
				cmiListDlg.setMnemonic(KeyEvent.VK_L);
				cmiGraphSettings.setMnemonic(KeyEvent.VK_G);
				cmiStatus.setMnemonic(KeyEvent.VK_S);
				cmiToolbar.setMnemonic(KeyEvent.VK_T);
				miPluginOptions.setMnemonic(KeyEvent.VK_P);
			}
			
			add(cmiNeighbors);
			add(cmiListDlg);
			addSeparator();
			add(cmiGraphSettings);
			add(cmiToolbar);
			add(cmiStatus);
			addSeparator();
			add(miPluginOptions);

			cmiNeighbors.addActionListener(this);
			cmiListDlg.addActionListener(this);
			cmiGraphSettings.addActionListener(this);
			cmiStatus.addActionListener(this);
			cmiToolbar.addActionListener(this);
			miPluginOptions.addActionListener(this);			
		}

		/**
		 * Each check box writes its own current selection into its preference. The plugin manager
		 * item instead asks for a dialog through the dialog dispatcher.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JMenuItem) {
				JMenuItem source = (JMenuItem) e.getSource();
				
				if (source == cmiNeighbors) {
					// Setting the preference calls optionChanged on the outer panel, which calls
					// setSelected with the same value. setSelected fires no ActionEvent, so this
					// does not loop back here. The same holds for the other check boxes.
					PreferenceManager.local(winID).showNeighborsWin.set(source.isSelected());
				} else if (source == cmiListDlg) {
					PreferenceManager.local(winID).showListWin.set(source.isSelected());
				} else if (source == cmiGraphSettings) {
					PreferenceManager.gui.showGraphSettings.set(cmiGraphSettings.isSelected());
				} else if (source == cmiStatus) {
					PreferenceManager.gui.showStatusbar.set(source.isSelected());
				} else if (source == cmiToolbar) {
					PreferenceManager.gui.showToolbar.set(source.isSelected());
				} else if (source == miPluginOptions) {
					dcm.sendShowDialogPlugins();
				}
			}
		}
	}
}

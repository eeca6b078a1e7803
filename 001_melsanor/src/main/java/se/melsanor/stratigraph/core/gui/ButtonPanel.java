/*
 * Builds one window's toolbar of fixed buttons and turns each click into an event sent through one
 * of four dispatchers, or into a toggle of a preference that belongs to the window. The panel
 * registers itself with that window's plugin manager. enableChange then enables or disables
 * buttons by Command. An anonymous adapter inserts and removes buttons supplied from outside,
 * grouped under a key object. The window id passed to the constructor selects which per-window
 * managers are used.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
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
import se.melsanor.stratigraph.core.gui.components.MenuImageButton;
import se.melsanor.stratigraph.core.plugin.GuiChangeAdapter;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This class is a buttons panel of the application top bar. Each of the buttons sends
 * a specific action that is fired elsewhere in the specific listener.
 */
public final class ButtonPanel extends JToolBar
	implements ActionListener, GraphRequestProducer, SystemCommandProducer,
	DialogCommandProducer, EnableListener, GraphDisplayProducer
{

	private static final long serialVersionUID = 3258408439276712501L;

	/**
	 * Each dispatcher is created with this panel as its source, and the add/remove listener
	 * methods below forward to them.
	 */
	private final DialogCommandDispatcher dcm =
			new DialogCommandDispatcher(this);
	private final GraphRequestDispatcher grm =
			new GraphRequestDispatcher(this);
	private final SystemCommandDispatcher scm =
			new SystemCommandDispatcher(this);
	private final GraphDisplayDispatcher gdm =
			new GraphDisplayDispatcher(this);
	/**
	 * Never assigned in the constructor, so no click matches it and enableChange checks it for
	 * null.
	 */
	private JButton exitButton;
	private JButton genWinButton;
	private JButton neighborsWinButton;
	private JButton newGraphButton;
	private JButton openButton;
	private JButton printButton;
	private JButton recChildrenButton;
	private JButton recCompleteButton;
	private JButton recParentsButton;
	private JButton saveButton;
	private JButton zoomtofitButton;
	private JButton zoom100Button;
	private JButton zoomButton;
	private final WindowID winID;

	/**
	 * Handles button events and fires out a specific action.
	 *
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Buttons are compared by identity with the fields; a source that matches none of them
		// falls through with no effect.
		JButton b = (JButton) e.getSource();

		if (b == exitButton) {
			scm.sendSystemExit();

		} else if (b == saveButton) {
			dcm.sendShowDialogSave();

		} else if (b == openButton) {
			dcm.sendShowDialogOpen(null);

		} else if (b == zoomtofitButton) {
			gdm.sendGraphZoomEvent(ZoomActions.ZOOM_FIT);

		} else if (b == zoom100Button) {
			gdm.sendGraphZoomEvent(ZoomActions.ZOOM_RESET);

		} else if (b == zoomButton) {
			dcm.sendShowDialogZoom();

		} else if (b == printButton) {
			dcm.sendShowDialogPrint();

		} else if (b == newGraphButton) {
			dcm.sendShowDialogNewGraph();

		} else if (b == recCompleteButton) {
			grm.sendExpandAllEvent(null, true);

		} else if (b == recChildrenButton) {
			grm.sendExpandDownwardsEvent(null, true);

		} else if (b == recParentsButton) {
			grm.sendExpandUpwardsEvent(null, true);

		} else if (b == neighborsWinButton) {
			// Flips a flag in the preferences of this panel's window, found through winID, instead
			// of dispatching an event.
			PreferenceManager.local(winID).showNeighborsWin.negate();

		} else if (b == genWinButton) {
			PreferenceManager.local(winID).showListWin.negate();
		}
	}

	/**
	 * Public constructor.
	 * @param id window identifier.
	 */
	public ButtonPanel(final WindowID id)
	{
		winID = id;
		setFloatable(false);
		setRollover(true);
		// The order of these paths fixes the indices used below, so inserting a path shifts every
		// later index; group id 1 must match the waitFor call.
		Image[] images = ImageFetcher.fetchAll(1,
			"se/melsanor/stratigraph/lib/images/menu/new.png",
			"se/melsanor/stratigraph/lib/images/menu/exp_compl.png",
			"se/melsanor/stratigraph/lib/images/menu/exp_rdown.png",
			"se/melsanor/stratigraph/lib/images/menu/exp_rup.png",
			"se/melsanor/stratigraph/lib/images/menu/zoom.png",
			"se/melsanor/stratigraph/lib/images/menu/zoom100.png",
			"se/melsanor/stratigraph/lib/images/menu/zoomtf.png",
			"se/melsanor/stratigraph/lib/images/menu/dlginfo.png",
			"se/melsanor/stratigraph/lib/images/menu/dlglist.png",
			"se/melsanor/stratigraph/lib/images/menu/save.png",
			"se/melsanor/stratigraph/lib/images/menu/open.png",
			"se/melsanor/stratigraph/lib/images/menu/print.png"
			);
		ImageFetcher.waitFor(1);

		newGraphButton = newButton(images[0], "Create new graph");
		recCompleteButton = newButton(images[1], "Expand complete graph");
		recChildrenButton = newButton(images[2], "Expand downwards recursively");
		recParentsButton = newButton(images[3], "Expand upwards recursively");
		// The indices are not in creation order here: zoom-to-fit takes image 6, zoom 100% takes 5
		// and zoom takes 4.
		zoomtofitButton = newButton(images[6], "Zoom to fit in window");
		zoom100Button = newButton(images[5], "Zoom 100%");
		zoomButton = newButton(images[4], "Zoom");
		neighborsWinButton = newButton(images[7],
				"Show the closest connected nodes.");
		genWinButton = newButton(images[8],
				"Show list with all expanded nodes");
		saveButton = newButton(images[9], "Save graph to file");
		openButton = newButton(images[10], "Open graph");
		printButton = newButton(images[11], "Print graph");

		// Replaces the toolbar's default layout with a left-aligned flow; the vertical gap of 0
		// removes spacing above and below the row.
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
		layout.setVgap(0);
		setLayout(layout);
		// The add order, not the creation order above, decides the left-to-right order on screen.
		add(newGraphButton);
		add(openButton);
		add(saveButton);
		add(printButton);
		addSeparator(new Dimension(5, 20));
		add(recCompleteButton);
		add(recParentsButton);
		add(recChildrenButton);
		addSeparator(new Dimension(5, 20));
		add(zoomtofitButton);
		add(zoom100Button);
		add(zoomButton);
		addSeparator(new Dimension(5, 20));
		add(neighborsWinButton);
		add(genWinButton);

		//Add listener
		PluginManager.local(winID).addListener(this);
		// The panel is registered both as a listener (the line above) and as a producer, and the
		// producer interfaces are the ones the add/remove methods below implement.
		PluginManager.local(winID).addProducer(this);

		// Keeps a list of buttons for each key so that all of one owner's buttons can be removed
		// together.
		PluginManager.local(winID).addListener(new GuiChangeAdapter() {

			/**
			 * Keep track of the buttons.
			 */
			Map<Object, List<MenuImageButton>> map =
					new HashMap<Object, List<MenuImageButton>>();

			@Override
			public void guiButton(final Object key, final CollectionAction ca,
					final MenuImageButton b)
			{
				switch (ca) {
				case ADD:
					if (!map.containsKey(key)) {
						map.put(key, new ArrayList<MenuImageButton>(1));
					}
					// Added buttons go after the built-in ones at the right end; adding the same
					// button twice under one key leaves two entries in the list.
					map.get(key).add(b);
					ButtonPanel.this.add(b);
					break;
				case DELETE:
					if (map.containsKey(key)) {
						List<MenuImageButton> list = map.get(key);
						// A null button means that every button registered under the key is
						// removed.
						if (b == null) {
							for (MenuImageButton mnu : list) {
								ButtonPanel.this.remove(mnu);
							}
							list.clear();
						} else {
							// Removes one occurrence; a DELETE for an unknown key is ignored
							// entirely.
							list.remove(b);
							ButtonPanel.this.remove(b);
						}
						// Empty lists are dropped so that the map only holds keys that still own
						// buttons.
						if (list.isEmpty()) {
							map.remove(key);
						}
					}
					break;
				default:
					break;
				}
				// Runs for every action, including unhandled ones, because components added or
				// removed after display are not laid out again without it.
				ButtonPanel.this.revalidate();
				ButtonPanel.this.repaint();
			}
		});

		validate();
	}

	@Override
	public void addDialogCommandListener(final DialogCommandListener listener)
	{
		dcm.add(listener);
	}

	/**
	 * The graph, system and display add/remove methods synchronize on the panel; the dialog ones
	 * do not.
	 */
	@Override
	public synchronized void addGraphRequestListener(
			final GraphRequestListener gdl)
	{
		grm.add(gdl);
	}

	@Override
	public synchronized void addSystemCommandListener(
			final SystemCommandListener scl)
	{
		scm.add(scl);
	}

	@Override
	public synchronized void addGraphDisplayListener(
			final GraphDisplayListener gdl)
	{
		gdm.add(gdl);
	}

	/**
	 * Includes ZOOM_IN and ZOOM_OUT, which no button in this panel handles; enableChange ignores
	 * them through its default case.
	 */
	@Override
	public Command[] enableGraphCommands()
	{
		return new Command[] { Command.DIALOG_GRAPH_SAVE, Command.DIALOG_PRINT,
				Command.GRAPH_EXPAND_ALL, Command.GRAPH_ZOOM_TO_FIT,
				Command.GRAPH_ZOOM_IN, Command.GRAPH_ZOOM_OUT,
				Command.GRAPH_ZOOM_RESET };
	}

	@Override
	public void enableChange(final boolean enable,
			final Collection<Command> commands)
	{
		// Commands without a button here fall to the default case; an empty collection changes
		// nothing.
		for (Command c : commands) {
			switch (c) {
			case DIALOG_GRAPH_SAVE:
				saveButton.setEnabled(enable);
				break;
			case DIALOG_PRINT:
				printButton.setEnabled(enable);
				break;
			case DIALOG_GRAPH_OPEN:
				openButton.setEnabled(enable);
				break;
			case DIALOG_GENERATED:
				genWinButton.setEnabled(enable);
				break;
			case GRAPH_EXPAND_ALL:
				recCompleteButton.setEnabled(enable);
				break;
			case GRAPH_EXPAND_UPWARDS:
				recParentsButton.setEnabled(enable);
				break;
			case GRAPH_EXPAND_DOWNWARDS:
				recChildrenButton.setEnabled(enable);
				break;
			case GRAPH_ZOOM_TO_FIT:
				zoomtofitButton.setEnabled(enable);
				break;
			case GRAPH_ZOOM_RESET:
				zoom100Button.setEnabled(enable);
				break;
			case DIALOG_NEIGHBOURS:
				neighborsWinButton.setEnabled(enable);
				break;
			case SYSTEM_EXIT:
				// No exit button is created in this panel
				if (exitButton != null) {
					exitButton.setEnabled(enable);
				}
				break;
			case SYSTEM_WINDOW_NEW:
				newGraphButton.setEnabled(enable);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Creates a toolbar button with the given icon and tooltip.
	 *
	 * @param i
	 *            Image
	 * @param s
	 *            Tooltip
	 * @return JButton
	 */
	public JButton newButton(final Image i, final String s)
	{
		JButton b = new JButton();
		// Each button reports to this panel's actionPerformed; setFocusable(false) keeps a click
		// from taking keyboard focus away from the rest of the window.
		b.setIcon(new ImageIcon(i));
		b.setToolTipText(s);
		b.addActionListener(this);
		b.setFocusable(false);
		return b;
	}

	@Override
	public void removeDialogCommandListener(final DialogCommandListener listener)
	{
		dcm.remove(listener);

	}

	@Override
	public synchronized void removeGraphRequestListener(
			final GraphRequestListener gl)
	{
		grm.remove(gl);
	}

	@Override
	public synchronized void removeSystemCommandListener(
			final SystemCommandListener scl)
	{
		scm.remove(scl);
	}

	@Override
	public synchronized void removeGraphDisplayListener(
			final GraphDisplayListener gdl)
	{
		gdm.remove(gdl);
	}
}

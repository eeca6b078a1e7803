/*
 * A modal dialog that lists the extension, setup and designer plugins that PluginManager reports.
 * It pairs each one with the plugin preferences for the owner frame's window id. The list is
 * filled once in the constructor, so a dialog built earlier does not show plugins added later. The
 * Close button, closing the window or Enter on the dialog only hide it.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This class represent a Dialog showing a list of the currently loaded Plugins.
 * 
 * 
 * @see se.melsanor.stratigraph.core.PluginManager
 */
public class PluginDialog extends JDialog {
	/** Serial Version Unique Identifier. */
	private static final long		serialVersionUID	= 4121409627033449266L;
	/**
	 * Fixed size used as the actual, minimum and preferred size.
	 */
	private static final Dimension	dialogSize			= new Dimension(450, 500);
	private final PluginListPane	pane;
	private final WindowID			winID;

	/**
	 * Constructs a new instance.
	 * 
	 * @param owner
	 *            owner frame of the new dialog
	 */
	public PluginDialog(final ApplicationFrame owner) {
		super(owner, "Plugins Manager", true);
		// Taken from the owner so updatePlugins can look up that window's local plugin
		// preferences.
		winID = owner.getId();

		setSize(dialogSize);
		getContentPane().setLayout(new BorderLayout(0, 5));
		final UMUDecoration banner = new UMUDecoration(PreferenceManager.color.profile.get(), 40);
		getContentPane().add(banner, BorderLayout.NORTH);

		pane = new PluginListPane();
		// Overriding getInsets gives the list an 8-pixel margin on the left and right.
		final JPanel paneWrap = new JPanel() {
			/** Serial Version Unique Identifier. */
			private static final long	serialVersionUID	= 1L;

			@Override
			public Insets getInsets() {
				return new Insets(0, 8, 0, 8);
			}
		};
		paneWrap.setLayout(new BorderLayout());
		paneWrap.add(pane, BorderLayout.CENTER);
		getContentPane().add(paneWrap, BorderLayout.CENTER);

		final JButton close = new JButton("  Close  ");
		// The insets leave a 5-pixel gap under the Close button.
		final JPanel btnWrap = new JPanel() {

			/** Serial Version Unique Identifier. */
			private static final long	serialVersionUID	= 1L;

			@Override
			public Insets getInsets() {
				return new Insets(0, 0, 5, 0);
			}
		};
		btnWrap.setLayout(new FlowLayout(FlowLayout.CENTER));
		btnWrap.add(close);
		getContentPane().add(btnWrap, BorderLayout.SOUTH);
		close.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Hiding ends the modal setVisible call of whoever opened the dialog.
				setVisible(false);
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				setVisible(false);
			}
		});

		// Registered on the dialog only, so Enter closes it when the dialog itself has focus.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					setVisible(false);
					break;
				}
			}
		});

		// Runs once here, after pane exists, since addPanel writes into it.
		updatePlugins();
	}

	@Override
	public Dimension getMinimumSize() {
		return dialogSize;
	}

	@Override
	public Dimension getPreferredSize() {
		return dialogSize;
	}

	/**
	 * Panels are added in the order extensions, setups, designers, and every panel gets the same
	 * LocalPluginPrefs object for winID.
	 */
	private void updatePlugins() {
		final ExtensionSignature[] extensions = PluginManager.getExtensions();
		final SetupSignature[] setups = PluginManager.getSetups();
		final DesignerSignature[] designers = PluginManager.getDesigners();
		final PluginManager.LocalPluginPrefs plug = PluginManager.local(winID);

		for (final ExtensionSignature sign : extensions) {
			pane.addPanel(sign, plug);
		}

		for (final SetupSignature signature : setups) {
			pane.addPanel(signature, plug);
		}

		for (final DesignerSignature signature : designers) {
			pane.addPanel(signature, plug);
		}
	}

}

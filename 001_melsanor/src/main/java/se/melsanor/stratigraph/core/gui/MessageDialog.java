/*
 * A modal dialog that shows one Message and reports the user's answer as a Message.Return. show
 * builds a MessageDocument for the text and picks an icon from the level, then from the
 * interaction. It rebuilds the button row, packs and centres the dialog, then blocks in
 * setVisible(true). The key, mouse and window listeners record the choice in status and hide the
 * dialog, which lets show return it. One instance can be reused: each show replaces the document
 * and rebuilds the buttons, and it clears the checkbox.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.FrameLocator;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.MessageDocument;
import se.melsanor.stratigraph.core.util.Messenger;

/**
 * This class represents a dialog that shows a Message.
 * 
 * @see se.melsanor.stratigraph.core.util.Message
 */
public final class MessageDialog extends JDialog implements Messenger {
	/** Serial Version Unique Identifier. */
	private static final long serialVersionUID = 3690474701864906805L;

	/**
	 * Icon for INFO and DEBUG messages; it is loaded in the static block below.
	 */
	private static final Icon	iconInfo;

	/**
	 * Icon for every level other than INFO and DEBUG, unless the interaction asks for
	 * verification.
	 */
	private static final Icon	iconNotice;
	/**
	 * Replaces the level icon for VERIFY and VERIFYASKSHOW. Static initializers run in textual
	 * order, so this fetch happens before the static block's waitFor(0).
	 */
	private static final Icon	iconVerify	= new ImageIcon(ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/verify.png"));
	/**
	 * Shared by the three buttons and the dialog itself. Escape or Cancel always closes as a
	 * cancel. Enter or Accept acts only when the key event comes from ok or cancel.
	 */
	private final KeyListener	adKey		= new KeyAdapter() {
												@Override
												public void keyReleased(final KeyEvent event) {
													switch (event.getKeyCode()) {
													case KeyEvent.VK_ESCAPE:
													case KeyEvent.VK_CANCEL:
														// The checkbox is cleared on every show and only
														// visible for the ASKSHOW interactions, so the
														// DONTASK results can only come from a user tick.
														if (showAgain.isSelected()) {
															status = Message.Return.CANCELDONTASK;
														} else {
															status = Message.Return.CANCEL;
														}
														setVisible(false);
														break;
													case KeyEvent.VK_ACCEPT:
													case KeyEvent.VK_ENTER:
														final Object src1 = event.getSource();
														if (src1 == ok) {
															if (showAgain.isSelected()) {
																status = Message.Return.OKDONTASK;
															} else {
																status = Message.Return.OK;
															}
														} else if (src1 == cancel) {
															if (showAgain.isSelected()) {
																status = Message.Return.CANCELDONTASK;
															} else {
																status = Message.Return.CANCEL;
															}
														}
														// Enter on the details button or the dialog itself
														// leaves the dialog open, because neither branch
														// above matched.
														if (src1 == ok || src1 == cancel) {
															setVisible(false);
														}
														break;
													default:
													}
												}
											};
	/**
	 * Clicking ok or cancel records the result and hides the dialog, which ends the blocking show
	 * call. Clicking details toggles the extra error text and keeps the dialog open.
	 */
	private final MouseListener	adMouse	= new MouseAdapter() {
												@Override
												public void mouseClicked(final MouseEvent event) {
													final Object src = event.getSource();
													if (src == ok) {
														if (showAgain.isSelected()) {
															status = Message.Return.OKDONTASK;
														} else {
															status = Message.Return.OK;
														}
														setVisible(false);
													} else if (src == cancel) {
														if (showAgain.isSelected()) {
															status = Message.Return.CANCELDONTASK;
														} else {
															status = Message.Return.CANCEL;
														}
														setVisible(false);
													} else if (src == details) {
														// Flips between hidden and shown error details on
														// the current document, and the button label is kept
														// in step with the state.
														if (detailsShown) {
															detailsShown = false;
															details.setText("Show details");
															doc.hideErrorDetails();
															msgPanel.validate();
														} else {
															detailsShown = true;
															details.setText("Hide details");
															doc.showErrorDetails();
															msgPanel.validate();
														}
													}
												}
											};

	/** Panel for the buttons of the dialog. */
	private final JPanel		btnPanel	= new JPanel();

	/** Panel for the CheckBox, showAgain, of the dialog. */
	private final JPanel		askPanel	= new JPanel();

	/** The Cancel button. */
	private final JButton		cancel		= new JButton("Cancel");

	/** Buttons for details. */
	private final JButton		details		= new JButton("Show details");

	/** The image panel, shows an icon corresponding to the level of the message to show. */
	private final JLabel		imgPanel;

	/** The message panel showing the message itself. */
	private final JTextPane		msgPanel;

	/** The OK button. */
	private final JButton		ok			= new JButton("  OK  ");

	/** A CheckBox which marks whether the message should be shown again, to be seen if phrased VERIFYASKSHOW or CONFIRMASKSHOW. */
	private final JCheckBox		showAgain	= new JCheckBox("Do not show this dialog again.");
	/**
	 * Document for the message currently on screen; it is replaced on each show, and the details
	 * toggle acts on it.
	 */
	private MessageDocument		doc;

	/** Shows the status of the MessageDialog at the time of hide. Used by show as return value. */
	private Message.Return		status;

	/** Toggle for details view. */
	private boolean				detailsShown;

	static {
		// Both fetches use id 0, the same id that waitFor is called with next.
		iconInfo = new ImageIcon(ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/inform.png"));
		iconNotice = new ImageIcon(ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/notice.png"));
		// Called only after every id-0 fetch in this class has been issued, including
		// iconVerify's.
		ImageFetcher.waitFor(0);
	}

	/**
	 * Constructs a new instance displaying a message.
	 * 
	 * @param frame
	 *            owner frame of the new dialog
	 * @param title
	 *            Title of the new dialog
	 */
	public MessageDialog(final JFrame frame, final String title) {
		// Modal, so setVisible(true) in show does not return until a listener hides the dialog.
		super(frame, title, true);
		detailsShown = false;

		// Grid: row 0 holds the icon in column 0 and the scrollable message in column 1. Row 1
		// holds the buttons and row 2 the checkbox panel, each spanning both columns.
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		final Container cont = getContentPane();
		cont.setLayout(layout);

		imgPanel = new JLabel();

		msgPanel = new JTextPane();
		msgPanel.setBackground(PreferenceManager.color.control.get());
		msgPanel.setForeground(PreferenceManager.color.text.get());
		msgPanel.setEditable(false);
		final JScrollPane scrollMsg = new JScrollPane(msgPanel);
		scrollMsg.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollMsg.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		askPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.ipadx = 3;
		constraints.ipady = 3;
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.insets = new Insets(0, 15, 1, 5);
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(imgPanel, constraints);
		cont.add(imgPanel);

		// Only the message cell has horizontal weight in row 0, so it takes all extra width and
		// height.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(10, 10, 5, 10);
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(scrollMsg, constraints);
		cont.add(scrollMsg);

		// The constraints object is reused, so fill BOTH, ipadx/ipady 3 and anchor CENTER carry
		// over from the message cell.
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.insets = new Insets(0, 0, 0, 5);
		layout.setConstraints(btnPanel, constraints);
		cont.add(btnPanel);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		layout.setConstraints(askPanel, constraints);
		cont.add(askPanel);
		// Stays hidden until a message with an ASKSHOW interaction is shown.
		askPanel.setVisible(false);
		ok.addMouseListener(adMouse);
		cancel.addMouseListener(adMouse);
		details.addMouseListener(adMouse);
		ok.addKeyListener(adKey);
		cancel.addKeyListener(adKey);
		details.addKeyListener(adKey);
		// Also registered on the dialog, so Escape still works when focus is on the dialog and not
		// on a button.
		addKeyListener(adKey);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(final WindowEvent e) {
				// Focus on ok makes Enter confirm straight away through adKey.
				ok.requestFocus();
			}

			@Override
			public void windowClosing(final WindowEvent e) {
				// Closing the window counts as cancelled.
				status = Message.Return.CANCEL;
				// Unlike Escape, closing the window ignores the checkbox and gives plain CANCEL.
				setVisible(false);
			}

			@Override
			public void windowOpened(final WindowEvent e) {
				ok.requestFocus();
			}
		});
	}

	@Override
	public Dimension getMaximumSize() {
		// Upper bound that getPreferredSize returns for large messages.
		return new Dimension(600, 400);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(300, 200);
	}

	@Override
	public Dimension getPreferredSize() {
		// Preferred size follows the text pane. For 400x200, neither bound applies, giving
		// 500x350. For 550x100, width over 500 selects 600x400. For 150x80, both small selects
		// 300x200. For 200x150, height over 100 falls to the middle case, giving 300x300.
		final Dimension sizeMsg = msgPanel.getPreferredSize();
		if (sizeMsg.width > 500 || sizeMsg.height > 300) {
			return getMaximumSize();
		} else if (sizeMsg.width <= 200 && sizeMsg.height <= 100) {
			return getMinimumSize();
		} else {
			return new Dimension(sizeMsg.width + 100, sizeMsg.height + 150);
		}
	}

	/**
	 * Checks status of dialog, when closed.
	 * 
	 * @return the status chosen when the dialog was hidden
	 */
	public Message.Return getStatus() {
		// Null until a listener first sets it, and it is not cleared between shows.
		return status;
	}

	@Override
	public Message.Return show(final Message msg) {
		Icon imgIcon;

		doc = new MessageDocument(msg);
		msgPanel.setDocument(doc);

		// Only INFO and DEBUG get the info icon, and every other level gets the notice icon.
		switch (msg.level) {
		case INFO:
		case DEBUG:
			imgIcon = iconInfo;
			break;
		default:
			imgIcon = iconNotice;
			break;
		}

		// The dialog is reused, so buttons from the previous message are removed before this
		// message's set is added.
		btnPanel.removeAll();
		// Only errors get a details button, and its label and toggle are reset to hidden for the
		// new document.
		if (msg.level == Message.Level.ERROR) {
			detailsShown = false;
			details.setText("Show details");
			btnPanel.add(details);
		}
		switch (msg.interaction) {
		case VERIFY:
		case VERIFYASKSHOW:
			btnPanel.add(ok);
			btnPanel.add(cancel);
			// Verification overrides the level-based icon chosen above.
			imgIcon = iconVerify;
			break;
		default:
			btnPanel.add(ok);
			break;
		}

		imgPanel.setIcon(imgIcon);
		// Clears a tick left from an earlier message so it cannot turn into a DONTASK result.
		showAgain.setSelected(false);

		if (msg.interaction == Message.Interaction.VERIFYASKSHOW || msg.interaction == Message.Interaction.CONFIRMASKSHOW) {
			askPanel.add(showAgain);
			askPanel.setVisible(true);
		} else {
			// The dialog is reused, so a message that does not ask hides the panel again.
			askPanel.setVisible(false);
		}
		// pack uses the getPreferredSize override, so the size depends on the message just set.
		pack();
		FrameLocator.center(this, getOwner());
		setVisible(true);
		return getStatus();
	}

	// no implementation
	@Override
	public Message.Return showPluginMessage(final Message msg) {
		// Never displays anything and always answers CANCEL.
		return Message.Return.CANCEL;
	}
}

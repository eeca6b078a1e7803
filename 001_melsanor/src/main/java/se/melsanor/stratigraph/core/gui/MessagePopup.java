/*
 * Shows a message in a borderless window as read-only text, using the info colours from the
 * preferences and a document built from the message. Closing the window only hides it.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.JWindow;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.MessageDocument;

/**
 * Implements a small text pop-up window displaying a highlighted text message.
 * 
 */
public final class MessagePopup extends JWindow {
	
	private static final long serialVersionUID	= 348947519084155316L;
	
	/**
	 * Creates a new message pop-up.
	 * 
	 * @param message The message to show
	 */
	public MessagePopup(final Message message) {
		Container cp			= getContentPane();
		JTextPane area	= new JTextPane();
		
		cp.setLayout(new BorderLayout());
		
		area.setBackground(PreferenceManager.color.info.get());
		area.setForeground(PreferenceManager.color.infoText.get());
		area.setEditable(false);
		
		// Hiding rather than disposing leaves the same instance available to be shown again.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				setVisible(false);
				}
			});
		
		cp.add(area, BorderLayout.CENTER);
		
		area.setDocument(new MessageDocument(message));
		// The border uses the text colour so the pane has a visible outline against whatever lies
		// behind it.
		area.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.infoText.get()));
		}
	
	/**
	 * These size bounds of 400 by 640 and 200 by 50 pixels apply only where a caller or layout
	 * asks for them.
	 */
	@Override
	public Dimension getMaximumSize() {
		return new java.awt.Dimension(400, 640);
		}
	
	@Override
	public java.awt.Dimension getMinimumSize() {
		return new java.awt.Dimension(200, 50);
		}
	}

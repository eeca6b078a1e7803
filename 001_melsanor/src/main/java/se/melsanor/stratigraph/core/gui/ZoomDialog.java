/*
 * Shows a small borderless window where the user picks a zoom scale by pressing and dragging along
 * an arrow shape. The inner panel keeps a working copy of the window's stored scale in tempScale.
 * Presses and drags update that copy, a listener mirrors it into the percentage label, and
 * painting shades the arrow down to it. The copy is written back to the per-window preference, and
 * the window hidden, only on mouse release. A red line marks the stored scale, so during a drag
 * the old and new values both show.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.FloatRangeOption;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.util.WindowID;

public class ZoomDialog extends JWindow
{
	private static final long serialVersionUID = 3761694476598653750L;

	private final ZoomPanel zoomPanel;
	private JLabel valueLabel;
	private WindowID winID;

	public ZoomDialog(WindowID winID, final JFrame aParent, final String aTitle)
	{
		super(aParent);
		// Must be assigned before zoomPanel is created, because ZoomPanel's constructor reads
		// PreferenceManager.local(winID) through this outer instance.
		this.winID = winID;
		final JRootPane rp = getRootPane();
		rp.setBorder(BorderFactory.createRaisedBevelBorder());
		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();

		rp.setLayout(gbl);

		zoomPanel = new ZoomPanel();

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.ipadx = 3;
		gbc.ipady = 3;
		gbc.insets = new Insets(4, 4, 5, 5);
		gbl.setConstraints(zoomPanel, gbc);
		rp.add(zoomPanel);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;

		valueLabel = new JLabel("100 %", SwingConstants.CENTER);
		valueLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbl.setConstraints(valueLabel, gbc);
		rp.add(valueLabel);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent aWindowEvent)
			{
				ZoomDialog.this.setVisible(false);
			}
		});

		zoomPanel.tempScale.addOptionListener(new OptionListener()
		{
			@Override
			public void optionChanged(OptionEvent e)
			{
				// Shows the scale times 200, so a scale of 0.5 reads as "100 %" and 0.25 as "50
				// %".
				final int temp = (int) (200 * ((FloatRangeOption) e.getSource()).get());
				valueLabel.setText(temp + " %");
			}
		});

		//--- set distance mark values ---//
		final int temp = (int) (200 * zoomPanel.tempScale.get());
		// Sets the first text directly, because the listener above only reacts to later changes.
		valueLabel.setText(temp + " %");
		setSize(150, 200);
	}

	class ZoomPanel extends JPanel
	{
		private static final long serialVersionUID = 3256999969209922873L;
		/**
		 * Working copy seeded from the stored scale and its minimum and maximum, so edits stay
		 * here until mouse release.
		 */
		final FloatRangeOption tempScale;
		private final Cursor cMove = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		/**
		 * Arrow outline in unit coordinates, with x from 0 to 1 and y from 0 down to a tip at
		 * 1.25.
		 */
		private final GeneralPath shapeArrow;
		private final Rectangle bounds = new Rectangle();
		private AffineTransform transform = null;
		private GeneralPath scaledShape = null;

		public ZoomPanel()
		{
			tempScale = new FloatRangeOption(
					PreferenceManager.local(winID).scale.get(),
					PreferenceManager.local(winID).scale.getMinimumValue(),
					PreferenceManager.local(winID).scale.getMaximumValue());
			setDoubleBuffered(true);
			setOpaque(true);
			setBackground(PreferenceManager.color.window.get());
			setCursor(PreferenceManager.cursor.def);
			setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border.get()));

			shapeArrow = new GeneralPath();
			shapeArrow.moveTo(0.0f, 0.0f);
			shapeArrow.lineTo(.2f, 1.0f);
			shapeArrow.lineTo(0.0f, 1.0f);
			shapeArrow.lineTo(.50f, 1.25f);
			shapeArrow.lineTo(1.0f, 1.0f);
			shapeArrow.lineTo(0.8f, 1.0f);
			shapeArrow.lineTo(1.0f, 0.0f);
			shapeArrow.closePath();

			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Maps the pointer's y to a fraction of the bounds height. With bounds.y 2,
					// height 140 and y 60, this gives (72 - 2) / 140 = 0.5.
					float scale = (1.2f * e.getY() - bounds.y);
					tempScale.set(scale / bounds.height);
					setCursor(cMove);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					float scale = (1.2f * e.getY() - bounds.y);
					tempScale.set(scale / bounds.height);

					//--- End value change ---//
					PreferenceManager.local(winID).scale.set(tempScale.get());
					setCursor(PreferenceManager.cursor.def);
					ZoomDialog.this.setVisible(false);
				}
			});

			addMouseMotionListener(new MouseMotionAdapter()
			{
				@Override
				public void mouseDragged(MouseEvent e)
				{
					float scale = (1.2f * e.getY() - bounds.y);
					tempScale.set(scale / bounds.height);
					setCursor(cMove);
					repaint();
				}
			});

			addComponentListener(new ComponentAdapter()
			{

				@Override
				public void componentResized(ComponentEvent ae)
				{
					resized();
				}

				@Override
				public void componentShown(ComponentEvent ce)
				{
					resized();
				}

			});

		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// Builds the shape lazily when painting happens before any resize or show event has
			// run resized().
			if (scaledShape == null)
				resized();
			final Graphics2D g2 = (Graphics2D) g;
			PreferenceManager.setRenderingHints(g);
			//draw outline
			g2.setColor(PreferenceManager.color.text.get());
			// Fills the whole arrow first, so the clipped second fill below recolors only the part
			// from the top of bounds down to tempScale times its height.
			g2.fill(scaledShape);
			//draw set scale
			g2.setClip(bounds.x, bounds.y, (bounds.x + bounds.width), (bounds.y +
					(int) (bounds.height * tempScale.get())) );
			g2.setColor(PreferenceManager.color.decoration.get().brighter());
			g2.fill(scaledShape);
			// Widens the clip back to the whole panel so the mark line is not cut off.
			g2.setClip(0, 0, getWidth(), getHeight());
			//draw mark
			g2.setColor(Color.RED);
			// Places the red line at the committed preference scale, not at the working value.
			int markY = (int) (bounds.height * PreferenceManager.local(winID).scale.get());
			g2.drawLine(bounds.x, bounds.y + markY, bounds.x + bounds.width,
					bounds.y + markY);
		}

		private void resized()
		{
			// Only the top 80 % of the height, minus insets, forms the unit box. A 200 pixel panel
			// with top and bottom insets of 1 gives height 160 - 2 = 158, and the arrow tip at
			// 1.25 reaches about y 198.
			final Insets i = getInsets();
			bounds.setBounds(i.left, i.top, getWidth() - i.left - i.right,
					(int) (0.8 * getHeight()) - i.top - i.bottom);

			// Translate then scale, so each unit point (x, y) maps to (bounds.x + x * width,
			// bounds.y + y * height).
			transform = new AffineTransform();
			transform.translate(bounds.x, bounds.y);
			transform.scale(bounds.width, bounds.height);
			// Clones so the unit shape stays unchanged for later resizes.
			scaledShape = (GeneralPath) shapeArrow.clone();
			scaledShape.transform(transform);
		}
	}
}

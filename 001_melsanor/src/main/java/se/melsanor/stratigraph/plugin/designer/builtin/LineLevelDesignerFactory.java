/*
 * Draws level markers; the level designer adds nothing of its own. Deleted levels draw nothing. In
 * full-width mode the painter draws a plain line over the right half of the level canvas.
 * Otherwise it draws a short dash, the level number, and a line from just past the number to the
 * canvas's full width.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.util.WindowID;

public final class LineLevelDesignerFactory extends LevelDesignerFactory {

    public LineLevelDesignerFactory(WindowID winID, DesignerSignature sign) {
        super(winID, sign);
    }

    @Override
    public DesignerFactory.Designer createDesigner(CFLevel owner) {
        return new LineLevelDesigner();
    }

    @Override
    public DesignerFactory.Painter getPainter(Graphics2D g2, PaintPreferences prefs) {
        return new LineLevelPainter(g2, prefs);
    }

    private final class LineLevelDesigner extends LevelDesigner {
    }

    public static final class LineLevelPainter extends LevelPainter {

        public LineLevelPainter(Graphics2D g2, PaintPreferences prefs) { super(g2, prefs); }

        @Override
        public void draw(CFLevel level, float y, boolean fullWidth) {
            if (level.isDeleted())
                return;

            // Rounded once for the integer drawLine calls, while the text keeps the float y.
            int Y = Math.round(y);

            // Have to set the stroke.
            g2.setStroke(prefs.getLineStroke());

            if (fullWidth) {
                g2.setColor(prefs.getColor("color.LevelLine"));
                // Starts at half of widthLevelCanvas and ends at its full value.
                g2.drawLine(PreferenceManager.graph.widthLevelCanvas.get() / 2, Y, PreferenceManager.graph.widthLevelCanvas.get(), Y);
                return;
            }

            g2.setColor(prefs.getColor("color.LevelText"));
            g2.setFont(prefs.getFont("font.Level"));

            // Draw a small dash + the level number.
            String levelIdentifier = Integer.toString(level.getLevel());
            FontMetrics fm = g2.getFontMetrics();
            int levelStringWidth = fm.stringWidth(levelIdentifier);

            // The text starts at x 8, and its baseline sits the font's descent below y.
            g2.drawString(levelIdentifier, 8f, y + fm.getDescent());

            g2.setColor(prefs.getColor("color.LevelLine"));
            g2.drawLine(3, Y, 6, Y);
            // The dash spans x 3 to 6, and the long line resumes two units past the text's end (8
            // + width + 2).
            g2.drawLine(10 + levelStringWidth, Y, PreferenceManager.graph.widthLevelCanvas.get(), Y);
        }
    }
}

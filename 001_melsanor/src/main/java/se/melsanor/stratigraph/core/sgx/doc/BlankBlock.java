/*
 * One-space text block that box trimming recognises by type and drops from a line's end.
 */
package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public final class BlankBlock extends StringBlock {

    public BlankBlock(FontRenderContext frc, Font font) {
        super(" ", frc, font);
    }

}

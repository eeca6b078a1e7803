/*
 * Callback type with one method that receives an OptionEvent, marked as an EventListener.
 */
package se.melsanor.stratigraph.core.conf;

import java.util.EventListener;

public interface OptionListener extends EventListener {
	
	abstract void optionChanged(OptionEvent optionEvent);
	
}

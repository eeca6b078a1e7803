package se.melsanor.stratigraph.plugin.extension.builtin;

import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * CommandRequests are used for describing an action request that target a Frame
 */

public final class CommandRequest extends Request {

	private static final long serialVersionUID = 151592541745823153L;

	public final Command command;

	/**
	 * Creates a command without targeted frame, that is, the socalled main
	 * window is targeted instead.
	 * 
	 * @param command
	 *            The command to apply
	 */
	public CommandRequest(Command command) {
		this(null, command, null);
	}

	/**
	 * Creates a command without targeted frame, that is, the socalled main
	 * window is targeted instead.
	 * 
	 * @param command
	 *            The command to apply
	 * @param data
	 *            additional data describing the command
	 */
	public CommandRequest(Command command, DataContainer data) {
		this(null, command, data);
	}

	/**
	 * Creates a command with targeted frame
	 * 
	 * @param targetFrame
	 *            The frameID targeted by the command
	 * 
	 * @param command
	 *            The command to apply
	 */
	public CommandRequest(WindowID targetFrame, Command command) {
		this(targetFrame, command, null);
	}

	/**
	 * Creates a command with targeted frame
	 * 
	 * @param targetFrame
	 *            The frameID targeted by the command
	 * @param command
	 *            The command to apply
	 * @param data
	 *            additional data describing the command
	 */

	public CommandRequest(WindowID targetFrame, Command command,
			DataContainer data) {
		super(targetFrame, data);
		this.command = command;

		// Every constructor chains here, so each request is checked against its command. A null
		// command fails at this switch with a NullPointerException.
		switch (command) {
		case DIALOG_GRAPH_OPEN:
			// A dialog open request may carry no data at all, or only a StringContainer.
			if (this.data != null && !(this.data instanceof StringContainer)) {
				throw new IllegalArgumentException(
						"Container must be a StringContainer");
			}
			break;

		case GRAPH_CHANGE_START:
		case GRAPH_SET_START:
		case GRAPH_MOVE_NODE:
		case GRAPH_ACTIVATE_NODE:
		case GRAPH_ACTIVATE_EDGE:
		case GRAPH_DESIGNER:
		case GRAPH_END_RECURSION:
		case GRAPH_EXPAND_ALL:
		case GRAPH_EXPAND_DOWNWARDS:
		case GRAPH_EXPAND_UPWARDS:
			// Asking for any of these commands always fails, whatever data is passed.
			throw new UnsupportedOperationException(); // Not yet implemented

		case GRAPH_NEW:
			// A new graph needs a StructureContainer, so null data is rejected here as well.
			if (this.data == null
					|| !(this.data instanceof StructureContainer)) {
				throw new IllegalArgumentException(
						"Missing StructureContainer");
			}
			break;

		default:
			// Every other command must come without data.
			if (this.data != null) {
				throw new IllegalArgumentException("A Cointainer can not follow"
						+ " a " + command.toString() + " command");
			}
		}
	}

	public Command getCommand() {
		return command;
	}

}

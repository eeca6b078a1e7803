/*
 * Prints each message to the console, choosing prefix and stream by its level: errors, debug and
 * warnings go labelled to standard error, while info and any other level go unlabelled to standard
 * output; every call returns OK.
 */
package se.melsanor.stratigraph.core.util;

import java.io.PrintStream;

public final class ConsoleMessenger implements Messenger {

	@Override
	public Message.Return show(Message message) {
		String prefix = "";
		
		PrintStream stream = System.out;
		switch (message.level) {
			case ERROR:
				prefix = "ERROR: ";
				stream = System.err;
				break;
			case DEBUG:
				prefix = "DEBUG: ";
				stream = System.err;
				break;
			case WARNING:
				prefix = "WARNING: ";
				stream = System.err;
				break;
			case INFO:
				prefix = "";
				stream = System.out;
				break;
			default:
				prefix = "";
				stream = System.out;
		}
		stream.println(prefix + message.toString());
		System.out.flush();
		
		return Message.Return.OK;
	}

	@Override
	public Message.Return showPluginMessage(Message message) {
		// Plugin messages take the same path, so they are printed the same way.
		return show(message);
	}
}

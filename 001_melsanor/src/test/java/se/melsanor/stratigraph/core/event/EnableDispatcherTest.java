/*
 * Checks that EnableDispatcher's clear-graph event sends each registered listener one call that
 * disables exactly the commands the listener returns from enableGraphCommands. Recorder logs each
 * call as a flag and a list of commands.
 */
package se.melsanor.stratigraph.core.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import se.melsanor.stratigraph.core.datatype.Command;

/**
 * Tests of the enable messages of {@link EnableDispatcher}.
 */
public class EnableDispatcherTest {

	/**
	 * Records each enableChange call it receives.
	 */
	private static final class Recorder implements EnableListener {
		private final Command[] graphCommands;
		/**
		 * Holds one entry per enableChange call, in step with commands.
		 */
		final List<Boolean> enabled = new ArrayList<Boolean>();
		final List<List<Command>> commands = new ArrayList<List<Command>>();

		Recorder(Command... graphCommands) {
			this.graphCommands = graphCommands;
		}

		@Override
		public Command[] enableGraphCommands() {
			return graphCommands;
		}

		@Override
		public void enableChange(boolean enable, Collection<Command> changed) {
			enabled.add(enable);
			// A copy of the collection is kept, so the record stays as it was at this call.
			commands.add(new ArrayList<Command>(changed));
		}
	}

	@Test
	public void clearGraphDisablesEachListenersOwnGraphCommands() {
		final EnableDispatcher dispatcher = new EnableDispatcher(null);
		final Recorder menu = new Recorder(Command.GRAPH_EXPAND_ALL, Command.GRAPH_SET_START);
		final Recorder buttons = new Recorder(Command.GRAPH_ZOOM_IN);
		dispatcher.add(menu);
		dispatcher.add(buttons);

		dispatcher.sendEnableClearGraphEvent();

		// Exactly one call, with false.
		assertEquals(Arrays.asList(false), menu.enabled);
		assertEquals(Arrays.asList(Arrays.asList(Command.GRAPH_EXPAND_ALL, Command.GRAPH_SET_START)),
				menu.commands);
		assertEquals(Arrays.asList(false), buttons.enabled);
		assertEquals(Arrays.asList(Arrays.asList(Command.GRAPH_ZOOM_IN)), buttons.commands);
	}
}

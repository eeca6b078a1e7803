// MATLAB stand-in (not MATLAB's code): the members of MATLAB's Java interface that matconsolectl calls.
package com.mathworks.jmi;

import stubs.matlab.MCSToolbox;
import stubs.matlab.MatlabThread;

/**
 * Stand-in for MATLAB, not MATLAB's own code: the members of MATLAB's Java interface that
 * matlabcontrol calls when it runs inside MATLAB. With this class on the class path matlabcontrol
 * believes it runs inside MATLAB, and its function calls reach the stand-in MCS toolbox.
 */
public final class Matlab {

	private Matlab() {
	}

	/**
	 * Tells matlabcontrol that it runs inside MATLAB.
	 *
	 * @return always true
	 */
	public static boolean isMatlabAvailable() {
		return true;
	}

	/**
	 * Calls a MATLAB function of the stand-in toolbox.
	 *
	 * @param function the name of the function
	 * @param args its arguments, or null for none
	 * @param nargout the number of outputs asked for
	 * @return the only output, or an array of the outputs when more than one is asked for
	 * @throws Exception if the function is unknown
	 */
	public static Object mtFevalConsoleOutput(String function, Object[] args, int nargout) throws Exception {
		return MCSToolbox.feval(function, args == null ? new Object[0] : args, nargout);
	}

	/**
	 * Runs the given work on the MATLAB thread once MATLAB is idle.
	 *
	 * @param runnable the work
	 */
	public static void whenMatlabIdle(Runnable runnable) {
		MatlabThread.whenIdle(runnable);
	}
}

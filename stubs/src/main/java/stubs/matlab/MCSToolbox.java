// MATLAB stand-in: the MCS toolbox functions sgcallinit and sgcallresetstart.
package stubs.matlab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MATLAB: the two functions of the MCS toolbox that StratiGraph calls in MATLAB.
 * Each records its call and answers with the status '' (no error).
 */
public final class MCSToolbox {

	/** Every call made, as "function(arguments)", in the order made. */
	private static final List<String> calls = new ArrayList<String>();

	private MCSToolbox() {
	}

	/**
	 * Calls a toolbox function by name, as MATLAB's feval does.
	 *
	 * @param function the name of the function
	 * @param args its arguments
	 * @param nargout the number of outputs asked for
	 * @return the only output, or an array of the outputs when more than one is asked for
	 * @throws Exception if the function is unknown
	 */
	public static Object feval(String function, Object[] args, int nargout) throws Exception {
		String status;
		if ("sgcallinit".equals(function)) {
			status = sgcallinit(args);
		} else if ("sgcallresetstart".equals(function)) {
			status = sgcallresetstart(args);
		} else {
			throw new Exception("Undefined function '" + function + "'.");
		}
		if (nargout <= 1) {
			return status;
		}
		Object[] outputs = new Object[nargout];
		outputs[0] = status;
		return outputs;
	}

	/**
	 * sgcallinit(winID): StratiGraph opened a window that MATLAB did not open itself.
	 *
	 * @param args the window's id
	 * @return the status
	 */
	public static String sgcallinit(Object... args) {
		return record("sgcallinit", args);
	}

	/**
	 * sgcallresetstart(winID, structure, tol, gap): a window has a new start structure.
	 *
	 * @param args the window's id, the start structure and the two tolerances
	 * @return the status
	 */
	public static String sgcallresetstart(Object... args) {
		return record("sgcallresetstart", args);
	}

	/**
	 * @return a copy of the calls made so far
	 */
	public static synchronized List<String> getCalls() {
		return new ArrayList<String>(calls);
	}

	private static synchronized String record(String function, Object[] args) {
		String call = function + Arrays.deepToString(args).replaceFirst("^\\[", "(").replaceFirst("\\]$", ")");
		calls.add(call);
		System.out.println("MATLAB: " + call + " -> status ''");
		return "";
	}
}

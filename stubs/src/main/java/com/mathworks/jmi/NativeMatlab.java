// MATLAB stand-in (not MATLAB's code): the members of MATLAB's Java interface that matconsolectl calls.
package com.mathworks.jmi;

import stubs.matlab.MatlabThread;

/**
 * Stand-in for MATLAB, not MATLAB's own code: the member of MATLAB's Java interface that
 * matlabcontrol calls to learn whether it runs on the MATLAB thread.
 */
public final class NativeMatlab {

	private NativeMatlab() {
	}

	/**
	 * @return true on the stand-in's MATLAB thread only
	 */
	public static boolean nativeIsMatlabThread() {
		return MatlabThread.isCurrent();
	}
}

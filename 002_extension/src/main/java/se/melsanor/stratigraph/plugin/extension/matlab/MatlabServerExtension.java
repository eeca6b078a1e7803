package se.melsanor.stratigraph.plugin.extension.matlab;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import matlabcontrol.MatlabConnectionException;
import matlabcontrol.MatlabInvocationException;
import matlabcontrol.MatlabProxy;
import matlabcontrol.MatlabProxyFactory;
import matlabcontrol.MatlabProxyFactoryOptions;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.gui.components.StatusPanelComponent;
import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.GuiChangeDispatcher;
import se.melsanor.stratigraph.core.plugin.GuiChangeListener;
import se.melsanor.stratigraph.core.plugin.GuiChangeProducer;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Extension that takes care of the basic Matlab connection.
 * The connection, which is enabled with the help of matlabcontrol, will be
 * stored and other extensions can then get the handle to the Matlab
 * connection from this extension.
 */
public final class MatlabServerExtension extends Extension
		implements GuiChangeProducer {

    /* Basic variables */
    private GuiChangeDispatcher addChange;

    /* Matlab related variables. */
    private static MatlabProxyFactoryOptions options;
    /**
     * options and factory are static, so every instance shares them and each loaded() replaces
     * them; matlab is per instance.
     */
    private static MatlabProxyFactory factory;
    private MatlabProxy matlab;
    /**
     * Shared count of instances that finished loaded() and have not unloaded. loaded() increments
     * it only at its end and unloaded() decrements it, so it decides whether sgcallinit runs and
     * whether the user is asked to exit Matlab.
     */
    private static int nMatlabProxys = 0;

    /* View related variables */
    private final StatusPanelComponent statusbarComponent;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param id the unique window id
	 * @param signature the signature of the extension
	 * @exception PluginException thrown if the icon file could not be found
	 */
	public MatlabServerExtension(WindowID id, ExtensionSignature signature)
        throws PluginException {
        super(id, signature);
        addChange = new GuiChangeDispatcher(this);
        matlab = null;
        try {
        	statusbarComponent = new StatusPanelComponent.Label(
                ImageFetcher.fetch(0, "se/melsanor/stratigraph/plugin/extension/matlab/icon.png"));
        } catch (Exception e) {
        	throw new PluginException("Cannot find plug-in icon in jar-file");
        }
        // Waits on id 0, the same id the icon was fetched with above.
        ImageFetcher.waitFor(0);
	}

    @Override
    public void addGuiChangeListener(GuiChangeListener l) {
        addChange.add(l);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another MatlabServerExtension for which compareTo returns 0; null and
        // other types give false.
        if (o instanceof MatlabServerExtension && compareTo((MatlabServerExtension)o) == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns a handle to the actual Matlab connection. This makes it
     * possible for requests and plug-ins to use the connection to Matlab.
     *
     * @return the Matlab connection
     */
    public MatlabProxy getMatlab() {
        return matlab;
    }

    /**
     * Checks if the current Matlab connection is still working.
     *
     * @return true if there currently is a working Matlab connection
     */
    public boolean isMatlabAvailable() {
        if(matlab == null)
            return false;
        // False before loaded() has set a proxy.
        return matlab.isConnected();
    }

    /** 
     * Connects to Matlab, initialises the Matlab side with this window's id
     * when needed and adds the status bar icon.
     */
    @Override
    public void loaded() throws PluginException {
        // A PluginException from the inner block passes through unchanged. Any other Exception is
        // reported with the class-path message.
        try {
        	// Get a Matlab proxy and connect to Matlab
            try {
                // Asks matlabcontrol to reuse a Matlab session that was controlled before instead
                // of always launching a new one.
                options = new MatlabProxyFactoryOptions.Builder()
                .setUsePreviouslyControlledSession(true)
                .build();
                factory = new MatlabProxyFactory(options);
                matlab = factory.getProxy();
            } catch (MatlabConnectionException e) {
                // Outside Matlab, matlabcontrol tries to reach or launch a Matlab and fails when
                // there is none; its long report is not shown.
                throw new PluginException("Matlab Server Extension does not work when starting StratiGraph outside of Matlab. " +
                        "Could not connect to Matlab.");
            }
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("Matlabcontrol is not in Java class path");
        }
        // The first window inside Matlab skips sgcallinit, because the count is 0 when it loads.
        // Every later window runs it with its own id, for example when the count is 1.
        if (!matlab.isRunningInsideMatlab() || nMatlabProxys>0 ) {
        	Application.debug("MatlabServerExtension: SG started outside of Matlab or new window is opened.");
            // Outside Matlab the session is exited and loading always fails, so the code after
            // this block only runs inside Matlab.
            if (!matlab.isRunningInsideMatlab()) {
            	try {
            		matlab.exit();
            	} catch (MatlabInvocationException e) {
            		throw new PluginException("Matlab Server Extension does not work when starting StratiGraph outside of Matlab. " +
            				e.getMessage());
            	}
                // Thrown even when exit succeeds, so loaded() never completes outside Matlab.
                throw new PluginException("Matlab Server Extension does not work when starting StratiGraph outside of Matlab. \n" +
                "Closing Matlab...");
            }
            // No outputs are expected, so only the status string is checked. The result must be a
            // one-element array holding an empty string.
            MatlabCall initCall = makeMatlabCall("sgcallinit", new Object[] {getWinID()}, new Class<?>[0]);
            try {
                initCall.call();
            } catch (MatlabException e) {
                if (!matlab.isRunningInsideMatlab()) {
                	try {
                		matlab.exit();
                	} catch (MatlabInvocationException e2) {
                		throw new PluginException(e.getMessage() + " " + e2.getMessage());
                	}
                    throw new PluginException(e.getMessage() +"\n" + "Closing Matlab...");
                } else {
                    throw new PluginException(e.getMessage());
                }
            }
        }
        // Reached only after a connection and any init succeeded. A failed load leaves the count
        // and producer untouched, so unloaded() must only follow a successful loaded().
        nMatlabProxys++;
        super.attachProducer(this);
        addChange.sendStatusPanelEvent(CollectionAction.ADD, statusbarComponent);
    }

    /**
     * Returns a MatlabCall which takes care of all the details of a Matlab call
     *
     * @param function function to call
     * @param argin input arguments to the call
     * @param argouts the types of the expected output arguments
     * @return an object that can be used to call or perform a thread call.
     */
    public MatlabCall makeMatlabCall(String function, Object[] argin,
                                     Class<?>[] argouts) {
        // MatlabCall reads the outer matlab field when it is invoked, not when it is made, so it
        // uses whatever proxy this extension holds at call time.
        return new MatlabCall(function, argin, argouts);
    }

    @Override
    public void removeGuiChangeListener(GuiChangeListener l) {
        addChange.remove(l);
    }

    /**
     * Asks the user whether Matlab should be closed if StratiGraph runs
     * outside of Matlab and this is the last connection. Otherwise the
     * connection will just be closed.
     */
    public void unloaded() throws PluginException {
    	// The icon is removed first, before Matlab is exited or disconnected.
    	addChange.sendStatusPanelEvent(CollectionAction.DELETE, statusbarComponent);
        // A count of 1 means this is the last loaded instance.
        if (!matlab.isRunningInsideMatlab() && nMatlabProxys==1){
            Message m = new Message(Message.Level.INFO,
                        Message.Interaction.VERIFY, "Exit Matlab",
                        "Do you want to close Matlab?");
            if (Application.message(getWinID(),m)==Message.Return.OK) {
                try {
                    matlab.exit();
                } catch (MatlabInvocationException e) {
                    throw new PluginException("Could not exit Matlab.");
                }
            } else {

                // Declining keeps Matlab running and drops only this proxy's connection.
                matlab.disconnect();

            }
        } else {
            matlab.disconnect();

        }
        // Skipped when exit throws, so a failed exit leaves the count and the producer
        // registration in place.
        nMatlabProxys--;
        super.detachProducer(this);
    }

    /**
     * This class is used to build a Matlab call and to send it to Matlab.
     */
    public final class MatlabCall {

        /**
         * The arrays are stored as passed; changing them afterwards changes later calls.
         */
        private final String function;
        private final Object[] argin;
        private final Class<?>[] argouts;

        /**
         * Creates a new MatlabCall object ready to be called.
         *
         * @param function function to call
         * @param argin input arguments to the call
         * @param argouts the types of the expected output arguments
         */
        private MatlabCall(String function, Object[] argin, Class<?>[] argouts) {
            this.function = function;
            this.argin = argin;
            this.argouts = argouts;
        }

        /**
         * Execute the prepared Matlab call with all parameters. Blocks and
         * returns with a MatlabReturn or throws an MatlabException if no
         * connection to Matlab is available.
         *
         * @return a MatlabReturn if the call was successful and
         *         the function defines an output
         * @throws se.melsanor.stratigraph.plugin.extension.matlab.MatlabServerExtension.MatlabException if matlabcontrol throws an exception
         */
        public MatlabReturn call() throws MatlabException {
            Application.debug("MatlabCall.call: Calling feval(%s,...)",function);
            try {
                // One extra output is requested because the Matlab function's first output is a
                // status string. For example, two argouts request 3 outputs: [status, a, b].
                Object[] res = matlab.returningFeval(function,argouts.length+1, argin);
                // The status is checked before any conversion, so a non-empty status fails even
                // when the outputs would convert.
                checkReturnStatus(res, argouts.length, function);
                MatlabReturn out;

                // With no declared outputs this returns null, not an empty MatlabReturn.
                if (argouts.length > 0) {
                    // Do some checks on the returned value
                    out = new MatlabReturn(res, argouts, function);
                } else
                    out = null;

                return out;
            } catch (MatlabException e) {
                // A MatlabException passes unchanged. Any other exception is wrapped using only
                // its toString().
                throw e;
            } catch (Exception e) {
                throw new MatlabException(String.format(
                        "The call to " +
                        "the function %s resulted in the following exception.%n%n%s",
                                                      function, e.toString()));
            }
        }

        /**
         * Execute the prepared Matlab call with all parameters. The result is
         * forwarded to a MatlabCompletionObserver class supplied by the user.
         * No exception is thrown but instead forwarded to user.
         *
         * @param observer class that can take the results or disaster messages.
         */
        private void call(MatlabCompletionObserver observer) {
            // Never throws to the caller; every failure goes to observer.matlabFailure. Only the
            // generic-exception path attaches the throwable to the message.
            Application.debug("MatlabCall.call: Calling feval(%s,...)",function);
            try {
                Object[] res =
                    matlab.returningFeval(function, argouts.length + 1, argin);
                checkReturnStatus(res, argouts.length, function);
                if (argouts.length>0) {
                    observer.matlabResult(new MatlabReturn(res, argouts,
                                                           function));
                } else
                    observer.matlabResult(null);

            } catch (MatlabException e) {
                observer.matlabFailure(new Message(Message.Level.ERROR,
                            "Matlab Error", "%s", e.getMessage()));
            } catch (Exception e) {
                Message m=new Message(Message.Level.ERROR,
                        "Matlab Error", "The call to " +
                        "the function %s resulted in the following exception.%n%n%s",
                        new Object[]{function, e.toString()});
                m.setThrowable(e);
                observer.matlabFailure(m);
            }
        }

        /**
         * Execute the prepared Matlab call with all parameters. The result is
         * forwarded to a MatlabCompletionObserver class supplied by the user.
         *
         * @param observer class that can take the results or disaster messages.
         * @param thread should the call be executed in a separate thread (true)
         *               or not (false).
         */
        public void call(final MatlabCompletionObserver observer,
                    boolean thread) {
            // With thread true this returns at once, and the observer is called on a new thread
            // started for this call alone, not on the caller's thread.
            if(thread){
                Thread t = new Thread() {
                        public void run() {
                            call(observer);
                        }
                    };
                t.start();
            } else {
                call(observer);
            }
        }

        /**
         * Check the return variable from a Matlab function call and check if
         * the status is set.
         *
         * @param res the returned variable from MatlabProxy
         * @param numOut the expected number of return values
         * @param function name of the called function (needed for error
         *                 handling)
         * @return true if everything was normal. By default if there are
         *                 problems a MatlabException will be thrown.
         * @throws se.melsanor.stratigraph.plugin.extension.matlab.MatlabServerExtension.MatlabException if number of returns not as expected or if status
         *                           not set.
         */
        public Boolean checkReturnStatus(Object res, int numOut, String function)
            throws MatlabException {
            // Rule: res must be a non-null array of length numOut+1 whose first element is a
            // String. An empty string means success; any other text is the Matlab error. For
            // numOut=2, length 3 passes and length 2 fails with "Got 2 expected 3".
            if (res == null)
                throw new MatlabException(String.format(
                        "No output argument returned from %s. First " +
                        "output argument should be Status.",function));
            else if (res != null) {
                if (res.getClass().isArray()) {
                    int len = Array.getLength(res);
                    if (len-1 != numOut)
                        throw new MatlabException(String.format(
                        "Unexpected number of output arguments. " +
                        "Got %d expected %d.", len, numOut+1));
                    Object status = Array.get(res, 0);
                    try {
                        // A status that is not a String fails the cast and is reported below by
                        // its class name.
                        if (((String)status).length() != 0)
                            throw new MatlabException(String.format(
                                    "Internal Matlab error in function %s: %s",
                                    function, status.toString()));
                    } catch (MatlabException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new MatlabException(String.format(
                        "Status is %s, should be java.lang.String.",
                            status.getClass().getName()));
                    }
                } else {
                    throw new MatlabException(String.format(
                        "Unexpected format of output arguments. Output argument is of " +
                        "type: %s", res.getClass().getName()));
                }
            }
            // Always true when it returns; every failure is an exception.
            return true;
        }
    }

    /**
     * Returns the overall result of the Matlab call. This class can cast the
     * returned variables from MatlabProxy to the correct java data types.
     * If it is not possible, then a MatlabException will be thrown instead.
     */
    public final class MatlabReturn implements Iterable<Object> {

        private final List<Object> res;

        /**
         * Creates a Matlab result object which can be used to return values
         * from a MatlabCall.
         *
         * @param resultsMl the returned objects from matlabcontrol call
         * @param resultTypes the expected types of the output values
         * @param function name of the Matlab function called (needed for the
         *                 error handling)
         * @throws se.melsanor.stratigraph.plugin.extension.matlab.MatlabServerExtension.MatlabException if the data is of wrong type or if there are too many
         *                           or not enough output arguments returned
         *                           from the Matlab function call.
         */
        private MatlabReturn(Object resultsMl, Class<?>[] resultTypes, String function)
            throws MatlabException {

            Object[] output;
            if (resultTypes.length != 0) {
                // Relies on checkReturnStatus having run, so the length is resultTypes.length+1.
                // Element 0 is the status and is skipped; output i comes from resultsMl[i+1].
                int len = Array.getLength(resultsMl) - 1;
                output = new Object[len];
                for (int i = 0; i < output.length; i++) {
                    output[i] = Array.get(resultsMl, i+1);
                    if (output[i] == null)
                        throw new MatlabException(String.format(
                        "Matlab function %s returned null in argument %d.",
                        function, i + 1));
                    else {
                        Object tmpOut = null;
                        Class<?> tmpCl = output[i].getClass();
                        Class<?> resCl = resultTypes[i];
                        // A one-element array is unwrapped when the expected type is not an array.
                        // For example, expecting double.class and receiving double[]{3.0} gives a
                        // boxed Double 3.0.
                        if (!resCl.isArray() && tmpCl.isArray() &&
                                Array.getLength(output[i]) == 1) {

                            // If result class is primitive we change the class
                            // to the wrapper class of the primitive
                            if (resCl.isPrimitive()) {
                                if (resCl.equals(Double.TYPE))
                                    resCl = Double.class;
                                else if (resCl.equals(Integer.TYPE))
                                    resCl = Integer.class;
                                else if (resCl.equals(Long.TYPE))
                                    resCl = Long.class;
                                else if (resCl.equals(Float.TYPE))
                                    resCl = Float.class;
                                else if (resCl.equals(Byte.TYPE))
                                    resCl = Byte.class;
                                else if (resCl.equals(Character.TYPE))
                                    resCl = Character.class;
                                else if (resCl.equals(Short.TYPE))
                                    resCl = Short.class;
                                else if (resCl.equals(Boolean.TYPE))
                                    resCl = Boolean.class;
                            }

                            tmpOut = Array.get(output[i], 0);
                        } else
                            tmpOut = output[i];
                        try {
                            // cast only checks and never converts: an expected Integer with a
                            // Double received fails, with no numeric widening.
                            output[i] = resCl.cast(tmpOut);
                        } catch (ClassCastException e) {
                            throw new MatlabException(String.format(
                            "Expected %s got %s in argument %d.",
                            resultTypes[i].getName(),
                            tmpOut.getClass().getName(), i + 1));
                        }
                    }
                }
            } else {
                output = new Object[]{};
            }
            // Fixed-size list backed by output; the iterator cannot remove elements.
            this.res = Arrays.asList(output);
        }

        /**
         * Get a specific return value from the return list.
         *
         * @param index position of the return value
         * @return the return value as a generic type converted to the local
         *         frame
         */
        @SuppressWarnings("unchecked")
        public <T> T get(int index) {
            Object tmp =res.get(index);
            T data = null;
            try {
                // The cast to T is unchecked, so a wrong T only fails where the caller uses the
                // value. An index out of range throws IndexOutOfBoundsException.
                data = (T)tmp;
            } catch (ClassCastException e1) {
                if (tmp.getClass().isArray())
                    data = (T)((Object[])tmp)[0];
            }
            return data;
        }

        @Override
        public Iterator<Object> iterator() {
            return res.iterator();
        }

    }

    /**
     * Used when a Matlab call is completed with a separate thread call and the
     * user needs to get a MatlabReturn when the call is completed or completed
     * with error.
     */
    public static interface MatlabCompletionObserver {
        void matlabResult(MatlabReturn res);
        void matlabFailure(Message m);
    }

    /**
     * This class defines an exception thrown by this extension.
     * This exception can be thrown if an error occurs when calling Matlab.
     * The message from the exception holds the java message from matlabcontrol
     * exception handling.
     */
    public static class MatlabException extends Exception {

        private static final long serialVersionUID = 6550261741726596041L;

        /**
         * Builds the exception from evaluating lasterr. If that evaluation fails, its message is
         * used instead, so this method itself does not throw.
         */
        public static MatlabException lasterr(MatlabProxy m) {
            String errstr;
            try {
                errstr = String.valueOf(Array.get(m.returningEval("lasterr", 1), 0));
            } catch (Exception e) {
                errstr = e.getMessage();
            }
            return new MatlabException(errstr);
        }

        public MatlabException(String message) {
            super(message);
        }

    }


}

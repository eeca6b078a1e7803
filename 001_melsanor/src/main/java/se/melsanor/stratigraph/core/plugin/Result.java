package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.util.DataContainer;

/**
 * The Result class encapsulates the result of process execution.
 *
 * This is usually used to represent a value indicating the specific outcome of
 * a plugin: {@link #OK}, {@link #ERROR}, and {@link #CANCEL}.
 * 
 *
 */
public final class Result {
    
    
    /**
     * The plugin session was completed successfully.
     */
    public static final int OK = 1;
    
    /**
     * The plugin session was canceled.
     */
    public static final int CANCEL = 2;
    
    /**
     * The plugin session was completed with an error.
     */
    public static final int ERROR = 0;
    
    
    /**
     * Additional data attached to this result. This might be a
     * plugin-specific output or <b>null</b> if no data was used.
     *
     * @see #hasData()
     * @see #getData()
     */
    private final DataContainer data;

    /**
     * The exception which caused this status. This is only the result of a
     * error status, and will be <b>null</b> if the status is anything else.
     */
    private final Throwable throwable;
    
    /**
     * The current status of this result.
     */
    private final int status;
    
       
    
    /**
     * Creates a new Error Result with the given throwable cause.
     *
     * The provided cause can be different from the actually error cause.
     *
     * @return a newly constructed result indicating an ERROR state.
     */
    static public Result error(Throwable cause) {
        // ERROR is 0, OK is 1 and CANCEL is 2. Callers should use the named constants and the
        // is-methods rather than the numbers.
        return new Result(ERROR, cause, null);
    }
    
    /**
     * Creates a new Cancel Result
     *
     * @return a newly constructed result indicating an CANCEL state.
     */
    static public Result canceled() {
        // A cancelled result carries neither a cause nor data.
        return new Result(CANCEL, null, null);
    }
    
    /**
     * Creates a new Success Result without data
     *
     * @return a newly constructed result indicating an OK state.
     */
    static public Result success() {
        // This is equivalent to success(null).
        return new Result(OK, null, null);
    }
    
    /**
     * Creates a new Success Result with a data container
     * 
     * @param data The data to store in the container
     * @return a newly constructed result indicating an OK state.
     */
    static public Result success(DataContainer data) {
        // An attached container still counts as no data unless its own hasData() is true.
        return new Result(OK, null, data);
    }
    
    
    /**
     * Creates a new status entity with the given severity.
     */
    private Result(int status, Throwable cause, DataContainer data) {
        // Every instance comes from the factories above, so status, cause and data always come in
        // one of their fixed combinations.
        this.data = data;
        this.throwable = cause;
        this.status = status;
    }
    
    
    
    /**
     * Gets the additional optional data attached to this result, or
     * <b>null</b> if it holds no data.
     *
     * @throws IllegalStateException if this Result is in the ERROR state
     * 
     * @see #getErrorCause()
     * @see #hasData()
     */
    public DataContainer getData() {        
        // Asking an ERROR result for data always throws, so check isSuccess or isCanceled first.
        if (status == ERROR)
            throw new IllegalStateException("This result is in an error state: " + throwable.getMessage());
        // An empty container and a missing one both give null.
        return hasData() ? data : null;
    }

    /**
     * Gets the exception or error which was the cause of this error status.
     *
     * @throws IllegalStateException if this Result is in the OK state
     */
    public Throwable getErrorCause() {     
        // Only OK throws. A cancelled result returns a null cause.
        if (status == OK)
            throw new IllegalStateException("This result is in a success state.");
        return throwable;
    }
    
    /**
     * Check whether this result has additional info.
     *
     * @return <b>true</b> if a <b>notnull</b> data is attached.
     * 
     * @see #getData()
     */
    public boolean hasData() {
        // The container is asked too, so an attached container that holds nothing reports false.
        return data != null && data.hasData();
    }
    
    /**
     * Check whether an operation was success
     * 
     * @return <b>true</b> if the operation was performed
     */
    public boolean isSuccess() {
        // ERROR and CANCEL both give false here.
        return (status == OK);
    }
    
    /**
     * Check whether an operation was cancelled 
     *
     * @return <b>true</b> if the operation was cancelled
     */
    public boolean isCanceled() {
        return (status == CANCEL);
    }
}

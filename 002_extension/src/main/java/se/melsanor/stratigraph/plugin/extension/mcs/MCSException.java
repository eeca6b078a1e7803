package se.melsanor.stratigraph.plugin.extension.mcs;

/**
 * This class is used in the MCS extension to report problems.
 */
public class MCSException extends Exception {

    /**
     * Carries a message or nothing; no cause can be attached.
     */
    private static final long serialVersionUID = 1L;
    
    public MCSException() {
        super();
    }
    
    public MCSException(String message) {
        super(message);
    }
}

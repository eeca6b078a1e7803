package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.util.DataContainer;

/**
 * This class is a basic DataContainer like holder. This data container only
 * holds one single or array of string data at once.
 * 
 */
public final class StringContainer implements DataContainer {

    /**
     * The container string array
     */
    private final String[] string;
    
    /**
     * Creates a string container with the provided string. No check will be
     * done on the string.
     */
    public StringContainer(String data) {
        // A single string is stored as a one-element array. The argument is not checked.
        string = new String[1]; 
        string[0] = data;
    }
    
    /**
     * Creates a string array container with the provided array. This method can throw
     * null pointer no check will be done on the string. The string array will be copied.
     */
    public StringContainer(String[] data) {
        // The array is cloned, so later changes to the caller's array do not reach this container.
        // The strings themselves are shared.
        string = data.clone(); 
    }
    
    /**
     * Returns the current string. If no string is set it will return empty
     * string.
     */
    public String getString() {
        // An empty array gives an empty string. Otherwise only the first element is returned.
        return string.length > 0 ? string[0] : "";
    }
    
    /**
     * Returns the current string Array. If no string Array is possible
     * it will return an empty zero length string array.
     * 
     * @return the string array held by this container.
     */
    public String[] getStrings() {
        // For an empty array, a new zero-length array is returned.
        return string.length > 0 ? string : new String[0];
    }

    public boolean hasData() {
        // Only the first element decides. For example, {"", "b"} reports no data.
        return string.length > 0 && !string[0].isEmpty();
    }
}

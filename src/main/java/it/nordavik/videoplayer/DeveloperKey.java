package it.nordavik.videoplayer;

/**
 * Static container class for holding the developer API key.
 */
public class DeveloperKey {

    /**
     * A compile-time constant, so code using it gets the value inlined when compiled.
     */
    public static final String DEVELOPER_KEY = "YOUR_API_KEY";

}

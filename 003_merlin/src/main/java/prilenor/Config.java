/*
 * Holds the server's settings on top of one shared default table, in which each of the three keys
 * falls back to a JVM system property of the same name and then to a fixed default.
 */
package prilenor;

import java.util.Properties;

/**
 * A Properties subclass for properties used 
 * by prilenor. Only properties stored here
 * should be used.
 *
 */
public class Config extends Properties {
    
    public static final String PORT_SYNC = "PORT_SYNC";
    public static final String PORT_ASYNC = "PORT_ASYNC";
    public static final String PTH_FILE = "PTH_FILE";
    
    private static Properties defProps;
    
    static {
        defProps = new Properties();
        defProps.setProperty(PORT_SYNC, System.getProperty("PORT_SYNC", "10010"));
        defProps.setProperty(PORT_ASYNC, System.getProperty("PORT_ASYNC", "10011"));
        defProps.setProperty(PTH_FILE, System.getProperty("PTH_FILE", ""));
    }
    
    public Config() {
        super(defProps);
    }

    /**
     * Throws NumberFormatException when the value is not a decimal integer, including when the key
     * is absent and getProperty returns null.
     */
    public Integer getInt(String name) {
        String value = getProperty(name);
        //may throw NumberFormatException
        return Integer.parseInt(value);
    }
    
    public String getString(String name) {
        String value = getProperty(name);
        return value;
    }
    
    
    
}

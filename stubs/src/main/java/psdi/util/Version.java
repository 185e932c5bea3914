/*
 * Stand-in for the host's psdi.util.Version: the host version whose API the stand-in offers (read by the
 * add-on by reflection to pick the API forms it calls). The stand-in offers the 7.6.1 forms, e.g.
 * MaxPropCache.getProperty(String, boolean).
 */
package psdi.util;

public class Version {
    public static final String majorVersion = "7";
    public static final String minorVersion = "6";
    public static final String modLevel = "1";
    public static final String patch = "2";
}

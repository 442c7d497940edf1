package zallaNo;

/**
 * Settings shared by the command-line tools.
 */
public class GlobalConfig
{
    /** Trace level: 0 is silent, and Trace.print(lvl, ..) prints when diagMode is above lvl. */
    public static int diagMode = 0;

    /** What -? prints; each main sets it before parsing its arguments. */
    public static String helpText = "";
}

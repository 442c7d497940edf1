package zallaNo;

/**
 * Console tracing gated by a global diagnostic level; it goes to stderr, so that it never mixes
 * with the XML the tools write to stdout.
 */
public class Trace
{

    public Trace()
    {
    }

    public static void print(int lvl, String text)
    {
        // Prints only when diagMode is strictly greater than lvl, so diagMode 4 shows levels 0 to
        // 3 but not 4.
        if(GlobalConfig.diagMode > lvl)
            System.err.println(text);
    }
}

package zallaNo;

/**
 * Console tracing gated by a global diagnostic level.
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
            System.out.println(text);
    }
}

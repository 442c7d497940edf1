package zallaNo;

/**
 * Command-line options of the inventory tools: -h host url, -n namespace, -u user, -p password,
 * -d debug, -s script file (read and ignored), -? help.
 */
public class CLParse
{
    /**
     * These defaults hold for every option not given on the command line.
     */
    String host = "localhost";
    String ns = "root/cimv2";
    String user = "guest";
    String pass = "guest";
    String script = null;

    /**
     * -? prints GlobalConfig.helpText and exits; an unknown option or a missing value prints it to
     * stderr and exits with status 1.
     */
    public CLParse(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            String a = args[i];
            // Options must stand alone: "-hfoo" is refused as a bad option.
            if (a.equals("-?"))
            {
                System.out.println(GlobalConfig.helpText);
                System.exit(0);
            } else if (a.equals("-d"))
            {
                // Above every level that Trace is called with.
                GlobalConfig.diagMode = 10;
            } else if ((a.equals("-h") || a.equals("-n") || a.equals("-u") || a.equals("-p")
                        || a.equals("-s")) && i + 1 < args.length)
            {
                // The value is the next argument. An option given last has no value and falls
                // through to the bad-option branch.
                String val = args[++i];
                // The option's second letter picks the field; only -s reaches default.
                switch (a.charAt(1))
                {
                    case 'h': host = val; break;
                    case 'n': ns = val; break;
                    case 'u': user = val; break;
                    case 'p': pass = val; break;
                    default: script = val; break;
                }
            } else
            {
                System.err.println("Bad option: " + a);
                System.err.println(GlobalConfig.helpText);
                System.exit(1);
            }
        }
    }

    public String getHost() { return host; }

    public String getNs() { return ns; }

    public String getUser() { return user; }

    public String getPass() { return pass; }
}

import client.OutputHandler;

/**
 * Writes MineClasses's output to standard output, flushing each time. Unlike the inventory
 * handlers it writes no XML header and no root element: MineClasses writes its own.
 */
public class MyStdOutputHandler implements OutputHandler {

    public MyStdOutputHandler() {
    }

    public void println(String s) {
        System.out.println(s);
        // Flushing after every write makes each piece of output visible at once, even when stdout
        // is piped.
        System.out.flush();
    }

    public void print(String s) {
        System.out.print(s);
        System.out.flush();
    }
}

/*
 * Text sink with print and println; PrintBuf flushes through println.
 */
package client;

public interface OutputHandler 
{
public void print(String s);
public void println(String s);
}

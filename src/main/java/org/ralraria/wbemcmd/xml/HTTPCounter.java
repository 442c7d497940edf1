package org.ralraria.wbemcmd.xml;

/**
 * The limit on HTTP requests handled at the same time (HTTPReader keeps one for the process).
 */
public class HTTPCounter
{
    private int max;

    /**
     * max is stored as given; no range is checked here.
     */
    public HTTPCounter(int max)
    {
	this.max = max;
    }
}

package org.ralraria.wbemcmd.browser;

/**
 * Receives the status text that the browser window shows while it loads.
 */
public interface DialogStatus {

    /**
     * Shows how far the load has come, as "perc% complete : msg".
     */
    public void setStatus(int perc, String msg);

    /**
     * Shows msg alone, with no percentage.
     */
    public void setStatus(String msg);
}

/*
 * Contract for a command channel: state queries, a blocking request that returns a result, a send
 * that expects no response, stop, and release of resources.
 */
package com.melraro.channel;

import java.io.IOException;

public interface Channel {
    public int getState() throws IOException;
    public boolean isConnecting();
    public boolean isReady() throws IOException;
    public int sendRequest(byte nCmdId, String data,String[] outResult ) throws IOException, InterruptedException;
    public void stop() throws InterruptedException;
    public String getHost();
    public int sendNoResponse(byte nCmdId, String data, String extra)throws IOException;
    public String getDevice() throws IOException;
    public void release();
}

/*
 * Channel that does no work: it reports state 1, ready and not connecting, and both sends return 0
 * without touching outResult. It gives an empty host and the device "system", and stop and release
 * do nothing.
 */
package com.melraro.channel;

public class StubChannel implements Channel {

    @Override
    public int getState() {
        return 1;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int sendRequest(byte nCmdId, String data, String[] outResult) {
        return 0;
    }

    @Override
    public void stop() {

    }

    @Override
    public String getHost() {
        return "";
    }

    @Override
    public int sendNoResponse(byte nCmdId, String data, String extra) {
        return 0;

    }

    @Override
    public String getDevice() {
        return "system";
    }

    @Override
    public void release() {

    }

}

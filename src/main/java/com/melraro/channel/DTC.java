/*
 * Java side of a native connection that carries frames. Each of the four connect methods (direct,
 * via proxy, UDP, UDP to device) gets a handle from the native library and stores it in
 * nativeHandle. Status query, run, heartbeat, send and receive all need that handle, and checkOpen
 * throws ChannelNotOpenException when it is 0. disconnect closes the handle and resets it to 0.
 * Every nonzero native result is moved 4000 further from zero: a native 2 becomes 4002 and a
 * native -5 becomes -4005. The library is loaded and started once when the class loads.
 */
package com.melraro.channel;

import java.nio.ByteBuffer;

public class DTC {
    /**
     * Target of the most recent connect attempt; only toString reads it.
     */
    public static class ConnInfo{
        String host;
        public int port;
        String tag;
    }

    /**
     * receive fills these fields; send reads only type and channel.
     */
    public static class FrameInfo {
        public int length;
        public int type;
        public int channel;
        public int keyFlag;
        public long sequence;
        public long timestamp;
        public long utcTime;
        public int width;
        public int height;
    }

    static {
        System.loadLibrary("TSChannel");
        startUp();
    }

    private static native int nativeStartUp();

    private static native int create(String host, int port, String tag,
            String username, String password, String id, long[] conn);
    
    private static native int createByProxy(String host, int port, String tag,
    		String username, String password, String id, 
    		String proxyHost, String proxyUserName, int proxyPort, String proxyPwd, String proxyDeviceId,
    		long[] conn);    

    private static native void close(long conn);

    private static native int getConnectStatus(long conn);

    private static native int sendFrame(long conn, byte[] buffer, int offset,int length,
            int frameType, int channel);

    private static native int sendEmptyPacket(long conn);

    private static native int recvFrame(long conn, byte[] buffer, int capacity,int[] header);

    private static native int run(long conn);

    private static native int createByUDP(String host, int port, String tag,
            String username, String password, long[] handle);

    private static native int createByUDP2Device(String host, int port, String tag,
            String username, String password, long[] handle);

    /**
     * 0 means no connection is open. It is set only when a native create call returns 0.
     */
    private long nativeHandle;
    /**
     * length,type,channel,keyFlag,sequence
     */
    private int[] recvHeader = new int[5];
    private final ConnInfo connInfo = new ConnInfo();

    private void checkOpen() {
        if (nativeHandle == 0)
            throw new ChannelNotOpenException();
    }

    /**
     * Throws ChannelNotOpenException if the connection is already closed, so a second call is an
     * error rather than a no-op.
     */
    public void disconnect() {
        checkOpen();
        close(nativeHandle);
        nativeHandle = 0;
    }

    public static int startUp() {
        return nativeStartUp();
    }

    /**
     * Throws NullPointerException when any string is null, before connInfo or native code is
     * touched. connInfo is set even when creation fails, so toString then names the failed target.
     * Returns 0 or the shifted native error.
     */
    public int connect(String host, int port, String tag, String username,
            String password, String id) {
        long[] handle = new long[1];
        if(host == null || tag == null || username == null || password == null || id == null){
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s,%s]",
                        host,tag,username,password,id));
        }
        setConnInfo(host,port,tag);
        int ret = create(host, port, tag, username, password, id, handle);
        if (ret == 0) {
            nativeHandle = handle[0];
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }
        return ret;
    }
    
    /**
     * The direct username, password and id are sent to native code as empty strings, so the proxy
     * credentials are the only ones supplied.
     */
    public int connectByProxy(String host, int port, String tag, 
    		String proxyHost, String proxyUserName, int proxyPort, String proxyPwd, String proxyDeviceId) {
        long[] handle = new long[1];
        
        if(   host == null || tag == null || proxyUserName == null 
        		|| proxyHost == null || proxyPwd == null || proxyDeviceId == null){
            throw new NullPointerException();
        }
        
        setConnInfo(host,port,tag);
        
        int ret = createByProxy(host, port, tag, "", "", "", proxyHost, proxyUserName, proxyPort, proxyPwd, proxyDeviceId, handle);
        if (ret == 0) {
            nativeHandle = handle[0];
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }
        return ret;
    }    

    private void setConnInfo(String host, int port, String tag){
        connInfo.host = host;
        connInfo.port = port;
        connInfo.tag = tag;
    }
       

    /**
     * Same steps as connect, but no id is passed.
     */
    public int connectByUDP(String host, int port, String tag,
            String username, String password) {
        long[] handle = new long[1];
        if(host == null || tag == null || username == null || password == null ){
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]",
                        host,tag,username,password));
        }
        setConnInfo(host, port, tag);
        int ret = createByUDP(host, port, tag, username, password, handle);
        if (ret == 0) {
            nativeHandle = handle[0];
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }
        return ret;
    }
    
    public int connectByUDP2Device(String host, int port, String tag,
            String username, String password) {
        long[] handle = new long[1];
        if(host == null || tag == null || username == null || password == null ){
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]",
                        host,tag,username,password));
        }
        setConnInfo(host, port, tag);
        int ret = createByUDP2Device(host, port, tag, username, password, handle);
        if (ret == 0) {
            nativeHandle = handle[0];
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }
        return ret;
    }    
    
    /**
     * Shifts a nonzero native status away from zero; for example, 3 becomes 4003.
     */
    public int queryConnectStatus() {
        checkOpen();
        int status = getConnectStatus(nativeHandle);
        if (status != 0) {
            if (status > 0)
                status += 4000;
            else
                status -= 4000;
        }

        return status;
    }

    /**
     * The buffer must be array-backed. On success its position moves forward by the frame length.
     * The frame's UTC time (seconds, kept in milliseconds) and its timestamp are read as unsigned
     * 32-bit values from absolute bytes 0 and 4, and for frame type 1 the width and height come
     * from bytes 12 and 14. These offsets ignore the buffer's starting position, so the frame
     * should start at index 0. The sequence comes from the transport's header.
     */
    public int receive(ByteBuffer buffer, FrameInfo frameInfo) {
        checkOpen();
        // Slot 0 carries the free room into the native call and comes back holding the received
        // frame length. The other four slots are outputs only.
        recvHeader[0] = buffer.remaining();
        int ret = recvFrame(nativeHandle, buffer.array(), buffer.position(),
                recvHeader);
        if (ret == 0) {
            buffer.position(buffer.position() + recvHeader[0]);
            // parse:
            frameInfo.length = recvHeader[0];
            frameInfo.type = recvHeader[1];
            frameInfo.channel = recvHeader[2];
            frameInfo.keyFlag = recvHeader[3];
            frameInfo.sequence = toUnsigned(recvHeader[4]);
            // Seconds become milliseconds: 1,000 s gives 1,000,000. toUnsigned keeps words with
            // the top bit set positive, so -1 reads as 4294967295.
            frameInfo.utcTime = toUnsigned(buffer.getInt(0)) * 1000;
            frameInfo.timestamp = toUnsigned(buffer.getInt(4));
            // For any other frame type, width and height keep their previous values.
            if(frameInfo.type == 1){
                frameInfo.width    = buffer.getShort(12);
                frameInfo.height   = buffer.getShort(14);
            }
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
            
            // A native 2 (4002 after the shift) still copies length, type, channel and keyFlag
            // from the header. The position, sequence and times are left unchanged.
            if(ret == 4002){
                    frameInfo.length = recvHeader[0];
                    frameInfo.type = recvHeader[1];
                    frameInfo.channel = recvHeader[2];
                    frameInfo.keyFlag = recvHeader[3];                
            }
        }
        return ret;
    }
    
    /**
     * Masking widens the value to long without sign extension.
     */
    private static long toUnsigned(int value){
        return value & 0xFFFFFFFFL;
    }

    public int startRun() {
        checkOpen();
        int status = run(nativeHandle);
        if (status != 0) {
            if (status > 0)
                status += 4000;
            else
                status -= 4000;
        }

        return status;
    }

    /**
     * The heartbeat is an empty packet sent over the open connection.
     */
    public int sendHeartbeat() {
        checkOpen();
        int ret = sendEmptyPacket(nativeHandle);
        if (ret != 0) {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }

        return ret;
    }

    /**
     * Sends the remaining bytes on frameInfo.channel and, on success, moves the position to the
     * limit.
     */
    public int send(ByteBuffer buffer, FrameInfo frameInfo) {
        checkOpen();
        // frameInfo.type is also passed to native code as the frame type.
        int ret = sendFrame(nativeHandle, buffer.array(), buffer.position(),
                buffer.remaining(), frameInfo.type, frameInfo.channel);
        if (ret == 0) {
            buffer.position(buffer.position() + buffer.remaining());
        } else {
            if (ret > 0)
                ret += 4000;
            else
                ret -= 4000;
        }
        return ret;
    }

    @Override
    public String toString(){
        // Uses the values from the last connect attempt, which are null and 0 before any attempt.
        return String.format("DTC[%s,%d,%s]", connInfo.host,connInfo.port,connInfo.tag  );
    }
}

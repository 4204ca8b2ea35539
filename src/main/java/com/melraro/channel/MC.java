/*
 * Request channel backed by a native handle, where each request waits for a reply from elsewhere.
 * sendRequest calls native llSendRequest through doSendRequest, which fills in a sequence number.
 * It stores a PendingRequest under that number in pendingRequests, posts message 4 with the number
 * to the worker handler, and then waits on the request. Whoever answers fills in resultCode and
 * response and notifies. release wakes every waiter, clears the map and deletes the handle. Native
 * errors are moved 3000 further from zero.
 */
package com.melraro.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.io.IOException;

import timber.log.Timber;

public class MC implements Channel {

    public static class ChannelStatus {
        public String host;
        public int port;
        public String device;
        public boolean connecting;
        public boolean ready;
        /**
         * Has package access; getState returns it after checking the handle.
         */
        int state;
    }

    public static class PendingRequest
    {
        public PendingRequest(byte cmd,String args, String data) {
        }
        /**
         * sendRequest presets this to 3003, so a waiter woken without an answer reports 3003.
         */
        int resultCode = 0;
        String response;
    }

    static {
        System.loadLibrary("TSChannel");
        Startup();
    }

    private long handle;
    private ChannelStatus status;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Keyed by native sequence number. Every access in this class locks the array itself.
     */
    SparseArray<PendingRequest> pendingRequests;

    public static native int Startup();

    private static native void Delete(long handle);

    private static native int llSendRequest(
            long handle,
            byte nCmdId,
            String data,
            String extra,
            int[] result);
    
    private static native int llSendRequestNoResponse(
            long handle,
            byte nCmdId,
            String data,
            String extra);    
    

    private void ensureNotDeleted() throws IOException {
        if (handle == 0) {
            throw new IOException("channel is deleted!");
        }
    }

    @Override
    public int getState() throws IOException {
        ensureNotDeleted();
        return status.state;
    }

    @Override
    public boolean isConnecting() {
        return status.connecting;
    }

    @Override
    public boolean isReady() throws IOException {
        ensureNotDeleted();
        return status.ready;
    }

    @Override
    public int sendRequest(byte nCmdId, String data, String[] outResult) throws IOException, InterruptedException {
        // Copied to a local so that stop() setting the field to null cannot affect this call after
        // the check.
        Handler handler = this.handler;
        if (handler == null) {
            throw new IOException("not a valid channel!!!");
        }

        int[] seq = new int[1];
        int param;
        if (data == null)
            data = "";
        // outResult[0] goes to native code as extra and is overwritten with the response on
        // success.
        param = doSendRequest(nCmdId, data, outResult[0], seq);

        if (param != 0) {
            Timber.i("send request error! code : %d\n%s", param, outResult[0]);
            return param;
        }

        PendingRequest pendingRequest = new PendingRequest(nCmdId, data, outResult[0]);
        pendingRequest.resultCode = 3003;
        synchronized (pendingRequests) {
            pendingRequests.append(seq[0], pendingRequest);
        }
        // The message is posted while this thread holds the request's monitor, so a notifier that
        // also locks the request cannot notify before this thread waits.
        synchronized (pendingRequest) {
            handler.obtainMessage(4, seq[0], 0).sendToTarget();
            Timber.d(String.format("request : %d is send", seq[0]));
            pendingRequest.wait();
        }

        synchronized (pendingRequests) {
            PendingRequest real_request = pendingRequests.get(seq[0]);
            // A missing entry means release() cleared the map, because it notifies while holding
            // pendingRequests.
            if(real_request == null)
                return 3003;
            pendingRequests.remove(seq[0]);

            if (real_request.resultCode != 0)
                return real_request.resultCode;

            outResult[0] = real_request.response;
        }
        return 0;
    }

    @Override
    public void stop() throws InterruptedException {
        // Setting handler to null first makes later sendRequest calls throw IOException. join
        // blocks until the thread ends. The native handle stays alive until release().
        if (workerThread != null) {
            handler = null;
            workerThread.quit();
            workerThread.interrupt();
            workerThread.join();
        }
    }

    /**
     * Shifts native errors: 1 becomes 3001 and -2 becomes -3002. seq[0] receives the request's
     * sequence number.
     */
    public int doSendRequest(byte nCmdId, String data, String extra, int[] seq)throws IOException {
        ensureNotDeleted();
        Timber.e(String.format("llSendRequest[%d], [%d,%s]: %s", handle,nCmdId,data,extra));
        int ret = llSendRequest(handle, nCmdId, data, extra, seq);

        if (ret != 0) {
            if (ret > 0)
                ret += 3000;
            else
                ret -= 3000;
        }

        return ret;
    }

    @Override
    public String getHost() {
        return status == null ? "" : status.host;
    }
    
   

	@Override
	public int sendNoResponse(byte nCmdId, String data, String extra)
			throws IOException {
		
		ensureNotDeleted();
		Timber.e(String.format("llSendRequestNoResponse %d, %d, %s, %s", handle,nCmdId,data,extra));
		int ret = llSendRequestNoResponse(handle, nCmdId, data, extra);
		
        if (ret != 0) {
            if (ret > 0)
                ret += 3000;
            else
                ret -= 3000;
        }


        return ret;
	}

    @Override
    public String getDevice() throws IOException {
        ensureNotDeleted();
        return status.device;
    }

    /**
     * Does nothing once handle is 0, so repeated calls are harmless. Waiters are notified while
     * the map is locked, so each one resumes only after clear() has run.
     */
    @Override
    public synchronized void release() {
        if(handle == 0)
            return;

        synchronized (pendingRequests)
        {
            for(int i =0 ; i < pendingRequests.size();i++)
            {
                PendingRequest request = pendingRequests.valueAt(i);
                synchronized (request) {
                    request.notify();
                }
            }
            pendingRequests.clear();
        }

        Delete(handle);
        handle = 0;
    }

    public ChannelStatus getStatus(){
        return status;
    }
}

/*
 * Wraps a native audio encoder handle made for one of the AUDIO_FRAMEALG_* codes. The no-argument
 * create() uses the code from getAudioAlgID(), and create(int) takes any code. encode() and
 * close() are synchronized on the instance, so an encode cannot overlap the close that frees and
 * zeroes the handle.
 */
package com.melraro.android.library;

public class AudioEncoder {
	public static final int AUDIO_FRAMEALG_ADPCM = 1;
	public static final int AUDIO_FRAMEALG_PCM = 2;
	public static final int AUDIO_FRAMEALG_G711A = 3;
	public static final int AUDIO_FRAMEALG_G711U = 4;
	public static final int AUDIO_FRAMEALG_AMR = 5;
    public static final int AUDIO_FRAMEALG_G711A10 = 8;
    public static final int AUDIO_FRAMEALG_G711U10 = 9;
	private long mHandler;
	
	private static native void Create(int fmt, long []ret);
	
	private static native int Encode(long handlder, short[] in, int nInLen, int nInPos, byte[] out, int nPutPos, int[] res);

    private static native void Close(long handler);
	
	public void create(){

		long[] e = new long[1];
		Create(getAudioAlgID(), e);
		mHandler = e[0];
	}

    public void create(int fmt) {
        long[] e = new long[1];
        Create(fmt, e);
        mHandler = e[0];
    }

    /**
     * The no-argument create() passes this value, so an override changes the default code.
     */
    public int getAudioAlgID(){
        return AUDIO_FRAMEALG_G711A;
    }

	public synchronized  void close(){
        if(mHandler!=0){
            Close(mHandler);
            mHandler = 0;
        }
    }

    public synchronized int encode(short[] in, int nInLen, int nInPos, byte[] out, int nPutPos, int[] res){
        return Encode(mHandler, in, nInLen, nInPos, out, nPutPos, res);
    }
	
}

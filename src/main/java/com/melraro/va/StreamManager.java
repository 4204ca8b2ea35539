/*
 * Runs media sessions, each held in one StreamState. A create method builds and registers the
 * state, and the caller then calls advanceState again and again. That call asks the channel for
 * connection details, opens a DTC connection, waits for it, and after that moves one packet per
 * call. Received packets go into pooled ByteBuffers, are wrapped as FrameData and put on the video
 * or audio queue. Consumer threads decode them with MediaCodec, a software VideoDecoder or
 * TSAudioDecoder, pacing video against clockBase, while in call and talk modes a producer thread
 * encodes microphone audio into pendingBuffers for pullDtcData to send. Workers run only while
 * registered in the threads SparseArray; an Mp4Recorder may be shared by streams of one device
 * channel under the StreamState monitor, and stopStream joins the workers and resets the state.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.Channel;
import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.VideoDecoder;

import app.model.ChannelCommands;
import app.core.log.LogUtil;
import app.model.TimeSlot;
import com.melraro.android.library.GPSDataInfo;
import com.melraro.android.log.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StreamManager {

    /**
     * Implemented by callers of setFrameListener. notifyFrameTime calls it with the slot start, or
     * startTimestamp for all-day slots, then the frame's header timestamp, then the slot length or
     * -1 when there is no VOD source; the only call shown passes false as the last argument.
     */
    public interface FrameTimeListener {
        /**
         * Notifies the playback position of a newly rendered frame.
         */
        void onFrameTime(long timestamp, long clockTime, long duration, boolean isProgress);
    }

    /**
     * Per-session data shared by the thread calling advanceState, the video and audio consumers,
     * the microphone producer and the audio focus callback. The threads registry is guarded by its
     * own lock. The recorder reads in stopRecording and in the frame writers hold this object's
     * monitor.
     */
    public static class StreamState {
        private Context context;
        private Object view;
        /**
         * Typed as Object. It holds the object passed as the view of an "IA" realtime stream, or
         * an AudioTrack created by the audio consumer. getAudioTrack casts it, and the consumer
         * sets it to null when it quits.
         */
        private Object audioTrack;
        /**
         * Cached Surface built once from a TextureView's SurfaceTexture by getOutputSurface;
         * stopStream releases it and sets it to null.
         */
        private Surface textureSurface;
        private String deviceId;
        private String channelType;
        private int channelIndex;
        private TimeSlot vodSource;
        private Channel channel;
        /**
         * Step of advanceState: 0 needs a token, 1 needs a DTC, 2 waits for the connection, 3 is
         * streaming before the first accepted frame, and 4 is steady streaming. applyParams starts
         * at 1 when a fixed token is given, and stopStream resets it to 0.
         */
        private byte state;
        private String connectIp;
        private int connectPort;
        private String connectToken;
        /**
         * Cleared by "forbid-hw-on-video". When false, supportsHevc returns false in both of its
         * branches, so video always goes to the software decoder.
         */
        private boolean useHwCodec = true;
        private DTC dtc;
        /**
         * Pool of reusable little-endian receive buffers. offer silently drops a buffer when all
         * 20 slots are full, and poll returns null when the pool is empty, in which case callers
         * allocate a fresh buffer.
         */
        private ArrayBlockingQueue<ByteBuffer> freeBuffers = new ArrayBlockingQueue<>(20);
        /**
         * Hand-off from pullVideoFrame to the video consumer. put blocks the receiving thread once
         * 40 frames are waiting, which stalls advanceState until the decoder catches up.
         */
        private ArrayBlockingQueue<FrameData> videoFrames = new ArrayBlockingQueue<>(40);
        /**
         * Hand-off to the audio consumer, with the same 40-frame blocking limit as videoFrames.
         */
        private ArrayBlockingQueue<FrameData> audioFrames = new ArrayBlockingQueue<>(40);
        private DTC.FrameInfo frameInfo;
        /**
         * Encoded microphone packets from the producer, waiting for pullDtcData to send them. A
         * full queue of 10 makes offer drop the newest packet.
         */
        private ArrayBlockingQueue<ByteBuffer> pendingBuffers = new ArrayBlockingQueue<>(10);
        /**
         * Header sent with every outgoing packet. It is created in state 2 for call and talk modes
         * with type 2, and pullDtcData increments its sequence on each send attempt.
         */
        private DTC.FrameInfo talkFrameInfo;
        /**
         * Workers keyed by role: 0 video consumer, 1 audio consumer, 3 microphone producer. Each
         * worker loop continues only while isCurrentThreadRegistered finds it here, so removing
         * the entry is how a worker is told to quit.
         */
        private final SparseArray<Thread> threads = new SparseArray<>();
        private volatile long frameIntervalUs;
        /**
         * Microphone-free clock: the timestamp of the newest accepted video frame times 1000, in
         * microseconds. The receiving thread writes it and the video consumer reads it to see how
         * far reception is ahead of display.
         */
        private volatile long clockBase = 0L;
        /**
         * -1 until the first frame and again after stopStream; it is used only to log gaps in
         * frame sequence numbers.
         */
        private long lastFrameSeq = -1;
        private int videoWidth;
        private int videoHeight;
        /**
         * Passed to VideoRenderView.setScaleMode by createVodStream when nonzero.
         */
        private byte scaleMode = 1;
        /**
         * Non-empty while a key-frame-based snapshot is pending; takeSnapshot refuses new requests
         * while it holds a path.
         */
        private String snapshotPath;
        /**
         * Set when receive returns 4003. Both video loops then drain the pending frame and the
         * queue before exiting.
         */
        private boolean endOfStream;
        /**
         * When false, audio frames whose header byte 24 is zero have their result turned into
         * 4001, so their buffer goes back to the pool instead of to the audio queue.
         */
        private boolean ignoreEnergy = true;
        /**
         * 0 plays a stream, 1 is a call and 2 is talk. It selects the token request in state 0 and
         * the pump method in states 3 and 4.
         */
        private byte streamMode;
        /**
         * Encoder type chosen by the producer from the first audioDecoders entry: 1, 2, 3 or 4.
         * stopStream resets it to 3.
         */
        private byte audioCodec = 3;
        /**
         * Checked in two ways. Playback needs 2 or more, and microphone sending needs exactly 1 or
         * more than 2. So 1 only sends, 2 only plays, and 3 or more does both.
         */
        private volatile int audioMode = 2;
        private Mp4Recorder recorder;
        /**
         * Microphone-free offset in microseconds, subtracted from each live frame interval before
         * hardware-path pacing. It is ignored for VOD.
         */
        private volatile long fixedVideoTime = 0L;
        /**
         * -1 until notifyFrameTime first runs. After that it holds the last timestamp reported, so
         * repeats are suppressed.
         */
        private long lastNotifyTime = -1L;
        /**
         * Set once by the first notifyFrameTime call to the first frame timestamp minus the slot
         * start. Until then updateSync leaves the VOD limit alone.
         */
        private long ptsOffset = -1L;
        /**
         * UTC time of the frame that started the current video consumer. All-day slots use it as
         * the start value reported to the listener.
         */
        private long startTimestamp = -1L;
        private FrameTimeListener frameListener;
        private ResultReceiver resultReceiver;
        private int streamId = 0;
        private String fixedAddress;
        private int fixedPort = 0;
        private String fixedToken;
        /**
         * Target lag in microseconds fed to computeSleepTime as maxDelay. The default is 100000,
         * or 100 ms, and stopStream resets it to 0.
         */
        private long videoDelay = 100000L;
        private String privatePassword;
        /**
         * When set, advanceState only calls startRun in states 3 and 4, and the hardware decoder
         * releases output buffers without rendering them.
         */
        protected boolean renderDisabled = false;
        /**
         * Sleep times are divided by this value. Any value other than 1 also stops audio from
         * being written to the track, though it is still recorded.
         */
        protected float playbackSpeed = 1.0F;
        /**
         * Passed to the stream-start commands. An active VOD slot forces it to false.
         */
        private boolean pullMode;
        /**
         * Milliseconds state 2 may keep getting 4001 before a TimeoutException is thrown.
         */
        public long connectTimeout = 10000L;
        private long stateChangeTime;
        /**
         * 0 asks for a direct stream and 1 for a transcoded one; any other value throws
         * IllegalArgumentException in state 0.
         */
        private byte streamType;
        /**
         * Copied into the codec format as "push-blank-buffers-on-shutdown", 1 or 0.
         */
        private boolean pushBlankOnStop;
        private MediaScannerConnection mediaScanner;
        /**
         * When set, the next pullDtcData call sends a heartbeat instead of a data packet and
         * clears the flag.
         */
        private boolean pendingDtcRead;
        /**
         * Last silence state seen. The receiver gets code 6 or 7 only when it flips.
         */
        private boolean lastSilent = false;
        /**
         * Codec names for the microphone producer. Only the first entry is used, and an empty list
         * makes the producer report code 12 and quit.
         */
        private ArrayList<String> audioDecoders;
        private AudioManager.OnAudioFocusChangeListener audioFocusListener;
        /**
         * Set from isKeyFrameBuffer each time a video consumer is created. It selects the HEVC
         * path in createVideoCodec and the codec scan in supportsHevc.
         */
        private boolean useHevc;
        private boolean audioFocused;
        private long lastStatusTime = 0L;
        /**
         * When set and no codec exists in the hardware loop's cleanup, the video consumer returns
         * without trying software decoding.
         */
        private boolean asyncRelease = false;
        /**
         * When non-empty, createVideoCodec creates this codec by name instead of by MIME type.
         */
        private String keyCodecName = null;
        /**
         * 0 uses connect, or connectByProxy when keyProxy is set; 1 uses a UDP connect. Any other
         * value throws IllegalStateException in state 1.
         */
        private int transportMode;
        private ProxyInfo keyProxy;
        /**
         * Audio format read from the first audio frame header that finds no consumer: channel
         * count at byte 14, bits per sample at byte 15, and the short at byte 16 times 100 as the
         * sample rate.
         */
        private byte audioChannels;
        private int audioSampleRate;
        private byte audioBitsPerSample;
    }

    /**
     * Every stream created and not yet stopped. It is locked on itself and searched to share
     * recorders between streams of the same device and channel.
     */
    private static ArrayList<StreamState> _activeStreams = new ArrayList<StreamManager.StreamState>();
    /**
     * Reads the byte at absolute index 28, inside the frame header that precedes the payload at
     * offset 40. pullVideoFrame stores the result as useHevc for the new consumer.
     */
    private static boolean isKeyFrameBuffer(ByteBuffer data) {
        byte naltype = data.get(28);
        return (naltype == 0x06 || naltype == 0x07);
    }
    /**
     * Array form of the same test on index 28. The result becomes FrameData.codecType, 1 or 0,
     * which the software decoder session is set up with.
     */
    private static boolean isKeyFrameBytes(byte[] buf) {
        byte naltype = buf[28];
        return (naltype == 0x06 || naltype == 0x07);
    }


    /**
     * Decides whether the video consumer tries MediaCodec. With useHevc off it simply returns
     * useHwCodec. With useHevc on it needs useHwCodec, API 16 or later, and at least one decoder
     * listing the HEVC MIME type. Any exception, including the reflective probe failing, yields
     * false and so software decoding.
     */
    public static boolean supportsHevc(StreamState bundle) {
        try {
            Class.forName("android.media.MediaCodec");
            if (!bundle.useHevc) {
                return bundle.useHwCodec;
            }
            if (!bundle.useHwCodec) {
                return false;
            }
            if (Build.VERSION.SDK_INT < 16) {
                return false;
            }
            // Lollipop and later list codecs through a MediaCodecList instance; older releases use
            // the static count and index accessors. Encoders are skipped in both branches.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                for (final MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
                    if (!codecInfo.isEncoder()) {
                        List<String> types = Arrays.asList(codecInfo.getSupportedTypes());
                        Logger2.debug(String.format("decoder %s support:%s", codecInfo.getName(), types));
                        if (types.contains(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                            return true;
                        }
                    }
                }
            } else {
                int codecCount = MediaCodecList.getCodecCount();
                for (int i = 0; i < codecCount; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (!codecInfo.isEncoder()) {
                        List<String> types = Arrays.asList(codecInfo.getSupportedTypes());
                        Logger2.debug(String.format("decoder %s support:%s", codecInfo.getName(), types));
                        if (types.contains(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Performs one step and returns its code, 0 on success. In steps 0 to 2 the state advances
     * only on success, so a nonzero code leaves the state unchanged and the next call repeats the
     * step. In states 3 and 4 each call moves one packet. Checked exceptions from channel commands
     * and the connect timeout propagate to the caller.
     */
    @TargetApi(16)
    public static int advanceState(StreamState bundle)
            throws IOException, InterruptedException, TimeoutException, ParserConfigurationException, SAXException {

        // Wall time of the step, measured so the finally block can warn about steps longer than
        // 2000 ms.
        long time = System.currentTimeMillis();
        int err = 0;
        try {
            switch (bundle.state) {
                case 0: {
                    Logger2.info("first step:");
                    ChannelCommands.ConnInfo token = new ChannelCommands.ConnInfo();
                    token.password = bundle.privatePassword;
                    if (bundle.vodSource != null) {
                        // An active slot uses a token pair. Token1 goes to openVodStream, and on
                        // success Token2 replaces it as the token for the data connection. Pull
                        // mode is forced off for this path.
                        if (bundle.vodSource.active) {
                            bundle.pullMode = false;
                            Bundle reply = new Bundle();
                            Logger2.info(" coud vod.requestTokenPair before:");
                            err = ChannelCommands.requestTokenPair(bundle.channel, reply);
                            Logger2.info("requestTokenPair end:%d", err);
                            if (err == 0) {
                                token.ip = reply.getString("IP");
                                token.port = reply.getInt("Port");
                                token.token = reply.getString("Token1");
                                Logger2.info("vodFile before [%s,%d,%s]", token.ip, token.port, token.token);
                                err = ChannelCommands.openVodStream(bundle.channel, bundle.vodSource, token, false);
                                Logger2.info("vodFile end:%d", err);
                                if (err == 0) {
                                    token.token = reply.getString("Token2");
                                }
                            }
                        } else {
                            // An inactive slot lets openVodStream fill the IP, port and token
                            // itself, honouring pullMode.
                            Logger2.info("vodFile before");
                            err = ChannelCommands.openVodStream(bundle.channel, bundle.vodSource, token, bundle.pullMode);
                            Logger2.info("vodFile end :%d, [%s,%d,%s]", err, token.ip, token.port, token.token);
                        }
                        if (err == 0) {
                            // The slot limit starts at 0 for a newly opened VOD stream; updateSync
                            // raises it as frames play.
                            bundle.vodSource.limit = 0;
                        }
                    } else if (bundle.streamMode == 0) {
                        // real-time streaming: either direct or trans-coded
                        int stream = bundle.streamId;
                        // Falls back to a direct stream whenever the channel is not ready, even if
                        // a transcoded stream was asked for; only a ready channel with streamType
                        // 1 gets transcoding.
                        if (bundle.streamType == 0 || !bundle.channel.isReady()) {
                            Logger2.info(" start real-time stream [%s,%s,%d] before,stream:%d",
                                    bundle.deviceId, bundle.channelType, bundle.channelIndex, stream);
                            err = ChannelCommands.startStream(bundle.channel,
                                    new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                                    token, bundle.pullMode, stream);
                            Logger2.info(" start real-time stream end:%d, [%s,%d,%s]", err, token.ip, token.port, token.token);
                        } else if (bundle.streamType == 1) {
                            Logger2.info(" start trans-code stream [%s,%s,%d] before,stream:%d",
                                    bundle.deviceId, bundle.channelType, bundle.channelIndex, stream);
                            err = ChannelCommands.startTranscodeStream(bundle.channel,
                                    new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                                    token, stream);
                            Logger2.info(" start trans-code stream end:%d, [%s,%d,%s]", err, token.ip, token.port, token.token);
                        } else {
                            Logger2.exception(new IllegalArgumentException("illegal streamType"));
                            throw new IllegalArgumentException("illegal streamType");
                        }
                    } else if (bundle.streamMode == 1) {
                        // A call first asks the device which audio codecs it takes; a failed or
                        // empty query falls back to the single entry G711A, which the producer
                        // then encodes.
                        ArrayList<String> sub = new ArrayList<String>();
                        err = ChannelCommands.collectAttrValues(bundle.channel, bundle.deviceId, bundle.channelIndex, sub);
                        if (err != 0 || sub.isEmpty()) {
                            sub.add("G711A");
                            Logger2.warn(" MCHelper.getAudioDecoders err:%d, use G711A", err);
                        } else {
                            Logger2.warn(" MCHelper.getAudioDecoders get %s", sub);
                        }
                        bundle.audioDecoders = sub;
                        err = ChannelCommands.startCall(bundle.channel,
                                new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                                token, bundle.pullMode);
                        Logger2.info(" startCall end:%d, [%s,%d,%s]", err, token.ip, token.port, token.token);
                    } else {
                        // Talk mode collects the codec list the same way as a call but starts the
                        // session with startTalk.
                        ArrayList<String> sub = new ArrayList<String>();
                        err = ChannelCommands.collectAttrValues(bundle.channel, bundle.deviceId, bundle.channelIndex, sub);
                        if (err != 0 || sub.isEmpty()) {
                            sub.add("G711A");
                            Logger2.warn(" MCHelper.getAudioDecoders err:%d, use G711A", err);
                        } else {
                            Logger2.warn(" MCHelper.getAudioDecoders get %s", sub);
                        }
                        bundle.audioDecoders = sub;
                        err = ChannelCommands.startTalk(bundle.channel,
                                new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                                token, bundle.pullMode);
                        Logger2.info(" startTalk end:%d, [%s,%d,%s]", err, token.ip, token.port, token.token);
                    }
                    if (err == 0) {
                        // Fixed values from applyParams override the reply field by field. For
                        // example, with only fixed-port 9000 given, the IP and token still come
                        // from the channel and only the port is replaced.
                        bundle.connectIp = (bundle.fixedAddress != null) ? bundle.fixedAddress : token.ip;
                        bundle.connectPort = (bundle.fixedPort != 0) ? bundle.fixedPort : token.port;
                        bundle.connectToken = (bundle.fixedToken != null) ? bundle.fixedToken : token.token;
                        // When a fixed token is configured, the reply must still carry an IP and a
                        // nonzero port, or a NullPointerException ends the step.
                        if (bundle.fixedToken != null) {
                            if (token.ip == null || token.port == 0) {
                                throw new NullPointerException("IP and port should be valid here!");
                            }
                        }
                        bundle.state++;
                        bundle.stateChangeTime = SystemClock.elapsedRealtime();
                        Logger2.info("state changed, TOKEN_GOTTEN");
                    }
                    break;
                }
                case 1: {
                    // Call and talk modes make sure the decoder list is non-empty, with G711A by
                    // default, because the producer started in state 3 reports code 12 and quits
                    // on an empty list.
                    if (bundle.streamMode != 0) {
                        ArrayList<String> decoders = bundle.audioDecoders;
                        if (decoders == null || decoders.isEmpty()) {
                            decoders = new ArrayList<String>();
                            decoders.add("G711A");
                        }
                        bundle.audioDecoders = decoders;
                    }
                    DTC dtc = new DTC();
                    // A new DTC object is made on every attempt. It is stored in the state only
                    // when its connect call returns 0, so a failed one is dropped and retried on
                    // the next call.
                    if (bundle.transportMode == 0) {
                        ProxyInfo proxyInfo = bundle.keyProxy;
                        if (bundle.keyProxy == null) {
                            Logger2.info("Create DTC: " + bundle.connectIp + " " + bundle.connectPort + " " + bundle.connectToken);
                            err = dtc.connect(bundle.connectIp, bundle.connectPort,
                                    bundle.connectToken, "", "", "");
                        } else {
                            Logger2.info("CreateDTCByProxy: " + bundle.connectIp + " " + bundle.connectPort + " " + bundle.connectToken);
                            err = dtc.connectByProxy(bundle.connectIp, bundle.connectPort,
                                    bundle.connectToken,
                                    proxyInfo.host,
                                    proxyInfo.username,
                                    proxyInfo.port,
                                    proxyInfo.password,
                                    proxyInfo.key);
                        }
                    } else if (bundle.transportMode == 1) {
                        // UDP transport picks the call by channel readiness: connectByUDP for a
                        // ready channel, connectByUDP2Device otherwise.
                        boolean channelReady = bundle.channel.isReady();
                        if (channelReady) {
                            Logger2.info("CreateDTCByUDP: " + bundle.connectIp + " " + bundle.connectPort + " " + bundle.connectToken);
                        } else {
                            Logger2.info("CreateDTCByUDP2Device: " + bundle.connectIp + " " + bundle.connectPort + " " + bundle.connectToken);
                        }
                        if (channelReady) {
                            err = dtc.connectByUDP(bundle.connectIp, bundle.connectPort,
                                    bundle.connectToken, "", "");
                        } else {
                            err = dtc.connectByUDP2Device(bundle.connectIp, bundle.connectPort,
                                    bundle.connectToken, "", "");
                        }
                    } else {
                        throw new IllegalStateException("transport mode error:" + bundle.transportMode);
                    }
                    if (err == 0) {
                        bundle.state++;
                        bundle.stateChangeTime = SystemClock.elapsedRealtime();
                        bundle.dtc = dtc;
                        Logger2.info("state changed, DTC CREATE");
                    }
                    break;
                }
                case 2: {
                    DTC dtc = bundle.dtc;
                    // Polled once per call. 0 moves to state 3, and 4001 means still pending,
                    // checked against connectTimeout measured from entering state 2. Any other
                    // code is returned without a timeout check.
                    err = dtc.queryConnectStatus();
                    if (err == 0) {
                        bundle.state++;
                        bundle.stateChangeTime = SystemClock.elapsedRealtime();
                        Logger2.info("%s state changed, DTC ESTABLISHED", dtc);
                        bundle.dtc = dtc;
                        // One FrameInfo is reused by every receive; pullVideoFrame reads type,
                        // length, size, flags and timestamps from it after each call.
                        bundle.frameInfo = new DTC.FrameInfo();
                        if (bundle.streamMode != 0) {
                            bundle.talkFrameInfo = new DTC.FrameInfo();
                            bundle.talkFrameInfo.type = 2;
                        }
                    } else if (err == 4001) {
                        if (SystemClock.elapsedRealtime() - bundle.stateChangeTime > bundle.connectTimeout) {
                            Logger2.info("%s getConnectStatus timeout!", dtc);
                            throw new TimeoutException(dtc + "connect timeout!");
                        }
                    }
                    break;
                }
                case 3:
                case 4:
                    // The microphone producer is started once for call and talk modes, on the
                    // first state-3 call. The registry check under the threads lock keeps a second
                    // call from starting another; createProducerThread takes the same lock again,
                    // which Java allows.
                    if (bundle.state == 3 && bundle.streamMode != 0) {
                        synchronized (bundle.threads) {
                            if (bundle.threads.get(3) == null) {
                                createProducerThread(bundle, 3).start();
                            }
                        }
                    }
                    // Pump choice: renderDisabled only calls startRun. Mode 0 receives with
                    // pullVideoFrame, mode 1 only sends with pullDtcData, and mode 2 uses
                    // pullFrame, which sends and then receives.
                    err = bundle.renderDisabled ? bundle.dtc.startRun()
                            : bundle.streamMode == 0 ? pullVideoFrame(bundle)
                            : bundle.streamMode == 1 ? pullDtcData(bundle)
                            : pullFrame(bundle);
                    break;
                default:
                    err = 0;
                    break;
            }
        } finally {
            time = System.currentTimeMillis() - time;
            if (time > 2000) {
                Logger2.warn(String.format("nextStep take too much time:%d", time));
            }
        }
        return err;
    }

    /**
     * Takes a still in one of two ways. For a TextureView with a known video size, the current
     * frame is copied to a JPEG and code 5 with the path is sent if the file exists. Otherwise, or
     * when that copy throws OutOfMemoryError or IllegalStateException, the path is stored in
     * snapshotPath and a key frame is requested from the device.
     */
    @TargetApi(14)
    public static void takeSnapshot(final StreamState bundle, final String outputImagePath) {
        if (!TextUtils.isEmpty(bundle.snapshotPath)) {
            Logger2.info(String.format("old snapshot path is not null:%s", bundle.snapshotPath));
            return;
        }
        // Without any view there is nothing to capture and no key frame is requested.
        if (bundle.view == null) return;
        if (bundle.view instanceof TextureView && bundle.videoWidth > 0 && bundle.videoHeight > 0) {
            TextureView tv = (TextureView) bundle.view;
            Throwable error;
            try {
                // The bitmap is sized from the decoded video dimensions rather than the view, so
                // the JPEG has the stream's resolution.
                Bitmap bmp = Bitmap.createBitmap(bundle.videoWidth, bundle.videoHeight,
                        Bitmap.Config.ARGB_8888);
                tv.getBitmap(bmp);
                saveBitmap(bundle, outputImagePath, bmp);
                bmp.recycle();
                ResultReceiver recv = bundle.resultReceiver;
                if (recv != null && new File(outputImagePath).isFile()) {
                    Bundle result = new Bundle();
                    result.putString("extra-picture-path", outputImagePath);
                    recv.send(5, result);
                }
                return;
            } catch (OutOfMemoryError e) {
                error = e;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                error = e;
                e.printStackTrace();
            }
            // After logging, execution falls through to the key-frame route below.
            Logger2.exception(error);
        }
        bundle.snapshotPath = outputImagePath;
        Channel channel = bundle.channel;
        if (channel != null) {
            sendKeyFrameRequest(channel,
                    new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                    bundle.streamId);
        }
    }

    /**
     * Writes the throwable's string and one "\tat" line per stack frame, each prefixed by
     * prevTabStr. Causes are not followed. Failures of the Appendable are printed and stop the
     * output.
     */
    private static void appendStackTrace(Throwable e, Appendable ap, String prevTabStr) {
        try {
            ap.append(e + "\n");

            StackTraceElement[] traces = e.getStackTrace();
            if (traces != null) {
                for (int i = 0; i < traces.length - 0; ++i) {
                    ap.append(prevTabStr + "\tat ").append(traces[i].toString()).append("\n");
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Sends the crash trace to the stream's receiver once. Code 10 is used when the top stack
     * frame belongs to MediaCodec and 11 otherwise, with the text under "extra-crash-msg".
     */
    public static void reportCrash(StreamState bundle, Throwable e) {

        ResultReceiver receiver = bundle.resultReceiver;
        if (receiver == null) return;
        // Clearing the receiver before sending makes the report one-shot: later crashes and every
        // later event for this stream find no receiver.
        bundle.resultReceiver = null;

        StackTraceElement[] traces = e.getStackTrace();
        if (traces == null || traces.length <= 0) return;

        StackTraceElement firstTrace = traces[0];

        StringBuffer sb = new StringBuffer();
        appendStackTrace(e, sb, "");

        e.printStackTrace();

        Bundle msg = new Bundle();
        msg.putString("extra-crash-msg", sb.toString());
        int eventCode;
        if ("android.media.MediaCodec".equals(firstTrace.getClassName())) {
            eventCode = 10;
        } else {
            eventCode = 11;
        }
        receiver.send(eventCode, msg);
    }

    /**
     * Fire-and-forget: builds a C_IV_StartKeyFrame request for the resource and stream, sends it
     * with type byte 0xc9 without waiting for a reply, and only prints I/O or parser failures.
     */
    private static void sendKeyFrameRequest(Channel channel, ChannelCommands.ResourceRef ref, int stream) {
        try {
            ChannelCommands.sendWithoutResponse(
                    ChannelCommands.buildStreamRequest(channel, "C_IV_StartKeyFrame", ref, stream),
                    (byte) 0xc9, ref.getOid(), channel);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    private static void clearSamples(short[] samples) {
    }

    /**
     * Writes the bitmap as a JPEG at quality 90, then starts a media scan of the file. The stream
     * is closed in finally whether compression succeeded or not.
     */
    private static void saveBitmap(StreamManager.StreamState bundle, String filename, Bitmap bmp) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            // Only one scanner connection exists at a time. Its callbacks scan the file once
            // connected, then disconnect and clear the field when the scan of that same path
            // completes; while one is pending, no new connection is made.
            if (bundle.mediaScanner == null) {
                final android.media.MediaScannerConnection ms = new MediaScannerConnection(bundle.context,
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                                bundle.mediaScanner.scanFile(filename, null);
                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if (path.equals(filename)) {
                                    bundle.mediaScanner.disconnect();
                                    bundle.mediaScanner = null;
                                }
                            }
                        });
                bundle.mediaScanner = ms;
                try {
                    ms.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies ConnectionSettings into the state. fillConnectParams runs first because it may write
     * default "fixed-address" and "fixed-port" into cs, which are read below. Missing keys keep
     * the defaults shown, such as audio-enable 2 and video-delay 100000 µs.
     */
    public static void applyParams(StreamState bundle, ConnectionSettings cs) {
        fillConnectParams(bundle, cs);

        // Read with an int getter, so the offset is at most the int range of microseconds.
        bundle.fixedVideoTime = cs.getIntOrDefault("video-fixed-time", 0);
        bundle.scaleMode = (byte) cs.getIntOrDefault("scall-mode", 1);
        bundle.streamType = (byte) cs.getIntOrDefault("stream-type", 0);

        bundle.streamId = (byte) cs.getIntOrDefault("stream-id", 0);
        bundle.fixedAddress = cs.getString("fixed-address");
        bundle.fixedPort = cs.getIntOrDefault("fixed-port", 0);

        bundle.audioMode = cs.getIntOrDefault("audio-enable", 2);
        bundle.videoDelay = cs.getIntOrDefault("video-delay", 100 * 1000);
        bundle.pullMode = cs.getBoolean("start-stream-pull-mode", false);

        // The current connectTimeout is the default, so a missing key keeps 10000 ms.
        bundle.connectTimeout = cs.getLongOrDefault("dtc-connect-timeout", bundle.connectTimeout);
        bundle.pushBlankOnStop = cs.getBoolean("push-blank-buffers-on-stop", false);
        bundle.privatePassword = cs.getString("private-password");
        bundle.fixedToken = cs.getString("fixed-token");
        bundle.resultReceiver = (ResultReceiver) cs.getParcelable("result-receiver");
        bundle.useHwCodec = !cs.getBoolean("forbid-hw-on-video", false);
        bundle.ignoreEnergy = cs.getBoolean("ignore_energy", true);
        bundle.asyncRelease = cs.getBoolean("async-release-codec", false);
        bundle.keyCodecName = cs.getString("key-codec-name");
        bundle.transportMode = cs.getIntOrDefault("start-stream-transport-mode", 0);
        // A fixed token skips the token request: state 1 makes the next advanceState go straight
        // to creating the DTC with the fixed address, port and token.
        if (!TextUtils.isEmpty(bundle.fixedToken)) {
            bundle.connectIp = bundle.fixedAddress;
            bundle.connectPort = bundle.fixedPort;
            bundle.connectToken = bundle.fixedToken;
            bundle.state = 1;
        }
        bundle.keyProxy = (ProxyInfo) cs.getParcelable("key-proxy");
    }

    /**
     * For an MC channel that is not ready, fills "fixed-address" and "fixed-port" from the channel
     * status, each only when not already given. Any exception is printed and ignored, so
     * applyParams continues.
     */
    private static void fillConnectParams(StreamState bundle, ConnectionSettings cs) {
        try {
            Channel channel = bundle.channel;
            String ip = cs.getString("fixed-address");
            int port = cs.getIntOrDefault("fixed-port", 0);
            boolean isMc = channel instanceof MC;
            String cfg_ip = ((MC) channel).getStatus().host;
            int cfg_port = ((MC) channel).getStatus().port;

            if (isMc && !channel.isReady()) {
                if (TextUtils.isEmpty(ip)) {
                    cs.putString("fixed-address", cfg_ip);
                }
                if (port == 0) {
                    cs.putInt("fixed-port", cfg_port);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the listener read by the video consumer's updateSync on each frame; null stops
     * notifications.
     */
    public static void setFrameListener(StreamState bundle, FrameTimeListener listener) {
        bundle.frameListener = listener;
    }

    /**
     * Linear identity search over the registry's values under its lock; worker loops call it on
     * every pass to learn whether they were deregistered.
     */
    private static boolean isCurrentThreadRegistered(StreamState bundle) {
        synchronized (bundle.threads) {
            return bundle.threads.indexOfValue(Thread.currentThread()) != -1;
        }
    }

    /**
     * Builds a playback state for a VOD slot. Only the application context is kept. A nonzero
     * scaleMode is applied at once when the view is a VideoRenderView, and the state is added to
     * _activeStreams.
     */
    public static StreamState createVodStream(Context context, Object view, TimeSlot vod, Channel channel, ConnectionSettings cs) {
        StreamState bundle = new StreamState();
        bundle.context = context.getApplicationContext();
        bundle.view = view;
        bundle.channel = channel;
        bundle.vodSource = vod;
        if (cs != null) {
            applyParams(bundle, cs);
        }
        if (bundle.scaleMode != 0 && view instanceof VideoRenderView) {
            ((VideoRenderView) view).setScaleMode(bundle.scaleMode);
        }
        synchronized (_activeStreams) {
            _activeStreams.add(bundle);
        }
        return bundle;
    }

    /**
     * Builds a live playback state. "IV" stores the view as the render target and "IA" stores it
     * as the audio track; other types keep neither. The state joins _activeStreams after picking
     * up any running recorder of the same device and channel.
     */
    public static StreamState createRealtimeStream(Context context, Object view, String dev, String chType, int channel, Channel channel1, ConnectionSettings cs) {
        StreamState bundle = new StreamState();
        bundle.context = context.getApplicationContext();
        if (chType.equals("IV")) {
            bundle.view = view;
        } else if (chType.equals("IA")) {
            bundle.audioTrack = view;
        }
        bundle.channel = channel1;
        bundle.deviceId = dev;
        bundle.channelType = chType;
        bundle.channelIndex = channel;
        if (cs != null) {
            applyParams(bundle, cs);
        }
        synchronized (_activeStreams) {
            // share an already running recorder of the same device channel
            for (StreamState b : _activeStreams) {
                // The loop runs before this state is added, so it never matches itself. When
                // several streams match, the last one with a recorder wins.
                if (dev.equals(b.deviceId) && channel == b.channelIndex) {
                    if (b.recorder != null) {
                        bundle.recorder = b.recorder;
                    }
                }
            }
            _activeStreams.add(bundle);
        }
        return bundle;
    }

    /**
     * Builds a call state with streamMode 1 and no view. The mode is set before applyParams, so
     * settings cannot change it.
     */
    public static StreamState createCallStream(Context context, String dev, String chType, int channel, Channel channel1, ConnectionSettings cs) {
        StreamState bundle = new StreamState();
        bundle.channel = channel1;
        bundle.context = context.getApplicationContext();
        bundle.deviceId = dev;
        bundle.channelType = chType;
        bundle.channelIndex = channel;
        bundle.streamMode = 1;
        if (cs != null) {
            applyParams(bundle, cs);
        }
        synchronized (_activeStreams) {
            _activeStreams.add(bundle);
        }
        return bundle;
    }
    /**
     * Records in attached mode, with detached false, through startRecordingInternal.
     */
    public static int startRecording(StreamState bundle, String filename) {
        return startRecordingInternal(bundle, filename, false);
    }

    /**
     * Opens a new recorder and returns its result code. Only on 0 is the previous recording
     * stopped, so a failed open leaves any current recording running. The new recorder is owned by
     * this state and lent to every other active stream of the same device and channel that has
     * none.
     */
    public static int startRecordingInternal(StreamState bundle, String filename, boolean detached) {
        Mp4Recorder recorder = new Mp4Recorder();
        int result = recorder.open(filename, detached);
        if (result == 0) {
            stopRecording(bundle);
            bundle.recorder = recorder;
            recorder.setOwner(bundle);
            synchronized (_activeStreams) {
                for (StreamState b : _activeStreams) {
                    if (b == bundle) continue;
                    if (bundle.deviceId != null && bundle.deviceId.equals(b.deviceId) && bundle.channelIndex == b.channelIndex) {
                        if (b.recorder == null) {
                            b.recorder = recorder;
                        }
                    }
                }
            }
            Channel channel = bundle.channel;
            // A key frame is requested from the device for this stream, as takeSnapshot also does;
            // streams without a device id skip the request.
            if (channel != null && !TextUtils.isEmpty(bundle.deviceId)) {
                sendKeyFrameRequest(channel,
                        new ChannelCommands.ResourceRef(bundle.deviceId, bundle.channelType, bundle.channelIndex),
                        bundle.streamId);
            }
        }
        return result;
    }

    /**
     * Builds a talk state with streamMode 2, fixed before applyParams runs.
     */
    public static StreamState createTalkStream(Context context, String dev, String chType, int channel, Channel channel1, ConnectionSettings cs) {
        StreamState bundle = new StreamState();
        bundle.channel = channel1;
        bundle.context = context.getApplicationContext();
        bundle.deviceId = dev;
        bundle.channelType = chType;
        bundle.channelIndex = channel;
        bundle.streamMode = 2;
        if (cs != null) {
            applyParams(bundle, cs);
        }
        synchronized (_activeStreams) {
            _activeStreams.add(bundle);
        }
        return bundle;
    }

    /**
     * Tears down the session: deregisters and joins every worker, disconnects the DTC, releases
     * the texture surface, clears the queues, resets the fields, removes the state from
     * _activeStreams and stops any recording.
     */
    public static void stopStream(StreamState bundle) {
        Logger2.info(String.format("stop stream : %s", bundle.channelType));
        // Workers are copied out and the registry is cleared under the lock. Clearing makes
        // isCurrentThreadRegistered false for every worker, and joining happens outside the lock
        // because workers take it themselves.
        ArrayList<Thread> threads = new ArrayList<Thread>();
        synchronized (bundle.threads) {
            for (int i = 0; i < bundle.threads.size(); i++) {
                threads.add(bundle.threads.valueAt(i));
            }
            bundle.threads.clear();
        }

        // Interrupts wake workers blocked in take, poll, sleep or join, so they reach their
        // registration check.
        for (Thread thread : threads) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        for (Thread thread : threads) {
            boolean successed = false;
            // join is retried until it completes; an interrupt of the calling thread is only
            // printed and cannot cut the wait short.
            while (!successed) {
                try {
                    thread.join();
                    successed = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The DTC is closed only after every worker has quit, so no worker is still using it.
        if (bundle.dtc != null) {
            bundle.dtc.disconnect();
            bundle.dtc = null;
        }
        if (bundle.textureSurface != null) {
            bundle.textureSurface.release();
            bundle.textureSurface = null;
        }

        // Buffers left in the queues are dropped rather than returned to the pool.
        bundle.freeBuffers.clear();
        bundle.videoFrames.clear();
        bundle.audioFrames.clear();

        bundle.deviceId = null;
        bundle.channelType = null;
        bundle.frameInfo = null;
        bundle.context = null;
        bundle.view = null;

        bundle.audioTrack = null;
        bundle.state = 0;
        bundle.connectIp = null;
        bundle.connectToken = null;
        bundle.lastFrameSeq = -1;
        // The intervals are reset to 33333 µs and videoDelay to 0, not to the defaults the field
        // declarations use.
        bundle.frameIntervalUs = 33333;
        bundle.endOfStream = false;
        bundle.streamMode = 0;
        bundle.audioMode = 2;
        bundle.audioCodec = 3;
        bundle.videoHeight = 0;
        bundle.videoWidth = 0;
        bundle.clockBase = 0;
        bundle.fixedVideoTime = 0;
        bundle.lastNotifyTime = -1;
        bundle.ptsOffset = -1;
        bundle.startTimestamp = -1;
        bundle.frameListener = null;
        bundle.videoDelay = 0;
        bundle.lastStatusTime = 0;
        synchronized (_activeStreams) {
            if (!_activeStreams.remove(bundle)) {
                Logger2.warn(String.format("bundle not successfully removed!"));
            }
        }
        // Runs after removal from _activeStreams, so if this state owns the recorder, the loop in
        // stopRecording detaches it from the remaining sharers only.
        stopRecording(bundle);
    }

    /**
     * Detaches this state's recorder. If this state owns it, it is closed and every active stream
     * sharing it is detached too; a non-owner only drops its reference and the recording continues
     * for the others. The monitor is the same one the frame writers hold.
     */
    public static void stopRecording(StreamState bundle) {
        synchronized (bundle) {
            Mp4Recorder recorder = bundle.recorder;
            if (recorder != null) {
                bundle.recorder = null;
                if (recorder.getOwner() == bundle) {
                    recorder.close();
                    recorder.setOwner(null);
                    synchronized (_activeStreams) {
                        for (StreamState b : _activeStreams) {
                            if (b.recorder == recorder)
                                b.recorder = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Identity comparison; a null state gives false, and a state whose receiver was cleared by
     * reportCrash matches only null.
     */
    public static boolean isReceiverOf(ResultReceiver receiver, StreamState bundle) {
        return bundle != null && bundle.resultReceiver == receiver;
    }
    /**
     * Builds and registers, but does not start, a consumer thread: type 0 decodes video and any
     * other type plays audio. The duplicate check and registration run under the threads lock, and
     * a second consumer of one type throws RuntimeException. The name is the caller's thread name
     * plus "_VC" or "_AC".
     */
    private static Thread createConsumerThread(final StreamState bundle, int type) {
        synchronized (bundle.threads) {
            if (bundle.threads.get(type) != null) {
                Logger2.warn("create Consumer:" + type + " but already exists...");
                throw new RuntimeException("create Consumer:" + type + " but already exists...");
            }
            Thread thread;
            if (type == 0) {
                thread = new Thread(Thread.currentThread().getName() + "_VC") {

                    // Reads the first four bytes of the frame's array, the start of the packet
                    // header, as a little-endian timestamp and passes it to notifyFrameTime. Once
                    // ptsOffset has been set, it also updates the VOD slot's limit.
                    private void updateSync(StreamState bundle, FrameData buf) {
                        FrameTimeListener l = bundle.frameListener;
                        long timestamp = readLeInt(buf.data);
                        if (l != null) {
                            notifyFrameTime(l, timestamp, bundle);
                        }
                        if (bundle.ptsOffset != -1 && bundle.vodSource != null) {
                            bundle.vodSource.limit = (int) (timestamp - bundle.startTimestamp / 1000);
                        }
                    }

                    @Override
                    @TargetApi(16)
                    public void run() {
                        // Raises this thread's scheduling priority for decoding.
                        android.os.Process.setThreadPriority(-16);
                        Surface surface = getOutputSurface(bundle);
                        MediaCodec codec = null;
                        boolean swCodec;
                        // Copy of the first key frame seen in the hardware loop. If the hardware
                        // codec fails with no frame pending, software decoding starts from it.
                        FrameData lastKeyFrameToInitSWCodecWhenHWCrash = null;
                        FrameData buf = null;
                        int videoWidth = 0, videoHeight = 0;
                        try {
                            // Blocks until the first frame arrives; its size and data configure
                            // the codec, and it stays pending as the first input.
                            buf = bundle.videoFrames.take();
                            videoWidth = buf.width;
                            videoHeight = buf.height;
                            // An IOException from createVideoCodec, such as unparsable HEVC
                            // parameter sets, switches to software decoding with the first frame
                            // still pending.
                            if (supportsHevc(bundle)) {
                                codec = StreamManager.createVideoCodec(bundle, buf, surface);
                                swCodec = false;
                            } else {
                                swCodec = true;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            swCodec = true;
                        }

                        if (!swCodec) {
                            boolean firstFrame = true;
                            long lastPts = 0;
                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            try {
                                // Keeps running while registered until the end flag has been seen
                                // with no pending frame and an empty queue, so frames queued
                                // before the end are still shown.
                                while (isCurrentThreadRegistered(bundle) && (!bundle.endOfStream || buf != null || !bundle.videoFrames.isEmpty())) {
                                    if (Thread.interrupted()) throw new InterruptedException();
                                    // drain decoded output first, then feed the next frame
                                    int index = codec.dequeueOutputBuffer(info, 1000);
                                    if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        Logger2.debug("INFO_OUTPUT_BUFFERS_CHANGED");
                                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        Logger2.debug("INFO_OUTPUT_FORMAT_CHANGED");
                                    } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        // The first output frame only sets the baseline and is
                                        // shown without delay.
                                        if (lastPts == 0) {
                                            lastPts = info.presentationTimeUs;
                                        } else {
                                            // Pacing uses the gap between output presentation
                                            // times in microseconds. For example, 1000000 then
                                            // 1040000 gives 40000; with fixedVideoTime 0 this goes
                                            // to computeSleepTime, then to 40 ms, or to (long)(40
                                            // / 2 + 0.5) = 20 ms at speed 2.
                                            long timeToSleep = info.presentationTimeUs - lastPts;
                                            long clockTime = bundle.clockBase;
                                            // fakePts is how far reception is ahead of this frame
                                            // in microseconds: clockBase is the newest received
                                            // frame and the presentation time was set from this
                                            // frame's millisecond timestamp. A negative gap is
                                            // clamped to 0.
                                            long fakePts = clockTime - info.presentationTimeUs;
                                            if (fakePts < 0) {
                                                Logger2.error(String.format("see timestamp error!!! i'll fix the interval."));
                                                fakePts = 0;
                                            }
                                            lastPts = info.presentationTimeUs;

                                            // Only live streams subtract the fixed offset and use
                                            // the delay correction; VOD sleeps the plain capped
                                            // gap.
                                            if (bundle.vodSource == null) {
                                                timeToSleep -= bundle.fixedVideoTime;
                                            }
                                            if (timeToSleep > 0) {
                                                // A single wait is capped at 500000 µs, so a
                                                // timestamp jump cannot freeze the picture for
                                                // longer than half a second.
                                                if (timeToSleep > 500000) {
                                                    timeToSleep = 500000;
                                                }
                                                if (bundle.vodSource == null) {
                                                    timeToSleep = computeSleepTime(timeToSleep, fakePts, bundle.videoDelay);
                                                }
                                                long sleepTimeMs = timeToSleep / 1000;
                                                if (bundle.playbackSpeed != 1f && bundle.playbackSpeed != 0f) {
                                                    sleepTimeMs = (long) (sleepTimeMs / bundle.playbackSpeed + 0.5f);
                                                }
                                                Thread.sleep(sleepTimeMs);
                                            }
                                        }

                                        // Rendering follows renderDisabled; the buffer is released
                                        // either way, so the codec never runs out of output
                                        // buffers.
                                        codec.releaseOutputBuffer(index, !bundle.renderDisabled);
                                        // Code 9 with width and height goes out once, after the
                                        // first decoded frame is released; the size is taken from
                                        // the first queued frame.
                                        if (firstFrame) {
                                            ResultReceiver receiver = bundle.resultReceiver;
                                            Bundle params = new Bundle();
                                            params.putInt("width", videoWidth);
                                            params.putInt("height", videoHeight);
                                            if (receiver != null)
                                                receiver.send(9, params);
                                            firstFrame = false;
                                        }
                                    }

                                    // A pending frame is kept across passes. Only when none is
                                    // pending is the queue polled, for 10 ms, so output keeps
                                    // draining while input is idle.
                                    if (buf == null) {
                                        buf = bundle.videoFrames.poll(10, TimeUnit.MILLISECONDS);
                                        if (buf == null)
                                            continue;
                                    }

                                    // A full copy is kept because the original array goes back to
                                    // the pool once this frame is queued to the codec.
                                    if (lastKeyFrameToInitSWCodecWhenHWCrash == null) {
                                        if (buf.isKey()) {
                                            byte[] dup = new byte[buf.data.length];
                                            System.arraycopy(buf.data, 0, dup, 0, buf.data.length);
                                            FrameData t = lastKeyFrameToInitSWCodecWhenHWCrash = new FrameData();
                                            t.data = dup;
                                            t.keyFlag = buf.keyFlag;
                                            t.offset = buf.offset;
                                            t.length = buf.length;
                                            t.sequence = buf.sequence;
                                            t.timestamp = buf.timestamp;
                                            t.frameType = buf.frameType;
                                            t.keyFlag = buf.keyFlag;
                                            t.width = buf.width;
                                            t.height = buf.height;
                                            t.codecType = buf.codecType;
                                            Logger2.info("save lastKeyFrameToInitSWCodecWhenHWCrash to KEY FRAME");
                                        }
                                    }

                                    updateSync(bundle, buf);

                                    // With no free input buffer the frame stays pending and the
                                    // loop drains output again before retrying.
                                    int inputIndex = codec.dequeueInputBuffer(0);
                                    if (inputIndex < 0) {
                                        continue;
                                    }
                                    ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
                                    inputBuffer.clear();
                                    // A frame larger than the input buffer is replaced by an empty
                                    // input carrying the same timestamp.
                                    if (buf.length <= inputBuffer.remaining()) {
                                        inputBuffer.put(buf.data, buf.offset, buf.length);
                                        codec.queueInputBuffer(inputIndex, 0, inputBuffer.position(), buf.timestamp * 1000L, 0);
                                    } else {
                                        codec.queueInputBuffer(inputIndex, 0, 0, buf.timestamp * 1000L, 0);
                                    }
                                    // The frame's own array goes back to the pool once its bytes
                                    // are in the codec buffer, wrapped as a new little-endian
                                    // ByteBuffer.
                                    ByteBuffer data = ByteBuffer.wrap(buf.data);
                                    data.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.freeBuffers.offer(data);
                                    buf = null;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Throwable e) {
                                e.printStackTrace();
                                swCodec = true;
                            } finally {
                                long time0 = System.currentTimeMillis();
                                if (codec != null) {
                                    boolean asyncRelease = bundle.asyncRelease;
                                    try {
                                        // A Surface built from a SurfaceTexture is released here
                                        // only when not falling back, because the software session
                                        // reuses the same surface.
                                        if (bundle.view instanceof SurfaceTexture && surface != null && !swCodec) {
                                            surface.release();
                                        }
                                        codec.stop();
                                        codec.release();
                                    } catch (Throwable e) {
                                        Logger2.exception(e);
                                    }
                                    Logger2.debug(String.format("codec release spend:%d", System.currentTimeMillis() - time0));
                                } else {
                                    // Without a codec, async mode returns at once; sync mode goes
                                    // on to the software path if swCodec is set.
                                    if (bundle.asyncRelease) {
                                        Logger2.warn(String.format("codec init failed in async mode.just return....."));
                                        return;
                                    }
                                    Logger2.warn(String.format("codec init failed in sync mode.."));
                                }
                            }
                        }

                        if (swCodec) {
                            // software decoding, started from the pending frame or the saved key frame
                            if (buf == null) {
                                // Software decoding starts from the pending frame if there is one,
                                // otherwise from the saved key frame; with neither it throws.
                                buf = lastKeyFrameToInitSWCodecWhenHWCrash;
                            }
                            if (buf == null) {
                                throw new IllegalStateException("frame is null!!!");
                            }
                            VideoDecoder.Session session = new VideoDecoder.Session();
                            // The session draws to the same surface and is set up from the
                            // starting frame's codecType.
                            session.setup(surface, buf.codecType);
                            int[] dims = new int[2];
                            boolean first = true;
                            long firstTimestamp = 0;
                            long firstWallTime = 0;
                            while (isCurrentThreadRegistered(bundle) && (!bundle.endOfStream || buf != null || !bundle.videoFrames.isEmpty())) {
                                try {
                                    if (buf == null) {
                                        buf = bundle.videoFrames.poll(10, TimeUnit.MILLISECONDS);
                                        if (buf == null)
                                            continue;
                                    }
                                    long decodeTime = System.currentTimeMillis();
                                    session.decode(buf, dims);
                                    LogUtil.log("VAHelper", String.format("decode frame spend:%dms",
                                            System.currentTimeMillis() - decodeTime));
                                    // On the first decoded frame, code 9 is sent and the pacing
                                    // origin is taken: the frame's millisecond timestamp and the
                                    // current wall time.
                                    if (first) {
                                        ResultReceiver receiver = bundle.resultReceiver;
                                        Bundle params = new Bundle();
                                        params.putInt("width", buf.width);
                                        params.putInt("height", buf.height);
                                        if (receiver != null)
                                            receiver.send(9, params);
                                        firstTimestamp = buf.timestamp;
                                        firstWallTime = System.currentTimeMillis();
                                        first = false;
                                    }

                                    updateSync(bundle, buf);
                                    // Pacing compares media time with elapsed wall time in
                                    // milliseconds. For example, timestamp 1400, first 1000 and
                                    // 350 ms elapsed gives 50 ms, passed to computeSleepTime as
                                    // 50000 µs. A stream whose first timestamp is 0 is never
                                    // paced.
                                    if (firstTimestamp != 0) {
                                        long timeToSleep = buf.timestamp - firstTimestamp
                                                - (System.currentTimeMillis() - firstWallTime);
                                        if (timeToSleep > 0) {
                                            long clockTime = bundle.clockBase;
                                            // Same reception lead as in the hardware loop, with
                                            // the millisecond timestamp scaled to microseconds and
                                            // negatives clamped to 0.
                                            long fakePts = clockTime - buf.timestamp * 1000L;
                                            if (fakePts < 0) {
                                                Logger2.error(String.format("see timestamp error!!! i'll fix the interval."));
                                                fakePts = 0;
                                            }
                                            long sleepTimeUs = computeSleepTime(timeToSleep * 1000, fakePts, bundle.videoDelay);
                                            if (sleepTimeUs > 0)
                                                Thread.sleep(sleepTimeUs / 1000);
                                        }
                                    }
                                    ByteBuffer bb = ByteBuffer.wrap(buf.data);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.freeBuffers.offer(bb);
                                    buf = null;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            session.close();
                            // A Surface made from a SurfaceTexture by getOutputSurface is owned by
                            // this thread, so it is released here; other surface kinds belong to
                            // their view.
                            if (bundle.view instanceof SurfaceTexture && surface != null) {
                                surface.release();
                            }
                        }
                        if (bundle.endOfStream) {
                            Logger2.info(String.format("see end flag, i(%s)'ll quite gently", getName()));
                        }

                        Logger2.info(String.format("thread : %s quit.", getName()));
                    }
                };

            } else {
                thread = new Thread(Thread.currentThread().getName() + "_AC") {
                    @Override
                    @TargetApi(16)
                    public void run() {
                        Thread.currentThread();
                        // Audio playback thread: it takes audio focus, prepares an AudioTrack,
                        // decodes queued frames into it and feeds the recorder, and gives up focus
                        // when it quits.
                        AudioManager audioManager = (AudioManager) bundle.context.getSystemService(Context.AUDIO_SERVICE);
                        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                try {
                                    // Focus regained: full volume, a paused track is flushed and
                                    // restarted, and code 8 is sent.
                                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                        // resume playback
                                        AudioTrack at = getAudioTrack(bundle);
                                        if (at != null) {
                                            at.setStereoVolume(1.0f, 1.0f);
                                            if (at.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                                at.flush();
                                                at.play();
                                            }
                                        }
                                        ResultReceiver receiver = bundle.resultReceiver;
                                        if (receiver != null) {
                                            receiver.send(8, null);
                                        }
                                        bundle.audioFocused = true;
                                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                        AudioTrack at = getAudioTrack(bundle);
                                        if (at != null) {
                                            if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                                at.pause();
                                            }
                                        }
                                        ResultReceiver receiver = bundle.resultReceiver;
                                        if (receiver != null) {
                                            receiver.send(4, null);
                                        }
                                        bundle.audioFocused = false;
                                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                        // keep playing at an attenuated level
                                        AudioTrack at = getAudioTrack(bundle);
                                        if (at != null) {
                                            at.setStereoVolume(0.5f, 0.5f);
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // Stored so setAudioMode can request focus again with the same listener.
                        bundle.audioFocusListener = afChangeListener;
                        // Focus is requested only when audio playback is enabled; with audio off
                        // the thread proceeds as if focus had been granted.
                        int result = isAudioEnabled(bundle) ? audioManager.requestAudioFocus(afChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN) : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        try {
                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                bundle.audioFocused = true;
                                Object[] effects = new Object[10];
                                AudioTrack audioTrack = null;
                                TSAudioDecoder decoder = null;
                                try {
                                    AudioTrack createdTrack;
                                    AudioTrack playTrack;
                                    if (bundle.audioTrack == null) {
                                        // Builds a track from the header fields using the Android
                                        // AudioFormat values 4 for mono or 12 for stereo output,
                                        // and 2 for 16-bit or 3 for 8-bit PCM; only an 8-bit
                                        // header selects 3. For example, 1 channel, 16 bits and
                                        // 8000 Hz give a mono 16-bit track.
                                        int sampleRate = bundle.audioSampleRate;
                                        int channel = (bundle.audioChannels == 1) ? 4 : 12;
                                        int sampleFormat = (bundle.audioBitsPerSample == 16 || bundle.audioBitsPerSample != 8) ? 2 : 3;
                                        int bufSize = AudioTrack.getMinBufferSize(sampleRate, channel, sampleFormat);
                                        // A bad size is only logged. A negative size then makes
                                        // the AudioTrack constructor throw
                                        // IllegalArgumentException, which is reported below as
                                        // code 2.
                                        if (bufSize == AudioTrack.ERROR_BAD_VALUE || bufSize == AudioTrack.ERROR) {
                                            Logger2.error("bufSize unsuport:" + bufSize);
                                        }
                                        createdTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, sampleFormat,
                                                bufSize, AudioTrack.MODE_STREAM);
                                        bundle.audioTrack = createdTrack;
                                        playTrack = createdTrack;
                                    } else {
                                        playTrack = getAudioTrack(bundle);
                                        createdTrack = null;
                                    }
                                    // Only a track made here is released in finally; a track
                                    // supplied by the caller is used but not released.
                                    audioTrack = createdTrack;
                                    // The track is started and immediately paused when audio is
                                    // disabled, so setAudioMode can later resume it.
                                    playTrack.play();
                                    if (!isAudioEnabled(bundle)) {
                                        playTrack.pause();
                                    }
                                    ResultReceiver receiver = bundle.resultReceiver;
                                    if (receiver != null) {
                                        // Code 0 announces audio start; for a video channel it
                                        // carries "extra-is-associated-audio" true.
                                        if ("IV".equals(bundle.channelType)) {
                                            Bundle params = new Bundle();
                                            params.putBoolean("extra-is-associated-audio", true);
                                            receiver.send(0, params);
                                        } else {
                                            receiver.send(0, null);
                                        }
                                    }
                                    decoder = new TSAudioDecoder();
                                    decoder.open();
                                    // Decode buffers sized for 2000 samples; the PCM buffer holds
                                    // the same 2000 samples as 4000 little-endian bytes.
                                    short[] samples = new short[2000];
                                    ByteBuffer pcmBuffer = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
                                    int[] inSize = new int[1];
                                    // take blocks. When stopStream deregisters and interrupts this
                                    // thread, the InterruptedException ends the loop through the
                                    // outer catch.
                                    while (isCurrentThreadRegistered(bundle)) {
                                        FrameData buf = bundle.audioFrames.take();
                                        // The capacity is reset before each decode because
                                        // decodeFrame writes the produced sample count back into
                                        // inSize.
                                        inSize[0] = 2000;
                                        int code = decoder.decodeFrame(buf.data, buf.offset, buf.length, samples, 0, inSize);
                                        if (code == 0) {
                                            LogUtil.log("VAHelper", "decoded audio buffer len:%d", inSize[0]);
                                            // Samples are written only with playback enabled and
                                            // speed 1; the frame is still recorded when playback
                                            // is muted.
                                            if (bundle.audioMode >= 2 && bundle.playbackSpeed == 1.0F) {
                                                int write = playTrack.write(samples, 0, inSize[0]);
                                                // A write error ends decoding for this stream; the
                                                // finally blocks then release the decoder and any
                                                // track created here.
                                                if (write == AudioTrack.ERROR_BAD_VALUE || write == AudioTrack.ERROR_INVALID_OPERATION) {
                                                    Logger2.error(String.format("audioTrack.write return :%d.break!", write));
                                                    break;
                                                }
                                            }
                                            synchronized (bundle) {
                                                Mp4Recorder recorder = bundle.recorder;
                                                if (recorder != null) {
                                                    // The samples are copied through a short view of the
                                                    // little-endian buffer. For example, 160 samples
                                                    // fill 320 bytes of its array.
                                                    pcmBuffer.clear();
                                                    pcmBuffer.asShortBuffer().put(samples, 0, inSize[0]);
                                                    // The recorder is told the rate and channel count
                                                    // from the stream header. The byte count is samples
                                                    // times 2 for 16-bit PCM.
                                                    recorder.setAudioFormat(bundle.audioSampleRate, bundle.audioChannels);
                                                    recorder.writeAudioPcm(pcmBuffer.array(), inSize[0] * 2, buf.timestamp);
                                                }
                                            }
                                        } else {
                                            Logger2.error("decoder decode error! code:" + code);
                                        }
                                        // The frame's array returns to the pool whether or not
                                        // decoding succeeded.
                                        ByteBuffer bb = ByteBuffer.wrap(buf.data);
                                        bb.order(ByteOrder.LITTLE_ENDIAN);
                                        bundle.freeBuffers.offer(bb);
                                    }
                                } catch (IllegalArgumentException e1) {
                                    // IllegalArgumentException, such as a rejected AudioTrack
                                    // configuration, is reported as code 2.
                                    ResultReceiver receiver = bundle.resultReceiver;
                                    if (receiver != null) {
                                        receiver.send(2, null);
                                    }
                                } finally {
                                    if (decoder != null) {
                                        decoder.release();
                                    }
                                    for (int i = 0; i < 10; ++i) {
                                        Object effect = effects[i];
                                        if (effect != null) {
                                            ((AudioEffect) effect).release();
                                        }
                                    }
                                    if (audioTrack != null) {
                                        audioTrack.release();
                                    }
                                }
                            } else {
                                // Focus denied: code 2 is sent and no track is created.
                                ResultReceiver receiver = bundle.resultReceiver;
                                if (receiver != null) {
                                    receiver.send(2, null);
                                }
                                bundle.audioFocused = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Focus is given up and audioTrack cleared on every exit, including a
                            // track the caller supplied.
                            audioManager.abandonAudioFocus(afChangeListener);
                            bundle.audioTrack = null;
                            Logger2.info(String.format("thread : %s quit.", getName()));
                        }
                    }
                };
            }
            bundle.threads.put(type, thread);
            return thread;
        }
    }

    /**
     * Builds and registers, but does not start, a producer thread. Type 3 records 8000 Hz
     * microphone audio, encodes it and queues packets for pullDtcData; any other type gets a plain
     * thread that does nothing when run.
     */
    private static Thread createProducerThread(final StreamState bundle, int type) {
        Thread thread;
        if (type == 3) {
            thread = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {
                    // Android constants: 16 is mono input and 2 is 16-bit PCM.
                    int minBufLen = AudioRecord.getMinBufferSize(8000, 16, 2);
                    ArrayList<String> audioDecoders = bundle.audioDecoders;
                    AudioRecord record = null;
                    // With no codec list, code 12 is sent and the thread quits before opening the
                    // microphone.
                    if (audioDecoders == null || audioDecoders.isEmpty()) {
                        ResultReceiver receiver = bundle.resultReceiver;
                        if (receiver != null) {
                            receiver.send(12, null);
                        }
                        return;
                    }
                    // Frame size in samples comes from the codec name: 480 samples, 60 ms at 8000
                    // Hz, for the plain names, and 80 samples, 10 ms, for the names ending in 10.
                    // PCM only comes as 480.
                    String audioFormat = audioDecoders.get(0);
                    int frameSize = 80;
                    if ("ADPCM".equals(audioFormat)) {
                        bundle.audioCodec = 1;
                        frameSize = 480;
                    } else if ("ADPCM10".equals(audioFormat)) {
                        bundle.audioCodec = 1;
                    } else if ("G711A".equals(audioFormat)) {
                        bundle.audioCodec = 3;
                        frameSize = 480;
                    } else if ("G711A10".equals(audioFormat)) {
                        bundle.audioCodec = 3;
                    } else if ("G711U".equals(audioFormat)) {
                        bundle.audioCodec = 4;
                        frameSize = 480;
                    } else if ("G711U10".equals(audioFormat)) {
                        bundle.audioCodec = 4;
                    } else if ("PCM".equals(audioFormat)) {
                        bundle.audioCodec = 2;
                        frameSize = 480;
                    } else {
                        // An unknown codec name is reported with code 12 and no recording starts.
                        ResultReceiver receiver = bundle.resultReceiver;
                        if (receiver != null) {
                            receiver.send(12, null);
                        }
                        return;
                    }
                    // Audio source 7 is the Android voice-communication source, available from API
                    // 11; older releases use 0, the default source.
                    int source = Build.VERSION.SDK_INT >= 11 ? 7 : 0;
                    // Twice the larger of the minimum buffer and the frame size. For example,
                    // minBufLen 640 gives 1280, while minBufLen 320 gives 960 for a 480-sample
                    // frame.
                    int bufSize = minBufLen * 2 < frameSize * 2 ? frameSize * 2 : minBufLen * 2;

                    try {
                        try {
                            record = new AudioRecord(source, 8000, 16, 2, bufSize);
                            record.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ResultReceiver receiver = bundle.resultReceiver;
                            if (receiver != null) {
                                receiver.send(1, null);
                            }
                            return;
                        }
                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.open(bundle.audioCodec);
                        short[] samples = new short[frameSize];
                        int[] outsize = {0};
                        ResultReceiver receiver = bundle.resultReceiver;
                        if (receiver != null) {
                            // Code 0 is sent once the microphone is recording and the encoder is
                            // open.
                            receiver.send(0, null);
                        }
                        recording:
                        while (isCurrentThreadRegistered(bundle)) {
                            int readed = 0;
                            // Reads until exactly one frame of samples is collected; a negative
                            // read ends recording altogether.
                            while (readed != frameSize && isCurrentThreadRegistered(bundle)) {
                                int len = record.read(samples, readed, frameSize - readed);
                                if (len < 0) {
                                    break recording;
                                }
                                readed += len;
                            }

                            clearSamples(samples);

                            // The microphone is read all the time, but a frame is encoded only
                            // when audioMode is 1 or greater than 2. For example, mode 2 reads and
                            // discards the frame.
                            if (bundle.audioMode != 1 && bundle.audioMode <= 2) {
                                continue;
                            }
                            long compensationTs = SystemClock.elapsedRealtime();
                            // A pooled buffer is reused when available; otherwise 2048 bytes are
                            // allocated, and an allocation failure ends recording.
                            ByteBuffer bb = bundle.freeBuffers.poll();
                            if (bb == null) {
                                try {
                                    bb = ByteBuffer.allocate(2048);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                    Logger2.exception(e);
                                    break;
                                }
                                bb.order(ByteOrder.LITTLE_ENDIAN);
                            } else {
                                bb.clear();
                            }
                            // 12-byte header in front of the encoded payload
                            bb.position(12);
                            // The encoder writes at offset 12 of the backing array and gets the
                            // space after the header as its capacity, updating outsize with the
                            // bytes produced.
                            outsize[0] = bb.remaining();
                            int code = encoder.encodeFrame(samples, 0, frameSize, bb.array(), 12, outsize);
                            if (code != 0) {
                                Logger2.error("encoder error ,error code = " + code);
                                continue;
                            }
                            LogUtil.log("VAHelper", "encoded audio buffer len:%d", outsize[0]);
                            // The position is still 12, so the limit covers header plus payload.
                            // For example, 240 encoded bytes give a limit of 252.
                            bb.limit(bb.position() + outsize[0]);
                            bb.position(0);
                            // Header: current epoch seconds, elapsedRealtime taken before encoding
                            // and cut to an int, then a 1 byte, a 0 byte and a zero short, 12
                            // bytes in all.
                            bb.putInt((int) (System.currentTimeMillis() / 1000));
                            bb.putInt((int) (compensationTs));
                            bb.put((byte) 1);
                            bb.put((byte) 0);
                            bb.putShort((short) 0);

                            bb.position(0);
                            // audioMode is read again because another thread may have changed it
                            // while this frame was encoding.
                            if (bundle.audioMode != 1 && bundle.audioMode <= 2) {
                                continue;
                            }
                            // The packet waits here for pullDtcData; offer drops it when ten are
                            // already waiting.
                            bundle.pendingBuffers.offer(bb);
                        }
                        encoder.release();
                    } finally {
                        if (record != null) {
                            try {
                                record.stop();
                                record.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Logger2.info(String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            thread = new Thread("VIDEO_PRODUCER");
        }
        // Registered under the threads lock; the caller starts the thread.
        synchronized (bundle.threads) {
            bundle.threads.put(type, thread);
            return thread;
        }
    }

    /**
     * Reports a frame time to the listener. The first call only records ptsOffset and the baseline
     * timestamp, so the listener first fires on a later frame with a different timestamp. The
     * start value is the slot start plus position, or startTimestamp for all-day slots.
     */
    private static void notifyFrameTime(FrameTimeListener l, long newTimestamp, StreamState bundle) {
        // Throttling applies only while lastStatusTime is nonzero: calls less than 800 ms after it
        // are dropped, and a call that passes resets it.
        if (bundle.lastStatusTime != 0) {
            if (System.currentTimeMillis() - bundle.lastStatusTime < 800) {
                return;
            }
            bundle.lastStatusTime = System.currentTimeMillis();
        }
        TimeSlot item = null;
        long start = 0;
        item = bundle.vodSource;
        if (item != null) {
            start = item.startTime + item.position;
        }

        if (item != null && item.allDay) {
            start = bundle.startTimestamp;
        }
        if (bundle.lastNotifyTime == -1) {
            bundle.ptsOffset = newTimestamp - start;
        }
        if (bundle.lastNotifyTime == -1) {
            bundle.lastNotifyTime = newTimestamp;
        }
        // A repeated timestamp is not reported again.
        if (newTimestamp != bundle.lastNotifyTime) {
            bundle.lastNotifyTime = newTimestamp;
            l.onFrameTime(start,
                    newTimestamp,
                    item != null ? (item.endTime - item.startTime) : -1,
                    false);
        }
    }

    /**
     * Receives one packet into a pooled buffer and routes it by frameInfo.type: 1 video, 2 audio,
     * 4 GPS. It starts consumers on demand and moves state 3 to 4. The finally block hands the
     * buffer to a queue or back to the pool. Returns the receive code, or -5007 when memory is
     * short or a frame length is unusable.
     */
    @TargetApi(16)
    private static int pullVideoFrame(final StreamState bundle) throws InterruptedException {
        DTC dtc = bundle.dtc;

        // A new buffer is 1024 bytes for a live non-video channel and 10000 bytes otherwise; the
        // 4002 loop grows it when a frame does not fit.
        ByteBuffer data = bundle.freeBuffers.poll();
        if (data == null) {
            try {
                if (bundle.vodSource == null && !"IV".equals(bundle.channelType)) {
                    data = ByteBuffer.allocate(1024);
                } else {
                    data = ByteBuffer.allocate(10000);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Logger2.exception(e);
                return -5007;
            }
            data.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            data.clear();
        }
        // free is the heap still available: max heap minus heap in use. Below 3000000 bytes the
        // pool is emptied and a GC requested; below 1000000 the call returns -5007 without
        // receiving.
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory() - runtime.freeMemory();
        long free = runtime.maxMemory() - total;
        if (free <= 3000000) {
            Logger2.warn(String.format("memery is low!!! free some"));
            bundle.freeBuffers.clear();
            System.gc();
        }
        if (free <= 1000000) {
            return -5007;
        }
        int result;
        do {
            if (Thread.interrupted()) throw new InterruptedException();
            // Both branches make the same receive call into data with the shared frameInfo.
            result = bundle.dtc == dtc ? dtc.receive(data, bundle.frameInfo) : dtc.receive(data, bundle.frameInfo);
            if (result == 4002) {
                // buffer too small: grow it and receive again
                Logger2.info(String.format("the buffer size : %d is too small! need:%d", data.capacity(), bundle.frameInfo.length));
                int needed = bundle.frameInfo.length;
                // The retry needs a length larger than the current buffer and no larger than the
                // free heap; otherwise the call gives up with -5007. For example, a 12000-byte
                // frame with a 10000-byte buffer and 5 MB free gets a 12000-byte buffer.
                if (needed <= data.capacity() || needed > free) {
                    Logger2.warn(String.format("invalid frame length:%d, capacity:%d, free:%d", needed, data.capacity(), free));
                    return -5007;
                }
                try {
                    data = ByteBuffer.allocate(bundle.frameInfo.length);
                    System.gc();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Logger2.exception(e);
                    return -5007;
                }
                data.order(ByteOrder.LITTLE_ENDIAN);
            }
        } while (result == 4002);
        try {
            // 4003 sets endOfStream and then joins the video consumer, so this call blocks until
            // every queued frame has been shown.
            if (result == 4003) {
                Logger2.info("DTC recvd end, block until video thread play done.");
                bundle.endOfStream = true;
                if (bundle.threads != null) {
                    Thread thread = bundle.threads.get(0);
                    if (thread == null) {
                        Logger2.info("the video thread is null !!!");
                    } else {
                        thread.join();
                    }
                }
            } else if (result == 0) {
                int type = bundle.frameInfo.type;
                if (type == 1) {
                    boolean new_socket;
                    // No registered video consumer means this packet starts a new one.
                    synchronized (bundle.threads) {
                        new_socket = bundle.threads.get(0) == null;
                    }
                    boolean video_size_changed = false;
                    // In state 3 the size is simply adopted. Later, a size change empties the
                    // video queue and stops the old consumer, and a new consumer is created below.
                    if (bundle.state == 3) {
                        bundle.videoWidth = bundle.frameInfo.width;
                        bundle.videoHeight = bundle.frameInfo.height;
                    } else if (bundle.videoWidth != bundle.frameInfo.width ||
                            bundle.videoHeight != bundle.frameInfo.height) {
                        Logger2.info("video size changed!!!");
                        bundle.videoWidth = bundle.frameInfo.width;
                        bundle.videoHeight = bundle.frameInfo.height;
                        bundle.videoFrames.clear();
                        Thread thread;
                        // The old consumer is removed from the registry first so its loop ends,
                        // then interrupted to wake it and joined.
                        synchronized (bundle.threads) {
                            thread = bundle.threads.get(0);
                            bundle.threads.remove(0);
                        }
                        if (thread != null) {
                            // wait until the old consumer has quit
                            thread.interrupt();
                            thread.join();
                        }
                        video_size_changed = true;
                    }
                    // Until state 4, frames without key flag 1 are not queued; the finally block
                    // returns their buffer to the pool.
                    if (bundle.frameInfo.keyFlag != 1 && bundle.state != 4) {
                        Logger2.info("video key frame has not gotten yet!!");
                    } else {
                        if (bundle.state == 3) {
                            bundle.state++;
                            bundle.stateChangeTime = SystemClock.elapsedRealtime();
                        }
                        // A new consumer takes its reference times from this packet: the VOD
                        // slot's updatedAt and the UTC start time.
                        if (new_socket) {
                            if (bundle.vodSource != null) {
                                bundle.vodSource.updatedAt = bundle.frameInfo.timestamp;
                            }
                            bundle.startTimestamp = bundle.frameInfo.utcTime;
                        }
                        // flip turns the received bytes into the readable range, so remaining()
                        // below is the packet length.
                        data.flip();
                        if (new_socket || video_size_changed) {
                            // useHevc is decided from this packet's header before the consumer
                            // that reads it is created.
                            bundle.useHevc = isKeyFrameBuffer(data);
                            Thread thread = createConsumerThread(bundle, 0);
                            // The view learns the new video size; requestLayout is posted to the
                            // main thread.
                            if (bundle.view instanceof VideoRenderView) {
                                final VideoRenderView vrv = (VideoRenderView) bundle.view;
                                vrv.setVideoSize(bundle.videoWidth, bundle.videoHeight);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        vrv.requestLayout();
                                    }
                                });
                            }
                            // An uncaught failure in the consumer goes to reportCrash, so the
                            // receiver gets code 10 or 11.
                            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                                @Override
                                public void uncaughtException(Thread t, Throwable e) {
                                    reportCrash(bundle, e);
                                    Logger2.exception(e);
                                }
                            });
                            thread.start();

                            Logger2.info("video consumer started!");
                            // A size change is reported as code 3 with the new width and height
                            // once the replacement consumer is running.
                            if (video_size_changed) {
                                ResultReceiver receiver = bundle.resultReceiver;
                                Bundle params = new Bundle();
                                params.putInt("width", bundle.videoWidth);
                                params.putInt("height", bundle.videoHeight);
                                if (receiver != null) {
                                    receiver.send(3, params);
                                }
                            }
                        }

                        // clockBase advances for every accepted video frame, converted from
                        // milliseconds to microseconds for the consumer's lead calculation.
                        bundle.clockBase = bundle.frameInfo.timestamp * 1000L;
                    }
                } else if (type == 2) {
                    boolean noAudioConsumer;
                    synchronized (bundle.threads) {
                        noAudioConsumer = bundle.threads.get(1) == null;
                    }
                    // A stream without a view reaches state 4 on its first audio packet, as it
                    // will never see video.
                    if (bundle.state == 3 && bundle.view == null) {
                        bundle.state++;
                        bundle.stateChangeTime = SystemClock.elapsedRealtime();
                    }
                    data.flip();
                    // Byte 24 of the audio header is the silence flag: zero means silent.
                    boolean silent = data.get(24) == 0;
                    if (bundle.lastSilent != silent) {
                        ResultReceiver receiver = bundle.resultReceiver;
                        if (receiver != null) {
                            receiver.send(silent ? 6 : 7, null);
                        }
                        bundle.lastSilent = silent;
                    }
                    if (silent && !bundle.ignoreEnergy) {
                        result = 4001;
                    } else if (noAudioConsumer) {
                        // The format is read from the first audio packet that finds no consumer.
                        // For example, 1 at byte 14, 16 at byte 15 and 80 at byte 16 give mono,
                        // 16-bit, 8000 Hz.
                        bundle.audioChannels = data.get(14);
                        bundle.audioBitsPerSample = data.get(15);
                        bundle.audioSampleRate = data.getShort(16) * 100;
                        Logger2.info("Audio channel %d,bitsPerSample:%d, sample:%d",
                                bundle.audioChannels, bundle.audioBitsPerSample, bundle.audioSampleRate);
                        createConsumerThread(bundle, 1).start();
                        Logger2.info("audio consumer started!");
                    }
                } else if (type == 4) {
                    // A GPS packet is decoded only when someone listens, then sent as code 0 under
                    // "key_gps_data_info".
                    ResultReceiver receiver = bundle.resultReceiver;
                    if (receiver != null) {
                        data.flip();
                        GPSDataInfo info = new GPSDataInfo();
                        info.PUID = bundle.deviceId;
                        // Fields follow the 12-byte header as little-endian values. For example, a
                        // latitude of 305000000 gives 30.5, and an altitude of 12345 gives 123.45,
                        // stored as 123.
                        data.position(12);
                        info.UTC = data.getInt();
                        info.Latitude = ((double) data.getInt()) / 10000000;
                        info.Longitude = ((double) data.getInt()) / 10000000;
                        info.Altitude = (int) (data.getShort() / 100.0F);
                        info.Speed = data.getShort() / 100.0F;
                        info.Bearing = data.getShort();
                        data.getChar(); // satellites: GPSDataInfo has no field for them
                        data.get();
                        info.State = data.getShort();
                        data.getShort(); // signal status: no field for it either
                        Bundle d = new Bundle();
                        d.putParcelable("key_gps_data_info", info);
                        receiver.send(0, d);
                    }
                }
            } else if (result != 4001) {
                // 4001 is expected and not logged; any other nonzero code is logged and returned.
                Logger2.warn(String.format("DTC recv result : %d", result));
            }
        } finally {
            // hand the received frame to its consumer, or return the buffer to the pool
            if (result == 0) {
                // A sequence that does not follow the last one is only logged; a sequence of 0 is
                // treated as a restart and not flagged.
                if (bundle.lastFrameSeq != -1 && bundle.frameInfo.sequence != bundle.lastFrameSeq + 1
                        && bundle.frameInfo.sequence != 0) {
                    Logger2.verbose(String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                            bundle.frameInfo.type,
                            bundle.lastFrameSeq,
                            bundle.frameInfo.sequence,
                            bundle.frameInfo.keyFlag));
                }
                bundle.lastFrameSeq = bundle.frameInfo.sequence;

                int type = bundle.frameInfo.type;
                if (type == 1) {
                    synchronized (bundle) {
                        Mp4Recorder recorder = bundle.recorder;
                        if (recorder != null) {
                            // The recorder gets the whole packet, header included, whether or not
                            // the frame is queued for display.
                            recorder.writeVideoFrame(data.array(), 0, bundle.frameInfo.length, bundle.frameInfo.timestamp);
                        }
                    }
                    // Once in state 4 every video packet is queued; before that only key frames
                    // are. The payload starts after the 40-byte header.
                    if (bundle.frameInfo.keyFlag == 1 || bundle.state == 4) {
                        FrameData buf = new FrameData((byte) 1, data.array(), 40, data.remaining() - 40,
                                (byte) bundle.frameInfo.keyFlag, bundle.frameInfo.timestamp);
                        buf.width = bundle.videoWidth;
                        buf.height = bundle.videoHeight;
                        buf.codecType = isKeyFrameBytes(data.array()) ? 1 : 0;
                        // put blocks when 40 frames are waiting, holding this call until the
                        // consumer takes one.
                        bundle.videoFrames.put(buf);
                    } else {
                        bundle.freeBuffers.offer(data);
                    }
                } else if (type == 2) {
                    synchronized (bundle) {
                        Mp4Recorder recorder = bundle.recorder;
                        if (recorder != null) {
                            recorder.writeAudioFrame(data.array(), 0, bundle.frameInfo.length, bundle.frameInfo.timestamp);
                        }
                    }
                    boolean consumer_exists = false;
                    synchronized (bundle.threads) {
                        if (bundle.threads.get(1) != null) {
                            consumer_exists = true;
                        }
                    }
                    // Audio is queued only when a consumer exists; its payload starts after the
                    // 12-byte header.
                    if (consumer_exists) {
                        FrameData buf = new FrameData((byte) 2, data.array(), 12, data.remaining() - 12,
                                (byte) bundle.frameInfo.keyFlag, bundle.frameInfo.timestamp);
                        bundle.audioFrames.put(buf);
                    }
                }
            } else {
                // Any non-zero result, including silent audio turned into 4001, returns the buffer
                // to the pool.
                bundle.freeBuffers.offer(data);
            }
        }
        return result;
    }

    /**
     * Talk-mode pump: sends one pending microphone packet first and receives only when the send
     * returned 0 or 4001.
     */
    private static int pullFrame(StreamState bundle) throws InterruptedException {
        int recv = pullDtcData(bundle);
        if (recv == 0 || recv == 4001) {
            recv = pullVideoFrame(bundle);
        }
        return recv;
    }

    /**
     * Send side of a call or talk session. With pendingDtcRead set it sends a heartbeat, retrying
     * every 10 ms while it returns 4001. Otherwise it sends the oldest pending packet, or calls
     * startRun when none is waiting.
     */
    private static int pullDtcData(StreamState bundle) throws InterruptedException {
        int result;
        DTC dtc = bundle.dtc;
        if (bundle.pendingDtcRead) {
            bundle.pendingDtcRead = false;
            do {
                result = dtc.sendHeartbeat();
                if (result == 4001) {
                    Thread.sleep(10);
                } else if (result != 0) {
                    return result;
                }
            } while (result == 4001);

        } else {
            // The packet is only peeked; it leaves the queue after a 0 result, so a failed send is
            // retried on the next call with a new sequence number.
            ByteBuffer buf = bundle.pendingBuffers.peek();
            if (buf != null) {
                bundle.talkFrameInfo.sequence++;
                if (bundle.talkFrameInfo.type == 2) {
                    result = 0;
                    // Type-2 audio is sent only when audioMode is 1 or greater than 2. In any
                    // other mode the result is 0, so the packet is dropped without sending.
                    if (bundle.audioMode == 1 || bundle.audioMode > 2) {
                        result = dtc.send(buf, bundle.talkFrameInfo);
                    }
                } else {
                    result = dtc.send(buf, bundle.talkFrameInfo);
                }
                if (result == 0) {
                    bundle.pendingBuffers.poll();
                    bundle.freeBuffers.offer(buf);
                }
            } else {
                result = dtc.startRun();
            }
        }
        return result;
    }

    /**
     * Returns the current mode; see the audioMode field for what each value enables.
     */
    public static int getAudioMode(StreamState bundle) {
        return bundle.audioMode;
    }

    /**
     * Stores the mode and updates the track if one exists. Enabling, mode 2 or more, asks for
     * focus again when the consumer registered a listener: on a grant the track is flushed,
     * restarted and code 8 sent. Without a listener a paused track is simply resumed. Disabling
     * pauses a playing track.
     */
    public static void setAudioMode(StreamState bundle, int audioMode) {
        bundle.audioMode = audioMode;
        AudioTrack at = getAudioTrack(bundle);
        if (at != null) {
            if (audioMode >= 2) {
                AudioManager audioManager = (AudioManager) bundle.context.getSystemService(Context.AUDIO_SERVICE);
                AudioManager.OnAudioFocusChangeListener listener = bundle.audioFocusListener;
                if (listener != null) {
                    int result = audioManager.requestAudioFocus(listener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        at.flush();
                        at.play();
                        ResultReceiver receiver = bundle.resultReceiver;
                        if (receiver != null) {
                            receiver.send(8, null);
                        }
                        bundle.audioFocused = true;
                    } else {
                        bundle.audioFocused = false;
                    }
                } else {
                    if (at.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        at.flush();
                        at.play();
                    }
                }
            } else {
                if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    at.pause();
                }
            }
        }
    }

    private static AudioTrack getAudioTrack(StreamState bundle) {
        return (AudioTrack) bundle.audioTrack;
    }

    /**
     * Playback is on for mode 2 and up; see the audioMode field.
     */
    public static boolean isAudioEnabled(StreamState bundle) {
        return bundle.audioMode >= 2;
    }

    public static byte getStreamState(StreamState bundle) {
        return bundle.state;
    }

    /**
     * Gives the decoders a Surface for the stored view. A SurfaceTexture gets a new Surface on
     * each call, which the video consumer releases. A TextureView's Surface is cached in
     * textureSurface, and null is returned for any other kind of view.
     */
    private static Surface getOutputSurface(StreamState bundle) {
        if (bundle.view instanceof VideoRenderView) {
            return ((VideoRenderView) bundle.view).getSurface();
        } else if (bundle.view instanceof SurfaceTexture) {
            return new Surface((SurfaceTexture) bundle.view);
        } else if (bundle.view instanceof SurfaceHolder) {
            return ((SurfaceHolder) bundle.view).getSurface();
        } else if (bundle.view instanceof Surface) {
            return (Surface) bundle.view;
        } else if (bundle.view instanceof TextureView) {
            if (bundle.textureSurface == null)
                bundle.textureSurface = new Surface(((TextureView) bundle.view).getSurfaceTexture());
            return bundle.textureSurface;
        } else if (bundle.view instanceof SurfaceView) {
            return ((SurfaceView) bundle.view).getHolder().getSurface();
        }
        return null;
    }

    /**
     * Reads the first four bytes as a signed little-endian int and widens it to long; the array
     * must hold at least four bytes.
     */
    private static long readLeInt(byte[] buf) {
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        b.put(buf, 0, 4);
        b.flip();
        return b.getInt();
    }

    /**
     * Copies one H.264 unit whose type nibble equals identifier into outBuf with one extra leading
     * zero, making a four-byte start code. Returns 0 and stores the byte count in inlen[0]; -1
     * when no start code matches, -2 when no end marker follows, and -3 when outBuf is too small.
     */
    private static int findNalUnit(byte[] buf, int offset, int length,
                                   byte[] outBuf, int[] inlen, int identifier) {
        int index = -1;
        for (int i = offset; i < length - 4; i++) {
            // The start code is 00 00 01 followed by a byte whose low four bits match. For
            // example, 0x67 & 0x0f is 7 and 0x68 & 0x0f is 8.
            if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x1 == buf[i + 2] &&
                    (identifier == (buf[i + 3] & 0x0f))) {
                index = i;
                break;
            }
        }
        if (-1 == index) {
            return -1;
        }
        int faraway = -1;
        for (int i = index + 4; i < length - 4; i++) {
            // The unit ends at the next three zero bytes, the start of a four-byte start code.
            if (buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x00) {
                faraway = i;
                break;
            }
        }
        if (-1 == faraway) {
            return -2;
        }
        // For example, a start at 4 and an end at 20 give 16 bytes plus the leading zero, 17 in
        // all, which needs inlen[0] of at least 17.
        int outlen = faraway - index;
        if (outlen + 1 > inlen[0]) {
            return -3;
        } else {
            outBuf[0] = 0x00;
            System.arraycopy(buf, index, outBuf, 1, outlen);
            inlen[0] = outlen + 1;
            return 0;
        }

    }

    /**
     * Returns one byte array holding the HEVC VPS, SPS and PPS units with their start codes,
     * running from the VPS start up to the start of the unit after the PPS, or null when any of
     * them or that next unit is missing.
     */
    private static byte[] extractParamSets(byte[] buf, int offset, int length) {
        int index1 = -1;
        int index2 = -1;
        int index3 = -1;
        // One pass: each search starts from the previous one's position, so they must appear in
        // VPS, SPS, PPS order; a set not found stays -1 and null is returned below.
        while (true) {
            if (index1 == -1) {
                for (int i = offset; i < length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x1 == buf[i + 2] &&
                            ((buf[i + 3] >> 1) & 0x3f) == 32) {
                        // The start is moved back one byte when a zero precedes 00 00 01, so a
                        // four-byte start code is kept whole.
                        if (buf[(index1 = (i - 1))] != 0) {
                            index1 = i;
                        }
                        break;
                    }
                }
            }
            if (index2 == -1) {
                for (int i = index1; i < length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x1 == buf[i + 2] &&
                            ((buf[i + 3] >> 1) & 0x3f) == 33) {
                        if (buf[(index2 = (i - 1))] != 0) {
                            index2 = i;
                        }
                        break;
                    }
                }
            }
            if (index3 == -1) {
                for (int i = index2; i < length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x1 == buf[i + 2] &&
                            ((buf[i + 3] >> 1) & 0x3f) == 34) {
                        if (buf[(index3 = (i - 1))] != 0) {
                            index3 = i;
                        }
                        break;
                    }
                }
            }
            break;
        }
        if (index1 != -1 && index2 != -1 && index3 != -1) {
            // Skipping three bytes past the PPS start keeps the next search from matching the
            // PPS's own start code.
            index3 += 3;
            int index4 = -1;
            for (int i = index3; i < length - 4; i++) {
                if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x1 == buf[i + 2]) {
                    if (buf[(index4 = (i - 1))] == 0) {
                        index4 = i - 1;
                    } else {
                        index4 = i;
                    }
                    break;
                }
            }
            // The array runs from the VPS start to the next unit's start code, which is itself
            // excluded.
            if (index4 != -1 && index4 >= index1) {
                byte[] array = new byte[index4 - index1];
                System.arraycopy(buf, index1, array, 0, array.length);
                return array;
            }
        }
        return null;
    }

    /**
     * Creates, configures and starts a decoder bound to the surface, using the state's video size.
     * AVC gets its SPS and PPS as csd-0 and csd-1; HEVC gets all parameter sets in one csd-0 and
     * fails when they cannot be found. Any failure releases the codec and is rethrown as
     * IOException, which sends the consumer to software decoding.
     */
    @TargetApi(16)
    private static MediaCodec createVideoCodec(StreamState bundle, FrameData buf, Surface surface) throws IOException {
        MediaFormat format = null;
        MediaCodec codec = null;
        try {
            int width = bundle.videoWidth;
            int height = bundle.videoHeight;
            boolean push_black = bundle.pushBlankOnStop;
            format = new MediaFormat();
            format.setInteger("max-input-size", 0);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            format.setInteger("push-blank-buffers-on-shutdown", push_black ? 1 : 0);

            if (!bundle.useHevc) {
                // One 128-byte scratch array is reused for both searches, with its capacity reset
                // in ret_len before each one.
                byte[] sps = new byte[128];
                int[] ret_len = new int[1];
                ret_len[0] = sps.length;
                int ret = findNalUnit(buf.data, buf.offset, buf.length, sps, ret_len, 7);
                // A missing SPS or PPS leaves its csd entry unset, and the codec is still created.
                if (ret == 0) {
                    ByteBuffer csd0 = ByteBuffer.allocate(ret_len[0]);
                    csd0.put(sps, 0, ret_len[0]);
                    csd0.clear();
                    format.setByteBuffer("csd-0", csd0);
                }
                ret_len[0] = sps.length;
                ret = findNalUnit(buf.data, buf.offset, buf.length, sps, ret_len, 8);
                if (ret == 0) {
                    ByteBuffer csd1 = ByteBuffer.allocate(ret_len[0]);
                    csd1.put(sps, 0, ret_len[0]);
                    csd1.clear();
                    format.setByteBuffer("csd-1", csd1);
                }
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);

                Logger2.info(String.format("config mediacodec:%s", format.toString()));
                if (TextUtils.isEmpty(bundle.keyCodecName)) {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } else {
                    codec = MediaCodec.createByCodecName(bundle.keyCodecName);
                }
            } else {
                // Only the first 200 bytes of the key frame are searched for the parameter sets.
                byte[] csd0 = extractParamSets(buf.data, buf.offset, Math.min(buf.length, 200));
                if (csd0 == null) {
                    throw new IOException("parse vps sps pps error...switch to swcodec");
                }
                ByteBuffer bb = ByteBuffer.allocate(csd0.length);
                bb.put(csd0);
                bb.clear();
                format.setByteBuffer("csd-0", bb);
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
                if (TextUtils.isEmpty(bundle.keyCodecName)) {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                } else {
                    codec = MediaCodec.createByCodecName(bundle.keyCodecName);
                }
            }
            // Scale-to-fit is set after configure, and start leaves the codec ready for the
            // consumer's first input.
            codec.configure(format, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            codec.start();
            return codec;
        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                try {
                    codec.release();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                codec = null;
            }
            throw new IOException(e.getMessage());
        } finally {
            // On API 18 and later the chosen codec's name and info are logged; after a failure the
            // codec is null and nothing is logged.
            if (Build.VERSION.SDK_INT >= 18) {
                if (codec != null) {
                    Logger2.info(String.format("codec name:%s,info:%s", codec.getName(), codec.getCodecInfo()));
                }
            }
        }
    }


    /**
     * Proxy information.
     */
    public static class ProxyInfo implements Parcelable {
        /**
         * Filled from the "key-proxy" setting and passed field by field to connectByProxy in state
         * 1.
         */
        public String host;
        public String username;
        public int port;
        public String password;
        public String key;

        /**
         * Every string defaults to empty and the port to 0, so a default object has no null
         * fields.
         */
        public ProxyInfo() {
            host = "";
            username = "";
            port = 0;
            password = "";
            key = "";
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other breaks unparceling.
         */
        protected ProxyInfo(Parcel in) {
            host = in.readString();
            username = in.readString();
            port = in.readInt();
            password = in.readString();
            key = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(host);
            dest.writeString(username);
            dest.writeInt(port);
            dest.writeString(password);
            dest.writeString(key);
        }

        /**
         * Used by Parcel when the proxy is read from ConnectionSettings, as applyParams does for
         * "key-proxy".
         */
        public static final Creator<ProxyInfo> CREATOR = new Creator<ProxyInfo>() {
            @Override
            public ProxyInfo createFromParcel(Parcel in) {
                return new ProxyInfo(in);
            }

            @Override
            public ProxyInfo[] newArray(int size) {
                return new ProxyInfo[size];
            }
        };
    }

    /**
     * Scales the sleep time by exp((maxDelay - fakePts) / 1s), rounded to the nearest value.
     */
    private static final long computeSleepTime(long timeToSleep, long fakePts, long maxDelay) {
        long result = 0L;
        try {
            // Worked values with maxDelay 100000: timeToSleep 40000 and fakePts 100000 give exp(0)
            // times 40000, so 40000. fakePts 0 gives about 44207, a longer wait. fakePts 1100000
            // gives exp(-1), about 14715, so playback catches up.
            result = (long) (timeToSleep * Math.exp((maxDelay - fakePts) / 1000000.0) + 0.5);
            return result;
        } finally {
            Logger2.debug(String.format("fixSleepTime:%d,%d,%d->%d", timeToSleep, fakePts, maxDelay, result));
        }
    }

}

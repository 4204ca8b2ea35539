/*
 * Drives StreamManager against StandInCamera on a local port, with Robolectric shadows for audio,
 * codecs and the clock. Each test builds ConnectionSettings with a fixed token, address and port,
 * creates a realtime or call stream, and runs advanceState on its own thread. That thread puts its
 * final return value or exception into ended, while the stream's results arrive through the
 * ResultReceiver into results. Tests wait on results by code, or on ended for failures, and
 * tearDown stops the loop thread before the stream and the camera.
 */
package com.melraro.va;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.TextureView;

import com.melraro.channel.StubChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.model.TimeSlot;
import standin.camera.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stream engine against the stand-in camera, driven as PlayFragment and
 * BabyOnlineLiveVideoActivity drive it: fixed token, address and port from the backend, then
 * advanceState until it fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamManagerTest {
    private static final String LIVE_TOKEN = "live-token";
    private static final String TALK_TOKEN = "talk-token";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * With a null handler, onReceiveResult runs on the thread that sends the result. That is why
     * results is a copy-on-write list, which awaitResult can scan while the loop thread appends to
     * it.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(new Object[]{resultCode, resultData});
        }
    };
    private StandInCamera camera;
    private StreamManager.StreamState state;
    private Thread loop;
    /** What ended the advanceState loop: its last result, or the exception it threw. */
    private final BlockingQueue<Object> ended = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        // The 320 by 240 size given here is what result 9's width and height and the recorded
        // header are checked against.
        camera = new StandInCamera(0, LIVE_TOKEN::equals, TALK_TOKEN::equals, 320, 240);
        // the device's hardware AVC decoder
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc-decoder").build());
    }

    @After
    public void tearDown() throws InterruptedException {
        // The loop thread is interrupted and joined before stopStream, so the stream is not
        // stopped while advanceState is still running on it; the join waits at most 5 s.
        if (loop != null) {
            loop.interrupt();
            loop.join(5000);
        }
        if (state != null) {
            StreamManager.stopStream(state);
        }
        camera.close();
        // The microphone source set by talkStreamSendsEncodedAudio is global to the shadow, so it
        // is cleared for the tests that follow.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds the settings the engine reads: where to send results, plus the token, host and port
     * to use directly. For example, settings(LIVE_TOKEN, camera.getPort()) points at the running
     * camera with a token its check accepts.
     */
    private ConnectionSettings settings(String token, int port) {
        ConnectionSettings cs = new ConnectionSettings();
        cs.putParcelable("result-receiver", receiver);
        cs.putString("fixed-token", token);
        cs.putString("fixed-address", camera.getHost());
        cs.putInt("fixed-port", port);
        return cs;
    }

    private TextureView textureView() {
        TextureView view = new TextureView(context);
        view.setSurfaceTexture(new SurfaceTexture(false));
        return view;
    }

    /** Advances the stream on its own thread, as the app's loops do, until a step fails. */
    private void play(StreamManager.StreamState stream) {
        // state is stored before the thread starts, so tearDown can stop the stream even if the
        // test fails early.
        state = stream;
        loop = new Thread(() -> {
            try {
                int ret;
                // A return of 0 or 4001 keeps the loop going, pausing 10 ms after 4001 and not at
                // all after 0. Any other value, or a thrown exception, becomes the single item put
                // into ended.
                while ((ret = StreamManager.advanceState(stream)) == 0 || ret == 4001) {
                    Thread.sleep(ret == 4001 ? 10 : 0);
                }
                ended.add(ret);
            } catch (Exception e) {
                ended.add(e);
            }
        });
        loop.start();
    }

    private void playLive(ConnectionSettings cs) {
        play(StreamManager.createRealtimeStream(context, textureView(), "camera-1", "IV", 0, new StubChannel(), cs));
    }

    /** The data of the first result with this code, waiting up to 10 s. */
    private Bundle awaitResult(int code) throws InterruptedException {
        // Polls every 10 ms for up to 10 s. A result with null data is returned as an empty Bundle
        // so callers can read from it without a null check, and a timeout fails with the number of
        // results seen.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] r : results) {
                if ((int) r[0] == code) {
                    return r[1] == null ? new Bundle() : (Bundle) r[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result " + code + " in " + results.size());
    }

    @Test
    public void liveStreamReachesFirstFrameWithSound() throws Exception {
        playLive(settings(LIVE_TOKEN, camera.getPort()));

        Bundle first = awaitResult(9);
        assertEquals(320, first.getInt("width"));
        assertEquals(240, first.getInt("height"));
        assertTrue(awaitResult(0).getBoolean("extra-is-associated-audio"));
        assertEquals(4, StreamManager.getStreamState(state));
    }

    @Test
    public void audioStreamPlaysTheCamerasSound() throws Exception {
        // the caller's track keeps what it is given (Robolectric's AudioTrack drops short writes)
        final List<short[]> played = new CopyOnWriteArrayList<>();
        // 4 and 2 are AudioFormat.CHANNEL_OUT_MONO and ENCODING_PCM_16BIT, so the track takes 8000
        // Hz mono 16-bit samples; write is overridden to keep a copy of each slice.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 4, 2, 4096, AudioTrack.MODE_STREAM) {
            @Override
            public int write(short[] data, int offset, int size) {
                played.add(Arrays.copyOfRange(data, offset, offset + size));
                return size;
            }
        };
        play(StreamManager.createRealtimeStream(context, track, "camera-1", "IA", 0, new StubChannel(),
                settings(LIVE_TOKEN, camera.getPort())));

        // Size 0 holds whether result 0 came with empty or null data, since awaitResult turns null
        // into an empty Bundle.
        assertEquals(0, awaitResult(0).size());
        long end = System.currentTimeMillis() + 5000;
        while (played.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the camera's tone, through G.711 and back
        int peak = 0;
        for (short[] pcm : played) {
            for (short s : pcm) {
                peak = Math.max(peak, Math.abs(s));
            }
        }
        // The peak must land within one sixteenth of TONE_AMPLITUDE, which leaves room for the
        // loss in the coding.
        assertEquals(StandInCamera.TONE_AMPLITUDE, peak, StandInCamera.TONE_AMPLITUDE / 16);
    }

    @Test
    public void softwareDecodingReachesFirstFrame() throws Exception {
        ConnectionSettings cs = settings(LIVE_TOKEN, camera.getPort());
        cs.putBoolean("forbid-hw-on-video", true);
        playLive(cs);

        Bundle first = awaitResult(9);
        assertEquals(320, first.getInt("width"));
        assertEquals(240, first.getInt("height"));
    }

    @Test
    public void snapshotWritesJpeg() throws Exception {
        playLive(settings(LIVE_TOKEN, camera.getPort()));
        awaitResult(9);
        File picture = new File(context.getFilesDir(), "snap.jpg");

        // The snapshot is reported through result 5, whose data names the written path. The file
        // must start with the JPEG start-of-image bytes 0xFF 0xD8.
        StreamManager.takeSnapshot(state, picture.getPath());

        assertEquals(picture.getPath(), awaitResult(5).getString("extra-picture-path"));
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
    }

    @Test
    public void recordingWritesBothTracks() throws Exception {
        // media timestamps past 2^31 ms must come through unsigned
        camera.setTimestampBase(0xF0000000L);
        playLive(settings(LIVE_TOKEN, camera.getPort()));
        awaitResult(9);
        File file = new File(context.getFilesDir(), "record.mp4");

        assertEquals(0, StreamManager.startRecording(state, file.getPath()));
        Thread.sleep(2500);
        StreamManager.stopRecording(state);

        // the muxer stand-in's records: "TSMX" header, then track, pts, size, bytes
        int video = 0;
        int audio = 0;
        long firstVideoPts = -1;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Header layout, little-endian: bytes 0 to 3 hold "TSMX", a short width sits at 6, a
            // short height at 8 and an int sample rate at 10. At 15 an int gives the count of
            // further header bytes, which are skipped before the records.
            byte[] head = new byte[19];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("TSMX", new String(head, 0, 4, "US-ASCII"));
            assertEquals(320, h.getShort(6));
            assertEquals(240, h.getShort(8));
            assertEquals(8000, h.getInt(10));
            in.skipBytes(h.getInt(15));
            // Each record head is 13 bytes: the track at 0 (0 for video, any other value counted
            // as audio), the pts as a long at 1 and the payload size as an int at 9. For example,
            // size 100 skips 100 payload bytes to reach the next head.
            byte[] record = new byte[13];
            while (in.read(record) == 13) {
                ByteBuffer r = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
                if (record[0] == 0) {
                    video++;
                    if (firstVideoPts < 0) {
                        firstVideoPts = r.getLong(1);
                    }
                } else {
                    audio++;
                }
                in.skipBytes(r.getInt(9));
            }
        }
        assertTrue("video frames: " + video, video > 10);
        assertTrue("audio frames: " + audio, audio > 10);
        // 0xF0000000L is 4026531840; read as a signed 32-bit value it would be -268435456, which
        // is below this bound.
        assertTrue("pts " + firstVideoPts, firstVideoPts >= 0xF0000000L);
    }

    @Test
    public void recordingIntoMissingFolderIsRefused() throws Exception {
        playLive(settings(LIVE_TOKEN, camera.getPort()));
        awaitResult(9);

        assertEquals(-1, StreamManager.startRecording(state, new File(context.getFilesDir(), "none/record.mp4").getPath()));
    }

    @Test
    public void talkStreamSendsEncodedAudio() throws Exception {
        // the microphone hears a 1 kHz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // n runs across calls, so the sine continues without a jump; at 8000 Hz a 1 kHz
                // tone repeats every 8 samples.
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (5000 * Math.sin(2 * Math.PI * 1000 * n / 8000));
                }
                try {
                    // size / 8 ms is the time that size samples take at 8000 per second, so 160
                    // samples sleep 20 ms; this keeps the source in real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        StreamManager.StreamState talk = StreamManager.createCallStream(context, "camera-1", "OA", 0,
                new StubChannel(), settings(TALK_TOKEN, camera.getPort()));
        StreamManager.setAudioMode(talk, 1);
        play(talk);

        awaitResult(0);
        long end = System.currentTimeMillis() + 5000;
        while (camera.talkAudio().length < 2000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        short[] heard = camera.talkAudio();
        int peak = 0;
        for (short s : heard) {
            peak = Math.max(peak, Math.abs(s));
        }
        assertTrue("samples: " + heard.length, heard.length >= 2000);
        // 5000 / 16 in int arithmetic is 312, so the peak must fall between 4688 and 5312.
        assertEquals(5000, peak, 5000 / 16);
    }

    @Test
    public void droppedConnectionEndsTheStream() throws Exception {
        playLive(settings(LIVE_TOKEN, camera.getPort()));
        awaitResult(9);

        // After dropConnections the loop must finish within 5 s with a negative code, not an
        // exception.
        camera.dropConnections();

        Object end = ended.poll(5, TimeUnit.SECONDS);
        assertNotNull(end);
        assertTrue("ended with " + end, end instanceof Integer && (int) end < 0);
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        playLive(settings("stolen-token", camera.getPort()));

        Object end = ended.poll(5, TimeUnit.SECONDS);
        assertTrue("ended with " + end, end instanceof Integer && (int) end < 0);
        // A refused token leaves the state at 2 and sends no result at all.
        assertEquals(2, StreamManager.getStreamState(state));
        assertTrue(results.isEmpty());
    }

    @Test
    public void unreachableCameraFailsToConnect() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a free port that nothing listens
        // on, so the connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        playLive(settings(LIVE_TOKEN, closedPort));

        Object end = ended.poll(5, TimeUnit.SECONDS);
        assertTrue("ended with " + end, end instanceof Integer && (int) end < 0);
    }

    @Test
    public void silentCameraTimesOut() throws Exception {
        // This socket is bound but nothing accepts from it or writes to it, so no answer ever
        // reaches the engine.
        try (ServerSocket silent = new ServerSocket(0)) {
            ConnectionSettings cs = settings(LIVE_TOKEN, silent.getLocalPort());
            cs.putLong("dtc-connect-timeout", 300L);
            playLive(cs);
            // The clock is advanced only once state 2 is reached, so the 300 ms
            // dtc-connect-timeout is already counting; one second passes it.
            while (StreamManager.getStreamState(state) != 2) {
                Thread.sleep(10);
            }
            // the engine times the wait on the device clock
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

            // The timeout surfaces as a TimeoutException thrown from advanceState, which play puts
            // into ended.
            assertTrue(ended.poll(5, TimeUnit.SECONDS) instanceof TimeoutException);
        }
    }

    @Test
    public void deniedAudioFocusIsReported() throws Exception {
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // The next audio focus request is denied, and the stream must still send result 2 and then
        // result 9.
        playLive(settings(LIVE_TOKEN, camera.getPort()));

        awaitResult(2);
        awaitResult(9);
    }

    @Test
    public void timeSlotKeepsAllDayThroughParcel() {
        TimeSlot slot = new TimeSlot();
        slot.allDay = true;
        slot.startTime = 1000;
        android.os.Parcel p = android.os.Parcel.obtain();
        slot.writeToParcel(p, 0);
        // Rewinding to 0 lets createFromParcel read what writeToParcel just wrote; without it,
        // reading would start at the end of the data.
        p.setDataPosition(0);
        TimeSlot back = TimeSlot.CREATOR.createFromParcel(p);
        assertTrue(back.allDay);
        assertEquals(1000, back.startTime);
    }
}

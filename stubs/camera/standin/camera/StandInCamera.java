package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for a network camera (a device: not rebuilt). It listens on this machine, takes
 * connections in the framing of the DTC stand-in (stubs/native/TSChannel.c) and checks their
 * token: on the live token it streams H.264 video (a key frame every second, the picture size in
 * the sequence parameter set) and G.711 A-law audio (a 440 Hz tone), 25 frames a second; audio
 * sent to it, on either token, is decoded and kept as the talk audio it "plays". The backend
 * stand-in tells the app its address, port and tokens; the camera is given the checks of the two
 * kinds of token.
 */
public class StandInCamera implements Closeable {
    public static final int FRAME_MS = 40;
    public static final int SAMPLE_RATE = 8000;
    public static final int TONE_HZ = 440;
    public static final int TONE_AMPLITUDE = 8000;
    private static final int KEY_INTERVAL = 25;
    private static final int SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_MS / 1000;

    private final Predicate<String> liveTokens;
    private final Predicate<String> talkTokens;
    private final int width;
    private final int height;
    /** The media timestamp (ms, 32 bits, wrapping) of the first frame of each connection. */
    private volatile long timestampBase = System.currentTimeMillis() & 0xFFFFFFFFL;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream talk = new ByteArrayOutputStream();

    /**
     * Listens on port (0: a free one) of the loopback address; width and height are multiples of 16.
     */
    public StandInCamera(int port, Predicate<String> liveTokens, Predicate<String> talkTokens, int width, int height)
            throws IOException {
        if (width % 16 != 0 || height % 16 != 0) {
            throw new IllegalArgumentException("width and height must be multiples of 16");
        }
        this.liveTokens = liveTokens;
        this.talkTokens = talkTokens;
        this.width = width;
        this.height = height;
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "camera-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setTimestampBase(long timestampBase) {
        this.timestampBase = timestampBase & 0xFFFFFFFFL;
    }

    /** The talk audio received so far, as 16-bit samples at 8000 Hz. */
    public synchronized short[] talkAudio() {
        byte[] bytes = talk.toByteArray();
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** Breaks every open connection, as a camera losing its network would. */
    public void dropConnections() {
        for (Socket s : clients) {
            closeQuietly(s);
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        dropConnections();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "camera-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] magic = new byte[4];
            in.readFully(magic);
            byte[] token = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(token);
            String t = new String(token, StandardCharsets.UTF_8);
            boolean live = liveTokens.test(t);
            OutputStream out = s.getOutputStream();
            if (!"DTC1".equals(new String(magic, StandardCharsets.US_ASCII)) || !live && !talkTokens.test(t)) {
                out.write(1);
                return;
            }
            out.write(0);
            if (live) {
                Thread stream = new Thread(() -> stream(s, out), "camera-stream");
                stream.setDaemon(true);
                stream.start();
            }
            receive(in);
        } catch (IOException e) {
            // connection closed
        } finally {
            closeQuietly(s);
            clients.remove(s);
        }
    }

    private void stream(Socket s, OutputStream out) {
        long start = System.nanoTime();
        long base = timestampBase;
        try {
            for (int frame = 0; !s.isClosed(); frame++) {
                long timestamp = (base + (long) frame * FRAME_MS) & 0xFFFFFFFFL;
                int utc = (int) (System.currentTimeMillis() / 1000);
                boolean key = frame % KEY_INTERVAL == 0;
                synchronized (out) {
                    send(out, 1, key, 2 * frame, videoFrame(frame, key, utc, timestamp));
                    send(out, 2, false, 2 * frame + 1, audioFrame(frame, utc, timestamp));
                }
                long wait = start / 1000000 + (frame + 1L) * FRAME_MS - System.nanoTime() / 1000000;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            closeQuietly(s);
        }
    }

    private static void send(OutputStream out, int type, boolean key, int sequence, byte[] payload) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(payload.length).put((byte) type).put((byte) 0).put((byte) (key ? 1 : 0)).put((byte) 0).putInt(sequence);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }

    /** Reads the packets sent to the camera, keeping the audio ones. */
    private void receive(DataInputStream in) throws IOException {
        byte[] header = new byte[12];
        while (true) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            byte[] payload = new byte[h.getInt(0)];
            in.readFully(payload);
            // audio: 12-byte frame header, 16-byte audio header (byte 0 the codec), samples
            if (header[4] == 2 && payload.length >= 28) {
                play(payload[12], payload, 28);
            }
        }
    }

    private synchronized void play(int codec, byte[] data, int from) {
        for (int i = from; i < data.length; i += codec == 2 ? 2 : 1) {
            int sample = codec == 2 ? (data[i] & 0xff) | data[i + 1] << 8
                    : codec == 3 ? alawDecode(data[i]) : ulawDecode(data[i]);
            talk.write(sample);
            talk.write(sample >> 8);
        }
    }

    private byte[] videoFrame(int frame, boolean key, int utc, long timestamp) {
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        if (key) {
            nal.write(new byte[]{0, 0, 0, 1}, 0, 4);
            byte[] sps = sps();
            nal.write(sps, 0, sps.length);
            nal.write(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}, 0, 8);
        }
        nal.write(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)}, 0, 5);
        // picture data: a key frame is larger than the app's first receive buffer (10000 bytes)
        for (int i = key ? 12000 : 1500; i > 0; i--) {
            nal.write(0x80 | (frame + i) & 0x7f);
        }
        ByteBuffer b = ByteBuffer.allocate(40 + nal.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(utc).putInt((int) timestamp).putInt(0).putShort((short) width).putShort((short) height);
        b.position(40);
        b.put(nal.toByteArray());
        return b.array();
    }

    private byte[] audioFrame(int frame, int utc, long timestamp) {
        ByteBuffer b = ByteBuffer.allocate(28 + SAMPLES_PER_FRAME).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(utc).putInt((int) timestamp).putInt(0);
        // codec 3 (A-law), mono, 16 bits, 8000 Hz / 100, energy at byte 12
        b.put((byte) 3).put((byte) 0).put((byte) 1).put((byte) 16).putShort((short) (SAMPLE_RATE / 100));
        b.position(24).put((byte) 1);
        b.position(28);
        for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
            long n = (long) frame * SAMPLES_PER_FRAME + i;
            b.put(alawEncode((short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * n / SAMPLE_RATE))));
        }
        return b.array();
    }

    /** Baseline H.264 sequence parameter set for the picture size, NAL header included. */
    private byte[] sps() {
        Bits b = new Bits();
        b.u(66, 8).u(0xc0, 8).u(30, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1)
                .ue(width / 16 - 1).ue(height / 16 - 1).u(1, 1).u(1, 1).u(0, 1).u(0, 1).u(1, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x67);
        int zeros = 0;
        for (byte v : b.bytes()) {
            if (zeros == 2 && (v & 0xff) <= 3) {
                out.write(3); // emulation prevention
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i) & 1;
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int n = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(0, n - 1).u(value + 1, n);
        }

        byte[] bytes() {
            if (count > 0) {
                u(0, 8 - count);
            }
            return out.toByteArray();
        }
    }

    static byte alawEncode(short pcm) {
        int sign = pcm >= 0 ? 0x80 : 0;
        int mag = (pcm >= 0 ? pcm : -pcm - 1) >> 4;
        int seg = 0;
        while (seg < 7 && mag >= 16 << seg) {
            seg++;
        }
        return (byte) ((sign | seg << 4 | (seg == 0 ? mag : mag >> (seg - 1) & 15)) ^ 0x55);
    }

    static int alawDecode(byte a) {
        int v = (a ^ 0x55) & 0xff;
        int seg = v >> 4 & 7;
        int mag = ((v & 15) << 4) + 8;
        if (seg > 0) {
            mag = (mag + 256) << (seg - 1);
        }
        return (v & 0x80) != 0 ? mag : -mag;
    }

    static int ulawDecode(byte u) {
        int v = ~u & 0xff;
        int mag = ((((v & 15) << 3) + 0x84) << (v >> 4 & 7)) - 0x84;
        return (v & 0x80) != 0 ? -mag : mag;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

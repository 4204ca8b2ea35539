// Stand-in for the app's own backend, which can't be had: the "node" HTTP API with its cookie session,
// its socket.io namespaces, and the other hosts the app names (platform lookup, SOAP update check,
// log upload), all served on one port. See README.md, "Stand-ins in stubs/".
package standin.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.Http.Halt;
import standin.backend.Http.Reply;
import standin.backend.Http.Req;

/**
 * Start with {@link #start(int, File)} (tests) or {@link #main(String[])} (README command). The app reaches it
 * through the default preference "key-nodejs-url" (written by the platform lookup this server answers) and,
 * for the hosts it names, through {@link StandInHosts}.
 */
public final class BackendServer {

    /** Settings a run may change: where the stand-in camera listens is told to the app in token replies. */
    public static final class Settings {
        public int port = 8080;
        public File data = new File("target/server-data");
        public File seed = new File("stubs/server/seed.json");
        /** The base URL the app is given as its node URL; defaults to http://127.0.0.1:port. */
        public String address;
        public String cameraHost = "127.0.0.1";
        public int cameraPort = 9700;
        public int platformId = 1;
        public String servicePhone = "4000000000";
    }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    public final Settings settings;
    public final Store store;
    final Model model;
    final Accounts accounts;
    final NodeRoutes node;
    final Events events;
    private final List<Route> routes = new ArrayList<>();
    private final SocketIOServer io;

    private BackendServer(Settings settings) throws IOException {
        this.settings = settings;
        if (settings.port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                settings.port = s.getLocalPort();
            }
        }
        if (settings.address == null) settings.address = "http://127.0.0.1:" + settings.port;
        store = new Store(settings.data, settings.seed, settings.address);
        model = new Model(this);
        accounts = new Accounts(this);
        node = new NodeRoutes(this);
        new OtherHosts(this);

        Configuration config = new Configuration();
        config.setPort(settings.port);
        config.setMaxHttpContentLength(200 * 1024 * 1024);
        config.setMaxFramePayloadLength(4 * 1024 * 1024);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // before socket.io's own handlers, whose encoder would swallow plain HTTP responses
                pipeline.addAfter(HTTP_ENCODER, "stand-in-http", new HttpHandler());
            }
        });
        events = new Events(this, io);
        io.start();
    }

    /** Starts the stand-in on the port (0: a free one) with its data folder, loading the README's seed file if the folder is new. */
    public static BackendServer start(int port, File data) throws IOException {
        Settings s = new Settings();
        s.port = port;
        s.data = data;
        return start(s);
    }

    public static BackendServer start(Settings settings) throws IOException {
        return new BackendServer(settings);
    }

    /** The node URL, as the platform lookup gives it to the app. */
    public String url() {
        return settings.address;
    }

    public void stop() {
        io.stop();
        synchronized (store) {
            store.save();
        }
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    Reply dispatch(Req r) {
        synchronized (store) {
            Reply reply;
            try {
                reply = null;
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(r.path);
                    if (route.method.equals(r.method) && m.matches()) {
                        r.match = m;
                        accounts.identify(r);
                        reply = route.handler.handle(r);
                        break;
                    }
                }
                if (reply == null) reply = Reply.status(404, "no such route: " + r.method + " " + r.path);
                else store.save();
            } catch (Halt h) {
                reply = h.reply;
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.status(500, String.valueOf(e));
            }
            if (r.setCookie != null) reply.header("Set-Cookie", r.setCookie);
            return reply;
        }
    }

    @ChannelHandler.Sharable
    private final class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().contains("/socket.io/")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            try {
                Map<String, String> headers = new LinkedHashMap<>();
                req.headers().forEach(h -> headers.put(h.getKey().toLowerCase(), h.getValue()));
                String remote = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
                Reply reply = dispatch(new Req(req.method().name(), req.uri(), headers, ByteBufUtil.getBytes(req.content()), remote));
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type);
                res.headers().set(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
                // the app keeps a 100 MB OkHttp cache: nothing here may be served from it
                res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
                reply.headers.forEach((k, v) -> res.headers().add(k, v));
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                if (keepAlive) res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ChannelFuture f = ctx.writeAndFlush(res);
                if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
            } finally {
                req.release();
            }
        }
    }

    /** --port N --data DIR [--seed FILE] [--address URL] [--camera-host H] [--camera-port N] */
    public static void main(String[] args) throws IOException {
        Settings s = new Settings();
        for (int k = 0; k + 1 < args.length; k += 2) {
            String v = args[k + 1];
            switch (args[k]) {
                case "--port": s.port = Integer.parseInt(v); break;
                case "--data": s.data = new File(v); break;
                case "--seed": s.seed = new File(v); break;
                case "--address": s.address = v; break;
                case "--camera-host": s.cameraHost = v; break;
                case "--camera-port": s.cameraPort = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[k]);
            }
        }
        BackendServer server = start(s);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in backend at " + server.url() + ", data in " + s.data.getAbsolutePath());
    }
}

/*
 * Builds XML command documents for a remote service, sends them over a Channel and reads each
 * reply back into caller objects. Every request starts with buildComReq (root M, child C) and gets
 * a Res element, and most get a Param element; push-mode calls also add an OSets block under M
 * that names the target resource. sendRequest serialises the whole owning document and hands it to
 * the channel. parseResponse then checks the error codes and OptID and swaps the reply's Param
 * element into the caller's one-slot array. The start methods copy IP, Port, Token and sometimes
 * UDPPort from that element into a ConnInfo, and applyOverrideIp may then replace the IP while the
 * channel is connecting.
 */
package app.model;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.channel.Channel;

import app.core.log.LogUtil;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ChannelCommands {
    /**
     * Parcelable record describing one media item; it is written and read field by field, so the
     * sequence in writeToParcel and in the Parcel constructor must stay identical or every later
     * field is read from the wrong bytes.
     */
    public static class MediaInfo implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes width, height, rotation, quality and timestamp in that order, which differs from
         * the field declaration order; only this method and the Parcel constructor need to agree
         * on the sequence.
         */
        @Override
        public void writeToParcel(Parcel dst, int flags) {
            dst.writeString(title);
            dst.writeParcelable(ref, flags);
            dst.writeString(description);
            dst.writeDouble(posX);
            dst.writeDouble(posY);
            dst.writeFloat(scaleX);
            dst.writeFloat(scaleY);
            dst.writeInt(width);
            dst.writeInt(height);
            dst.writeInt(rotation);
            dst.writeInt(quality);
            dst.writeLong(timestamp);
        }

        /**
         * Prefers the Station's own text, falls back to description, and returns the default
         * Object text only when both are null.
         */
        @Override
        public String toString() {
            if (ref != null) {
                return ref.toString();
            }
            if (description != null) {
                return description;
            }

            return super.toString();
        }

        /**
         * Parcelable factory; createFromParcel delegates to the Parcel constructor so the reading
         * logic lives in one place.
         */
        public static final Creator<MediaInfo> CREATOR =
                new Creator<MediaInfo>() {

                    @Override
                    public MediaInfo createFromParcel(Parcel src) {
                        return new MediaInfo(src);
                    }

                    @Override
                    public MediaInfo[] newArray(int size) {
                        return new MediaInfo[size];
                    }
                };

        public String title;
        /**
         * Nested Parcelable read back with the Station class loader; it may be null, which
         * toString handles.
         */
        public Station ref;
        public String description;
        public double posX;
        public double posY;
        public float scaleX;
        public float scaleY;
        public int width;
        public int height;
        public long timestamp;
        public int quality;
        public int rotation;

        /**
         * Delegates with a null Parcel, so every field keeps its Java default (null, 0 or 0.0).
         */
        public MediaInfo() {
            this(null);
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them; a null source skips all
         * reads.
         */
        public MediaInfo(Parcel src) {
            if (src != null) {
                title = src.readString();
                ref = src.readParcelable(Station.class.getClassLoader());
                description = src.readString();
                posX = src.readDouble();
                posY = src.readDouble();
                scaleX = src.readFloat();
                scaleY = src.readFloat();
                width = src.readInt();
                height = src.readInt();
                rotation = src.readInt();
                quality = src.readInt();
                timestamp = src.readLong();
            }
        }
    }

    /**
     * Reinterprets a signed byte as its unsigned value: (byte) 201 is stored as -55, the branch
     * adds 256, and the result is 201.
     */
    static short toUnsignedShort(byte value) {
        int v = value;
        if (v < 0) {
            v += 256;
        }
        return (short) v;
    }

    public static void init() {
    }

    public static synchronized void release() {
    }

    /**
     * When the channel reports it is connecting and has a non-empty host, that host replaces the
     * IP taken from the reply; otherwise dst.ip stays as parsed. Callers run it after filling ip
     * from the reply so that the override wins.
     */
    private static void applyOverrideIp(Channel channel, ConnInfo dst) {
        if (channel.isConnecting()) {
            final String ip = channel.getHost();
            if (!TextUtils.isEmpty(ip)) {
                dst.ip = ip;
            }
        }
    }

    /**
     * Identifies a target resource by OID, type string and index. The outer class reads the
     * private type field directly, and startCall and startTalk temporarily rewrite it, which Java
     * allows for nested classes.
     */
    public static class ResourceRef implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes oid, type and index; the private Parcel constructor reads them back in the same
         * order.
         */
        @Override
        public void writeToParcel(Parcel dst, int flags) {
            dst.writeString(oid);
            dst.writeString(type);
            dst.writeInt(index);
        }

        public static final Creator<ResourceRef> CREATOR =
                new Creator<ResourceRef>() {

                    @Override
                    public ResourceRef createFromParcel(Parcel src) {
                        return new ResourceRef(src);
                    }

                    @Override
                    public ResourceRef[] newArray(int size) {
                        return new ResourceRef[size];
                    }
                };

        /**
         * Used only by CREATOR; unlike MediaInfo, it reads from the Parcel without a null check.
         */
        private ResourceRef(Parcel src) {
            oid = src.readString();
            type = src.readString();
            index = src.readInt();
        }

        public ResourceRef(String oid, String type, int index) {
            this.oid = oid;
            this.type = type;
            this.index = index;
        }

        public String getOid() {
            return oid;
        }

        public int getIndex() {
            return index;
        }

        private String oid;
        private String type;
        private int index;
    }

    /**
     * Mutable in/out holder: callers may set password, and for active VOD also ip, port and token,
     * before a call. The start methods overwrite ip, port, token and sometimes udpPort from a
     * successful reply.
     */
    public static class ConnInfo {
        public String ip;
        public int port;
        public int udpPort;
        public String token;
        public String password;
    }

    /**
     * Shorthand for buildStreamRequest with stream 0.
     */
    public static Element buildRequest(Channel channel, String optid, ResourceRef resRef) throws IOException, ParserConfigurationException {
        return buildStreamRequest(channel, optid, resRef, 0);
    }

    /**
     * Returns the empty Param leaf rather than the root, so callers can add attributes to it
     * directly and reach the document through getOwnerDocument; the resulting shape is
     * M/C/Res/Param.
     */
    public static Element buildStreamRequest(Channel channel, String optid, ResourceRef resRef, int stream) throws IOException, ParserConfigurationException {
        // Build <M><C>
        Element m = buildComReq("C", channel.getState(), channel.getDevice());

        // Build <M><C><Res>
        Element res = XmlUtil.appendElement(m, "Res", "Type", resRef.type, "Idx", resRef.index, "OptID", optid, "Stream", stream);

        // Build <M><C><Res><Param>, null in request, leaf node
        return XmlUtil.appendElement(res, "Param");
    }


    /**
     * Like buildRequest but without Stream and without a Param child, so it returns the Res
     * element itself.
     */
    public static Element buildPullRequest(Channel channel, String optid, ResourceRef resRef) throws IOException, ParserConfigurationException {
        Element m = buildComReq("G", channel.getState(), channel.getDevice());
        return XmlUtil.appendElement(m, "Res", "Type", resRef.type, "Idx", resRef.index, "OptID", optid);
    }


    /**
     * Passes a null parent to create the root M element and returns its C child, not the root.
     * Prio is written only for a positive state; a zero or negative state leaves it out.
     */
    public static Element buildComReq(String type, int state, String device) throws ParserConfigurationException {
        // Build <M>
        Element root = XmlUtil.appendElement(null, "M", "Type", "ComReq");

        // Build <M><C>
        Element c = XmlUtil.appendElement(root, "C", "Type", type, "EPID", device);
        if (state > 0) {
            XmlUtil.setAttributes(c, "Prio", state);
        }
        return c;
    }

    /**
     * Returns 0 on success or a non-zero code. It gives -1 for a non-M root or a non-numeric error
     * attribute, the SPError or Error value when either is non-zero, and -2 for an OptID mismatch.
     * An absent attribute reads as "" from getAttribute, which parseInt rejects, so a missing
     * SPError or Error also yields -1.
     */
    public static int parseResponse(String resp, String[] optidRef, Element[] paramNodeRef) throws IOException, ParserConfigurationException, SAXException {
        int error = 0;

        try {
            Element noamlResp = XmlUtil.parseXml(resp);
            if (!"M".equals(noamlResp.getTagName())) {
                LogUtil.debug(resp);
                return -1;
            }

            // M/S
            Element res = XmlUtil.getFirstChildElement(noamlResp);
            // The first child of M carries SPError, checked first, so a non-zero value returns
            // before the inner element is read.
            error = Integer.parseInt(res.getAttribute("SPError"));
            if (error != 0) {
                return error;
            }

            // M/S/S
            res = XmlUtil.getFirstChildElement(res);
            // The inner element holds the operation's own Error; it is checked only after SPError
            // is 0.
            error = Integer.parseInt(res.getAttribute("Error"));
            if (error != 0) {
                return error;
            }

            // OptID, MUST BE EQUAL!!
            if (optidRef != null) {
                // A null slot accepts any OptID and records the reply's value into it; a preset
                // value must match exactly, so "F_OA_Decoder" expected against a reply of
                // "C_PTZ_SetPresetPos" returns -2.
                if (optidRef[0] == null) {
                    optidRef[0] = res.getAttribute("OptID");
                } else if (!optidRef[0].equals(res.getAttribute("OptID"))) {
                    LogUtil.debug(resp);
                    return -2;
                }
            }

            // The reply's Param element replaces the request element in the caller's array, so
            // after success callers read reply attributes through the same slot.
            paramNodeRef[0] = XmlUtil.getFirstChildElement(res);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Logs the raw reply whenever a non-zero SPError or Error was parsed, including the
            // early returns above. The non-M and OptID-mismatch paths log before returning, and a
            // parse failure only prints its stack trace.
            if (error != 0) {
                LogUtil.debug(resp);
            }
        }

        return 0;
    }


    /**
     * The one-element resp array carries the serialised request into channel.sendRequest, and its
     * slot is then parsed as the reply. A non-zero channel code is logged and returned without
     * parsing, leaving paramNodeRef[0] as the request element.
     */
    public static int sendRequest(Element[] paramNodeRef, byte channel_type, String channel_param, String[] optid_ref, Channel channel) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        String resp[] = {XmlUtil.nodeToString(paramNodeRef[0].getOwnerDocument())};
        int ret = channel.sendRequest(channel_type, channel_param, resp);
        if (ret != 0) {
            LogUtil.error(ChannelCommands.class.getSimpleName(),"RESPONSE ERROR:" + ret);
            return ret;
        }
        return ChannelCommands.parseResponse(resp[0], optid_ref, paramNodeRef);
    }


    /**
     * Serialises the whole document owning the given element, logs it and returns the channel's
     * code without reading or parsing any reply.
     */
    public static int sendWithoutResponse(Element paramNodeRef, byte channel_type, String channel_param, Channel channel) throws IOException {
        String resultStr = XmlUtil.nodeToString(paramNodeRef.getOwnerDocument());
        Log.i(ChannelCommands.class.getSimpleName(),"REQUEST_NO_RESP:"+resultStr);
        return channel.sendNoResponse(channel_type, channel_param, resultStr);
    }

    /**
     * On success fills result with IP, Port, UDPPort, Token1 and Token2 from the reply; nothing is
     * written on failure. Port must be numeric or parseInt throws out of the method, while a
     * missing or bad UDPPort is stored as 0.
     */
    public static int requestTokenPair(Channel channel, Bundle result) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        Element[] paramNodeRef = new Element[1];
        paramNodeRef[0] = buildRequest(channel, "C_SCHEDULER_RequestTokenPair", new ResourceRef("", "ST", 0));
        int ret = sendRequest(paramNodeRef, (byte) 5, null, new String[]{"C_SCHEDULER_RequestTokenPair"}, channel);
        if (ret == 0) {
            result.putString("IP", paramNodeRef[0].getAttribute("IP"));
            // The same override as applyOverrideIp, applied to the Bundle: a connecting channel's
            // non-empty host replaces the reply IP.
            if (channel.isConnecting()) {
                final String ip = channel.getHost();
                if (!TextUtils.isEmpty(ip)) {
                    result.putString("IP", ip);
                }
            }
            result.putInt("Port", Integer.parseInt(paramNodeRef[0].getAttribute("Port")));
            try {
                result.putInt("UDPPort", Integer.parseInt(paramNodeRef[0].getAttribute("UDPPort")));
            } catch (Exception e) {
                result.putInt("UDPPort", 0);
            }
            result.putString("Token1", paramNodeRef[0].getAttribute("Token1"));
            result.putString("Token2", paramNodeRef[0].getAttribute("Token2"));
        }
        return ret;
    }

    /**
     * Push mode (channel ready and not forced) sends a scheduler request on channel type 5 with an
     * OSets block naming the target. Otherwise pull mode sends the resource's own request on type
     * -55 with the OID as channel parameter. Both modes set Password on Param when it is non-empty
     * and, on success, copy IP, Port and Token and then apply the IP override.
     */
    public static int startCall(Channel channel, ResourceRef resRef, ConnInfo connInfo, boolean forcePullMode) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        String channel_param;
        byte channel_type;
        Element[] paramNodeRef = new Element[1];
        if (channel.isReady() && forcePullMode == false) {
            channel_param = null;
            channel_type = 5;

            // Res must carry type "ST" in push mode, but the caller's ResourceRef is shared, so
            // its type is saved and restored before OSets records the real type.
            String type_bak = resRef.type;
            resRef.type = "ST";

            // Build <M><C><Res><Param>
            Element c = buildRequest(channel, "C_SCHEDULER_StartCall", resRef);

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(c, "Password", connInfo.password);

            resRef.type = type_bak;

            Element doc = c.getOwnerDocument().getDocumentElement();
            Element oSets = XmlUtil.appendElement(doc, "OSets");
            // OType is 201 after toUnsignedShort; OSets is appended to the root M, beside C.
            XmlUtil.appendElement(oSets, "Res", "OType", toUnsignedShort((byte) 201), "OID", resRef.oid, "Type", resRef.type, "Idx", resRef.index);

            paramNodeRef[0] = c;
        } else {
            // Build <M><C><Res><Param>
            channel_type = -55;
            // The resource's own type and index go into Res here, since no OSets block names the
            // target.
            Element c = buildRequest(channel, "C_OA_StartCall_PullMode", resRef);

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(c, "Password", connInfo.password);

            channel_param = resRef.getOid();
            paramNodeRef[0] = c;
        }

        // A null optid array skips the OptID check in both modes.
        int ret = sendRequest(paramNodeRef, channel_type, channel_param, null, channel);
        if (ret == 0) {
            connInfo.ip = paramNodeRef[0].getAttribute("IP");
            // Port must parse as an integer; an empty or non-numeric value throws
            // NumberFormatException to the caller.
            connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
            connInfo.token = paramNodeRef[0].getAttribute("Token");
            applyOverrideIp(channel, connInfo);
        }
        return ret;
    }

    /**
     * Uses the same push/pull split as startCall, but builds Res by hand to add the Stream number
     * and, in push mode, TransMode AUTO. On failure it returns the send code before touching
     * connInfo; otherwise it fills connInfo and returns 0 after the IP override.
     */
    public static int startStream(Channel channel, ResourceRef resRef, ConnInfo connInfo, boolean forcePullMode, int stream) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        if (channel.isReady() && forcePullMode == false) {
            // Build M/C
            Element c = buildComReq("C", channel.getState(), channel.getDevice());

            // Build <M><C><Res>
            Element res = XmlUtil.appendElement(c, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartStream", "Stream", stream);

            // Build <M><C><Res><Param>
            Element param = XmlUtil.appendElement(res, "Param", "TransMode", "AUTO");

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(param, "Password", connInfo.password);

            // c is the C element, so its parent is the root M, where OSets belongs.
            Element mcoSets = XmlUtil.appendElement((Element) c.getParentNode(), "OSets");
            XmlUtil.appendElement(mcoSets, "Res", "OType", toUnsignedShort((byte) 201), "OID", resRef.oid, "Type", resRef.type, "Idx", resRef.index);

            // send
            Element[] paramNodeRef = new Element[1];
            paramNodeRef[0] = c;
            // The reply OptID is checked against the fixed push value; a reply with another OptID
            // gives -2.
            int ret = sendRequest(paramNodeRef, (byte) 5, null, new String[]{"C_SCHEDULER_StartStream"}, channel);
            if (ret == 0) {
                connInfo.ip = paramNodeRef[0].getAttribute("IP");
                connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
                connInfo.token = paramNodeRef[0].getAttribute("Token");
            } else {
                return ret;
            }
        } else {
            // Build <M><C>
            Element c = buildComReq("C", channel.getState(), channel.getDevice());

            // Build <M><C><Res>
            Element res = XmlUtil.appendElement(c, "Res", "Type", resRef.type, "Idx", resRef.index, "OptID", "C_RES_StartStream_PullMode", "Stream", stream);

            // Build <M><C><Res><Param>
            Element param = XmlUtil.appendElement(res, "Param");

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(param, "Password", connInfo.password);

            // send
            Element[] paramNodeRef = new Element[1];
            paramNodeRef[0] = c;

            // Pull mode sends on channel type -55 with the OID as parameter and no OptID check.
            int ret = sendRequest(paramNodeRef, (byte) -55, resRef.getOid(), null, channel);
            if (ret == 0) {
                connInfo.ip = paramNodeRef[0].getAttribute("IP");
                connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
                connInfo.token = paramNodeRef[0].getAttribute("Token");
                // UDPPort is optional; a missing or non-numeric value leaves the caller's previous
                // udpPort untouched.
                try {
                    connInfo.udpPort = Integer.parseInt(paramNodeRef[0].getAttribute("UDPPort"));
                } catch (Exception e) {

                }
            } else {
                return ret;
            }
        }
        applyOverrideIp(channel, connInfo);
        return 0;
    }

    /**
     * Maps quality to a fixed encoding profile and sends it in push mode on type 5 with no OptID
     * check. Quality 0 to 3 select 704*576 at 1000, 640*480 at 500, 320*240 at 200 and 176*144 at
     * 200; any other value returns 3002 before anything is sent. On API level 16 or above the rate
     * is 25 fps with profile high, otherwise 10 fps with baseline.
     */
    public static int startTranscodeStream(Channel channel, ResourceRef resRef, ConnInfo connInfo, int quality) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        Element c = buildComReq("C", channel.getState(), channel.getDevice());
        Element res = XmlUtil.appendElement(c, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartTranscodeStream");
        String resolution;
        int fps;
        int bit_rate;
        switch (quality) {
            case 0:
                resolution = String.format("%d*%d", 704, 576);
                bit_rate = 1000;
                fps = Build.VERSION.SDK_INT >= 16 ? 25 : 10;
                break;
            case 1:
                resolution = String.format("%d*%d", 640, 480);
                bit_rate = 500;
                fps = Build.VERSION.SDK_INT >= 16 ? 25 : 10;
                break;
            case 2:
                resolution = String.format("%d*%d", 320, 240);
                bit_rate = 200;
                fps = Build.VERSION.SDK_INT >= 16 ? 25 : 10;
                break;
            case 3:
                resolution = String.format("%d*%d", 176, 144);
                bit_rate = 200;
                fps = Build.VERSION.SDK_INT >= 16 ? 25 : 10;
                break;
            default:
                return 3002;
        }
        Element param = XmlUtil.appendElement(res, "Param",
                "V_ProducerID", 1,
                "V_Alg", "H264",
                "V_Resolution", resolution,
                "V_BitRate", bit_rate,
                "V_FrameRate", fps,
                "V_Profile", Build.VERSION.SDK_INT >= 16 ? "high" : "baseline");

        // set Password
        if (!TextUtils.isEmpty(connInfo.password))
            XmlUtil.setAttributes(param, "Password", connInfo.password);

        // Appended to the root M, the parent of C, naming the target with OType 201.
        Element mcoSets = XmlUtil.appendElement((Element) c.getParentNode(), "OSets");
        XmlUtil.appendElement(mcoSets, "Res", "OType", toUnsignedShort((byte) 201), "OID", resRef.oid, "Type", resRef.type, "Idx", resRef.index);

        Element[] paramNodeRef = new Element[1];
        paramNodeRef[0] = c;
        int ret = sendRequest(paramNodeRef, (byte) 5, null, null, channel);
        if (ret == 0) {
            connInfo.ip = paramNodeRef[0].getAttribute("IP");
            connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
            connInfo.token = paramNodeRef[0].getAttribute("Token");
            // As in startStream, a missing UDPPort leaves udpPort unchanged.
            try {
                connInfo.udpPort = Integer.parseInt(paramNodeRef[0].getAttribute("UDPPort"));
            } catch (Exception e) {

            }
            applyOverrideIp(channel, connInfo);
        }
        return ret;
    }

    /**
     * Mirrors startCall with talk OptIDs: push mode temporarily rewrites the Res type to "ST" and
     * adds OSets, while pull mode sends on -55 with the OID as channel parameter.
     */
    public static int startTalk(Channel channel, ResourceRef resRef, ConnInfo connInfo, boolean forcePullMode) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        String channel_param;
        byte channel_type;
        Element[] paramNodeRef = new Element[1];
        if (channel.isReady() && forcePullMode == false) {
            channel_param = null;
            channel_type = 5;

            String type_bak = resRef.type;
            resRef.type = "ST";

            // Build <M><C><Res><Param>
            Element c = buildRequest(channel, "C_SCHEDULER_StartTalk", resRef);

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(c, "Password", connInfo.password);

            // The shared ResourceRef type is restored before OSets uses it, so callers see their
            // original type afterwards.
            resRef.type = type_bak;

            Element doc = c.getOwnerDocument().getDocumentElement();
            Element oSets = XmlUtil.appendElement(doc, "OSets");
            XmlUtil.appendElement(oSets, "Res", "OType", toUnsignedShort((byte) 201), "OID", resRef.oid, "Type", resRef.type, "Idx", resRef.index);

            paramNodeRef[0] = c;
        } else {
            // Build <M><C><Res><Param>
            channel_type = -55;
            Element c = buildRequest(channel, "C_OA_StartTalk_PullMode", resRef);

            // set Password
            if (!TextUtils.isEmpty(connInfo.password))
                XmlUtil.setAttributes(c, "Password", connInfo.password);

            channel_param = resRef.getOid();
            paramNodeRef[0] = c;
        }

        int ret = sendRequest(paramNodeRef, channel_type, channel_param, null, channel);
        if (ret == 0) {
            connInfo.ip = paramNodeRef[0].getAttribute("IP");
            connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
            connInfo.token = paramNodeRef[0].getAttribute("Token");
            applyOverrideIp(channel, connInfo);
        }
        return ret;
    }

    /**
     * Sends a PTZ preset move on channel type -55 with optid as the channel parameter and reads no
     * reply. Build or I/O failures are printed and mapped to 1004; otherwise the channel's code is
     * returned.
     */
    public static int moveToPreset(Channel channel, String optid, int decoderIndex, int presetPos) {
        try {
            Element c = buildComReq("C", channel.getState(), channel.getDevice());
            Element res = XmlUtil.appendElement(c, "Res", "Type", "PTZ", "Idx", decoderIndex, "OptID", "C_PTZ_MoveToPresetPos");
            XmlUtil.appendElement(res, "Param", "PresetPos", presetPos);

            return sendWithoutResponse(c, (byte) -55, optid, channel);
        } catch (IOException e1) {
            e1.printStackTrace();
            return 1004;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return 1004;
        }
    }

    /**
     * Same shape as moveToPreset with OptID C_PTZ_SetPresetPos; only IOException is mapped to
     * 1004, while ParserConfigurationException is declared and propagates.
     */
    public static int setPreset(Channel channel, String optid, int decoderIndex, int presetPos) throws ParserConfigurationException {
        try {
            Element c = buildComReq("C", channel.getState(), channel.getDevice());
            Element res = XmlUtil.appendElement(c, "Res", "Type", "PTZ", "Idx", decoderIndex, "OptID", "C_PTZ_SetPresetPos");
            XmlUtil.appendElement(res, "Param", "PresetPos", presetPos);

            return sendWithoutResponse(c, (byte) -55, optid, channel);
        } catch (IOException e1) {
            e1.printStackTrace();
            return 1004;
        }
    }


    /**
     * optid serves both as the resource OID and as the channel parameter. After success it
     * appends, without clearing src, the text of every child element of the first child of the
     * reply's first Attr element; for example, Attr/Op containing V "a" and V "b" adds "a" and
     * "b". With no Attr element or no child under it, nothing is added and 0 is still returned.
     */
    public static int collectAttrValues(Channel channel, String optid, int decoderIndex, List<String> src) throws IOException, InterruptedException, ParserConfigurationException, SAXException {

        // <M><C>
        Element c = buildPullRequest(channel, "F_OA_Decoder",
                new ResourceRef(optid, "OA", decoderIndex));
        Element[] paramNodeRef = new Element[1];
        paramNodeRef[0] = c;

        // send
        int ret = sendRequest(paramNodeRef, (byte) -55, optid, new String[]{"F_OA_Decoder"}, channel);
        if (ret == 0) {
            // paramNodeRef[0] now holds the reply's first child, so its parent is scanned from the
            // first child onward for an element named Attr.
            Element p = (Element) paramNodeRef[0].getParentNode();
            Element attr = XmlUtil.getFirstChildElement(p);
            while (attr != null) {
                if ("Attr".equals(attr.getNodeName())) {
                    break;
                }
                attr = XmlUtil.getNextSiblingElement(attr);
            }
            if (attr != null) {
                Element attrOp = XmlUtil.getFirstChildElement(attr);
                if (attrOp != null) {
                    Element node = XmlUtil.getFirstChildElement(attrOp);
                    while (node != null) {
                        src.add(node.getTextContent());
                        node = XmlUtil.getNextSiblingElement(node);
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Synchronized on the class, so concurrent ptzControl calls are built and sent one at a time.
     * A negative speed becomes 50, and Degree is always 0.
     */
    public static synchronized int ptzControl(Channel channel, String optid, int decoderIndex, String featureID, int speed) {
        try {
            if (speed < 0)
                speed = 50;

            Element c = buildComReq("C", channel.getState(), channel.getDevice());
            Element res = XmlUtil.appendElement(c, "Res", "Type", "PTZ", "Idx", decoderIndex, "OptID", featureID);
            XmlUtil.appendElement(res, "Param", "Degree", 0, "Speed", speed);
            return sendWithoutResponse(c, (byte) -55, optid, channel);
        } catch (IOException e) {
            e.printStackTrace();
            return 1004;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return 1004;
        }
    }

    public static int moveDirection(Channel channel, String optid, int decoderIndex, String featureID) {
        // Passes -1, which ptzControl turns into the default speed 50.
        return ptzControl(channel, optid, decoderIndex, featureID, -1);
    }

    /**
     * Picks one of six request shapes from slot.active, slot.allDay and the pull/push choice, then
     * sends once. Active slots go to channel type 14 with slot.owner as parameter and ignore the
     * pull choice; the others use -55 for pull or 5 for push, with slot.path. The OptID slot
     * starts null, so any reply OptID is accepted.
     */
    public static int openVodStream(Channel channel, TimeSlot slot, ConnInfo connInfo, boolean forcePullMode) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        Element c;
        // A channel that is not ready can only use pull mode, so the flag is forced on.
        if (!channel.isReady()) {
            forcePullMode = true;
        }

        if (slot.active) {
            if (slot.allDay) {
                // Build <M><C><Res><Param>
                c = buildRequest(channel, "C_CSS_VODTime",
                        new ResourceRef(slot.owner, "ST", slot.category));

                Element doc = c.getOwnerDocument().getDocumentElement();
                // Begin is startTime plus position; for example, 1000 and 30 give 1030. The
                // caller's ip, port and token are sent here, so connInfo must be filled before
                // this branch; Password is not added in the active branches.
                XmlUtil.setAttributes(c, "Begin", slot.startTime + slot.position, "End", slot.endTime, "IP", connInfo.ip, "Port", connInfo.port, "Token", connInfo.token);

                // Build <M><OSets>
                Element oSets = XmlUtil.appendElement(doc, "OSets");
                XmlUtil.appendElement(oSets, "Res", "OType", toUnsignedShort((byte) 201), "OID", slot.owner, "Type", "IV", "Idx", slot.category);
            } else {
                // Build <M><C><Res><Param>
                c = buildRequest(channel, "C_CSS_VODFile", new ResourceRef(null, "ST", 0));
                // Pathname is description followed directly by label with no separator; Speed 0,
                // Direction 1 and Duration 0 are fixed.
                XmlUtil.setAttributes(c, "ID", slot.host,
                        "Pathname", String.format("%s%s", slot.description, slot.label),
                        "Speed", 0,
                        "Direction", 1,
                        "Start", slot.position,
                        "Duration", 0,
                        "IP", connInfo.ip,
                        "Port", connInfo.port,
                        "Token", connInfo.token);
            }
        } else {
            if (forcePullMode) {
                if (slot.allDay) {
                    // For pull by time, the Param carries its own Idx and Type attributes in
                    // addition to those on Res.
                    c = buildRequest(channel, "C_SG_VODByTime_PullMode", new ResourceRef(null, "SG", 0));
                    XmlUtil.setAttributes(c, "Idx", slot.category, "Type", "0", "Begin", slot.startTime + slot.position, "End", slot.endTime, "Direction", 1);
                } else {
                    c = buildRequest(channel, "C_SG_VODFile_PullMode", new ResourceRef(null, "SG", 0));
                    XmlUtil.setAttributes(c, "Name", slot.description + slot.label, "Direction", 1, "StartTime", slot.position);
                }

                if (!TextUtils.isEmpty(connInfo.password))
                    XmlUtil.setAttributes(c, "Password", connInfo.password);
            } else {
                // Push mode wraps the SG request inside an OpenChannel call: the real OptID and
                // Param sit under M/OSets/Res, and c points at that inner Param so the attributes
                // land there.
                if (slot.allDay) {
                    // Build <M><C><Res><Param>
                    Element m = buildRequest(channel, "C_SCHEDULER_OpenChannel", new ResourceRef(null, "ST", 0));
                    Element oSets = XmlUtil.appendElement(m.getOwnerDocument().getDocumentElement(), "OSets");
                    Element res = XmlUtil.appendElement(oSets,
                            "Res",
                            "OType", toUnsignedShort((byte) 201),
                            "OID", slot.path,
                            "Type", "SG",
                            "Idx", 0,
                            "OptID", "C_SG_VODByTime_PushMode");

                    // Build <M><OSets><Res><Param>
                    c = XmlUtil.appendElement(res, "Param");
                    XmlUtil.setAttributes(c, "Idx", slot.category, "Type", "0", "Begin", slot.startTime + slot.position, "End", slot.endTime, "Direction", 1);

                    if (!TextUtils.isEmpty(connInfo.password))
                        XmlUtil.setAttributes(c, "Password", connInfo.password);
                } else {
                    // Build <M><C><Res><Param>
                    Element m = buildRequest(channel, "C_SCHEDULER_OpenChannel", new ResourceRef(null, "ST", 0));
                    Element oSets = XmlUtil.appendElement(m.getOwnerDocument().getDocumentElement(), "OSets");
                    Element res = XmlUtil.appendElement(oSets,
                            "Res",
                            "OType", toUnsignedShort((byte) 201),
                            "OID", slot.path,
                            "Type", "SG",
                            "Idx", 0,
                            "OptID", "C_SG_VODFile_PushMode");

                    // Build <M><OSets><Res><Param>
                    c = XmlUtil.appendElement(res, "Param");
                    XmlUtil.setAttributes(c, "Name", slot.description + slot.label, "Direction", 1, "StartTime", slot.position);

                    if (!TextUtils.isEmpty(connInfo.password))
                        XmlUtil.setAttributes(c, "Password", connInfo.password);
                }
            }
        }


        // send
        Element[] paramNodeRef = new Element[1];
        paramNodeRef[0] = c;
        // Channel type and parameter are chosen from the same flags as the request shape, so
        // changing a branch above needs a matching change here.
        int ret = sendRequest(paramNodeRef, (slot.active ? (byte) 14 : (forcePullMode ? (byte) -55 : (byte) 5)), (slot.active ? slot.owner : slot.path), new String[]{null}, channel);

        if (ret == 0) {
            // Inactive slots return connection data into connInfo. Active slots only fill
            // slot.host from the reply ID when it was empty, leaving connInfo as supplied.
            if (!slot.active) {
                connInfo.ip = paramNodeRef[0].getAttribute("IP");
                connInfo.port = Integer.parseInt(paramNodeRef[0].getAttribute("Port"));
                connInfo.token = paramNodeRef[0].getAttribute("Token");
                applyOverrideIp(channel, connInfo);
            } else {
                Element cc = paramNodeRef[0];
                if (TextUtils.isEmpty(slot.host)) {
                    slot.host = cc.getAttribute("ID");
                }
            }
        }

        return ret;
    }
}

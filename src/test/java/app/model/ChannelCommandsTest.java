/*
 * Checks ChannelCommands against a fake channel that records what it is sent and answers with a
 * canned XML reply. Each test builds the reply with reply(), calls one command, then inspects both
 * the recorded request and what the command wrote into its Bundle or ConnInfo. The failure test
 * feeds one command five bad replies and checks the int code each one returns.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.melraro.channel.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelCommandsTest {

    /** A device channel that keeps the request it is sent and answers with the given reply. */
    static class ReplyingChannel implements Channel {
        /**
         * Written back into outResult[0] by sendRequest; it may be null, as in the transport-error
         * case.
         */
        final String reply;
        /**
         * Returned from sendRequest as the transport's status; any value other than 0 comes back
         * from the command unchanged (1004 in the failure test).
         */
        final int result;
        /**
         * Returned by getHost; it only counts while connecting is true, when it replaces the IP of
         * the reply.
         */
        String host = "";
        boolean connecting;
        /**
         * Set by sendRequest so a test can check the command id and request XML after the call.
         */
        byte cmdId;
        String request;

        ReplyingChannel(int result, String reply) {
            this.result = result;
            this.reply = reply;
        }

        public int getState() { return 3; }
        public boolean isConnecting() { return connecting; }
        public boolean isReady() { return true; }
        /**
         * Keeps the text that is in outResult[0] on entry, which the tests parse as the request
         * XML, then overwrites that slot with the reply, so the command reads its answer from the
         * same slot.
         */
        public int sendRequest(byte nCmdId, String data, String[] outResult) {
            cmdId = nCmdId;
            request = outResult[0];
            outResult[0] = reply;
            return result;
        }
        public void stop() { }
        public String getHost() { return host; }
        public int sendNoResponse(byte nCmdId, String data, String extra) { return 0; }
        public String getDevice() { return "dev-7"; }
        public void release() { }
    }

    /**
     * Nests the reply as M, then S with SPError, then S with Error and OptID around param; e.g.
     * reply(12, 0, ...) gives SPError="12", which the command returns as 12.
     */
    private static String reply(int spError, int error, String optId, String param) {
        return "<M Type=\"ComRsp\"><S SPError=\"" + spError + "\"><S Error=\"" + error + "\" OptID=\"" + optId + "\">"
                + param + "</S></S></M>";
    }

    @Test
    public void tokenPairRequestAndReply() throws Exception {
        ReplyingChannel channel = new ReplyingChannel(0, reply(0, 0, "C_SCHEDULER_RequestTokenPair",
                "<Param IP=\"media.test\" Port=\"9100\" Token1=\"t1\" Token2=\"t2\"/>"));
        Bundle result = new Bundle();

        assertEquals(0, ChannelCommands.requestTokenPair(channel, result));

        assertEquals(5, channel.cmdId);
        // The request's first element carries getDevice's value as EPID, and its own first child
        // names the operation.
        Element c = XmlUtil.getFirstChildElement(XmlUtil.parseXml(channel.request));
        assertEquals("dev-7", c.getAttribute("EPID"));
        assertEquals("3", c.getAttribute("Prio"));
        Element res = XmlUtil.getFirstChildElement(c);
        assertEquals("ST", res.getAttribute("Type"));
        assertEquals("C_SCHEDULER_RequestTokenPair", res.getAttribute("OptID"));

        assertEquals("media.test", result.getString("IP"));
        assertEquals(9100, result.getInt("Port"));
        // The reply has no UDPPort attribute, so the Bundle holds 0 for it.
        assertEquals(0, result.getInt("UDPPort"));
        assertEquals("t1", result.getString("Token1"));
        assertEquals("t2", result.getString("Token2"));
    }

    @Test
    public void connectingChannelsHostReplacesTheReportedAddress() throws Exception {
        ReplyingChannel channel = new ReplyingChannel(0, reply(0, 0, "C_SCHEDULER_StartStream",
                "<Param IP=\"media.test\" Port=\"9100\" Token=\"tk\"/>"));
        // While the channel is connecting, its host wins over the IP in the reply; port and token
        // still come from the reply.
        channel.connecting = true;
        channel.host = "relay.test";
        ChannelCommands.ConnInfo info = new ChannelCommands.ConnInfo();

        assertEquals(0, ChannelCommands.startStream(channel, new ChannelCommands.ResourceRef("oid-1", "IV", 2), info, false, 1));

        assertEquals("relay.test", info.ip);
        assertEquals(9100, info.port);
        assertEquals("tk", info.token);
    }

    @Test
    public void failedRepliesGiveTheirCodes() throws Exception {
        String tokens = "<Param IP=\"media.test\" Port=\"9100\"/>";
        Bundle result = new Bundle();
        // the transport's error, the scheduler's, the device's, a reply to another operation, and no <M> at all
        assertEquals(1004, ChannelCommands.requestTokenPair(new ReplyingChannel(1004, null), result));
        assertEquals(12, ChannelCommands.requestTokenPair(new ReplyingChannel(0, reply(12, 0, "C_SCHEDULER_RequestTokenPair", tokens)), result));
        assertEquals(7, ChannelCommands.requestTokenPair(new ReplyingChannel(0, reply(0, 7, "C_SCHEDULER_RequestTokenPair", tokens)), result));
        assertEquals(-2, ChannelCommands.requestTokenPair(new ReplyingChannel(0, reply(0, 0, "C_SCHEDULER_StartStream", tokens)), result));
        assertEquals(-1, ChannelCommands.requestTokenPair(new ReplyingChannel(0, "<Error/>"), result));
        // The same Bundle went through all five calls, so no failure wrote its IP.
        assertFalse(result.containsKey("IP"));
    }
}

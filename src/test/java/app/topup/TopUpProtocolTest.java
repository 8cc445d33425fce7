/*
 * Exercises the top-up exchange over a real socket against a stub server. It covers a challenge
 * login, an operator list, a quote, a top-up that debits the balance and a pending-status check,
 * plus refusals of a wrong secret, an empty number and an empty amount. Requests are built with
 * PacketBuilder; replies are framed by read and split by tag with values.
 */
package app.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.c_2;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import protocol.PacketBuilder;
import stubs.TopUpServer;

/** The top-up protocol through the app's PacketBuilder and c_2 against stubs.TopUpServer. */
public class TopUpProtocolTest {
    TopUpServer server;
    Socket socket;
    DataInputStream in;

    @Before
    public void setUp() throws Exception {
        server = new TopUpServer(0).start();
        server.addUser("alice", "secret", 5.0);
        socket = new Socket("127.0.0.1", server.getPort());
        in = new DataInputStream(socket.getInputStream());
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        server.stop();
    }

    void send(PacketBuilder p) {
        c_2.L(socket, PacketBuilder.toBytes(p.buffer));
    }

    byte[] read() throws Exception {
        byte[] head = new byte[4];
        in.readFully(head);
        // Here the length field excludes the header, so 4 is added back, unlike
        // MoneyProtocolTest.read.
        byte[] packet = new byte[4 + PacketBuilder.readShort(head, 2)];
        System.arraycopy(head, 0, packet, 0, 4);
        in.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    static List<String> values(byte[] p, int tag) {
        List<String> out = new ArrayList<>();
        for (int i = 4; i + 4 <= p.length; ) {
            int t = c_2.K(p, i), len = c_2.K(p, i + 2);
            if (t == tag) out.add(new String(c_2.w(p, i + 4, len)));
            i += 4 + len;
        }
        return out;
    }

    /**
     * The nonce on tag 770 of the 0x010F challenge is answered in a type 527 packet with c_2.s of
     * nonce, user and secret. A 0x020A reply carries the session nonce on 770, and any other reply
     * type yields null.
     */
    String login(String secret) throws Exception {
        PacketBuilder p = new PacketBuilder(266);
        p.start();
        p.putString(769, "alice");
        send(p);
        byte[] challenge = read();
        assertEquals(0x010F, PacketBuilder.readShort(challenge, 0));
        p = new PacketBuilder(527);
        p.start();
        p.putString(770, c_2.s(values(challenge, 770).get(0) + "alice" + secret));
        send(p);
        byte[] reply = read();
        if (PacketBuilder.readShort(reply, 0) != 0x020A) return null;
        return values(reply, 770).get(0);
    }

    /**
     * Requests sign with c_2.r rather than c_2.s and always use "secret", so they fit only a login
     * made with that secret.
     */
    PacketBuilder request(int type, String nonce) {
        PacketBuilder p = new PacketBuilder(type);
        p.start();
        p.putString(769, "alice");
        p.putString(770, c_2.r(nonce + "alice" + "secret"));
        return p;
    }

    @Test
    public void framingAndTopUpWithPendingStatusCheck() throws Exception {
        PacketBuilder p = new PacketBuilder(266);
        p.start();
        p.putString(769, "alice");
        byte[] bytes = PacketBuilder.toBytes(p.buffer);
        // toBytes wrote 9 into the length, which is 13 bytes less the header, and tag 769 follows
        // the header directly.
        assertEquals(bytes.length - 4, PacketBuilder.readShort(bytes, 2));
        assertEquals(769, PacketBuilder.readShort(bytes, 4));

        String nonce = login("secret");
        p = request(267, nonce);
        // 1 is sent as four big-endian bytes. The reply lists currency BDT on tag 776 and two
        // entries on tag 772.
        p.putInt(799, 1);
        send(p);
        byte[] ops = read();
        assertEquals(0x020B, PacketBuilder.readShort(ops, 0));
        assertEquals("BDT", values(ops, 776).get(0));
        assertEquals(2, values(ops, 772).size());

        p = request(268, nonce);
        p.putString(774, "+880 1711");
        p.putInt(802, 12);
        p.putInt(803, 111);
        send(p);
        byte[] quote = read();
        assertEquals("0", values(quote, 800).get(0));
        assertEquals("1.25", values(quote, 778).get(0));

        // User and digest come last here, yet the asserts below still expect success, so field
        // order does not matter to the stub.
        p = new PacketBuilder(269);
        p.start();
        p.putInt(802, 12);
        p.putString(773, "100");
        p.putString(774, "8801711");
        p.putString(769, "alice");
        p.putString(770, c_2.r(nonce + "alice" + "secret"));
        send(p);
        byte[] done = read();
        assertEquals(0x020D, PacketBuilder.readShort(done, 0));
        assertEquals("2", values(done, 791).get(0));
        String id = values(done, 784).get(0);
        // The balance of 5.0 drops by the quoted 1.25, leaving 3.75.
        assertEquals(3.75, server.balances.get("alice"), 1e-9);

        // The status check reuses the login nonce with the id from tag 784, and status 1 is
        // expected back.
        p = request(270, nonce);
        p.putString(784, id);
        send(p);
        byte[] status = read();
        assertEquals(0x020E, PacketBuilder.readShort(status, 0));
        assertEquals(id, values(status, 784).get(0));
        assertEquals("1", values(status, 791).get(0));
    }

    @Test
    public void wrongSecretFailsLogin() throws Exception {
        PacketBuilder p = new PacketBuilder(266);
        p.start();
        p.putString(769, "alice");
        send(p);
        byte[] challenge = read();
        p = new PacketBuilder(527);
        p.start();
        p.putString(770, c_2.s(values(challenge, 770).get(0) + "alice" + "wrong"));
        send(p);
        // A wrong secret still receives the challenge; only the answer to it comes back as 0x0202.
        assertEquals(0x0202, PacketBuilder.readShort(read(), 0));
    }

    @Test
    public void emptyNumberOrAmountIsRefused() throws Exception {
        String nonce = login("secret");
        PacketBuilder p = request(268, nonce);
        p.putString(774, "");
        p.putInt(802, 11);
        p.putInt(803, 101);
        send(p);
        byte[] quote = read();
        // An empty number gives -1 on tag 800 for the quote. An empty amount then gives 0 on tag
        // 791 with no record kept.
        assertEquals("-1", values(quote, 800).get(0));
        p = request(269, nonce);
        p.putInt(802, 11);
        p.putString(773, "");
        p.putString(774, "8801711");
        send(p);
        byte[] done = read();
        assertEquals("0", values(done, 791).get(0));
        assertTrue(server.records.isEmpty());
    }
}

/*
 * Drives the mobile-money exchange over a real socket against a stub server. It covers a two-round
 * login with a nonce, a country list, a quote, a transfer that debits the balance and a
 * pending-status check, plus a refused login and an empty amount. Requests go out through c_2 or
 * send; replies are framed by read and split by tag with values.
 */
package app.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.c_2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MobileMoneyServer;

/** The mobile-money protocol through the app's c_2 helpers against stubs.MobileMoneyServer. */
public class MoneyProtocolTest {
    MobileMoneyServer server;
    Socket socket;
    DataInputStream in;

    @Before
    public void setUp() throws Exception {
        server = new MobileMoneyServer(0).start();
        server.addUser("bob", "pw", 100.0);
        socket = new Socket("127.0.0.1", server.getPort());
        in = new DataInputStream(socket.getInputStream());
        // c_2.j and c_2.k are static nonces that the tests fill in, so they are cleared before
        // each test.
        c_2.j = "";
        c_2.k = "";
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        server.stop();
    }

    byte[] read() throws Exception {
        byte[] head = new byte[4];
        in.readFully(head);
        // Here the length field counts the whole packet, so it sizes the array directly.
        byte[] packet = new byte[c_2.K(head, 2)];
        System.arraycopy(head, 0, packet, 0, 4);
        in.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    static List<String> values(byte[] p, int tag) {
        List<String> out = new ArrayList<>();
        // Fields start after the 4-byte header. Every value with the tag is collected, and the
        // walk stops once fewer than 4 bytes remain.
        for (int i = 4; i + 4 <= p.length; ) {
            int t = c_2.K(p, i), len = c_2.K(p, i + 2);
            if (t == tag) out.add(new String(c_2.v(p, i + 4, len)));
            i += 4 + len;
        }
        return out;
    }

    /** A request as BackgroundTask mode 1 and CheckMobileMoneyStatusTask lay it out. */
    void send(int type, Object... tagValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type >> 8); out.write(type); out.write(0); out.write(0);
        for (int i = 0; i < tagValues.length; i += 2) {
            int tag = (Integer) tagValues[i];
            byte[] v = ((String) tagValues[i + 1]).getBytes();
            out.write(tag >> 8); out.write(tag); out.write(v.length >> 8); out.write(v.length); out.write(v, 0, v.length);
        }
        byte[] b = out.toByteArray();
        // The patched length is the full packet size: type 0x010E with only tag 769 "bob" is 11
        // bytes, so b[3] is 11.
        b[2] = (byte) (b.length >> 8);
        b[3] = (byte) b.length;
        c_2.L(socket, b);
    }

    byte[] login(String password) throws Exception {
        // The first reply is 0x0483 with code 6 on tag 1103 and a nonce on 1153, which is stored
        // in c_2.j before the second login. The second reply is returned.
        c_2.D(socket, "bob", password);
        byte[] first = read();
        assertEquals(0x0483, c_2.K(first, 0));
        assertEquals("6", values(first, 1103).get(0));
        c_2.j = values(first, 1153).get(0);
        c_2.D(socket, "bob", password);
        return read();
    }

    @Test
    public void framingNonceDigestQuoteTransferAndPendingCheck() throws Exception {
        byte[] ok = login("pw");
        assertEquals(ok.length, c_2.K(ok, 2));
        assertEquals("1", values(ok, 1103).get(0));
        ArrayList countries = c_2.y(ok);
        assertEquals(2, countries.size());
        CountryItem bd = (CountryItem) countries.get(0);
        assertEquals(880, bd.id);
        assertEquals("Bangladesh", bd.name);

        c_2.C(socket, "bob", "pw", "880", "Bank", "Savings", "1100", "");
        byte[] quote = read();
        assertEquals(0x0487, c_2.K(quote, 0));
        assertEquals("0", values(quote, 791).get(0));
        assertEquals("10.20", values(quote, 778).get(0));
        // The quote's nonce goes to c_2.k and signs the transfer, while the status check signs
        // with the login nonce in c_2.j.
        c_2.k = values(quote, 1153).get(0);

        send(0x0488, 769, "bob", 770, c_2.r(c_2.k + "bob" + "pw"), 1153, c_2.k, 799, "880", 1100, "Bank", 611, "Savings",
                773, "01711000000", 774, "1100", 810, "");
        byte[] transfer = read();
        assertEquals(0x0489, c_2.K(transfer, 0));
        assertEquals("2", values(transfer, 791).get(0));
        String id = values(transfer, 1165).get(0);
        // The balance of 100 drops by the quoted 10.20, leaving 89.8.
        assertEquals(89.8, server.balances.get("bob"), 1e-9);

        send(0x010E, 769, "bob", 770, c_2.r(c_2.j + "bob" + "pw"), 1153, c_2.j, 1165, id);
        byte[] status = read();
        assertEquals(0x020E, c_2.K(status, 0));
        assertEquals(id, values(status, 1165).get(0));
        assertEquals("1", values(status, 791).get(0));
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        // The first round still answers 0x0483, so a wrong password shows only in the second
        // reply, type 0x0202.
        assertEquals(0x0202, c_2.K(login("nope"), 0));
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        login("pw");
        c_2.C(socket, "bob", "pw", "880", "bKash", "Personal", "", "");
        // An empty amount is refused at the quote stage with -10 on tag 791, and no transfer is
        // recorded.
        assertEquals("-10", values(read(), 791).get(0));
        assertTrue(server.transfers.isEmpty());
    }
}

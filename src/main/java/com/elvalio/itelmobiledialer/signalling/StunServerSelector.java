/*
 * A thread that starts itself when constructed and runs the configuration lookup for a
 * StunProvider. It loads the server list and, for up to three rounds, sends one encoded request to
 * each server from that server's own UDP socket and receive thread, then waits on the provider's
 * lock for a third of the timeout. The rounds stop early when waitingForSignal turns false,
 * processingFailed turns true or SIPProvider.active turns false, and notifying the lock cuts a
 * wait short. At the end all receive threads are stopped, and onStunFailed is reported when
 * neither processingSucceeded nor processingFailed was set.
 */
package com.elvalio.itelmobiledialer.signalling;

import app.dialer.callbridge.NetworkDetector;
import app.signalling.UdpReceiveThread2;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

import logging.Logger2;

/** Runs the configuration lookup: asks each configuration server until one answers. */
public final class StunServerSelector extends Thread {
    private final StunProvider stunProvider;

    public StunServerSelector(StunProvider stunProvider, String key) {
        super("StunServerSelector-" + key);
        this.stunProvider = stunProvider;
        // The field is assigned before start(), so run() always sees the provider.
        start();
    }

    @Override
    public void run() {
        StunProvider sp = stunProvider;
        sp.loadStunServers();
        // A copy is taken so that index i keeps matching receiveThreads[i] even if sp.stunServers
        // changes during the rounds.
        ArrayList<StunAddress> servers = new ArrayList<>(sp.stunServers);
        // One slot per server; each slot is filled in the first round it is reached and its socket
        // is reused in later rounds.
        sp.receiveThreads = new UdpReceiveThread2[servers.size()];
        sp.waitingForSignal = true;
        int net = NetworkDetector.toNetworkCode(DialerService.networkCode);
        // With timeoutSeconds 9, each wait is 9 * 1000 / 3 = 3000 ms, so three unanswered rounds
        // last about 9 s plus sending time.
        for (int round = 0; round < 3 && sp.waitingForSignal && !sp.processingFailed && SIPProvider.active; round++) {
            for (int i = 0; i < servers.size(); i++) {
                try {
                    if (sp.receiveThreads[i] == null) {
                        sp.receiveThreads[i] = new UdpReceiveThread2(sp.provider, "StunRecv" + i, new DatagramSocket());
                        sp.receiveThreads[i].start();
                    }
                    ByteArray packet = new ByteArray(2000);
                    StunProvider.buildRequestPacketAlt(sp, packet, net);
                    // The request is encoded in place, and the returned value becomes the length
                    // that is sent.
                    packet.length = ConnectionNotifier.encode(packet.arr, packet.offset, packet.length);
                    sp.receiveThreads[i].socket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, servers.get(i).address));
                } catch (Exception e) {
                    // A failing server is only logged, so the remaining servers in the round still
                    // get their request.
                    Logger2.error(e, "configuration request to %s", servers.get(i));
                }
            }
            synchronized (sp.lock) {
                try {
                    // waitingForSignal is checked again under the lock, so an answer that arrived
                    // during sending skips the wait.
                    if (sp.waitingForSignal) sp.lock.wait(StunProvider.timeoutSeconds * 1000L / 3);
                } catch (InterruptedException e) {
                    // An interrupt ends all rounds, but the cleanup and the failure report below
                    // still run.
                    break;
                }
            }
        }
        sp.stopReceiverThreads();
        // A timeout after three rounds, or a stop because SIPProvider.active went false, ends here
        // in onStunFailed.
        if (!sp.processingSucceeded && !sp.processingFailed) sp.provider.onStunFailed();
    }
}

/*
 * Finds and applies the dialer's server settings by sending requests to the servers in stunServers
 * and parsing the replies. loadStunServers builds the candidate server list from built-in entries
 * and several files. buildRequestPacket and buildRequestPacketAlt encode a request as attributes
 * masked by XOR with header bytes. openSocketAndSend binds a socket and hands the request text to
 * a StunReceiveThread. processStunResponse unmasks and parses a reply into a StunInfo, saves it
 * per network type, publishes server addresses into static SIPProvider fields and wakes waiters on
 * lock. loadStunInfoForNetwork and loadDefaultStunInfo restore a saved StunInfo in the same way,
 * so cachedStunInfo and the SIPProvider addresses are shared state written from several paths.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.ServiceRunnable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.CustomizationManager;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.sabur.k69119.R;

import logging.Logger;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.reflect.ActiveSims;

import app.dialer.callbridge.NetworkDetector;

import random.RandomUtil;

import sim.SimInfo;

import tasks.DelayedStartTask;

import app.signalling.StunReceiveThread;
import app.signalling.UdpReceiveThread2;

/**
 * Keeps per-instance discovery state, such as the thread arrays, flags and server list, next to
 * static state that every instance shares: cachedStunInfo, hopOrder and timeoutSeconds. Instance
 * methods also write those static fields and the static SIPProvider addresses, so the last
 * instance to process a reply decides what is in force.
 */
public final class StunProvider {

	/**
	 * Set to 20. It sizes sendThreads and is the modulus for socketRoundRobin in
	 * openSocketAndSend, so no more than 20 StunReceiveThread slots ever exist.
	 */
	public final int maxThreads;
	public final int maxSockets;

	/**
	 * Raw set that gets the decoded integer IP of each accepted DNS_STUN_IP.txt record, autoboxed
	 * to Integer. The contains check keeps each IP once.
	 */
	public final HashSet knownIps;

	public final int[] defaultPorts;
	public final int[] defaultOffsets;

	/**
	 * Set true only in the failure branch of processStunResponse. Apart from the constructor, no
	 * code here sets it back to false.
	 */
	public boolean processingFailed;
	public int retryCount;
	/**
	 * Set true once a reply carries a usable switch IP, whether or not that reply's network type
	 * matches the current network.
	 */
	public boolean processingSucceeded;
	/**
	 * Starts at 1. openSocketAndSend increments it before taking the remainder by maxThreads, so
	 * the first socket goes to slot 2 and a value of 19 wraps to slot 0.
	 */
	public int socketRoundRobin;
	public int pendingCount;

	/**
	 * Not created in this class. stopReceiverThreads stops each non-null entry but leaves the
	 * array and its slots in place.
	 */
	public UdpReceiveThread2[] receiveThreads;
	/**
	 * Allocated with maxThreads slots on the first openSocketAndSend call. A slot's thread is
	 * reused through changeSocket while it is alive and replaced once it has ended.
	 */
	public StunReceiveThread[] sendThreads;
	/**
	 * Starts at 1. setState acts only when the value changes, so this holds the last requested
	 * phase, and repeating that same value triggers nothing.
	 */
	public volatile int state;
	/**
	 * loadStunServers clears and refills this list inside synchronized(stunServers), so a reader
	 * that locks the same list never sees a half-built list.
	 */
	public volatile ArrayList<StunAddress> stunServers = new ArrayList<StunAddress>();
	public static int timeoutSeconds;

	public final SIPProvider provider;

	/**
	 * Monitor used to signal that a switch address is ready. Each path that finishes setup clears
	 * waitingForSignal and calls notify while holding it; notify wakes only one waiting thread.
	 */
	public final Object lock = new Object();
	public volatile InetSocketAddress[] serverAddresses;
	/**
	 * StunInfo currently in force for every instance. processStunResponse and the two loaders
	 * assign it inside synchronized(this), while getStunInfo2 creates an empty one under the class
	 * monitor instead.
	 */
	public static volatile StunInfo cachedStunInfo;
	/**
	 * Cleared just before lock is notified, so a waiter that checks the flag after waking stops
	 * waiting. Nothing in this class sets it back to true.
	 */
	public volatile boolean waitingForSignal;
	/**
	 * Network type codes that have not yet had a successful reply. processStunResponse removes the
	 * reply's networkType after success; for example, type 7 turns {4,7,1,2,5,6,3,0} into
	 * {4,1,2,5,6,3,0}. Because the field is static, the shrinking carries over to every instance.
	 */
	public static int[] hopOrder = { 4, 7, 1, 2, 5, 6, 3, 0 };

	static {
		// Both the default assignment and the LITE branch set 30, so the timeout is 30 seconds for
		// every dialer kind.
		timeoutSeconds = 30;
		if(DialerService.dialer == DialerService.Dialer.LITE) {
			timeoutSeconds = 30;
		}
	}

	/**
	 * Leaves stunServers empty and state at 1. setState ignores a value equal to the current one,
	 * so calling setState(1) right after construction loads nothing, and the first load needs a
	 * direct loadStunServers call.
	 */
	public StunProvider(SIPProvider provider) {
		maxThreads = 20;
		maxSockets = 8;
		defaultPorts = new int[] { 4 };
		defaultOffsets = new int[] { 0 };
		processingFailed = false;
		processingSucceeded = false;
		socketRoundRobin = 1;
		pendingCount = 1;
		knownIps = new HashSet(100);
		this.provider = provider;
		state = 1;
	}

	/**
	 * Entering state 1 rebuilds stunServers from code and files. Entering state 2 gives each
	 * server a port from RandomUtil.randomPort, but only when SIPProvider.randomizeStunPorts is
	 * set. Any other value is only recorded.
	 */
	public final void setState(int tempState) {
		if(state != tempState) {
			state = tempState;

			if(state == 1) {
				loadStunServers();
			}
			else if(state == 2) {
				// The flag is part of the loop condition, so when it is false the loop ends before
				// the first server. Each StunAddress keeps its IP; only its address field is
				// replaced with one that has the new port.
				for(int i = 0; i < stunServers.size() && SIPProvider.randomizeStunPorts; i++) {
					InetAddress serverAddr = stunServers.get(i).address.getAddress();
					int port = RandomUtil.randomPort(10, stunServers.get(i).address.getPort() + 1);
					InetSocketAddress address = new InetSocketAddress(serverAddr, port);
					stunServers.get(i).address = address;
				}
			}
		}
	}

	/**
	 * Builds the list in a fixed order: built-in entries for the dialer type, then
	 * DNS_STUN_IP.txt, SDNS_STUN_IP.txt, SAVED_STUN_IP.txt and FB_PROV_IP.txt, and finally a trim
	 * to ten entries. The whole rebuild holds the list's monitor.
	 */
	public final void loadStunServers() {
		synchronized(stunServers) {
			stunServers.clear();
			// The default case and any dialer type without its own case add no built-in servers,
			// so the list then comes from the files alone.
			switch(DialerService.dialerType) {
				default:
					break;

				case LITE_GOLD: {
					stunServers.add(new StunAddress("203.0.113.1", 62));
					stunServers.add(new StunAddress("203.0.113.2", 57));
					stunServers.add(new StunAddress("203.0.113.3", 58));
					stunServers.add(new StunAddress("203.0.113.4", 72));
					stunServers.add(new StunAddress("203.0.113.5", 69));
					stunServers.add(new StunAddress("203.0.113.6", 75));
					break;
				}

				case LITE_PLATINUM: {
					stunServers.add(new StunAddress("203.0.113.7", 2254));
					stunServers.add(new StunAddress("203.0.113.8", 251));
					stunServers.add(new StunAddress("203.0.113.9", 53));
					stunServers.add(new StunAddress("203.0.113.10", 12482));
					stunServers.add(new StunAddress("203.0.113.11", 52987));
					break;
				}

				case PLUS_GOLD: {
					stunServers.add(new StunAddress("203.0.113.12", 25141));
					stunServers.add(new StunAddress("203.0.113.13", 41785));
					stunServers.add(new StunAddress("203.0.113.14", 189));
					stunServers.add(new StunAddress("203.0.113.15", 12452));
					break;
				}

				case PLUS_PLATINUM: {
					stunServers.add(new StunAddress("203.0.113.16", 53));
					stunServers.add(new StunAddress("203.0.113.17", 50121));
					stunServers.add(new StunAddress("203.0.113.18", 25));
					stunServers.add(new StunAddress("203.0.113.19", 45));
					stunServers.add(new StunAddress("203.0.113.20", 110));
					stunServers.add(new StunAddress("203.0.113.21", 100));
					break;
				}

				case AIRTEL: {
					stunServers.add(new StunAddress("203.0.113.23", 15019));
					stunServers.add(new StunAddress("203.0.113.24", 15019));
					stunServers.add(new StunAddress("203.0.113.25", 15019));
					break;
				}

				case SILVER_GOLD: {
					stunServers.add(new StunAddress("203.0.113.33", 37));
					stunServers.add(new StunAddress("203.0.113.34", 63));
					stunServers.add(new StunAddress("203.0.113.30", 35));
					stunServers.add(new StunAddress("203.0.113.35", 5000));
					break;
				}

				case EXPRESS_GOLD: {
					stunServers.add(new StunAddress("203.0.113.26", 75));
					stunServers.add(new StunAddress("203.0.113.27", 32154));
					stunServers.add(new StunAddress("203.0.113.21", 100));
					stunServers.add(new StunAddress("203.0.113.28", 443));
					stunServers.add(new StunAddress("203.0.113.8", 251));
					break;
				}

				case EXPRESS_PLATINUM: {
					stunServers.add(new StunAddress("203.0.113.29", 1056));
					stunServers.add(new StunAddress("203.0.113.30", 35));
					stunServers.add(new StunAddress("203.0.113.31", 443));
					stunServers.add(new StunAddress("203.0.113.32", 27632));
					break;
				}

				case TEST: {
					Logger
							.debug("Load test stun server ip/port");
					stunServers.add(new StunAddress("203.0.113.22", 85));
					break;
				}
			}

			// Each record: one length byte, the IP as decimal digits, then a two byte port
			ByteArray file = new ByteArray(2000);
			// readFile fills the 2000-byte buffer and returns the number of bytes read. Zero or
			// less, for example a missing or empty file, skips parsing.
			int count = DialerUtil.readFile(provider.dialerService, "DNS_STUN_IP.txt", file.arr);
			if(count > 0) {

				int pos = 0;
				while(pos < count) {
					// Worked record: bytes 5,'1','2','3',0x13,0x88 give a length of 5 and pos = 6,
					// the start of the next record. The digits sit at offsets 1 to 3 and the port
					// at offsets 4 and 5.
					int index = pos + 1;
					int ip = file.arr[pos] & 0xff;
					pos = ip + index;
					// A record whose declared length runs past the bytes read ends the loop. The
					// truncated tail is dropped and the records before it are kept.
					if(pos <= count) {
						ip = 0;
						// Each ASCII digit adds its value ('0' is 48) to a running decimal, so
						// '1','2','3' builds 1, 12, 123. The two bytes after the digits form the
						// port high byte first, so 0x13,0x88 gives 5000.
						for(; index < pos - 2; index++)
							ip = (ip * 10 + file.arr[index]) - 48;

						int port = ((file.arr[index] & 0xff) << 8) | (file.arr[index + 1] & 0xff);
						// A record with IP 0 or port 0 is skipped. DialerUtil.intToIp turns the
						// integer back into dotted text for the StunAddress.
						if(ip != 0 && port != 0) {
							stunServers.add(new StunAddress(DialerUtil.intToIp(ip), Math.abs(port)));
							if(!knownIps.contains(ip))
								knownIps.add(ip);
						}
					} else
						break;
				}
			}

			// The buffer is reset before each file so reading starts at offset zero. Setting
			// file.length to the count makes getBytes return only the bytes from this read.
			file.reset();
			count = DialerUtil.readFile(provider.dialerService, "SDNS_STUN_IP.txt", file.arr);

			if(count > 0) {
				file.length = count;
				String[] tempArr = (new String(file.getBytes())).split(";");
				for(String arr : tempArr) {
					try {
						String[] address = arr.split(":");
						StunAddress stunAddr = new StunAddress(address[0].trim(), Integer.parseInt(address[1].trim()));
						// An entry the list already holds, judged by contains, is not added again,
						// but the debug line below still logs it.
						if(!stunServers.contains(stunAddr)) {
							stunServers.add(stunAddr);
						}
						Logger.debug("stun address added " + address[0] + " : " + Integer.parseInt(address[1]));
					} catch(Exception e) {
						Logger.debug("error :  %s", e.toString());
					}
				}
			}

			file.reset();
			count = DialerUtil.readFile(provider.dialerService, "SAVED_STUN_IP.txt", file.arr);
			if(count > 0) {
				file.length = count;
				String[] tempArr = (new String(file.getBytes())).split(";");
				for(String arr : tempArr) {
					// Same format as SDNS_STUN_IP.txt, but each entry is trimmed before splitting,
					// so spaces or line breaks around an entry are accepted. Errors go through
					// Logger.printException.
					String[] address = arr.trim().split(":");
					try {
						StunAddress stunAddr = new StunAddress(address[0].trim(), Integer.parseInt(address[1].trim()));
						if(!stunServers.contains(stunAddr)) {
							stunServers.add(stunAddr);
						}
						Logger.debug("stun address added " + address[0] + " : " + Integer.parseInt(address[1]));
					} catch(Exception e) {
						Logger.printException(e);
					}
				}
			}


			file.reset();
			count = DialerUtil.readFile(provider.dialerService, "FB_PROV_IP.txt", file.arr);

			if(count > 0) {
				String content = new String(file.arr).trim();
				// One "ip:port" per line. Any run of CR and LF splits lines, so blank lines yield
				// no empty entry, and Pattern.quote makes the colon a literal separator. Entries
				// from this file skip the duplicate check.
				String[] tempArr = content.split("[\\r\\n]+");
				for(String arr : tempArr) {
					try {
						String[] address = arr.split(Pattern.quote(":"));
						String ip = address[0].trim();
						int port = Integer.parseInt(address[1].trim());
						stunServers.add(new StunAddress(ip, port));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}


			// keep only the last 10 addresses
			if(stunServers.size() > 10) {
				// With 13 entries, sizeToRemove is 3, so the first three are collected and
				// removed, leaving the ten added last; file entries therefore outlast earlier
				// built-in ones. removeAll drops every element equal to a collected one, so an
				// equal entry later in the list also goes and fewer than ten can remain.
				int sizeToRemove = stunServers.size() - 10;
				ArrayList<StunAddress> randomlySelected = new ArrayList<StunAddress>(sizeToRemove);
				for(int i = 0; i < sizeToRemove; i++) {
					StunAddress address = stunServers.get(i);
					randomlySelected.add(address);
				}
				stunServers.removeAll(randomlySelected);
			}


			int index = stunServers.isEmpty() ? 0 : DialerUtil.nextRandom() % stunServers.size();
			Logger.debug("loadStunServers: loaded addresses:  %s", stunServers);
		}
	}


	/**
	 * Returns a ';'-separated text record: a random number, opcode, primary opcode, primary SIP
	 * id, extra info, version, the literal 0x3800 and device id. A dialer version and an empty
	 * field follow, then either the encoded local IP or SIM numbers. Each missing optional value
	 * is written as -1 so later fields keep their positions.
	 */
	public static String buildInfoString(StunProvider stunProvider, int primarySIPId) {
		StringBuilder builder = new StringBuilder();
		builder.append(DialerUtil.nextRandom() % 1000);
		builder.append(";");
		builder.append(stunProvider.provider.dialerService.getOpcode());
		builder.append(";");
		String POPT = stunProvider.provider.dialerService.getString(R.string.primary_opcode);
		// An empty primary_opcode resource becomes -1. For example, opcode ABC with no primary
		// opcode, SIP id 0 and empty extraInfo starts as "417;ABC;-1;-1;-1;", with 417 standing
		// for the random field.
		if(POPT.length() == 0) {
			POPT = "-1";
		}
		builder.append(POPT);
		builder.append(";");
		if(primarySIPId > 0) {
			builder.append(primarySIPId);
			builder.append(";");
		}
		else {
			builder.append("-1;");
		}

		if(!stunProvider.provider.extraInfo.isEmpty()) {
			builder.append(stunProvider.provider.extraInfo);
			builder.append(";");
		}
		else {
			builder.append("-1;");
		}
		builder.append(SIPProvider.getVersion());
		builder.append(";");
		builder.append("0x3800");
		builder.append(";");
		builder.append(DialerUtil.getDeviceId(stunProvider.provider.dialerService));
		builder.append(";");
		DialerService.DialerType type = DialerService.dialerType;
		// 2 for the three PLATINUM types and 1 for every other type. Both request builders use the
		// same rule for attribute 0x8007.
		int dialerVersion = 1;

		if ((type == DialerService.DialerType.EXPRESS_PLATINUM)
				|| (type == DialerService.DialerType.PLUS_PLATINUM)
				|| (type == DialerService.DialerType.LITE_PLATINUM)) {

			dialerVersion = 2;
		}

		builder.append(dialerVersion);
		builder.append(";");
		// Together with the append above, this leaves an empty field, so the text continues as
		// ";1;;" before the network part.
		builder.append(";");

		stunProvider.provider.statusInfo.toString();

		try{
			// With a known NetworkDetector.ipAddress, two more empty fields come before the
			// encoded address, giving ";1;;;;<encoded>;". Without one, SIM numbers are appended
			// instead.
			if(!TextUtils.isEmpty(NetworkDetector.ipAddress)){
				builder.append(";");
				builder.append(";");

				builder.append(DialerUtil.encodeAddress(NetworkDetector.ipAddress));
				builder.append(";");
			}else{
				// Only one or two active SIMs add numbers; with zero or more than two, nothing is
				// appended. A SIM with status 0 is left out, and a second SIM whose number equals
				// the first is not repeated.
				ArrayList<SimInfo> simInfoArrayList= ActiveSims.list(stunProvider.provider.context);
				Logger.info("SIMInfo %s", simInfoArrayList);
				if (simInfoArrayList.size() == 1) {
					SimInfo primarySim = simInfoArrayList.get(0);
					if (primarySim.status != 0) {
						builder.append(primarySim.number);
						builder.append(";");
					}
				} else if(simInfoArrayList.size() == 2)  {
					SimInfo primarySim = simInfoArrayList.get(0);
					if (primarySim.status != 0) {
						builder.append(primarySim.number);
						builder.append(";");
					}
					SimInfo backupSim = simInfoArrayList.get(1);
					if (!Objects.equals(primarySim.number, backupSim.number)) {
						if (backupSim.status != 0) {
							builder.append(backupSim.number);
							builder.append(";");
						}
					}
				}
			}

		}catch (Exception e){
			// A failure while reading the network or SIM data is only printed. The text built so
			// far is still returned, so the record may end right after the dialer version fields.
			e.printStackTrace();
		}

		return builder.toString();
	}

	/**
	 * Builds the short-header request: four random bytes, then attributes laid out as two type
	 * bytes, two big-endian length bytes and the value. Every byte from offset 4 onward is then
	 * XORed with header byte pos % 4, and random padding is added. processStunResponse reads this
	 * layout when primarySipId is 2.
	 */
	public static void buildRequestPacketAlt(StunProvider stunProvider, ByteArray packet, int port) {
		packet.reset();
		int pos = 0;
		for(; pos < 4; pos++) {
			// Each header byte is nextRandom() % 100. These four values mask the whole body later,
			// so they must be appended before any attribute.
			packet.appendByte(DialerUtil.nextRandom() % 100);
		}

		// Type 0x8000 carries the opcode. Its length is written high byte first, so a 3-character
		// opcode writes 0x00 0x03.
		packet.appendByte(128);
		packet.appendByte(0);

		packet.appendByte((stunProvider.provider.dialerService.getOpcode().length() >> 8) & 0xff);
		packet.appendByte(stunProvider.provider.dialerService.getOpcode().length() & 0xff);
		packet.append(stunProvider.provider.dialerService.getOpcode());


		String POPT = stunProvider.provider.dialerService.getString(R.string.primary_opcode);
		// Type 0x8030 (bytes 128, 48) carries the primary opcode and is written only when the
		// resource is non-empty; the empty branch adds nothing.
		if (POPT.length() == 0) {

		} else {
			packet.appendByte(128);
			packet.appendByte(48);

			packet.appendByte((POPT.length() >> 8) & 0xff);
			packet.appendByte(POPT.length() & 0xff);
			packet.append(POPT);
		}


		// Type 0x9073 with a 2-byte value is included only for a positive port. For example, port
		// 5060 is written as 0x90 0x73 0x00 0x02 0x13 0xC4.
		if(port > 0) {
			packet.appendByte(0x90);
			packet.appendByte(0x73);
			packet.appendByte(0x00);
			packet.appendByte(0x02);

			packet.appendByte((port >> 8) & 0xff);
			packet.appendByte(port & 0xff);

		}


		// Type 0x9010 carries extraInfo and appears only when it is non-empty. Its length field
		// comes from extraInfo.length.
		if(!stunProvider.provider.extraInfo.isEmpty()) {
			packet.appendByte(0x90);
			packet.appendByte(0x10);
			packet.appendByte((stunProvider.provider.extraInfo.length >> 8) & 0xff);
			packet.appendByte(stunProvider.provider.extraInfo.length & 0xff);
			packet.append(stunProvider.provider.extraInfo);
		}

		ByteArray versionStr = new ByteArray(SIPProvider.getVersion());

		// Type 0x9011 carries the version string from SIPProvider.getVersion and is always
		// present.
		packet.appendByte(0x90);
		packet.appendByte(0x11);
		packet.appendByte((versionStr.length >> 8) & 0xff);
		packet.appendByte(versionStr.length & 0xff);
		packet.append(versionStr);

		// Type 0x8053 carries the dialer type name. It is sent only when the name is non-empty and
		// DialerUtil reports the type as allowed or required.
		if(!TextUtils.isEmpty(stunProvider.provider.dialerService.getDialerTypeName(false))) {
			if((DialerUtil.isDialerTypeAllowed(stunProvider.provider.context)) || (DialerUtil.isDialerTypeRequired(stunProvider.provider.context))) {
				packet.appendByte(0x80);
				packet.appendByte(0x53);
				ByteArray dialerType = new ByteArray(stunProvider.provider.dialerService.getDialerTypeName(false));
				packet.appendByte((dialerType.length >> 8) & 0xff);
				packet.appendByte(dialerType.length & 0xff);
				packet.append(dialerType);
			}
		}

		{
			// Type 0x8007 has a 1-byte value: 2 for PLATINUM types, 1 otherwise.
			packet.appendByte(0x80);
			packet.appendByte(0x07);
			packet.appendByte(0x00);
			packet.appendByte(0x01);
			DialerService.DialerType type = DialerService.dialerType;
			packet.appendByte((type == DialerService.DialerType.EXPRESS_PLATINUM) || (type == DialerService.DialerType.PLUS_PLATINUM) || (type == DialerService.DialerType.LITE_PLATINUM) ? 2 : 1);
		}

		{
			packet.appendByte(0x90);
			packet.appendByte(0x13);
			packet.appendByte(0x00);
			packet.appendByte(0x04);

			// Only the low 32 bits of the device id are sent, high byte first; any higher bits of
			// the long are dropped.
			long imei = DialerUtil.getDeviceId(stunProvider.provider.dialerService);
			packet.appendByte((imei >> 24) & 0xFF);
			packet.appendByte((imei >> 16) & 0xFF);
			packet.appendByte((imei >> 8) & 0xFF);
			packet.appendByte((imei) & 0xFF);
		}

		// Type 0x3800 carries Build.VERSION.SDK_INT as four bytes. For example, SDK 33 is written
		// as 00 00 00 21.
		packet.appendByte(0x38);
		packet.appendByte(0x00);
		packet.appendByte(0x00);
		packet.appendByte(0x04);

		int linVerNum = Build.VERSION.SDK_INT;

		packet.appendByte((linVerNum >> 24) & 0xFF);
		packet.appendByte((linVerNum >> 16) & 0xFF);
		packet.appendByte((linVerNum >> 8) & 0xFF);
		packet.appendByte((linVerNum) & 0xFF);

		// obfuscate the body with the 4 random header bytes
		for(pos = 4; pos < packet.length; pos++) {
			// Example: offset 9 is XORed with header byte 9 % 4 = 1. Applying the same XOR again
			// restores the byte, which is how processStunResponse reads it. Offsets 0 to 3 are
			// left as they are.
			packet.arr[pos] = (byte) ((packet.arr[pos] ^ packet.arr[pos % 4]) & 0xFF);
		}

		// random padding
		pos = DialerUtil.nextRandom() % 100;
		// The padding is nextRandom() % 100 bytes, up to 99, appended after masking, so it stays
		// unmasked.
		for(int index = 0; index < pos; index++) {
			packet.appendByte(DialerUtil.nextRandom());
		}
	}

	/**
	 * Builds the 20-byte-header request. It writes a prefix picked by headerType, 16 random bytes,
	 * an attribute 0x0003 with four zero bytes, and then the same attributes as the short variant
	 * in a different order. It then sets header bytes 5, 10, 13 and 18, masks the body with header
	 * byte pos % 20 and pads with up to 49 bytes. processStunResponse reads this layout when
	 * primarySipId is not 2.
	 */
	public static void buildRequestPacket(StunProvider stunProvider, ByteArray packet, int port) {
		packet.reset();
		int pos = 0;
		// header: one of four random 4-byte prefixes, then 16 random bytes
		int rand = DialerUtil.nextRandom();
		// Example: rand 37 gives 37 % 25 = 12 and 12 % 10 = 2, so headerType 2 picks prefix 0, 8.
		// Values 0 and 1 pick 0, 1, values 4 and 5 pick 0, 0, and 6 to 9 pick four random digits.
		int headerType = ((byte) (rand % 25)) % 10;
		if(headerType < 2) {
			packet.appendByte(0);
			packet.appendByte(1);
			packet.appendByte(DialerUtil.nextRandom() % 10);
			packet.appendByte(DialerUtil.nextRandom() % 10);
		}
		else if(headerType < 4) {
			packet.appendByte(0);
			packet.appendByte(8);
			packet.appendByte(DialerUtil.nextRandom() % 10);
			packet.appendByte(DialerUtil.nextRandom() % 10);
		}
		else if(headerType >= 6) {
			for(; pos < 4; pos++) {
				packet.appendByte(DialerUtil.nextRandom() % 10);
			}
		}
		else {
			packet.appendByte(0);
			packet.appendByte(0);
			packet.appendByte(DialerUtil.nextRandom() % 10);
			packet.appendByte(DialerUtil.nextRandom() % 10);
		}

		// Bytes 4 to 19 complete the 20-byte header with nextRandom() % 100 each.
		// processStunResponse assumes this header length by default.
		for(pos = 4; pos < 20; pos++) {
			packet.appendByte(DialerUtil.nextRandom() % 100);
		}

		// Type 0x0003 with length 4 and a zero value is the first attribute of the body.
		packet.appendByte(0x0);
		packet.appendByte(0x03);
		packet.appendByte(0x00);
		packet.appendByte(0x04);
		packet.appendByte(0x00);
		packet.appendByte(0x00);
		packet.appendByte(0x00);
		packet.appendByte(0x00);

		packet.appendByte(0x80);
		packet.appendByte(0x0);

		packet.appendByte(((stunProvider.provider.dialerService.getOpcode().length() >> 8)) & 0xff);
		packet.appendByte(stunProvider.provider.dialerService.getOpcode().length() & 0xff);
		packet.append(stunProvider.provider.dialerService.getOpcode());

		String POPT = stunProvider.provider.dialerService.getString(R.string.primary_opcode);
		if (POPT.length() == 0) {

		} else {
			packet.appendByte(128);
			packet.appendByte(48);

			packet.appendByte((POPT.length() >> 8) & 0xff);
			packet.appendByte(POPT.length() & 0xff);
			packet.append(POPT);
		}


		if(port > 0) {
			packet.appendByte(0x90);
			packet.appendByte(0x73);
			packet.appendByte(0x00);
			packet.appendByte(0x02);

			packet.appendByte((port >> 8) & 0xff);
			packet.appendByte(port & 0xff);

		}

		// Type 0x8007 (bytes 128, 7) with the 1-byte dialer version. In this variant it comes
		// before the device id and SDK attributes, while extra info, dialer type and version
		// follow them.
		packet.appendByte(128);
		packet.appendByte(7);
		packet.appendByte(0x00);
		packet.appendByte(0x01);
		DialerService.DialerType type = DialerService.dialerType;
		packet.appendByte((type == DialerService.DialerType.EXPRESS_PLATINUM) || (type == DialerService.DialerType.PLUS_PLATINUM) || (type == DialerService.DialerType.LITE_PLATINUM) ? 2 : 1);

		packet.appendByte(0x90);
		packet.appendByte(0x13);
		packet.appendByte(0x00);
		packet.appendByte(0x04);

		long imei = DialerUtil.getDeviceId(stunProvider.provider.dialerService);
		packet.appendByte((imei >> 24) & 0xFF);
		packet.appendByte((imei >> 16) & 0xFF);
		packet.appendByte((imei >> 8) & 0xFF);
		packet.appendByte((imei) & 0xFF);

		packet.appendByte(0x38);
		packet.appendByte(0x00);
		packet.appendByte(0x00);
		packet.appendByte(0x04);

		int linVerNum = Build.VERSION.SDK_INT;

		packet.appendByte((linVerNum >> 24) & 0xFF);
		packet.appendByte((linVerNum >> 16) & 0xFF);
		packet.appendByte((linVerNum >> 8) & 0xFF);
		packet.appendByte((linVerNum) & 0xFF);

		// In this variant, extra info, dialer type and version come last. The receiver matches
		// attributes by type, so their order does not change parsing.
		if(!stunProvider.provider.extraInfo.isEmpty()) {
			packet.appendByte(0x90);
			packet.appendByte(0x10);
			packet.appendByte((stunProvider.provider.extraInfo.length >> 8) & 0xff);
			packet.appendByte(stunProvider.provider.extraInfo.length & 0xff);
			packet.append(stunProvider.provider.extraInfo);
		}

		if(!TextUtils.isEmpty(stunProvider.provider.dialerService.getDialerTypeName(false))) {
			if((DialerUtil.isDialerTypeAllowed(stunProvider.provider.context)) || (DialerUtil.isDialerTypeRequired(stunProvider.provider.context))) {
				packet.appendByte(0x80);
				packet.appendByte(0x53);
				ByteArray dialerType = new ByteArray(stunProvider.provider.dialerService.getDialerTypeName(false));
				packet.appendByte((dialerType.length >> 8) & 0xff);
				packet.appendByte(dialerType.length & 0xff);
				packet.append(dialerType);
			}
		}

		ByteArray versionStr = new ByteArray(SIPProvider.getVersion());

		packet.appendByte(0x90);
		packet.appendByte(0x11);
		packet.appendByte((versionStr.length >> 8) & 0xff);
		packet.appendByte(versionStr.length & 0xff);
		packet.append(versionStr);


		// Header bytes 5, 10, 13 and 18 are overwritten from bytes 0 to 3. For example, with
		// prefix 0, 8, byte 0 is 0, so byte 5 becomes 169, and byte 1 is 8, so byte 10 becomes
		// 164. These bytes take part in the mask below, so this step must come first.
		if(packet.arr[0] > 10) {
			packet.arr[5] = (byte) 3;
		}
		else {
			packet.arr[5] = (byte) 169;
		}

		if(packet.arr[1] < 10) {
			packet.arr[10] = (byte) 164;
		}
		else {
			packet.arr[10] = (byte) 33;
		}

		if(packet.arr[2] > 15) {
			packet.arr[13] = (byte) 0;
		}
		else {
			packet.arr[13] = (byte) 19;
		}

		if(packet.arr[3] > 25) {
			packet.arr[18] = (byte) 190;
		}
		else {
			packet.arr[18] = (byte) 18;
		}

		// obfuscate the body with the 20 header bytes
		for(pos = 20; pos < packet.length; pos++) {
			// Example: offset 45 is XORed with header byte 45 % 20 = 5, the value set just above.
			packet.arr[pos] = (byte) ((packet.arr[pos] ^ packet.arr[pos % 20]) & 0xFF);
		}

		// random padding
		pos = DialerUtil.nextRandom() % 50;
		// Padding of nextRandom() % 50 bytes, up to 49, is appended unmasked.
		for(int index = 0; index < pos; index++) {
			packet.appendByte(DialerUtil.nextRandom());
		}
	}

	/**
	 * Parses one reply in place into a new StunInfo. Shared state changes only when a valid 0x8001
	 * switch attribute was accepted. Then the reply either goes down the failure path, or is saved
	 * and, when its network type matches the current network, put into force.
	 */
	public final void processStunResponse(byte dataReceived[], int receivedLength, int primarySipId, String stunIp) {
		boolean saved = false;
		StunInfo stunInfo = new StunInfo();


		// The header length must match the builder that made the request: 4 for primarySipId 2
		// (buildRequestPacketAlt) and 20 otherwise. A mismatch would unmask the body with the
		// wrong bytes.
		int pos = 20;
		if(primarySipId == 2) {
			pos = 4;
		}


		// undo the xor with the header bytes
		for(int index = pos; index < receivedLength; index++) {
			// This rewrites the caller's array, so after the call dataReceived holds the unmasked
			// bytes.
			dataReceived[index] = (byte) ((dataReceived[index] ^ dataReceived[index % pos]) & 0xFF);
		}


		// attributes follow the header as type (2 bytes), length (2 bytes), value
		while(pos < receivedLength - 4) {
			// An attribute is read only while more than four bytes remain, and its value starts at
			// pos + 4.
			int type = ((dataReceived[pos] & 0xFF) << 8) | (dataReceived[pos + 1] & 0xFF);

			int length = ((dataReceived[pos + 2] & 0xFF) << 8) | (dataReceived[pos + 3] & 0xFF);

			// A length larger than the bytes left ends parsing, but everything already read into
			// stunInfo is kept.
			if(length > receivedLength - pos - 4) {
				break;
			}

			switch(type) {
				case 0x8001: { //SWITCH SERVER PORT IP
					// Needs an 8-byte value and is taken only while isSwitchIpInvalid reports
					// true, so the first valid switch attribute wins. Value bytes 0 and 1 are
					// skipped, bytes 2 and 3 are the port and bytes 4 to 7 the IP.
					if(length == 8 && stunInfo.isSwitchIpInvalid()) {
						stunInfo.SWITCH_PORT = ((dataReceived[pos + 6] & 0xFF) << 8) | (dataReceived[pos + 7] & 0xFF);
						int ip1 = dataReceived[pos + 8] & 0xFF;
						int ip2 = dataReceived[pos + 9] & 0xFF;
						int ip3 = dataReceived[pos + 10] & 0xFF;
						int ip4 = dataReceived[pos + 11] & 0xFF;
						stunInfo.switchIPInt = ((ip1 << 8 | ip2) << 8 | ip3) << 8 | ip4;
						stunInfo.SWITCH_IP.reset();
						stunInfo.SWITCH_IP.append(ip1).append('.');
						stunInfo.SWITCH_IP.append(ip2).append('.');
						stunInfo.SWITCH_IP.append(ip3).append('.');
						stunInfo.SWITCH_IP.append(ip4);
						// Only this case sets saved. Without it the method returns after parsing,
						// leaving cachedStunInfo and the SIPProvider addresses unchanged.
						saved = true;
					}
					break;
				}

				case 0x9040: { //MONEY TRANSFER PORT IP
					// Six bytes: the port in the first two, then four IP octets written as dotted
					// text.
					if(length == 6) {
						stunInfo.moneyTransferPort = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.moneyTransferIP.reset();
						stunInfo.moneyTransferIP.append(dataReceived[pos + 6] & 0xFF).append('.');
						stunInfo.moneyTransferIP.append(dataReceived[pos + 7] & 0xFF).append('.');
						stunInfo.moneyTransferIP.append(dataReceived[pos + 8] & 0xFF).append('.');
						stunInfo.moneyTransferIP.append(dataReceived[pos + 9] & 0xFF);
					}
					break;
				}

				case 0x8017: { //SWITCH IP TEXT
					// Replaces whatever SWITCH_IP text 0x8001 built, but changes neither
					// switchIPInt nor saved.
					stunInfo.SWITCH_IP.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8801: { //OUTBOUND SERVER PORT IP
					// Six or more bytes: port, then IP as an int. It becomes the switch address
					// later only when switchIPInt is 0.
					if(length >= 6) {
						stunInfo.outboundServerPort = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.outboundServerIP = ((((dataReceived[pos + 6] & 0xFF) << 8 | (dataReceived[pos + 7] & 0xFF)) << 8
								| (dataReceived[pos + 8] & 0xFF)) << 8) | (dataReceived[pos + 9] & 0xFF);
					}
					break;
				}

				case 0x8002: { //IVR_EXTENSION
					stunInfo.IVR = true;
					stunInfo.IVR_EXTENSION.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x9032: { // VOICE MAIL EXTENSION
					stunInfo.VOICE_MAIL_EXTENSION.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8202: { // SUPPORT EXTENSION
					stunInfo.SUPPORT_EXTENSION.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8003: { //OPERATOR NAME
					// When isValidSigning returns 0 the received name is replaced here, and after
					// parsing the whole StunInfo is discarded anyway.
					stunInfo.operatorName.copy(new ByteArray(dataReceived, pos + 4, length));
					//check valid sign
					if(provider.isValidSigning(provider.getDialerService()) == 0) {
						stunInfo.operatorName.copy(new ByteArray("BAD DIALER"));
					}

					break;
				}

				case 0x8004: { //OPERATOR WEBSITE
					ByteArray url = new ByteArray(300);
					url.copy(new ByteArray(dataReceived, pos + 4, length));
					// Each 0x8004 adds one site. On a failed signing check the list is cleared so
					// it holds only the fixed message.
					stunInfo.operatorWebsite.add(url.toString());

					//check valid sign
					if(provider.isValidSigning(provider.getDialerService()) == 0) {
						stunInfo.operatorWebsite.clear();
						url.copy(new ByteArray("Please contact with www.vendor.example"));
						stunInfo.operatorWebsite.add(url.toString());
					}
					break;
				}

				case 0x9004: { //MULTIPLE OPERATOR WEBSITE
					ByteArray site = new ByteArray(300);
					site.copy(new ByteArray(dataReceived, pos + 4, length));
					// Several sites separated by LF or CRLF; empty lines are skipped and sites are
					// appended after any 0x8004 entries.
					String sites [] = site.toString().split("\\r?\\n");
					for (String si: sites) {
						if (si.length() != 0) {
							stunInfo.operatorWebsite.add(si);
						}
					}

					break;
				}

				case 0x8005: { // SMS SERVER PORT IP
					// An 8-byte value whose first two bytes are skipped, as in 0x8001.
					if(length == 8) {
						stunInfo.smsServerPort = ((dataReceived[pos + 6] & 0xFF) << 8) | (dataReceived[pos + 7] & 0xFF);
						stunInfo.smsServerIP = ((((dataReceived[pos + 8] & 0xFF) << 8 | (dataReceived[pos + 9] & 0xFF)) << 8
								| (dataReceived[pos + 10] & 0xFF)) << 8) | (dataReceived[pos + 11] & 0xFF);
						if(stunInfo.smsServerPort != 0) {
							stunInfo.SMS = true;
							// A non-zero port publishes SIPProvider.smsServerAddress at once, even
							// if the reply is later dropped for lacking a switch attribute.
							SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);
							Logger.debug("processStunResponse attributeType == SMS_SERVER_PORT_IP:  %s", SIPProvider.smsServerAddress);
						}
					}
					break;
				}

				case 0x7001: { //TOP UP SERVER
					// A value shorter than 6 bytes is ignored. A non-zero port publishes
					// topUpServerAddress at once.
					if(length < 6) {
						break;
					}
					stunInfo.mobileTopUpServerPort = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					stunInfo.mobileTopUpServerIP = ((((dataReceived[pos + 6] & 0xFF) << 8 | (dataReceived[pos + 7] & 0xFF)) << 8
							| (dataReceived[pos + 8] & 0xFF)) << 8) | (dataReceived[pos + 9] & 0xFF);

					if(stunInfo.mobileTopUpServerPort != 0) {
						stunInfo.TOPUP = true;
						SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
					}
					break;
				}

				case 0x8006: { //AUDIO SETTING
					if(length == 2) {
						// The byte casts keep only the low 8 bits, so just the second byte
						// survives. For example, 0x01,0x02 gives 258, which becomes 2 as a byte.
						stunInfo.audioSetting = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF));
					}
					break;
				}

				case 0x8016: { // Set no of Frames in an outgoing packet
					if(length == 2) {
						stunInfo.OUTGOING_FRAME_PER_PACKET = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						// A value of 0 is raised to 1, so at least one frame per packet is used.
						if(stunInfo.OUTGOING_FRAME_PER_PACKET < 1) {
							stunInfo.OUTGOING_FRAME_PER_PACKET = 1;
						}
					}
					break;
				}

				case 0x8116: { // Option for randomizing outgoing packet
					if(length == 2) {
						// Same cast as above, so only the second byte decides. For example,
						// 0x01,0x00 gives 256, which becomes 0 as a byte and so false, while
						// 0x00,0x01 is true. The other 2-byte flags parsed this way behave alike.
						stunInfo.randomOutgoingPacket = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x8216: { // DUPLICATE OUTGOING PACKET
					if(length == 2) {
						stunInfo.duplicateOutgoingPacket = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x8012: { // ALLOW INCOMING CALL
					if(length == 2) {
						stunInfo.allowIncomingCall = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x8013: { //BALANCE SERVER
					// 8-byte value with the first two bytes skipped. It publishes
					// balanceServerAddress at once, even with port 0.
					if(length == 8) {
						stunInfo.balanceServerPort = ((dataReceived[pos + 6] & 0xFF) << 8) | (dataReceived[pos + 7] & 0xFF);
						stunInfo.balanceServerIP = ((((dataReceived[pos + 8] & 0xFF) << 8 | (dataReceived[pos + 9] & 0xFF)) << 8
								| (dataReceived[pos + 10] & 0xFF)) << 8) | (dataReceived[pos + 11] & 0xFF);
						SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);
					}
					break;
				}

				case 0x8011: { //BYTE SAVER
					if(length >= 2) {
						stunInfo.byteSaver = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						// Sets an HTTP request line as HEADER. A later 0x8019 replaces it, and a
						// later 0x8011 replaces that in turn, so attribute order in the reply
						// decides.
						stunInfo.HEADER = new ByteArray("GET / HTTP/1.1\r\n");
					}
					break;
				}

				case 0x8019: { //HEADER
					// HEADER and FOOTER are set to exactly the received bytes, replacing any
					// earlier value.
					stunInfo.HEADER = new ByteArray(length);
					stunInfo.HEADER.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8020: { //FOOTER
					stunInfo.FOOTER = new ByteArray(length);
					stunInfo.FOOTER.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8021: { //RTP HEADER
					stunInfo.RTP_HEADER = new ByteArray(dataReceived, pos + 4, length);
					break;
				}

				case 0x8015: { // ALLOW IMEI SEND
					if(length == 2) {
						stunInfo.allowIMEISend = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x7018: { // PUSHED IP LIST
					ByteArray buffer = new ByteArray(500);
					buffer.append(dataReceived, pos + 4, length);
					// A ';' is added if missing, so the saved STUN_PUSHED_IPS.txt content always
					// ends with one, and each such attribute overwrites the file.
					if(!buffer.toString().endsWith(";")) {
						buffer.append(";");
					}
					DialerUtil.writeFile(provider.dialerService, "STUN_PUSHED_IPS.txt", buffer.arr, buffer.offset, buffer.length);
					break;
				}

				case 0x8022: { // TCP FOR RTP OTHERWISE UDP
					if(length == 2) {
						stunInfo.useTCPforRTP = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x8023: { // JITTER BUFFER LENGTH
					if(length == 2) {
						stunInfo.jitterBufferLength = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x8024: { // TCP FOR SIGNALING OTHERWISE UDP
					if(length == 2) {
						stunInfo.useTCPforSignaling = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x8025: { //keys xor
					// Accepted only up to 20 bytes; a longer value is ignored and the previous
					// keys stay.
					if(length <= 20) {
						stunInfo.keys = new ByteArray(length);
						stunInfo.keys.copy(new ByteArray(dataReceived, pos + 4, length));
					}
					break;
				}

				case 0x8026: { // USE XOR ENCODING
					// Presence alone turns this on; the value bytes are not read.
					stunInfo.useXorEncoding = true;
					break;
				}

				case 0x9024: { // USE XOR RTP
					if(length >= 2) {
						stunInfo.useXorRTP = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9025: { // USE ONE BYTE SEQUENCE
					if(length >= 2) {
						stunInfo.useOneByteSequence = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9026: { // SEND DUMMY BIG FRAME
					if(length >= 2) {
						stunInfo.sendDummyBigFrame = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9036: { // ENABLE SOCIAL BYPASSING
					if(length >= 2) {
						stunInfo.enableSocialBypass = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9037: { // SOCIAL PACKET SENDING LIMIT
					if(length >= 2) {
						stunInfo.socialPacketSendingLimit = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9038: { // SOCIAL MEDIA SOCKET COUNT
					if(length >= 2) {
						stunInfo.socialMediaSocketCount = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}


				case 0x9005: { //CALL THROUGH
					stunInfo.CALLTHROUGH = true;
					break;
				}

				case 0x9006: { //IM & VIDEO & FILE TRANSFER
					stunInfo.IM = true;
					stunInfo.VIDEO = true;
					stunInfo.FILE_TRANSFER = true;
					break;
				}

				case 0x9007: { //VIDEO
					stunInfo.VIDEO = true;
					break;
				}

				case 0x9008: { // AUTO PROVISION
					if(length == 6) {
						// Needs exactly 6 bytes: the port, then four IP octets kept both as
						// signupInt and as dotted text. The signup address is published after
						// parsing.
						stunInfo.AUTO_PROVISION = true;
						stunInfo.AUTOSIGNUP_PORT = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						int ip1 = dataReceived[pos + 6] & 0xFF;
						int ip2 = dataReceived[pos + 7] & 0xFF;
						int ip3 = dataReceived[pos + 8] & 0xFF;
						int ip4 = dataReceived[pos + 9] & 0xFF;
						stunInfo.signupInt = ((ip1 << 8 | ip2) << 8 | ip3) << 8 | ip4;
						stunInfo.AUTOSIGNUP_IP.reset();
						stunInfo.AUTOSIGNUP_IP.append(ip1).append('.');
						stunInfo.AUTOSIGNUP_IP.append(ip2).append('.');
						stunInfo.AUTOSIGNUP_IP.append(ip3).append('.');
						stunInfo.AUTOSIGNUP_IP.append(ip4);
					}
					break;
				}

				case 0x9009: { //RATE SERVER
					if(length == 6) {
						stunInfo.rateServerPort = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.rateServerIP = ((((dataReceived[pos + 6] & 0xFF) << 8 | (dataReceived[pos + 7] & 0xFF)) << 8
								| (dataReceived[pos + 8] & 0xFF)) << 8) | (dataReceived[pos + 9] & 0xFF);

						// A non-zero port publishes SIPProvider.rateServerAddress at once.
						if(stunInfo.rateServerPort != 0) {
							stunInfo.RATE = true;
							SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);
							Logger.debug("processStunResponse attributeType == RATE_SERVER_PORT_IP:  %s", SIPProvider.rateServerAddress);
						}
					}
					break;
				}

				case 0x9013: { //ACCESS NUMBER LIST
					// The limit -1 keeps empty trailing fields, so "123;Name;US;" gives four
					// fields with an empty fourth.
					String info[] = new ByteArray(dataReceived, pos + 4, length).toString().split(";", -1);

					// A number already listed ends this case, so its country is not added twice.
					if(!stunInfo.accessNumbers.contains(info[0])) {
						stunInfo.accessNumbers.add(info[0]);
					}
					else {
						break;
					}

					// Four fields: "123;Name;US;1" relabels the country as "Name (US)" and marks
					// 123 as default. Three fields: a third field of "1" marks the default.
					if(info.length == 4) {
						info[1] += " (" + info[2] + ")";
						if(info[3].equals("1")) {
							stunInfo.defaultAccessNumber.append(info[0]);
							DialerService dialerService = provider.dialerService;
							String accessNumber = stunInfo.defaultAccessNumber.toString();
							// The default goes into the "access" preference only when that
							// preference is empty, so an existing value is kept.
							if(dialerService.preferences.getString("access", "").length() == 0) {
								dialerService.preferences.edit().putString("access", accessNumber).commit();
							}
						}
					}
					else if(info.length == 3) {
						if(info[2].equals("1")) {
							stunInfo.defaultAccessNumber.reset();
							stunInfo.defaultAccessNumber.append(info[0]);
							DialerService dialerService = provider.dialerService;
							String accessNumber = stunInfo.defaultAccessNumber.toString();
							if(dialerService.preferences.getString("access", "").length() == 0) {
								dialerService.preferences.edit().putString("access", accessNumber).commit();
							}
						}
					}

					stunInfo.country.add(info[1]);
					break;
				}

				case 0x9014: { //IVR LANGUAGES
					// Expects "id;name;flag", where a flag of "1" makes the id the default. A
					// repeated id is ignored.
					String[] lang = new ByteArray(dataReceived, pos + 4, length).toString().split(";", -1);
					if(!stunInfo.languageId.contains(lang[0])) {
						stunInfo.languageId.add(lang[0]);
						stunInfo.language.add(lang[1]);
						if(lang[2].equals("1")) {
							stunInfo.defaultLanguage = new ByteArray(lang[0]);
						}
					}
					break;
				}

				case 0x9021: { //ADVERTISEMENT TEXT
					String ads = (new ByteArray(dataReceived, pos + 4, length)).toString();
					// The same text received twice is stored once.
					if(!stunInfo.advertisementTexts.contains(ads)) {
						stunInfo.advertisementTexts.add(ads);
					}
					break;
				}

				case 0x9015: { //LANGUAGE HASH
					stunInfo.DID_HAS_HASH_AFTER_LANGUAGE = true;
					break;
				}

				case 0x9019: { //DIALED HASH
					stunInfo.DID_HAS_HASH_AFTER_DIALED = true;
					break;
				}

				case 0x9017: { //PIN HASH
					stunInfo.DID_HAS_HASH_AFTER_PIN = true;
					break;
				}

				case 0x9018: { //PASS HASH
					stunInfo.DID_HAS_HASH_AFTER_PASS = true;
					break;
				}

				case 0x9016: { //AUTH TYPE
					if(length >= 1) {
						// The raw first value byte is kept as a signed byte.
						stunInfo.DID_AUTHENTICATION_TYPE = dataReceived[pos + 4];
					}
					break;
				}

				case 0x9020: { //DTMF DELAY
					if(length == 2) {
						stunInfo.DID_DTMF_DELAY = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9022: { //ADVERTISEMENT DELAY
					if(length == 2) {
						stunInfo.ADVERTISEMENT_DELAY = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
					}
					break;
				}

				case 0x9023: { //AUTO UPDATE URL
					// Appended without a reset, so repeated attributes of this type are joined
					// together; 0x9011 and 0x9029 behave the same.
					stunInfo.autoUpdateUrl.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9011: { //EXTERNAL DIALER VERSION
					stunInfo.dialerVersion.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9027: {
					if(length == 2) {
						stunInfo.orgVoiceGain = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse player gain from stun  %s", stunInfo.orgVoiceGain);
					}
					break;
				}

				case 0x9028: {
					if(length == 2) {
						stunInfo.terVoiceGain = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse mic gain from stun  %s", stunInfo.terVoiceGain);
					}
					break;
				}

				case 0x9029: { //profile picture base url
					stunInfo.profilePictureBaseUrl.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9039: { //ENABLE_CREDIT_CARD_PAYMENT
					if(length == 2) {
						// Only logged. The two bytes are ORed, not shifted, and nothing is stored.
						Logger.debug("processStunResponse attibuteType == ENABLE_CREDIT_CARD_PAYMENT  %s",
								(dataReceived[pos + 5] & 0xFF) | (dataReceived[pos + 4] & 0xFF));
					}
					break;
				}

				case 0x9035: {
					ByteArray numbersArray = new ByteArray(100);
					numbersArray.append(dataReceived, pos + 4, length);
					String [] numbers = numbersArray.toString().split(";");
					// Each such attribute replaces the whole signup number list.
					stunInfo.signupNumbers.clear();
					stunInfo.signupNumbers.addAll(Arrays.asList(numbers));
					break;
				}

				case 0x9049: {
					// Reset before append, so the last attribute of this type wins; the next few
					// text cases behave the same.
					stunInfo.autoSignupSMSContent.reset();
					stunInfo.autoSignupSMSContent.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9042: {
					stunInfo.billingUrl.reset();
					stunInfo.billingUrl.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9043: {
					if(length == 2) {
						stunInfo.mandatoryAutoUpdate = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) |
								(byte) (dataReceived[pos + 5] & 0xFF)) != 0;
						Logger.debug("processStunResponse : stunInfo.mandatoryAutoUpdate  %s",
								stunInfo.mandatoryAutoUpdate);
					}
					break;
				}

				case 0x9046: {
					stunInfo.mandatoryUpdateReason.reset();
					stunInfo.mandatoryUpdateReason.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9047: {
					if(length == 2) {
						stunInfo.e2eSupport = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == E2E_SUPPORT  %s",
								stunInfo.e2eSupport);
					}
					break;
				}

				case 0x9051: {
					if(length == 2) {
						stunInfo.useFixedPortMedia = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == USE_FIXED_PORT_MEDIA useFixedPortMedia:  %s",
								stunInfo.useFixedPortMedia);
					}
					break;
				}

				case 0x9052: {
					if(length == 2) {
						stunInfo.dialerMinRandomLength = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == DIALER_MIN_RANDOM_LEN  %s",
								stunInfo.dialerMinRandomLength);
					}
					break;
				}

				case 0x9053: {
					if(length == 2) {
						stunInfo.dialerMaxRandomLength = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == DIALER_MAX_RAND_LEN  %s",
								stunInfo.dialerMaxRandomLength);
					}
					break;
				}

				case 0x9054: {
					if(length == 2) {
						stunInfo.serverMinRandomLength = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == SERVER_MIN_RAND_LEN  %s",
								stunInfo.serverMinRandomLength);
					}
					break;
				}

				case 0x9055: {
					if(length == 2) {
						stunInfo.serverMaxRandomLength = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse attibuteType == SERVER_MAX_RAND_LEN  %s",
								stunInfo.serverMaxRandomLength);
					}
					break;
				}

				case 0x9056: { // TLS:TCP connection limits
					if(length > 0) {
						ByteArray requestURL = new ByteArray(50);
						requestURL.append(dataReceived, pos + 4, length);
						try {
							// "5:3" sets 5 TLS and 3 TCP connections, and "5" sets TLS only. A
							// parse error is printed and leaves the earlier values.
							if(requestURL.toString().contains(":")) {
								String sites[] = requestURL.toString().split(":");
								if(sites != null && sites.length > 0) {
									stunInfo.maxNumberOfTLSConnection = Integer.parseInt(sites[0]);
								}

								if(sites != null && sites.length > 1) {
									stunInfo.maxNumberOfTCPConnection = Integer.parseInt(sites[1]);
								}
							}
							else {
								if(TextUtils.isDigitsOnly(requestURL.toString())) {
									stunInfo.maxNumberOfTLSConnection = Integer.parseInt(requestURL.toString());
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}

				case 0x9058: {
					if(length > 0) {
						// Only a non-empty value replaces the stored sequence, so the last
						// non-empty attribute wins.
						stunInfo.dialerProtocolSequenceSignalingResp.reset();
						stunInfo.dialerProtocolSequenceSignalingResp.append(dataReceived, pos + 4, length);
					}
					break;
				}

				case 0x9057: {
					if(length > 0) {
						stunInfo.dialerProtocolSequenceMediaResp.reset();
						stunInfo.dialerProtocolSequenceMediaResp.append(dataReceived, pos + 4, length);
					}
					break;
				}

				case 0x9059: {
					stunInfo.mediaEncodeExtension.reset();
					stunInfo.mediaEncodeExtension.append(dataReceived, pos + 4, length);
					break;
				}

				case 0x9060: {
					if(length == 2) {
						stunInfo.tcpBase64Port = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.tcpBase64Port :  %s",
								stunInfo.tcpBase64Port);
					}
					break;
				}

				case 0x9071: {
					if(length > 0) {
						ByteArray response = new ByteArray();
						response.append(dataReceived, pos + 4, length);

						stunInfo.PROTOCOL_LIST.copy(response);

						Logger.debug("processStunResponse : stunInfo.PROTOCOL_LIST  %s",
								response);
						try {

							if (stunInfo.protocolAddresses == null) {
								stunInfo.protocolAddresses = new ArrayList<>();
							}
							stunInfo.protocolAddresses.clear();
							// The raw list is kept in PROTOCOL_LIST and each ';' entry becomes a
							// ProtocolInfo. One try wraps the loop, so a failing entry stops the
							// rest while earlier entries stay.
							String protocolStrings[] = response.toString().split(";");
							for(String s : protocolStrings) {
								stunInfo.protocolAddresses.add(new ProtocolInfo(s));

								Logger.debug("processStunResponse : added to the protocolAddresses:  %s",
										s);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}

					}
					break;
				}

				case 0x9074: {
					if(length > 0){
						ByteArray stringHolder = new ByteArray();
						stringHolder.append(dataReceived, pos + 4, length);
						Logger.debug("processStunResponse : stunInfo.SIGNALLING_REPLY_SENDING_ADDRESS  %s",
								stringHolder);
						try {
							if (stunInfo.signallingReplySendingAddress == null) {
								stunInfo.signallingReplySendingAddress = new ArrayList<>();
							}
							stunInfo.signallingReplySendingAddress.clear();
							// Entries are "host:port" separated by ';'. Each entry has its own
							// try, so a bad one is logged and skipped, and an entry without a port
							// is left out.
							String bsips[] = stringHolder.toString().split(";");
							for(String s : bsips) {
								try {
									String addr[] = s.split(":");
									if (addr.length > 1) {
										int port = Integer.parseInt(addr[1]);
										// The InetSocketAddress(String, int) constructor tries to
										// resolve the host name, so a name rather than an IP can
										// cause a lookup here.
										stunInfo.signallingReplySendingAddress.add(new InetSocketAddress(addr[0], port));
									}
								} catch(Exception e) {
									Logger.instance.logThrowable(e, "SIGNALLING_REPLY_SENDING_ADDRESS bsips", new Object[0]);
								}
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				}

				case 0x9072: {
					if(length == 2) {
						stunInfo.signallingPacketSendingLimit = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.signallingPacketSendingLimit :  %s",
								stunInfo.signallingPacketSendingLimit);
					}
					break;
				}

				case 0x9073: {
					if(length == 2) {
						stunInfo.networkType = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.networkType :  %s",
								stunInfo.networkType);
					}
					break;
				}

				case 0x8036: {
					if(length == 2) {
						stunInfo.INCOMING_FRAME_PER_PACKET = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.INCOMING_FRAME_PER_PACKET :  %s",
								stunInfo.INCOMING_FRAME_PER_PACKET);
					}
					break;
				}

				case 0x9075: {
					if(length == 2) {
						stunInfo.rtmpPort = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.rtmpPort :  %s",
								stunInfo.rtmpPort);
					}
					break;
				}

				case 0x9076: {
					if(length >= 2) {
						stunInfo.isVoucherEnabled = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x9077: {
					if(length >= 2) {
						stunInfo.isVoucherPassRequired = (byte) (((byte) (dataReceived[pos + 4] & 0xFF) << 8) | (byte) (dataReceived[pos + 5] & 0xFF)) != 0;
					}
					break;
				}

				case 0x9081: {
					ByteArray responseArray = new ByteArray();
					responseArray.append(dataReceived, pos + 4, length);

					try {

						if (stunInfo.duSignallingDomain == null) {
							stunInfo.duSignallingDomain = new ArrayList<>();
						}
						stunInfo.duSignallingDomain.clear();
						// The same ';' list replaces both duSignallingDomain and
						// sdnsSignalingDomain, which also clears entries that an earlier 0x8044
						// added.
						String signallingDomain[] = responseArray.toString().split(";");
						Collections.addAll(stunInfo.duSignallingDomain, signallingDomain);

					} catch(Exception e) {
						e.printStackTrace();
					}

					try {
						if (stunInfo.sdnsSignalingDomain == null) {
							stunInfo.sdnsSignalingDomain = new ArrayList<>();
						}
						stunInfo.sdnsSignalingDomain.clear();
						String sdnsSignallingDomain[] = responseArray.toString().split(";");
						Collections.addAll(stunInfo.sdnsSignalingDomain, sdnsSignallingDomain);

					} catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case 0x9082: {
					ByteArray responseArray = new ByteArray();
					responseArray.append(dataReceived, pos + 4, length);
					try {
						if (stunInfo.duMediaDomain == null) {
							stunInfo.duMediaDomain = new ArrayList<>();
						}
						stunInfo.duMediaDomain.clear();

						String mediaDomain[] = responseArray.toString().split(";");
						Collections.addAll(stunInfo.duMediaDomain, mediaDomain);

					} catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case 0x9083: {
					stunInfo.duStunErrorMessage.copy(new ByteArray(dataReceived, pos + 4, length));
					break;
				}

				case 0x8038: {
					if(length == 2) {
						stunInfo.advancedEncodingLevel = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						Logger.debug("processStunResponse stunInfo.advancedEncodingLevel :  %s",
								stunInfo.advancedEncodingLevel);
					}
					break;
				}

				case 0x8044: {
					ByteArray text = new ByteArray();
					text.append(dataReceived, pos + 4, length);
					Logger.debug("processStunResponse : stunInfo.SIGNALING_DNS_INFO  %s", text);
					if (stunInfo.sdnsMotherDomain == null) {
						stunInfo.sdnsMotherDomain = new ArrayList<>();
					}
					if (stunInfo.sdnsSignalingDomain == null) {
						stunInfo.sdnsSignalingDomain = new ArrayList<>();
					}

					// Expects "mother;signaling"; with fewer than two fields nothing is added.
					// These lists are not cleared here, so several 0x8044 attributes build up.
					String infos[] = text.toString().split(";");
					if(infos.length >= 2){
						stunInfo.sdnsMotherDomain.add(infos[0]);
						stunInfo.sdnsSignalingDomain.add(infos[1]);

						Logger.debug("SDNS Mother Domain: "
								+ stunInfo.sdnsMotherDomain + " Signaling Domain: " + stunInfo.sdnsSignalingDomain);
					}

					break;
				}

				case 0x8039: {
					if(length == 2) {
						// The bytes are ORed, not shifted, so 0x00,0x01, 0x01,0x00 and 0x01,0x01
						// all give 1 and turn the setting on; 0x9088 works the same way.
						int value = (dataReceived[pos + 4] & 0xFF) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.enableCustomization = value == 1;
						Logger.debug("processStunResponse attributeType == ENABLE_CUSTOMIZATION value:  %s",
								value);
					}
					break;
				}

				case 0x8040: {
					// String(byte[], int, int) decodes with the platform default charset.
					stunInfo.imageDownloadURL = new String(dataReceived, pos + 4, length);
					Logger.debug("processStunResponse attributeType == IMAGE_DOWNLOAD_LINK value:  %s",
							stunInfo.imageDownloadURL);
					break;
				}

				case 0x8041: {
					if(length == 4) {
						// Four bytes build an unsigned value in a long, so FF FF FF FF gives
						// 4294967295 rather than a negative int.
						long value = ((long) (dataReceived[pos + 4] & 0xFF) << 8) | ((long)(dataReceived[pos + 5] & 0xFF));
						value = value << 8 | (dataReceived[pos + 6] & 0xFF);
						value = value << 8 | (dataReceived[pos + 7] & 0xFF);
						stunInfo.imageChecksum = value;
						Logger.debug("processStunResponse attributeType == IMAGE_CHECKSUM value:  %s",
								stunInfo.imageChecksum);
					}
					break;
				}

				case 0x9048: {
					try {
						// No length check: two bytes are always read, and an index past the array
						// end is caught. The seconds become milliseconds, so 5 gives 5000.
						int value = ((dataReceived[pos + 4] & 0xFF) << 8) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.splashDuration = value *  1000;
						Logger.debug("processStunResponse stunInfo.splashDuration :  %s", stunInfo.splashDuration);
					} catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case 0x8050: {
					stunInfo.enableAdMobAd = true;
					break;
				}

				case 0x8052: {
					try {
						if(stunInfo.verificationServerInfo == null)
							stunInfo.verificationServerInfo = new StunInfo.VerificationServerAddress();
						String address = new ByteArray(dataReceived, pos + 4, length).toString();
						// Expects "url;key". A missing key throws after serverUrl is already set,
						// and the exception is logged.
						stunInfo.verificationServerInfo.serverUrl = address.split(";")[0];
						stunInfo.verificationServerInfo.apiKey = address.split(";")[1];
					} catch(Exception ex) {
						Logger.instance.logThrowable(ex, "Exception: ", new Object[0]);
					}
				}
				break;
				case 0x8054: {
					if (stunInfo.verificationMethods == null) {
						stunInfo.verificationMethods = new ArrayList<>();
					}

					ByteArray responseArray = new ByteArray(length);
					responseArray.copy(new ByteArray(dataReceived, pos + 4, length));
					try {
						// Each "method:target" entry becomes one verification method; an entry
						// without a colon keeps only its name. Entries are added to any already in
						// the list.
						for (String s: Arrays.asList(responseArray.toString().split(";"))) {
							String infos[] = s.split(":");
							StunInfo.NumberVerificationMethods each = new StunInfo.NumberVerificationMethods();
							if (infos.length > 0) {
								each.methodName = infos[0];
							}
							if (infos.length > 1) {
								each.numberOrBot = infos[1];
							}
							stunInfo.verificationMethods.add(each);
						}
					} catch(Exception ex) {
						Logger.instance.logThrowable(ex, "Exception: ", new Object[0]);
					}
					break;
				}

				case 0x9088: {
					if(length == 2) {
						// Same ORed 2-byte rule as 0x8039; a result of 1 imposes the SIM card
						// check applied after caching.
						int value = (dataReceived[pos + 4] & 0xFF) | (dataReceived[pos + 5] & 0xFF);
						stunInfo.imposeSimCardRestriction = value == 1;
						Logger.debug("processStunResponse attributeType == IMPOSE_SIM_CARD_RESTRICTIONS value:  %s",
								value);
					}
					break;
				}

				case 0x9089: {
					try {
						if (stunInfo.restrictedCountryErrorMsg == null) {
							stunInfo.restrictedCountryErrorMsg = new ByteArray(500);
						}
						// A non-empty message sends the reply down the failure path below.
						stunInfo.restrictedCountryErrorMsg.reset();
						stunInfo.restrictedCountryErrorMsg.append(dataReceived, pos + 4, length);

					} catch(Exception ex) {
						Logger.reportException(ex);
					}
					break;
				}

			}

			// Example: at pos 20 with length 8, the next attribute starts at 32; a zero-length
			// attribute moves pos on by 4.
			pos += length + 4;
		}

		// No accepted 0x8001 attribute: the parsed values are thrown away, apart from addresses
		// that some cases already published and the pushed-IP file.
		if(!saved) {
			return;
		}

		// Turned off after parsing, so 0x9006 and 0x9007 have no lasting effect on a saved reply.
		stunInfo.IM = false;
		stunInfo.VIDEO = false;
		stunInfo.FILE_TRANSFER = false;

		// On a failed signing check, everything parsed is replaced by a placeholder StunInfo.
		if(provider.isValidSigning(provider.dialerService) == 0) {
			stunInfo = new StunInfo();
			stunInfo.operatorName.append("BAD DIALER");
			stunInfo.operatorWebsite.clear();
			stunInfo.operatorWebsite.add("Please contact with www.vendor.example");
			stunInfo.SWITCH_PORT = 0;
			stunInfo.switchIPInt = 16777216;
			stunInfo.SWITCH_IP.reset();
			stunInfo.SWITCH_IP.append(1).append('.');
			stunInfo.SWITCH_IP.append(0).append('.');
			stunInfo.SWITCH_IP.append(0).append('.');
			stunInfo.SWITCH_IP.append(0);
		}

		// Failure when both switch port and IP are 0, or when there is any restricted-country
		// message.
		if((stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0) || !stunInfo.restrictedCountryErrorMsg.isEmpty()) {

			if(!stunInfo.restrictedCountryErrorMsg.isEmpty()) {
				DialerService dialerService = provider.getDialerService();
				final String message = stunInfo.restrictedCountryErrorMsg.toString();
				// The message is shown one second later through ServiceRunnable. The reply is also
				// saved under the current network and cached even though it fails.
				dialerService.handler.postDelayed(new ServiceRunnable(dialerService, 8, message), 1000L);
				saveStunInfoToFile(NetworkDetector.toNetworkCode(DialerService.networkCode), stunInfo);
				synchronized(this) {
					Logger.info("STUNProvider.stunInfo = stunInfo: processStunResponse()");
					cachedStunInfo = stunInfo;
				}
			}

			// The failure is reported unless stunIp contains "SecureDNS" and there is no
			// restriction message; such a reply is dropped without any UI change.
			if(stunIp == null || !stunIp.contains("SecureDNS") || !stunInfo.restrictedCountryErrorMsg.isEmpty()) {
				provider.dialerService.setInfoText("");
				provider.dialerService.setOperatorName(stunInfo.operatorName.toString());
				provider.dialerService.broadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");

				// Status 29 for a restriction message and 5 otherwise. Then the provider is
				// deactivated, onStunFailed runs and processingFailed is set.
				provider.dialerService.setStatusText((!stunInfo.restrictedCountryErrorMsg.isEmpty()) ? provider.dialerService.getStatusMessage(29) : provider.dialerService.getStatusMessage(5));
				provider.setActive(false);
				provider.onStunFailed();

				processingFailed = true;
			}

			return;
		}
		// The signup address is published for any valid value, whether or not the reply's network
		// matches.
		if (!stunInfo.isAutoSignupIpInvalid()) {
			SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);
		}
		if(!stunInfo.isSwitchIpInvalid()) {
			processingSucceeded = true;

			// Saved under the reply's own networkType. For example, a type-3 reply received on
			// another network is stored for a later loadStunInfoForNetwork(3) and not applied now.
			saveStunInfoToFile(stunInfo.networkType, stunInfo);

			// Put into force only when the reply's type equals the current network code after
			// NetworkDetector.toNetworkCode.
			if(stunInfo.networkType == NetworkDetector.toNetworkCode(DialerService.networkCode)) {
				// This runs before cachedStunInfo is replaced, so anything it reads right away
				// through getStunInfo2 still sees the previous StunInfo.
				provider.getDialerService().onStunInfoUpdated();

				synchronized(this) {
					Logger.info("STUNProvider.stunInfo = stunInfo: processStunResponse()");
					cachedStunInfo = stunInfo;
				}

				// Network code 106 starts DelayedStartTask(4) on a new thread.
				if(DialerService.networkCode == 106) {
					new Thread(new DelayedStartTask(4)).start();
				}

				provider.getDialerService().setOperatorName(stunInfo.operatorName.toString());
				provider.getDialerService().broadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");


				//Reset switchServerAddress after new stunInfo
				if(cachedStunInfo.switchIPInt != 0) {
					// The switch IP is used when set, otherwise the outbound server. The values
					// are read through cachedStunInfo, which was just set to stunInfo.
					SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(cachedStunInfo.switchIPInt), cachedStunInfo.SWITCH_PORT);
				}
				else if(cachedStunInfo.outboundServerIP != 0) {
					SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(cachedStunInfo.outboundServerIP), cachedStunInfo.outboundServerPort);
				}

				// At level 0, a current signaling protocol with addresses wins; it gets a random
				// port only when shouldUseRandomPort and useXorEncoding both hold. A non-zero
				// level uses randomPort(10, 22) and needs no XOR flag.
				if(stunInfo.advancedEncodingLevel == 0) {
					if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
							stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
						if(ProtocolInfo.shouldUseRandomPort(stunInfo) && stunInfo.useXorEncoding) {
							int port = RandomUtil.randomPort(20, 2);
							SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
						}
						else {
							SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
						}
					}
					else if(cachedStunInfo.useXorEncoding) {
						// Without a protocol list only the port changes, taken from randomPort(20,
						// SWITCH_PORT + 2). The host comes from SIPProvider.switchAddress, so a
						// switch address must already exist.
						SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(20, cachedStunInfo.SWITCH_PORT + 2));
					}
				}
				else {
					if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
							stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
						if(ProtocolInfo.shouldUseRandomPort(stunInfo)) {
							int port = RandomUtil.randomPort(10, 22);
							SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
						}
						else {
							SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
						}
					}
					else {
						SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(10, stunInfo.SWITCH_PORT + 22));
					}
				}


				// The flag is cleared before notify so the woken waiter sees it false; listeners
				// are told while the lock is still held.
				waitingForSignal = false;
				synchronized(lock) {
					lock.notify();
					ConnectionNotifier.notifyListeners();
				}


				// getStunInfo2 returns the StunInfo cached above. Customization and the image
				// download request run only after the switch address is in place.
				CustomizationManager.getInstance(provider.context).apply(getStunInfo2());
				LocalBroadcastManager.getInstance(provider.context).sendBroadcast(new Intent("download_images"));


				// If a SIM is required but missing, the dialer shuts down and the method returns,
				// so hopOrder keeps this network type.
				if(getStunInfo2().imposeSimCardRestriction) {
					if(!provider.getDialerService().isSimCardAvailable()) {
						Logger.warn("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
						provider.getDialerService().shutDown();
						return;
					}
				}
			}


			//Remove from the hop order list
			hopOrder = removeFromArray(hopOrder, stunInfo.networkType);
		}
	}

	/**
	 * Returns a copy without the element, or the input array itself when it is empty or lacks the
	 * element. For example, {4,7,1} with 7 gives {4,1}.
	 */
	public static int[] removeFromArray(int[] input, int element) {
		if(input.length == 0) {
			return input;
		}
		for(int elem : input) {
			if(elem == element) {
				// The copy is one slot shorter, so it fits exactly when the element appears once;
				// hopOrder starts with distinct codes.
				int[] result = new int[input.length - 1];

				int pos = 0;
				for(int inputElem : input) {
					if(inputElem != element) {
						result[pos] = inputElem;
						pos++;
					}
				}
				return result;
			}
		}
		return input;
	}

	/**
	 * For each thread: clears running, closes its socket so a blocked receive returns, wakes waits
	 * on the thread and on thread.lock, interrupts it and sleeps 100 ms. Eight threads therefore
	 * take at least 800 ms.
	 */
	public final void stopReceiverThreads() {
		if(receiveThreads != null) {
			for(UdpReceiveThread2 thread : receiveThreads) {
				if(thread != null) {
					thread.running = false;
					try {
						// A close failure is only printed, and the wake-up and interrupt steps
						// still run.
						thread.socket.close();
					} catch(Exception e) {
						e.printStackTrace();
					}

					synchronized(thread) {
						thread.notify();
					}

					synchronized(thread.lock) {
						thread.lock.notify();
					}
					thread.interrupt();
					try {
						Thread.sleep(100);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Serializes info to STUN_INFO_<opcode> with _<networkType> added when the type is not 0. For
	 * example, opcode ABC and type 3 give STUN_INFO_ABC_3. Type 0 writes the base file that
	 * loadDefaultStunInfo reads.
	 */
	public final void saveStunInfoToFile(int networkType, StunInfo info) {
		SIPProvider p = provider;

		Logger.info("saveLastStunInfoToFile: for netType: " + networkType + " StunInfo: \n" + info.toString());

		try {
			String fileName = "STUN_INFO_" + p.dialerService.getOpcode() + (networkType == 0 ? "" : ("_" + networkType));

			File file = new File(p.dialerService.getFilesDir(), fileName);

			if(file.exists()) {
				file.delete();
			}
			// openFileOutput opens the same name inside getFilesDir as the File above.
			// MODE_PRIVATE starts the file afresh.
			ObjectOutputStream oos = new ObjectOutputStream(p.dialerService.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(info);
			oos.close();
		} catch(Exception fio) {
			// Errors are only printed, so callers cannot tell whether the save worked.
			fio.printStackTrace();
		}
	}

	/**
	 * Restores the StunInfo saved for a network type and applies it like a fresh reply. A missing,
	 * oversized or unreadable file falls back to loadDefaultStunInfo.
	 */
	public final void loadStunInfoForNetwork(int networkType) {
		Logger.info("loadLastStunInfoFromFile() for network:  %s", networkType);

		StunInfo stunInfo = null;
		try {
			String fileName = "STUN_INFO_" + provider.dialerService.getOpcode() + (networkType == 0 ? "" : ("_" + networkType));

			File file = new File(provider.dialerService.getFilesDir(), fileName);

			// Files of 1 MiB or more are deleted without reading. In that case and for a missing
			// file, stunInfo stays null after loadDefaultStunInfo, so the end of this method
			// caches getStunInfo2's value again.
			if(file.exists() && (file.length() < 1024 * 1024)) {
				ObjectInputStream inputStream = new ObjectInputStream(provider.dialerService.openFileInput(fileName));
				stunInfo = (StunInfo) inputStream.readObject();
				inputStream.close();
			}
			else {
				if(file.exists()) {
					file.delete();
				}
				loadDefaultStunInfo();
			}
		} catch(Throwable e) {
			// Any failure, such as a corrupt stream or a class mismatch, loads the default and
			// returns, skipping the rest.
			Logger.warn("loadLastStunInfoFromFile() no file found for:  %s", networkType);
			loadDefaultStunInfo();
			return;
		}
		if(stunInfo != null) {
			Logger.info("loadLastStunInfoFromFile() for network: " + networkType + " Processing data .... ");
			if(provider.isValidSigning(provider.dialerService) == 0) {
				stunInfo.operatorName.reset();
				stunInfo.operatorName.append("BAD DIALER");
				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");
				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 16777216;
				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);

				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);

				// Length is (nextRandom() + 1) & 0xFF, so 0 to 255 random bytes each for HEADER
				// and RTP_HEADER.
				int length = (DialerUtil.nextRandom() + 1) & 0xFF;
				stunInfo.HEADER = new ByteArray(length);
				stunInfo.RTP_HEADER = new ByteArray(length);
				for(int i = 0; i < length; i++) {
					stunInfo.HEADER.appendByte(DialerUtil.nextRandom());
					stunInfo.RTP_HEADER.appendByte(DialerUtil.nextRandom());
				}

				stunInfo.keys = new ByteArray(5);
				stunInfo.keys.append("09877");
			}

			// setting server info
			if(stunInfo.switchIPInt != 0) {
				// The same switch address choice as processStunResponse, applied to the restored
				// data.
				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			}
			else if(stunInfo.outboundServerIP != 0) {
				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}

			if(stunInfo.advancedEncodingLevel == 0) {
				if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
						stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
					if(ProtocolInfo.shouldUseRandomPort(stunInfo) && stunInfo.useXorEncoding) {
						int port = RandomUtil.randomPort(20, 2);
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
					}
					else {
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
					}
				}
				else if(stunInfo.useXorEncoding) {
					SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(20, stunInfo.SWITCH_PORT + 2));
				}
			}
			else {
				if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
						stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
					if(ProtocolInfo.shouldUseRandomPort(stunInfo)) {
						int port = RandomUtil.randomPort(10, 22);
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
					}
					else {
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
					}
				}
				else {
					SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(10, stunInfo.SWITCH_PORT + 22));
				}
			}


			// These addresses are rebuilt from stored ints even when they are zero, while
			// processStunResponse publishes most of them only when a port is present.
			SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);

			SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);

			SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);

			SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);

			if (!stunInfo.isAutoSignupIpInvalid()) {
				SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);
			}

			// Cleared whatever the data holds, but ready and notify below happen only for a valid
			// switch IP and port.
			waitingForSignal = false;

			if(!stunInfo.isSwitchIpIntAndPortInvalid()) {
				synchronized(lock) {
					ConnectionNotifier.ready = true;
					lock.notify();
				}
			}
		}
		else {
			// No file was read, so the current or a new empty StunInfo goes through the common
			// steps below.
			stunInfo = getStunInfo2();
		}

		// Voice is always on after loading, and IM, video and file transfer are always off.
		stunInfo.VOIP = true;
		stunInfo.IM = false;
		stunInfo.VIDEO = false;
		stunInfo.FILE_TRANSFER = false;

		// Ensures later code gets a non-null buffer for the media encode extension.
		if(stunInfo.mediaEncodeExtension == null) {
			stunInfo.mediaEncodeExtension = new ByteArray(500);
		}


		synchronized(this) {
			Logger.info("STUNProvider.stunInfo = stunInfo : loadLastStunInfoFromFile(" + networkType + ")");
			cachedStunInfo = stunInfo;

			provider.dialerService.setOperatorName(stunInfo.operatorName.toString());
			provider.dialerService.broadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
		}

		// Network code 106, or the signaling extension check for "110", starts
		// DelayedStartTask(4).
		if(DialerService.networkCode == 106 || android.support.v4.media.AppHelpers.isSignalingExtension("110")) {

			new Thread(new DelayedStartTask(4)).start();
		}


		// Reads the StunInfo just cached. If a SIM is required but missing, the dialer shuts down,
		// which is also the last step of this method.
		boolean result = getStunInfo2().imposeSimCardRestriction;
		if(result == true) {
			//If sim is not inserted then don't continue
			if(!provider.dialerService.isSimCardAvailable()) {
				Logger.warn("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
				provider.dialerService.shutDown();
			}

		}
	}

	/**
	 * Passes a label chosen by dialer type to a new StunServerSelector; any other type uses the
	 * lite gold label. The selector is not kept here.
	 */
	public static void initStunThread(StunProvider stunProvider) {
		switch(DialerService.dialerType) {
			case LITE_GOLD:
				new StunServerSelector(stunProvider, "android.lite.gold");
				break;
			case LITE_PLATINUM:
				new StunServerSelector(stunProvider, "android.lite.platinum");
				break;
			case PLUS_GOLD:
				new StunServerSelector(stunProvider, "android.plus.gold");
				break;
			case PLUS_PLATINUM:
				new StunServerSelector(stunProvider, "android.plus.platinum");
				break;
			default:
				new StunServerSelector(stunProvider, "android.lite.gold");
		}
	}

	/**
	 * Loads the base STUN_INFO_<opcode> file and applies it. Unlike processStunResponse, its
	 * failure path neither calls onStunFailed nor caches the data, and on a read error it reuses
	 * the cached StunInfo.
	 */
	public final void loadDefaultStunInfo() {
		StunInfo stunInfo = null;
		try {
			String pattern = "STUN_INFO_" + provider.dialerService.getOpcode();
			File file = new File(provider.dialerService.getFilesDir(), pattern);
			// Same 1 MiB limit as loadStunInfoForNetwork; larger files are deleted and stunInfo
			// stays null.
			if(file.exists() && (file.length() < 1024 * 1024)) {
				ObjectInputStream inputStream = new ObjectInputStream(provider.dialerService.openFileInput(pattern));
				stunInfo = (StunInfo) inputStream.readObject();
				inputStream.close();
			}
			else {
				if(file.exists()) {
					file.delete();
				}
			}
		} catch(Throwable e) {
			// A read error falls back to the cached StunInfo, which then goes through the same
			// checks and address setup.
			stunInfo = getStunInfo2();
			e.printStackTrace();
		}
		if(stunInfo != null) {
			// && binds tighter than ||, so this is (port 0 and IP 0) or any restriction message.
			if(stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0 || !stunInfo.restrictedCountryErrorMsg.isEmpty()) {
				if(!stunInfo.restrictedCountryErrorMsg.isEmpty()) {
					DialerService dialerService = provider.dialerService;
					final String message = stunInfo.restrictedCountryErrorMsg.toString();
					dialerService.handler.postDelayed(new ServiceRunnable(dialerService, 8, message), 1000L);

				}

				provider.dialerService.setInfoText("");
				provider.dialerService.setOperatorName(stunInfo.operatorName.toString());
				provider.dialerService.broadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");

				provider.dialerService.setStatusText((!stunInfo.restrictedCountryErrorMsg.isEmpty()) ? provider.dialerService.getStatusMessage(29) : provider.dialerService.getStatusMessage(5));
				// Returns right after deactivating, so the failed data is neither cached nor used
				// for addresses.
				provider.setActive(false);

				return;
			}

			//check valid signing
			if(provider.isValidSigning(provider.dialerService) == 0) {
				stunInfo.operatorName.reset();
				stunInfo.operatorName.append("BAD DIALER");
				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");
				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 16777216;
				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);

				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);

				int length = (DialerUtil.nextRandom() + 1) & 0xFF;
				stunInfo.HEADER = new ByteArray(length);
				stunInfo.RTP_HEADER = new ByteArray(length);
				for(int i = 0; i < length; i++) {
					stunInfo.HEADER.appendByte(DialerUtil.nextRandom());
					stunInfo.RTP_HEADER.appendByte(DialerUtil.nextRandom());
				}

				stunInfo.keys = new ByteArray(5);
				stunInfo.keys.append("09877");

			}

			// setting server info
			if(stunInfo.switchIPInt != 0) {
				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			}
			else if(stunInfo.outboundServerIP != 0) {
				SIPProvider.switchAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}

			if(stunInfo.advancedEncodingLevel == 0) {
				if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
						stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
					if(ProtocolInfo.shouldUseRandomPort(stunInfo) && stunInfo.useXorEncoding) {
						int port = RandomUtil.randomPort(20, 2);
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
					}
					else {
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
					}
				}
				else if(stunInfo.useXorEncoding) {
					SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(20, stunInfo.SWITCH_PORT + 2));
				}
			}
			else {
				if(stunInfo.protocolAddresses != null && stunInfo.protocolAddresses.size() > 0 &&
						stunInfo.getCurrentSignalingProtocol().getAddressList().size() > 0) {
					if(ProtocolInfo.shouldUseRandomPort(stunInfo)) {
						int port = RandomUtil.randomPort(10, 22);
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0), port);
					}
					else {
						SIPProvider.switchAddress = ProtocolInfo.getSocketAddress(stunInfo.getCurrentSignalingProtocol().getAddressList().get(0));
					}
				}
				else {
					SIPProvider.switchAddress = new InetSocketAddress(SIPProvider.switchAddress.getAddress(), RandomUtil.randomPort(10, stunInfo.SWITCH_PORT + 22));
				}
			}


			SIPProvider.smsServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);

			SIPProvider.rateServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);

			SIPProvider.topUpServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);

			SIPProvider.balanceServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);

			if ( !stunInfo.isAutoSignupIpInvalid()) {
				SIPProvider.signupServerAddress = new InetSocketAddress(DialerUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);
			}

			waitingForSignal = false;

			if(!stunInfo.isSwitchIpIntAndPortInvalid()) {
				synchronized(lock) {
					ConnectionNotifier.ready = true;
					lock.notify();
				}
			}
		}
		else {
			// No file: the current or a new empty StunInfo is used, so this method always leaves a
			// non-null cachedStunInfo.
			stunInfo = getStunInfo2();
		}

		stunInfo.VOIP = true;
		stunInfo.IM = false;
		stunInfo.VIDEO = false;
		stunInfo.FILE_TRANSFER = false;

		if(stunInfo.mediaEncodeExtension == null) {
			stunInfo.mediaEncodeExtension = new ByteArray(500);
		}


		synchronized(this) {
			Logger.info("STUNProvider.stunInfo = stunInfo : loadLastStunInfoFromFile()");
			// Cached and shown under the instance monitor, the same lock processStunResponse uses
			// when assigning.
			cachedStunInfo = stunInfo;

			provider.dialerService.setOperatorName(stunInfo.operatorName.toString());
			provider.dialerService.broadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
		}

		boolean result = getStunInfo2().imposeSimCardRestriction;
		if(result == true) {
			//If sim is not inserted then don't continue
			if(!provider.dialerService.isSimCardAvailable()) {
				Logger.warn("SIM card restriction is enabled for this opcode and got sim card not available in this device.");
				provider.dialerService.shutDown();
			}

		}
	}

	/**
	 * Never returns null; it creates and caches an empty StunInfo when none exists. Being static
	 * synchronized, it locks StunProvider.class rather than an instance.
	 */
	public static synchronized StunInfo getStunInfo2() {
		if(StunProvider.cachedStunInfo == null) {
			Logger.info("new StunInfo(): getStunInfo()");
			cachedStunInfo = new StunInfo();
		}
		return cachedStunInfo;
	}

	/**
	 * Returns the bytes of one server string, taken from a different array for the LITE dialer
	 * than for the others.
	 */
	public static byte[] getStunServerBytes() {
		String [] stunServerAddress = {
				"CONNECT 203.0.113.36e@@@e"
		};

		String [] signupServerCacheAddress = {
				"CONNECT 203.0.113.36e@@@e"
		};

		String s = "";

		// nextInt() % 1 is always 0, so index 0, the single entry, is picked.
		if(DialerService.dialer == DialerService.Dialer.LITE) {
			s = signupServerCacheAddress[Math.abs(SIPProvider.random.nextInt() % 1)];
		}
		else {
			s = stunServerAddress[Math.abs(SIPProvider.random.nextInt() % 1)];
		}

		// String.getBytes uses the platform default charset.
		return s.getBytes();
	}

	/**
	 * Moves to the next thread slot, binds a fresh UDP socket and gives it and the request text to
	 * that slot's StunReceiveThread. Returns the socket, or null when an unexpected exception
	 * occurs.
	 */
	public static DatagramSocket openSocketAndSend(StunProvider stunProvider, String arr) {
		int maxThreads = stunProvider.maxThreads;
		DatagramSocket tempSocket = null;
		try {
			// The increment happens before the remainder, so a value of 19 with 20 slots gives
			// slot 0.
			stunProvider.socketRoundRobin = (++stunProvider.socketRoundRobin) % maxThreads;
			// The search starts at 33000 + nextRandom() % 1000 and moves up one port at a time.
			// For example, if 33417 is in use it tries 33418. The loop ends only once a bind
			// succeeds.
			int port = 33000 + (DialerUtil.nextRandom() % 1000);
			while(true) {
				if(tempSocket == null) {
					try {
						tempSocket = new DatagramSocket(port);
						// Receives on this socket time out after 60 seconds.
						tempSocket.setSoTimeout(60000);
					} catch(SocketException e) {
						// port in use, try the next one
					}
				}
				else {
					break;
				}
				port++;
			}


			if(stunProvider.sendThreads == null) {
				stunProvider.sendThreads = new StunReceiveThread[maxThreads];
			}

			// A live thread in the slot switches to the new socket and request through
			// changeSocket; an empty or finished slot gets a new thread that is started at once.
			if(stunProvider.sendThreads[stunProvider.socketRoundRobin] != null && stunProvider.sendThreads[stunProvider.socketRoundRobin].isAlive()) {
				stunProvider.sendThreads[stunProvider.socketRoundRobin].changeSocket(tempSocket, arr);
			}
			else {
				stunProvider.sendThreads[stunProvider.socketRoundRobin] = new StunReceiveThread(stunProvider.provider, arr, tempSocket);
				stunProvider.sendThreads[stunProvider.socketRoundRobin].start();
			}
			return tempSocket;
		} catch(Exception ex) {
			ex.printStackTrace();
			// The caller must handle null, which is returned when anything other than a bind
			// conflict fails.
			return null;
		}
	}
}

/*
 * Runs one of three background jobs, chosen by the constructor and kept in mode. Mode 0 registers
 * repeatedly with new credentials until the provider's pinValidated turns true, then posts a
 * PinChangeTask and, on failure, logs in again with the stored account. Mode 1 sends a balance
 * request over a HandshakeSocket and passes the reply to processResponse. Mode 2 sends an SMS
 * packet to the SMS server up to three times. Only the balance constructor calls start(); the
 * other two leave that to the caller. data and payload hold different values in each mode.
 */
package com.elvalio.itelmobiledialer.signalling;

import alerts.AlertRunnable;

import android.text.Html;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sabur.k69119.R;

import app.data.SmsRecord;
import app.dialer.callbridge.PinChangeTask;

import java.io.Serializable;

import logging.Logger2;

import app.socket2.HandshakeSocket;

public final class SipRequestThread extends Thread {
	/**
	 * Holds the username in mode 0, the open HandshakeSocket in mode 1 and the destination number
	 * in mode 2.
	 */
	public Object data;
	/**
	 * Holds the password in mode 0, the balance packet in mode 1 and the message text in mode 2.
	 */
	public final Serializable payload;
	/**
	 * 0= login Runnable,
	 * 1=Balance Requesting thread,
	 * 2= SMPP Message Sending Runnable
	 */
	public final int mode;
	/**
	 * A SIPProvider in modes 0 and 1 and a SipPacketState in mode 2; run() casts it according to
	 * mode.
	 */
	public final Object owner;

	public SipRequestThread( SIPProvider provider, String uName, String sipIP ) {
		mode = 0;
		owner = provider;
		data = uName;
		payload = sipIP;
	}

	public SipRequestThread ( SIPProvider provider, ByteArray balancePacket ) {
		owner = provider;
		mode = 1;
		payload = new ByteArray(2000);
		((ByteArray) payload).copy(balancePacket);
		// Started as the last step so that run() sees every field already set.
		start();
	}

	public SipRequestThread( SipPacketState owner, String number, String text) {
		mode = 2;
		this.owner = owner;
		// Counts this SMS as pending. run() treats 0 as sent and lowers the counter itself only
		// after all tries fail.
		++owner.state;
		data = number;
		payload = text;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				// At most ten register attempts 3 seconds apart, about 30 seconds in all.
				int i = 0;
				// Loops on pinValidated (cleared by the CHECK_PIN_VALIDITY sender), not on registered, which the old account keeps true
				while (!((SIPProvider) owner).pinValidated && i < 10) {
					i++;
					try {
						Logger2.info("Sipprovider in Login runnable");
						SIPProvider.loginFlag = false;
						((SIPProvider) owner).username = new ByteArray((String) data);
						((SIPProvider) owner).password = new ByteArray((String) payload);
						((SIPProvider) owner).sendRegister(0);
						Thread.sleep(3000);
					} catch (Exception exe) {
						exe.printStackTrace();
					}
				}
				((SIPProvider) owner).dialerService.handler.post(new PinChangeTask(((SIPProvider) owner).dialerService, ((SIPProvider) owner).pinValidated, (String) data, (String) payload));
				// a refused PIN change goes back to the account kept in the settings
				if (!((SIPProvider) owner).pinValidated) {
					((SIPProvider) owner).login(((SIPProvider) owner).dialerService.getUsername(), ((SIPProvider) owner).dialerService.preferences.getString("password", ""), false);
				}

				break;
			case 1:
				try {
					// Kept in data so the finally block can close it.
					data = new HandshakeSocket();
					((HandshakeSocket) data).connect(SIPProvider.balanceServerAddress);
					((HandshakeSocket) data).send(((ByteArray) payload).arr, ((ByteArray) payload).offset, ((ByteArray) payload).length);
					Logger2.info("Balance Packet sent using TLS length  %s",  ((ByteArray)payload).length);
					ByteArray buffer = new ByteArray(2000);
					// The record size returned by readRecord becomes the buffer length passed to
					// processResponse.
					buffer.length = ((HandshakeSocket)data).readRecord(buffer.arr);
					Logger2.info("Balance Packet read using TLS length  %s",  buffer.length);
					((SIPProvider)owner).processResponse(buffer, SIPProvider.balanceServerAddress);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					((HandshakeSocket) data).close();
				}
				break;

			default:

				((SipPacketState) owner).callback = new SmsRecord();
				((SipPacketState) owner).callback.type = 1;
				((SipPacketState) owner).callback.number = (String) data;
				((SipPacketState) owner).callback.date = System.currentTimeMillis();
				((SipPacketState) owner).callback.content = (String) payload;

				ByteArray packet = new ByteArray(2000);
				// The header is two bytes of 1, then two length bytes filled in at the end. Each
				// field after it is a 1 byte, a tag, a 2-byte big-endian length and the value: 4
				// operator code, 5 username, 7 password, 6 display name, 2 number, 3 text.
				packet.appendByte(1);
				packet.appendByte(1);
				packet.appendByte(0).appendByte( 0); // place holder 2 bytes for holding packet length
				packet.appendByte( 1);
				packet.appendByte(4);
				packet.appendByte((((SipPacketState)owner).provider.operatorCode.length >> 8) & 0xFF);
				packet.appendByte(((SipPacketState)owner).provider.operatorCode.length  & 0xFF);
				packet.append(((SipPacketState)owner).provider.operatorCode);

				packet.appendByte(1);
				packet.appendByte(5);
				packet.appendByte((((SipPacketState)owner).provider.username.length >> 8) & 0xFF);
				packet.appendByte(((SipPacketState)owner).provider.username.length  & 0xFF);
				packet.append(((SipPacketState)owner).provider.username);

				// The password field is sent only when the sms_auth string resource reads true,
				// ignoring case.
				if (((SipPacketState)owner).provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase( "true")) {
					packet.appendByte( 1);
					packet.appendByte( 7);
					packet.appendByte((((SipPacketState)owner).provider.password.length >> 8) & 0xFF);
					packet.appendByte(((SipPacketState)owner).provider.password.length  & 0xFF);
					packet.append(((SipPacketState)owner).provider.password);
				}

				// Tag 6 falls back to the username when no display name is set.
				if ( ((SipPacketState)owner).provider.displayName.length == 0) {
					packet.appendByte(1);
					packet.appendByte( 6);
					packet.appendByte((((SipPacketState)owner).provider.username.length >> 8) & 0xFF);
					packet.appendByte(((SipPacketState)owner).provider.username.length  & 0xFF);
					packet.append(((SipPacketState)owner).provider.username);
				} else {
					String destAdd = ((SipPacketState)owner).provider.displayName.toString();
					if (destAdd.startsWith("\"")) {
						// Only a name that starts with a quote is stripped, and then every quote
						// in it is removed.
						destAdd = destAdd.replaceAll("\"", "");
					}
					packet.appendByte(1);
					packet.appendByte( 6);
					packet.appendByte(destAdd.length() >> 8 & 0xFF);
					packet.appendByte( destAdd.length()  & 0xFF);
					packet.append( destAdd);
				}

				packet.appendByte(1);
				packet.appendByte(2);
                ByteArray numberByteArray = new ByteArray((String) data);
				packet.appendByte((numberByteArray.length >> 8) & 0xFF);
				packet.appendByte(numberByteArray.length  & 0xFF);
				packet.append(numberByteArray);

				packet.appendByte(1);
				packet.appendByte(3);
				ByteArray messageString = new ByteArray((String) payload);
				packet.appendByte((messageString.length >> 8) & 0xFF);
				packet.appendByte(messageString.length  & 0xFF);
				packet.append(messageString);

				// report length in report length location

				int packetLength = packet.length - 4;
				// The length excludes the 4 header bytes; for 300 bytes of fields, arr[2] is 1 and
				// arr[3] is 44.
				packet.arr[2] = (byte) ((packetLength >> 8) & 0xFF);
				packet.arr[2 + 1] = (byte) ( packetLength & 0xFF);

				int attempt = 0;
				// Up to three sends 3 seconds apart, stopping once state is back to 0.
				while (attempt < 3) {
					attempt++;
					ByteArray datagram = new ByteArray(2000);
					datagram.copy(packet);//copying the packet ...
					((SipPacketState) owner).provider.sendPacketTo(((SipPacketState)owner).provider.signalingSocket, datagram, SIPProvider.smsServerAddress);
					try {
						Thread.sleep(3000);
						if (((SipPacketState)owner).state == 0)
							break;
					} catch (Exception exe) {
						exe.printStackTrace();
					}
				}

				// Still pending after all tries: alert the user, store the SMS record and undo the
				// constructor's increment.
				if (((SipPacketState)owner).state != 0) {
					String alertMsg = Html.fromHtml(
							"<p>SMS could not be sent to " +
									(String) data +
									"</p>"+
									"<p>No response from Server!!</p>").toString();
					DialerService service = ((SipPacketState) owner).provider.dialerService;
					service.handler.post(new AlertRunnable(service, alertMsg, 0));
					((SipPacketState) owner).callback.type = 1;
					((SipPacketState) owner).callback.number = (String) data;
					((SipPacketState) owner).provider.callDataStore.insertSms(((SipPacketState) owner).callback);
					--((SipPacketState)owner).state;
				}
				break;
		}
	}
}

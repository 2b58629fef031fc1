/*
 * Keeps its monitors in a static list that install empties whenever the running Application
 * changes, so found, at and answerDiscovery see only the current test's devices. A Link connects
 * by looking up the socket's remote address with at, and then becomes that monitor's link. sendFhr
 * and sendSound have send add the checksum and feed the packet, plus idle bytes, into the link's
 * pending buffer, where notifyAll wakes a blocked read. What the app writes lands in the monitor's
 * received buffer, which commands parses afresh on each call.
 */
package com.belterix.home.stub;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.belterix.home.bluetooth.ADPCM;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth fetal-heart monitor (an "LHFH" device), which these machines lack. It
 * plays the device through Robolectric's Bluetooth shadows:
 * <ul>
 * <li>{@link #install} turns the adapter on and makes a named device at an address;
 * {@link #answerDiscovery} answers the discovery that the app starts with ACTION_FOUND for each
 * installed monitor and then ACTION_DISCOVERY_FINISHED (Robolectric broadcasts neither).</li>
 * <li>{@link Link}, the shadow of BluetoothSocket (register it: {@code @Config(shadows =
 * Monitor.Link.class)} or {@code shadows=com.belterix.home.stub.Monitor$Link} in
 * robolectric.properties), accepts the RFCOMM connection that BluetoothService opens to a monitor's
 * address, or refuses it after {@link #refuse}. Its input stream carries what the monitor sends
 * and throws, as a socket does, once the link is dropped or the app closes the socket.</li>
 * <li>{@link #sendFhr} and {@link #sendSound} send the 16-byte FHR packet (type 0x03) and the
 * 114-byte sound packet (type 0x09, IMA ADPCM) built from the values given; {@link #commands}
 * gives the packets the app wrote.</li>
 * </ul>
 * Packets: 'Z','Z',0x01, the length in [3..4] (big-endian), the type in [5], [6..8] zero, the
 * values from [9], and last the sum of the other bytes mod 256. The app's FhrServiceBuffer takes a
 * packet only once more than 114 bytes are buffered (on the device a steady stream pushes it
 * through), so each packet is followed by 115 idle bytes (0x00), which that buffer skips as no
 * packet starts with them.
 */
public class Monitor {

	private static final byte[] IDLE = new byte[115];

	/** The monitors of the running test (its Application); a new test starts with none. */
	private static final List<Monitor> monitors = new ArrayList<Monitor>();
	private static Application owner;

	private final BluetoothDevice device;
	private boolean refuseNext;
	private Link link;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** ADPCM encoder state, carried from one sound packet to the next. */
	private int predictor = 0;
	private int index = 0;

	private Monitor(BluetoothDevice device) {
		this.device = device;
	}

	/**
	 * Turns the adapter on and adds a monitor named {@code name} (it should hold "LHFH") at
	 * {@code address} ("00:11:22:33:AA:BB"), found by the next {@link #answerDiscovery}.
	 */
	public static synchronized Monitor install(String name, String address) {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			monitors.clear();
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Monitor monitor = new Monitor(device);
		monitors.add(monitor);
		return monitor;
	}

	/**
	 * Call on the main thread after the app has been asked to search. Waits up to 5 s for the app
	 * to start discovery (it does so on its own threads), lets the inquiry take 200 ms, then
	 * broadcasts ACTION_FOUND (EXTRA_DEVICE) for each installed monitor, ends discovery and
	 * broadcasts ACTION_DISCOVERY_FINISHED; the main looper is run after each, so the app's
	 * receivers have run on return. False, and nothing sent, if discovery never started.
	 */
	public static boolean answerDiscovery() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		long until = System.currentTimeMillis() + 5000;
		while (!adapter.isDiscovering()) {
			if (System.currentTimeMillis() > until) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(200);
		Application app = RuntimeEnvironment.getApplication();
		for (Monitor monitor : found()) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.device));
			shadowOf(Looper.getMainLooper()).idle();
		}
		adapter.cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private static synchronized List<Monitor> found() {
		if (owner != RuntimeEnvironment.getApplication()) {
			return new ArrayList<Monitor>();
		}
		return new ArrayList<Monitor>(monitors);
	}

	private static synchronized Monitor at(String address) {
		for (Monitor monitor : found()) {
			if (monitor.device.getAddress().equals(address)) {
				return monitor;
			}
		}
		return null;
	}

	/** The device the app finds and connects to. */
	public BluetoothDevice device() {
		return device;
	}

	/** Whether the app holds a connection to this monitor that is not yet dropped or closed. */
	public synchronized boolean linked() {
		return link != null;
	}

	/** The next connection attempt fails in connect(), as when the monitor is off or busy. */
	public synchronized void refuse() {
		refuseNext = true;
	}

	/** Drops the link: the app's pending and next reads throw IOException. */
	public void drop() {
		Link dropped;
		synchronized (this) {
			dropped = link;
			link = null;
		}
		if (dropped != null) {
			dropped.breakOff();
		}
	}

	/**
	 * Sends one FHR packet: heart rate at [9] ([10], the second heart, 0), contraction at [11],
	 * movement at [12], [13] 0, battery (0..3) in the low two bits of [14].
	 */
	public void sendFhr(int heart, int toco, int move, int battery) {
		byte[] packet = packet(16, 0x03);
		packet[9] = (byte) heart;
		packet[11] = (byte) toco;
		packet[12] = (byte) move;
		packet[14] = (byte) (battery & 0x03);
		send(packet);
	}

	/**
	 * Encodes 100 samples of 16-bit PCM as IMA ADPCM and sends them as one sound packet: the
	 * encoder's predictor (little-endian) at [9..10] and step index at [11] as they stand before
	 * the packet, [12] 0, then 50 bytes of 4-bit codes, low nibble first, at [13..62]. Returns the
	 * 114 bytes sent.
	 */
	public byte[] sendSound(short[] samples) {
		byte[] packet;
		synchronized (this) {
			packet = packet(114, 0x09);
			packet[9] = (byte) predictor;
			packet[10] = (byte) (predictor >> 8);
			packet[11] = (byte) index;
			for (int i = 0; i < 100; i++) {
				int code = encode(samples[i]);
				packet[13 + i / 2] |= (byte) (i % 2 == 0 ? code : code << 4);
			}
		}
		send(packet);
		return packet;
	}

	/** Standard IMA ADPCM: the 4-bit code for one sample; moves the predictor as a decoder does. */
	private int encode(int sample) {
		int step = ADPCM.STEP_TABLE[index];
		int diff = sample - predictor;
		int code = 0;
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}
		int delta = step >> 3;
		if (diff >= step) {
			code |= 4;
			diff -= step;
			delta += step;
		}
		if (diff >= step >> 1) {
			code |= 2;
			diff -= step >> 1;
			delta += step >> 1;
		}
		if (diff >= step >> 2) {
			code |= 1;
			delta += step >> 2;
		}
		predictor += (code & 8) != 0 ? -delta : delta;
		predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
		index = Math.max(0, Math.min(88, index + ADPCM.INDEX_TABLE[code & 7]));
		return code;
	}

	/**
	 * The packets the app has written to this monitor over all its links, in order, each whole
	 * ('Z','Z',0x01, length in [3..4], ..., checksum last); bytes that make no packet with a right
	 * checksum are skipped, as the device would.
	 */
	public synchronized List<byte[]> commands() {
		byte[] bytes = received.toByteArray();
		List<byte[]> commands = new ArrayList<byte[]>();
		int at = 0;
		while (at + 5 <= bytes.length) {
			int length = ((bytes[at + 3] & 0xFF) << 8) | (bytes[at + 4] & 0xFF);
			if (bytes[at] != 'Z' || bytes[at + 1] != 'Z' || bytes[at + 2] != 0x01 || length < 6) {
				at++;
				continue;
			}
			if (at + length > bytes.length) {
				break;
			}
			int sum = 0;
			for (int i = at; i < at + length - 1; i++) {
				sum += bytes[i] & 0xFF;
			}
			if ((sum & 0xFF) != (bytes[at + length - 1] & 0xFF)) {
				at++;
				continue;
			}
			byte[] command = new byte[length];
			System.arraycopy(bytes, at, command, 0, length);
			commands.add(command);
			at += length;
		}
		return commands;
	}

	private static byte[] packet(int length, int type) {
		byte[] packet = new byte[length];
		packet[0] = 'Z';
		packet[1] = 'Z';
		packet[2] = 0x01;
		packet[3] = (byte) (length >> 8);
		packet[4] = (byte) length;
		packet[5] = (byte) type;
		return packet;
	}

	private void send(byte[] packet) {
		int sum = 0;
		for (int i = 0; i < packet.length - 1; i++) {
			sum += packet[i] & 0xFF;
		}
		packet[packet.length - 1] = (byte) sum;
		Link current;
		synchronized (this) {
			current = link;
		}
		if (current == null) {
			throw new IllegalStateException("monitor " + device.getName() + " is not linked");
		}
		current.feed(packet);
		current.feed(IDLE);
	}

	/**
	 * The shadow of BluetoothSocket that connects the app to a monitor: connect() succeeds for an
	 * installed monitor's address (unless it refuses) and fails otherwise; the input stream gives
	 * what the monitor sends and, once nothing is left, throws after a drop or a close; what the app
	 * writes goes to the monitor's {@link #commands}.
	 */
	@Implements(BluetoothSocket.class)
	public static class Link extends ShadowBluetoothSocket {

		@RealObject
		private BluetoothSocket socket;

		private Monitor monitor;
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private boolean broken;

		private final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				synchronized (Link.this) {
					while (pending.size() == 0 && !broken) {
						try {
							Link.this.wait();
						} catch (InterruptedException e) {
							throw new IOException("bt socket closed, read return: -1");
						}
					}
					if (pending.size() == 0) {
						throw new IOException("bt socket closed, read return: -1");
					}
					byte[] bytes = pending.toByteArray();
					int count = Math.min(length, bytes.length);
					System.arraycopy(bytes, 0, buffer, offset, count);
					pending.reset();
					pending.write(bytes, count, bytes.length - count);
					return count;
				}
			}
		};

		private final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				Monitor to;
				synchronized (Link.this) {
					if (broken || monitor == null) {
						throw new IOException("Broken pipe");
					}
					to = monitor;
				}
				synchronized (to) {
					to.received.write(bytes, offset, length);
				}
			}
		};

		@Implementation
		@Override
		protected void connect() throws IOException {
			// Unlike a real BluetoothSocket, no radio connection is tried here: the address alone
			// decides. A refused or unknown address throws at once rather than after a page
			// timeout, so a test never waits on a failed connect.
			Monitor to = at(socket.getRemoteDevice().getAddress());
			if (to == null) {
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
			synchronized (to) {
				if (to.refuseNext) {
					to.refuseNext = false;
					throw new IOException("read failed, socket might closed or timeout, read ret: -1");
				}
				super.connect();
				synchronized (this) {
					monitor = to;
				}
				to.link = this;
			}
		}

		@Implementation
		@Override
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		@Override
		protected OutputStream getOutputStream() {
			return out;
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			super.close();
			Monitor to;
			synchronized (this) {
				to = monitor;
			}
			if (to != null) {
				synchronized (to) {
					if (to.link == this) {
						to.link = null;
					}
				}
			}
			breakOff();
		}

		private synchronized void feed(byte[] bytes) {
			pending.write(bytes, 0, bytes.length);
			notifyAll();
		}

		private synchronized void breakOff() {
			broken = true;
			notifyAll();
		}
	}
}

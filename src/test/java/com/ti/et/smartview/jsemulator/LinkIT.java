/*
 * Tests the emulator's link port, where the engine sends back whatever bytes it receives. The
 * default channel delivers the echo into a NIO Pipe, while the system property selects a
 * piped-stream transport or a TCP client that connects to a local server on port 6789. Each test
 * starts its own emulator from a per-test factory, setting the property before the start. After
 * each test the emulator is killed and the property cleared, so the next test gets the default
 * channel.
 */
package com.ti.et.smartview.jsemulator;

import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.startEmulator;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.smartview.jsemulator.virtuastream.impl.JavaPluginVirtualStreamChannel;
import com.ti.et.smartview.jsemulator.virtuastream.impl.TCPClientVirtualStream;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The link port: whatever the host sends comes back from the engine, through each stream kind.
 */
class LinkIT {

	private static final byte[] SENT = { 1, 2, (byte) 0xfe, 0x7f };

	private final JSEmulatorFactory factory = new JSEmulatorFactory();

	@AfterEach
	void kill() {
		factory.killEmulator();
		System.clearProperty(EmulatorView.VIRTUAL_STREAM_PROPERTY);
	}

	private static byte[] readBack(InputStream in) throws Exception {
		byte[] received = new byte[SENT.length];
		int count = 0;
		while (count < received.length) {
			// read may deliver fewer bytes than asked, so reading goes on until all four echoed
			// bytes are in.
			count += in.read(received, count, received.length - count);
		}
		return received;
	}

	@Test
	void channelEchoesThroughThePipe() throws Exception {
		JSEmulator emulator = startEmulator(factory);
		Pipe pipe = emulator.getPipe();
		PipedOutputStream toEmulator = new PipedOutputStream();
		emulator.setDataIn(toEmulator);
		assertEquals(1, emulator.commStart());
		toEmulator.write(SENT);
		toEmulator.flush();
		ByteBuffer received = ByteBuffer.allocate(SENT.length);
		// Non-blocking reads return only what has arrived, so each poll returns at once and
		// waitFor can time out.
		pipe.source().configureBlocking(false);
		waitFor(() -> {
			try {
				pipe.source().read(received);
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			return !received.hasRemaining();
		});
		assertArrayEquals(SENT, received.array());

		// During a transfer the emulator reports busy and refuses to close; ending the transfer
		// clears busy.
		assertTrue(emulator.commTrnsStart() == 1 && emulator.isEmuBusy());
		assertEquals(-1, emulator.isSafeToClose());
		assertEquals(1, emulator.commTrnsEnd());
		assertFalse(emulator.isEmuBusy());
		assertEquals(1, emulator.commEnd());
	}

	@Test
	void streamEchoesThroughDataOut() throws Exception {
		System.setProperty(EmulatorView.VIRTUAL_STREAM_PROPERTY, "JavaPluginVirtualStream");
		JSEmulator emulator = startEmulator(factory);
		assertEquals(1, emulator.commStart());
		// The data-out stream of this transport is a PipedOutputStream, so a PipedInputStream
		// connected to it receives the echo.
		PipedInputStream fromEmulator = new PipedInputStream((PipedOutputStream) emulator.getDataOut());
		PipedOutputStream toEmulator = new PipedOutputStream();
		emulator.setDataIn(toEmulator);
		toEmulator.write(SENT);
		toEmulator.flush();
		assertArrayEquals(SENT, readBack(fromEmulator));
		emulator.commEnd();
	}

	@Test
	void tcpClientEchoesToTheServer() throws Exception {
		System.setProperty(EmulatorView.VIRTUAL_STREAM_PROPERTY, "TCPClientVirtualStream");
		// The port is fixed at 6789, so accept waits until the emulator's client connects after
		// commStart.
		try (ServerSocket server = new ServerSocket(6789)) {
			JSEmulator emulator = startEmulator(factory);
			assertEquals(1, emulator.commStart());
			try (Socket peer = server.accept()) {
				// The timeout makes a missing echo fail the read instead of hanging the test.
				peer.setSoTimeout(20000);
				peer.getOutputStream().write(SENT);
				assertArrayEquals(SENT, readBack(peer.getInputStream()));
			}
			emulator.commEnd();
		}
	}

	@Test
	void channelKeepsItsDataInWhenThePipeIsRebuilt() throws Exception {
		JavaPluginVirtualStreamChannel channel = new JavaPluginVirtualStreamChannel();
		PipedOutputStream toEmulator = new PipedOutputStream();
		channel.setDataIn(toEmulator);
		// Closing the source directly makes getPipe hand out an open one, and the data-in stream
		// set before the close still feeds it.
		channel.getPipe().source().close();
		assertTrue(channel.getPipe().source().isOpen());
		toEmulator.write(SENT);
		// readIOStream returns the received bytes as hex.
		assertEquals("0102fe7f", channel.readIOStream());
	}

	@Test
	void tcpClientReadsNothingWithoutAServer() {
		// With no server on the port, reading gives an empty string.
		assertEquals("", new TCPClientVirtualStream().readIOStream());
	}

	@Test
	void commStartFailsUntilTheEmulatorIsReady() {
		JSEmulator emulator = startEmulator(factory);
		// Starting again right after startup makes commStart refuse with -1 until loading has
		// finished.
		emulator.start();
		assertEquals(-1, emulator.commStart());
		waitFor(emulator::isEmulatorFinishLoading);
		assertEquals(1, emulator.commStart());
		emulator.commEnd();
	}
}

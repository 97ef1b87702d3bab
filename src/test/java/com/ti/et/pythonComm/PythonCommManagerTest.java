/*
 * Tests the Python manager with a host from EmulatorTestSupport whose own temporary preferences
 * folder receives extracted scripts and the preserved disk image. The interpreter test polls
 * pythonStart until it returns 0, sends hex-encoded keystrokes and collects the output, then
 * checks that an immediate restart is refused. The disk test writes FAT blocks through the ms
 * methods, finds the script in the host folder, and checks that finishing without deletion keeps a
 * disk image that a later read reloads.
 */
package com.ti.et.pythonComm;

import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.smartview.exports.ITIEmulatorApp;
import com.ti.et.smartview.jsemulator.EmulatorTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The interpreter process and the virtual disk, as the engine drives them through the manager.
 */
class PythonCommManagerTest {

	private static final PythonCommManager python = PythonCommManager.getInstance();
	private static ITIEmulatorApp host;

	@BeforeAll
	static void setHost() {
		host = EmulatorTestSupport.host();
		// The manager is held by both tests and both need a preferences folder, so the host is set
		// once before any test.
		python.setHostApplication(host);
	}

	/**
	 * pythonSend and msWriteBlock take their bytes as hex strings, so text is converted from ASCII
	 * first.
	 */
	private static String hex(String text) {
		return ByteHexStringUtils.byteArrayToHexString(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void interpreterAnswersAndRestartsOnlyAfterTwoSeconds() {
		// pythonStart returns nonzero until it can start, so it is retried for up to the 20
		// seconds waitFor allows.
		waitFor(() -> python.pythonStart() == 0);
		assertEquals(2, python.pythonState());
		assertEquals(0, python.pythonSend("06"));
		// A three-digit string is not whole bytes and returns 1, while the well-formed sends
		// return 0.
		assertEquals(1, python.pythonSend("061"));
		assertEquals(0, python.pythonSend(hex("print(6*7)") + "0d"));
		StringBuilder output = new StringBuilder();
		// Output arrives in pieces across calls, so it is gathered until the result line appears.
		waitFor(() -> {
			String read = python.pythonGet(1024);
			output.append(new String(ByteHexStringUtils.hexStringToByteArray(read), StandardCharsets.US_ASCII));
			return output.toString().contains("42\n");
		});
		python.pythonFinish(true);
		assertEquals(0, python.pythonState());
		// Right after a finish, start returns 1; the waitFor below retries it until the restart is
		// accepted.
		assertEquals(1, python.pythonStart());
		waitFor(() -> python.pythonStart() == 0);
		python.pythonFinish(true);
	}

	@Test
	void diskIsPreservedOrDeletedOnFinish() throws Exception {
		python.msResetInterface(2);
		assertEquals("0000000000030000000000", python.msInquiry(2).substring(0, 22));
		// Only unit 2 answers an inquiry; unit 1 gets null.
		assertNull(python.msInquiry(1));
		// The script is 12 bytes and the 500 zero bytes pad it to exactly one 512-byte block.
		String data = hex("print('hi')\n") + "00".repeat(500);
		// The entry is 11 name bytes plus 15 zero bytes, which reaches offset 26. Cluster 2
		// follows as 0200, low byte first, then the size 12 as 0c000000, and 480 zero bytes. That
		// makes 11+15+2+4+480 = 512.
		String root = hex("HELLO   PY ") + "00".repeat(15) + "0200" + "0c000000" + "00".repeat(480);
		assertEquals(0, python.msWriteBlock(2, 1, 10, 512, data));
		// The file appears once the root block is written, so the data block, which holds cluster
		// 2, goes in first.
		assertEquals(0, python.msWriteBlock(2, 1, 2, 512, root));
		File script = new File(host.getApplicationPreferencesFolder(), "py/hello.py");
		assertEquals("print('hi')\n", Files.readString(script.toPath()));

		// Finishing with false keeps the disk as preservedFat12 in the preferences folder.
		python.pythonFinish(false);
		File preserved = new File(host.getApplicationPreferencesFolder(), "preservedFat12");
		assertTrue(preserved.exists());
		assertTrue(script.delete());
		// After the script is deleted, reading the root block through the manager still returns
		// the block written above.
		assertEquals(root, python.msReadBlock(2, 1, 2, 512));
		assertTrue(script.exists(), "the new comm reloads the preserved disk");
		python.pythonFinish(true);
		// Finishing with true removes the preserved image.
		assertFalse(preserved.exists());
	}
}

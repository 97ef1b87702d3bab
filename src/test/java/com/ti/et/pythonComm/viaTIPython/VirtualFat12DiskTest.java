/*
 * Checks that VirtualFat12Disk turns writes of FAT and root directory blocks into files in its
 * Python folder. Each test builds a new disk on a JUnit temporary folder and initializes it. The
 * tests use 512-byte blocks: the FAT in block 1, the root directory in block 2, and cluster 2 in
 * block 10. The first argument of readBlocks and writeBlocks is the block count.
 */
package com.ti.et.pythonComm.viaTIPython;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtualFat12DiskTest {

	@TempDir
	File folder;

	private File pythonFolder;
	private VirtualFat12Disk disk;

	@BeforeEach
	void createDisk() {
		pythonFolder = new File(folder, "py");
		disk = new VirtualFat12Disk(folder, pythonFolder);
		disk.initialize(true);
	}

	/** Writes a root directory entry: an 8.3 name of 11 characters, the first cluster, the size. */
	private static void entry(byte[] block, int offset, String name, int cluster, int size) {
		System.arraycopy(name.getBytes(StandardCharsets.ISO_8859_1), 0, block, offset, 11);
		block[offset + 26] = (byte) cluster;
		block[offset + 28] = (byte) size;
		block[offset + 29] = (byte) (size >> 8);
	}

	@Test
	void fileSpanningTwoClustersIsExtracted() throws Exception {
		// 120 lines of 6 bytes make 720 bytes, more than one 512-byte cluster.
		byte[] content = "x = 1\n".repeat(120).getBytes(StandardCharsets.US_ASCII);
		byte[] fat = new byte[512];
		// cluster 2 goes on to cluster 3, which ends the chain
		fat[3] = 0x03;
		// In FAT12, clusters 2 and 3 share bytes 3 to 5. Entry 2 is byte 3 plus the low nibble of
		// byte 4, giving 0x003. Entry 3 is the high nibble of byte 4 plus byte 5 shifted left by
		// 4, giving 0xFFF.
		fat[4] = (byte) 0xF0;
		fat[5] = (byte) 0xFF;
		byte[] root = new byte[512];
		entry(root, 0, "LONG    PY ", 2, content.length);
		assertEquals(0, disk.writeBlocks(1, 1, 512, fat));
		// The content is padded to two full blocks, 1024 bytes, since data is written in whole
		// blocks.
		assertEquals(0, disk.writeBlocks(2, 10, 512, Arrays.copyOf(content, 1024)));
		assertEquals(0, disk.writeBlocks(1, 2, 512, root));
		// The file gets the entry's 720-byte size, not the padded 1024, and its 8.3 name is
		// lower-cased without the padding spaces.
		assertArrayEquals(content, Files.readAllBytes(new File(pythonFolder, "long.py").toPath()));
	}

	@Test
	void blockSizeAndRangeAreChecked() {
		byte[] buffer = new byte[1024];
		// Block sizes of 256 and 1024 are refused, so only 512 is accepted.
		assertEquals(1, disk.readBlocks(2, 0, 256, buffer));
		assertEquals(1, disk.writeBlocks(1, 0, 1024, buffer));
		// Two blocks from 127 run past the end while two from 126 succeed, so block 127 is the
		// last one.
		assertEquals(1, disk.readBlocks(2, 127, 512, buffer));
		assertEquals(1, disk.writeBlocks(2, 127, 512, buffer));
		// Two blocks are asked for but only 512 bytes are given, so the write is refused.
		assertEquals(1, disk.writeBlocks(2, 0, 512, new byte[512]));
		assertEquals(0, disk.readBlocks(2, 126, 512, buffer));
	}

	@Test
	void deletedEntriesAreSkipped() {
		byte[] root = new byte[512];
		entry(root, 0, "GONE    PY ", 2, 3);
		// A first name byte of 0xE5 marks a FAT entry as deleted, so only the second entry, which
		// points at the same cluster, becomes a file.
		root[0] = (byte) 0xE5;
		entry(root, 32, "KEPT    PY ", 2, 3);
		assertEquals(0, disk.writeBlocks(1, 10, 512, Arrays.copyOf("x=1".getBytes(StandardCharsets.US_ASCII), 512)));
		assertEquals(0, disk.writeBlocks(1, 2, 512, root));
		assertArrayEquals(new String[] { "kept.py" }, pythonFolder.list());
	}
}

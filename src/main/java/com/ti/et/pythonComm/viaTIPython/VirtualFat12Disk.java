/*
 * Emulates a 64 KiB FAT12 volume in memory as 128 blocks of 512 bytes. Block 1 holds the FAT,
 * blocks 2 to 9 the root directory, and cluster n is stored in block n + 8. initialize fills the
 * blocks either from a saved image or from a 12-block vfilesys.bin, then empties blockDir and
 * extracts every .py and .mpy file the root directory lists. Block writes from TIPythonComm
 * compare each 32-byte directory entry before overwriting and re-extract only the entries that
 * changed. saveBlocks persists all 128 blocks so the next session can reload them.
 */
package com.ti.et.pythonComm.viaTIPython;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Virtual FAT12 disk kept in memory on behalf of tipython.
 * Writes that change root directory entries extract the changed py and mpy files to the cache folder.
 */
class VirtualFat12Disk {

    private static Logger logger = Logger.getLogger(VirtualFat12Disk.class.getSimpleName());

    private File blockDir = null;
    private File fat12File = null;
    /**
     * 128 blocks of 512 bytes: 65536 bytes in all, the size saveBlocks writes and the index limit
     * every block request is checked against.
     */
    private byte[][] blocks = new byte[128][512];

    public VirtualFat12Disk(File fat12Dir, File blockDir) {
        this.blockDir = blockDir;
        this.fat12File = new File(fat12Dir, "preservedFat12");
        // blockDir is created here so that later listings and file writes have a folder to use.
        this.blockDir.mkdirs();
    }

    public final boolean initialize(boolean initialDeployment) {
        // The && short-circuits, so a failed load leaves the cached files in blockDir untouched.
        return loadBlocks(initialDeployment) && clearCachedFiles();
    }

    public final void deletePreservedFile() {
        fat12File.delete();
    }

    public final void saveBlocks() {
        // Overwrite the virtual FAT 12 block data
        try (
                FileOutputStream fat12FileOutputStream = new FileOutputStream(fat12File)) {
            // Writes all 128 blocks in order, overwriting any earlier image.
            for (int i = 0; i<128; ++i) {
                fat12FileOutputStream.write(blocks[i]);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to write blocks to fat12File", ex);
        }
    }

    public final int writeBlocks(int numBlocks, int lba, int blockSize, byte [] blockWritten) {
        // For example, numBlocks 2 with a 1000-byte array, or lba 127 with 2 blocks, returns 1.
        // Only 512-byte blocks are accepted.
        if (numBlocks * blockSize > blockWritten.length
                || lba+numBlocks > 128
                || blockSize != 512) {
            return 1;
        }

        List<Integer> rootDirOffsetsChanged = new LinkedList<Integer>();
        if (isRootDirBlock(lba)) {
            // This refers to the live block array, not a copy, so the comparison must run before
            // the copy below overwrites it.
            byte[] rootDirOldBlocks = blocks[lba];
            byte[] rootDirNewBlocks = blockWritten;

            int dirIdx = 0;
            int startSpot = dirIdx;

            while (dirIdx < rootDirOldBlocks.length) {
                startSpot = dirIdx;
                // Scans one 32-byte entry at a time. If byte 70 differs, offset 64 is recorded and
                // the scan jumps to 96. Only the first written block is compared, against the
                // first 512 bytes of blockWritten.
                while (dirIdx < rootDirOldBlocks.length && dirIdx < startSpot+32) {
                    if (rootDirOldBlocks[dirIdx] != rootDirNewBlocks[dirIdx]) {
                        rootDirOffsetsChanged.add(startSpot);
                        dirIdx = startSpot + 32;
                        break;
                    }
                    dirIdx++;
                }
            }
        }

        // apply an update of the block data
        for (int i = 0; i<numBlocks ; ++i) {
            System.arraycopy(blockWritten, i*blockSize, blocks[lba + i], 0, blockSize);
        }

        if (isRootDirBlock(lba) && !rootDirOffsetsChanged.isEmpty()) {
            // if it is changing the root dir, we can do an immediate save. The other stuff will still be saved on shutdown
            extractFiles(lba, rootDirOffsetsChanged);
        }

        return 0;
    }

    public final int readBlocks(int numBlocks, int lba, int blockSize, byte [] blocksRead) {
        // Same range and size rules as writeBlocks; a rejected request leaves blocksRead
        // untouched.
        if (numBlocks * blockSize > blocksRead.length || lba+numBlocks > 128 || blockSize != 512) {
            return 1;
        }
        for (int i = 0; i<numBlocks; ++i) {
            System.arraycopy(blocks[lba+ i], 0, blocksRead, i*blockSize, blockSize);
        }
        return 0;
    }

    private boolean clearCachedFiles() {
        boolean success = true;

        // Initial clear the py dir
        try {
            // listFiles returns null when blockDir is not a directory, and the loop is then
            // skipped. A single undeleted file makes success false.
            File[] files = blockDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    success &= file.delete();
                }
            }
            if (!success) {
                logger.log(Level.SEVERE,"Unable to clear cached files");
            }
        } catch (Exception e) {
            success = false;
            logger.log(Level.SEVERE,"Unable to clear cached files", e);
        }

        // now, update the files based on the current fat table
        for (int i = 2; i<=9; ++i) {
            // Re-extracts every entry offset 0, 32 … 480 of each directory block 2 to 9. The
            // returned success reflects only the deletion step.
            extractFiles(i, IntStream.iterate(0, n -> n + 32).limit(16L).boxed().collect(Collectors.toList()));
        }

        return success;
    }

    private boolean loadBlocks(boolean initialDeployment) {
        boolean success = true;
        // Falls back to vfilesys.bin when a fresh deployment is asked for or the preserved image
        // cannot be read.
        if (initialDeployment || !fat12File.exists() || !fat12File.canRead()) {
            for (int i = 0; i<128; ++i) {
                // Every block starts as 0xFF, so anything vfilesys.bin does not cover (blocks 12
                // to 127) stays 0xFF.
                Arrays.fill(blocks[i], (byte)0xFF);
            }
            File virtualFatFile = new File("vfilesys.bin").getAbsoluteFile();
            if (virtualFatFile.exists()) {
                long virtualFatFileSize = virtualFatFile.length();
                // Only a file of exactly 6144 bytes (12 blocks) is loaded; any other size is
                // logged and the 0xFF blocks are kept.
                if (virtualFatFileSize == 512*12) {
                    try (
                            FileInputStream virtualFatFileStream = new FileInputStream(virtualFatFile)) {
                        for (int i = 0; i<12; ++i) {
                            virtualFatFileStream.read(blocks[i]);
                        }
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, "Unable to init FAT 12 blocks from vfilesys.bin file", ex);
                        success = false;
                    }
                }
                else {
                    logger.log(Level.SEVERE, "vfilesys.bin file had unexpected size of " + virtualFatFileSize);
                }
            }
            else {
                logger.log(Level.SEVERE, "Unable to load vfilesys.bin at " + virtualFatFile.getAbsolutePath());
                logger.log(Level.SEVERE, "Current directory is " + new File(".").getAbsolutePath());
                // A missing vfilesys.bin still counts as success, so initialize goes on to clear
                // and extract from the 0xFF blocks.
                success = true;
            }
        } else {
            try (
                    FileInputStream fat12FileInputStream = new FileInputStream(fat12File)) {
                for (int i = 0; i<128; ++i) {
                    // The preserved image is read back block by block in the same order saveBlocks
                    // wrote it.
                    fat12FileInputStream.read(blocks[i]);
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Unable to read blocks from fat12File", ex);
                success = false;
            }
        }
        return success;
    }

    private void extractFiles(int blockInRootDir, List<Integer> dirOffsetsChanged) {
        if (isRootDirBlock(blockInRootDir)) {
            byte[] rootDirOldBlocks = blocks[blockInRootDir];
            for (Integer dirOffsetChange : dirOffsetsChanged) {
                // 0xE5 as the first name byte marks a deleted entry; a 0 byte ends the directory,
                // so no later offsets in the list are processed.
                if (rootDirOldBlocks[dirOffsetChange] == (byte) 0xE5) {
                    continue; // this is deleted, ignore it
                }
                if (rootDirOldBlocks[dirOffsetChange] == 0) {
                    break;
                }
                // Name (bytes 0–7) and extension (bytes 8–10) are space-padded and trimmed here,
                // so "HELLO   PY " gives "HELLO" and "PY".
                String fileName = new String(rootDirOldBlocks, dirOffsetChange, 8).trim();
                String extension = new String(rootDirOldBlocks, dirOffsetChange + 8, 3).trim();
                // only py and mpy files are extracted
                if (extension.equalsIgnoreCase("py")  || extension.equalsIgnoreCase("mpy"))  {
                    int firstCluster = (rootDirOldBlocks[dirOffsetChange+26] & 0xFF)
                            | ((rootDirOldBlocks[dirOffsetChange+27] & 0xFF) << 8);

                    // Little-endian 32-bit size at entry bytes 28 to 31; for example 34 12 00 00
                    // gives 0x1234 = 4660 bytes.
                    int fileSize = (rootDirOldBlocks[dirOffsetChange+28] & 0xFF)
                            | ((rootDirOldBlocks[dirOffsetChange+29] & 0xFF) << 8)
                            | ((rootDirOldBlocks[dirOffsetChange+30] & 0xFF)  << 16)
                            | (rootDirOldBlocks[dirOffsetChange+31]  << 24);

                    // The data area is (128 − 10) × 512 = 60416 bytes, so larger or negative sizes
                    // are skipped.
                    if (fileSize < 0 || fileSize > (blocks.length - 10) * 512) {
                        logger.log(Level.SEVERE, "File " + fileName + "." + extension + " has unexpected size of " + fileSize);
                        continue;
                    }

                    // the data area starts at block 10, which holds cluster 2
                    int originalClusterNumber = firstCluster;
                    // For example, cluster 5 maps to block 13.
                    int filePreCluster = originalClusterNumber + 8;

                    int curBytesReadSoFar = 0;
                    int bytesNeededToRead = 0;
                    byte[] fileBytes = new byte[fileSize];
                    boolean clusterChainValid = true;
                    while (curBytesReadSoFar < fileSize) {
                        // A chain that leaves the disk, such as an end marker 0xFFF mapping to
                        // block 4103, aborts this file without writing it.
                        if (filePreCluster < 0 || filePreCluster >= blocks.length) {
                            clusterChainValid = false;
                            break;
                        }
                        bytesNeededToRead = fileSize - curBytesReadSoFar;
                        // Each block gives at most 512 bytes, so 4660 bytes use 10 blocks, with 52
                        // bytes taken from the last.
                        int numberOfBytesToRead = Math.min(bytesNeededToRead, 512);
                        System.arraycopy(blocks[filePreCluster], 0, fileBytes, curBytesReadSoFar, numberOfBytesToRead);

                        curBytesReadSoFar += numberOfBytesToRead;
                        // The FAT is consulted only while more bytes are needed, so the
                        // end-of-chain entry is never followed. A zero-size file skips the loop
                        // and is written empty.
                        if (curBytesReadSoFar < fileSize) {
                            originalClusterNumber = nextFatCluster(originalClusterNumber);
                            filePreCluster = originalClusterNumber + 8;
                        }
                    }
                    if (!clusterChainValid) {
                        logger.log(Level.SEVERE, "File " + fileName + "." + extension + " refers to cluster " + originalClusterNumber + " outside of the disk");
                        continue;
                    }
                    logger.log(Level.INFO, "File Data for  " + fileName + "." + extension + ": " + describeBytes(fileBytes));

                    // The result is not checked; a failed write is only logged inside
                    // writePythonFile.
                    writePythonFile(fileName, fileBytes, extension);
                }
            }
        }
    }

    private static boolean isRootDirBlock(int lba) {
        // in FAT12 each root dir block has 16 32 byte entries
        // 2 - 9 cover those (we thus don't bother with the reserved blocks and FAT block)
        return lba >= 2 && lba <= 9;
    }

    /**
     * Looks up the cluster following the given one in the FAT table
     * @param curCluster cluster currently being read
     * @return the next cluster of the chain
     */
    private int nextFatCluster(int curCluster) {
        byte[] fatTable = blocks[1];
        int nextCluster;
        if (curCluster % 2 == 0) {
            // Each 12-bit FAT entry starts at byte 3n/2. For cluster 2 that is byte 3: its 8 bits
            // form the low part, and the low nibble of byte 4 gives the high 4 bits.
            nextCluster = (fatTable[3*curCluster/2] & 0xFF)  // make sure we get masking to be proper (java bytes are signed)
                    | ((fatTable[1 + 3*curCluster/2] & 0x0F) << 8);
        }
        else {
            // For odd cluster 3 the entry also starts at byte 4 (3·3/2), using that byte's high
            // nibble as the low 4 bits and byte 5 as the upper 8.
            nextCluster = ((fatTable[3*curCluster/2] & 0xF0) >> 4)
                    | ((fatTable[1 + 3*curCluster/2] & 0xFF) << 4);
        }
        return nextCluster;
    }

    private static String describeBytes(byte[] fileBytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i< fileBytes.length; ++i) {
            byte byteRead = fileBytes[i];
            // Only printable ASCII from 33 to 126 is shown as a character; everything else,
            // including space, prints as a blank.
            char byteReadAsChar = (byteRead > 32 && byteRead < 127) ? (char)fileBytes[i] : ' ';
            sb.append(String.format("[%02X '%c'] ", byteRead, byteReadAsChar));
        }
        sb.append("]");
        return sb.toString();
    }

    private int writePythonFile(String shortFileName, byte[] filePythonBytes, String extension) {
        int result = 0;

        // make sure there is always an extension
        final String fileName;
        // A name not already ending in "." + extension has it appended and is lower-cased, so
        // "HELLO" with "PY" becomes "hello.py". A name that already ends that way keeps its case.
        if (!shortFileName.endsWith("." + extension)) {
            shortFileName = (shortFileName + "." + extension).toLowerCase();
            fileName = shortFileName;
        }
        else {
            fileName = shortFileName;
        }

        // Returns 0 on success and -1 if the file cannot be opened or written; an existing file of
        // that name is overwritten.
        try (FileOutputStream fileOut = new FileOutputStream(new File(blockDir, fileName))) {
            try {
                fileOut.write(filePythonBytes);
                fileOut.flush();
            } catch (IOException ex) {
                result = -1;
                logger.log(Level.SEVERE, "Unable to write python file", ex);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to write python file", ex);
            return -1;
        }

        return result;
    }

}

package com.ti.et.pythonComm.exports;

/**
 * Interface for communication with an IPython Process.
 * Main methods to communicate with that comm:
 * pythonSend -> send given bytes to a Python Process
 * pythonGet -> get any received bytes back from a Python process (and get a return code)
 */
public interface PythonComm {

    /**
     * Control bytes that pythonSend treats specially when sent alone as a one-byte buffer.
     */
    public static final byte CHAR_CTRL_D = 0x04; // EOT
    public static final byte CHAR_CTRL_F = 0x06; // ACK
    public static final byte CHAR_CTRL_C = 0x03; // ETX

    public int pythonStart();
    public int pythonState();
    public int pythonCheckLinkState();
    /**
     * scriptRunning tells the implementation to cancel a running script before shutting down.
     */
    public void pythonFinish(boolean exitingPythonApp, boolean scriptRunning);
    public int pythonGet(byte[] buffer);
    public int pythonSend(byte[] buffer, int numBytes);
    /**
     * scriptRunning lets a lone Ctrl-C also raise the cancel flag file.
     */
    public int pythonSend(byte[] buffer, int numBytes, boolean scriptRunning);
    public void msResetInterface(int maxLun);
    public int msWriteBlock(int  lun, int numBlocks, int lba, int blockSize, byte[] blockWritten);
    public int msReadBlock(int  lun, int numBlocks, int lba, int blockSize, byte[] blocksRead);
    public int msInquiry(int lun, byte[] responseInquiry);

}

/*
 * Keeps one shared TIPythonComm for the host and translates between the hex strings its callers
 * use and the byte arrays the comm takes. The comm is created on first use and dropped by
 * pythonFinish. Bytes read back are scanned for script start and end markers, which set
 * scriptRunning. That flag then shapes sends, the shutdown in pythonFinish and the LUN count from
 * msGetMaxLUN. The comm-facing methods are synchronized on the single instance, so their calls run
 * one at a time. setHostApplication must come before the first call that creates the comm, because
 * TIPythonComm's constructor reads folders from the host.
 */
package com.ti.et.pythonComm;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.pythonComm.exports.PythonComm;
import com.ti.et.pythonComm.viaTIPython.TIPythonComm;
import com.ti.et.smartview.exports.ITIEmulatorApp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Get single singleton instance of PythonComm object.
 */
public class PythonCommManager {

    /**
     * Created eagerly; getInstance always returns this same object.
     */
    private static PythonCommManager instance = new PythonCommManager();

    private static Logger logger = Logger.getLogger(PythonCommManager.class.getSimpleName());

    /**
     * Null until the first getPythonComm and again after pythonFinish. pythonState,
     * pythonCheckLinkState, pythonSend and pythonGet test it so that they do not create a comm as
     * a side effect.
     */
    private TIPythonComm pythonComm = null;
    private ITIEmulatorApp hostApp = null;
    /**
     * Set and cleared only by marker bytes seen in pythonGet output, and reset to false by
     * pythonFinish.
     */
    private boolean scriptRunning = false;

    /**
     * Length of the buffer handed to msInquiry, so a successful inquiry yields a 72-character hex
     * string.
     */
    public static final int INQ_UNION_SIZE = 36;
    private PythonCommManager() {
    }

    public static PythonCommManager getInstance() {
        return instance;
    }

    public void setHostApplication(ITIEmulatorApp hostApp) {
        this.hostApp = hostApp;
    }

    public boolean isPythonScriptRunning() {
        return scriptRunning;
    }

    /**
     * Builds the TIPythonComm lazily from hostApp, so a null host at that point fails inside the
     * comm's constructor.
     */
    protected synchronized PythonComm getPythonComm( ) {
        if (pythonComm == null) {
            pythonComm = new TIPythonComm(hostApp);
        }
        return pythonComm;
    }

    /**
     * pythonFinish sets this 2000 ms ahead, and until then pythonStart returns 1 without creating
     * or touching a comm.
     */
    private long nextStartTime = 0;
    /**
     * Returns the comm's code: 0 once the process runs, 1 if it could not start or the restart
     * delay has not passed.
     */
    public synchronized int pythonStart() {
        if (System.currentTimeMillis() > nextStartTime) {
            return getPythonComm().pythonStart();
        }
        return 1;
    }

    /**
     * Reports PYTHON_STATE_MAYBE_PRESENT when no comm exists rather than creating one just to ask.
     */
    public synchronized int pythonState() {
        if (pythonComm == null) {
            return TIPythonComm.PYTHON_STATE_MAYBE_PRESENT;
        }
        return getPythonComm().pythonState();
    }

    public synchronized int pythonCheckLinkState() {
        if (pythonComm == null) {
            return TIPythonComm.PYTHON_STATE_MAYBE_PRESENT;
        }
        return getPythonComm().pythonCheckLinkState();
    }

    public synchronized void pythonFinish(boolean exitingPythonApp) {
        if (pythonComm == null) {
            logger.log(Level.INFO,"Attempting to do pythonFinish and pythonComm is null");
        }
        else {
            // Passing scriptRunning lets the comm interrupt a running script before sending its
            // shutdown sequence.
            getPythonComm().pythonFinish(exitingPythonApp, scriptRunning);
            nextStartTime = System.currentTimeMillis() + 2000;
            // With the comm dropped, the next call that needs one builds a fresh TIPythonComm,
            // which reloads the disk image.
            pythonComm = null;
            scriptRunning = false;
        }
    }

    public synchronized int pythonSend(String bytesAsHexStr) {

        if (pythonComm == null) {
            return 1;
        }
        // A line ending in CR gets LF added, so "31320d" is sent as the bytes 31 32 0d 0a.
        if (bytesAsHexStr.endsWith("0d")) {
            bytesAsHexStr += "0a";
        }
        byte [] bytesToSend = ByteHexStringUtils.hexStringToByteArray(bytesAsHexStr);
        // Any positive count from the comm maps to PYTHON_SWITCH_NORMAL (0); this includes the 1
        // returned when a space is swallowed. A null conversion, a refused start and a write error
        // all give 1.
        if (bytesToSend != null && getPythonComm().pythonSend(bytesToSend, bytesToSend.length, scriptRunning) > 0) {
            return TIPythonComm.PYTHON_SWITCH_NORMAL;
        }
        return 1;
    }

    /**
     * Returns "" when there is no comm or nothing was waiting, and null when the comm reports -1.
     * Otherwise it returns the hex of the bytes read with marker bytes removed; reserveSizeForGet
     * caps how many can be read.
     */
    public synchronized String pythonGet(int reserveSizeForGet) {
        if (pythonComm == null) {
            return "";
        }
        int numRead;
        byte[] bytesRead = new byte[reserveSizeForGet];
        if ((numRead = getPythonComm().pythonGet(bytesRead)) ==0) {
            return "";
        }
        else if (numRead < 0) {
            return null;
        }

        return byteArrayToHexStringCheckAndRemoveIndicators(bytesRead, numRead);
    }

    protected String byteArrayToHexStringCheckAndRemoveIndicators(byte[] bytes, int initialLen) {
        if (bytes == null) {
            return null;
        }
        else {
            // Only the first initialLen bytes are real data. For bytes 16 41 15 the result is "41"
            // and scriptRunning ends false, because the later end marker wins.
            int totalItemsToCheck = Math.min(bytes.length, initialLen);
            StringBuilder sb = new StringBuilder(totalItemsToCheck<<1);
            for (int i=0; i<totalItemsToCheck; ++i) {
                // 0x16 marks a script start, 0x15 a script end; neither is passed on
                if (bytes[i] == 22) {
                    scriptRunning = true;
                }
                else if (bytes[i] == 21) {
                    scriptRunning = false;
                }
                else {
                    sb.append(String.format("%02x",bytes[i] & 0xFF));
                }
            }
            return sb.toString();
        }
    }

    public synchronized void msResetInterface(int maxLun) {
        getPythonComm().msResetInterface(maxLun);
    }

    /**
     * For a size of 1 the answer follows scriptRunning (1 while a script runs, else 0); every
     * other size gets 1.
     */
    public int msGetMaxLUN(int size) {
        if (size == 1) {
            return (scriptRunning) ? 1 : 0;
        }
        else
            return 1;
    }

    public synchronized String msInquiry(int lun) {

        String inquiryResponse =null;
        // Only LUN 2 is answered; any other LUN, or a nonzero code from the comm, returns null.
        if (lun == 2) {
            byte [] responseInquiry = new byte[INQ_UNION_SIZE];
            if (getPythonComm().msInquiry(lun, responseInquiry) == 0) {
                inquiryResponse = ByteHexStringUtils.byteArrayToHexString(responseInquiry);
            }
        }
        return inquiryResponse;
    }

    public synchronized String msReadBlock(int  lun, int numBlocks, int lba, int blockSize) {
        // The buffer is exactly numBlocks*blockSize long, so the disk's length check passes; 2
        // blocks of 512 bytes come back as 2048 hex characters.
        byte [] blocksRead = new byte [numBlocks*blockSize];

        if (getPythonComm().msReadBlock(lun, numBlocks, lba, blockSize, blocksRead) == 0) {
            return ByteHexStringUtils.byteArrayToHexString(blocksRead);
        }
        else {
            return null;
        }
    }

    public synchronized int msWriteBlock(int  lun, int numBlocks, int lba, int blockSize, String blockWrittenInHex) {
        byte[] blockToWrite = ByteHexStringUtils.hexStringToByteArray(blockWrittenInHex);
        // Gives 1 when the hex conversion yields null, else the disk's code: 0 on success, 1 for
        // an out-of-range or malformed request.
        return blockToWrite == null ? 1 : getPythonComm().msWriteBlock(lun, numBlocks, lba, blockSize, blockToWrite);
    }

}

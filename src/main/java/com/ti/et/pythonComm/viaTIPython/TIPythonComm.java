/*
 * Runs an external tipython program as a child process, writes bytes to its stdin and reads its
 * merged stdout and stderr. Each send or get first calls initializeTIPythonProcessIfNotRunning, so
 * a dead or missing process is started again on demand. Single control bytes sent by the caller
 * switch readAllowed, which decides whether pythonGet hands back waiting output or leaves it
 * buffered. Mass-storage calls never reach the process: they are served by a VirtualFat12Disk.
 * That disk extracts .py and .mpy files into pythonDir, which is also the process's working
 * directory.
 */
package com.ti.et.pythonComm.viaTIPython;

import com.ti.et.pythonComm.exports.PythonComm;
import com.ti.et.smartview.exports.ITIEmulatorApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *   This class implements the PythonComm interface, by providing access
 *   to a Python interpreter Process.
 */
public class TIPythonComm implements PythonComm {

    // constants
    public static final int PYTHON_STATE_ACTIVE = 2;
    /**
     * Returned while no live process exists, by both pythonState and pythonCheckLinkState.
     */
    public static final int PYTHON_STATE_MAYBE_PRESENT = 0;
    public static final int PYTHON_NORMAL_OPERATION = 255;
    /**
     * PythonCommManager.pythonSend returns this value as its success code.
     */
    public static final int PYTHON_SWITCH_NORMAL = 0;


    private static Logger logger = Logger.getLogger(TIPythonComm.class.getSimpleName());
    private InputStream processInput;
    private BufferedInputStream bufferedInput;
    private OutputStream processOutput;
    private Process process;
    /**
     * Created and loaded in the constructor, so the disk image exists before any process is
     * started.
     */
    private VirtualFat12Disk fatCache = null;
    /**
     * The "py" folder under the host's preferences folder: the child's working directory, the
     * target of extracted files and the place where cancel.txt is created.
     */
    private File pythonDir = null;
    private static boolean isMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0);
    /**
     * Gates pythonGet: while false, waiting output stays in the stream. It is set by a single
     * Ctrl-F, cleared by a single Ctrl-D, and set again when the space after that Ctrl-D is
     * swallowed.
     */
    private boolean readAllowed = false;
    /**
     * Remembers a lone Ctrl-D so that the next lone space can be swallowed instead of written.
     */
    private boolean sawCtrlD = false;
    /**
     * Chooses between the tipython82 and tipython executables when the process is started.
     */
    private boolean useTipython82 = false;

    public TIPythonComm(ITIEmulatorApp hostApp) {
        pythonDir = new File(hostApp.getApplicationPreferencesFolder(), "py");
        fatCache = new VirtualFat12Disk(new File(hostApp.getApplicationPreferencesFolder()), pythonDir);
        // Passing false lets the disk reuse the preserved image from an earlier session when one
        // is readable.
        fatCache.initialize(false);
        useTipython82 = hostApp.currentEmuSupports82Py();
    }

    @Override
    public int pythonStart() {
        // return success only if was able to start the Process
        return (initializeTIPythonProcessIfNotRunning()) ? 0 : 1;
    }

    @Override
    public int pythonState() {
        // Only reports on the process; unlike send and get, it never starts one.
        return (processIsAlive()) ? PYTHON_STATE_ACTIVE : PYTHON_STATE_MAYBE_PRESENT;
    }

    @Override
    public int pythonCheckLinkState() {
        return processIsAlive() ? PYTHON_NORMAL_OPERATION : PYTHON_STATE_MAYBE_PRESENT;
    }

    @Override
    public void pythonFinish(boolean exitingPythonApp, boolean scriptRunning) {
        logger.log(Level.FINE,"pythonFinish");

        if (exitingPythonApp) {
            // A full exit discards the saved image, so the next session starts from vfilesys.bin;
            // otherwise the current blocks are written out for the next session to reload.
            fatCache.deletePreservedFile();
        }
        else {
            fatCache.saveBlocks();
        }
        if (processIsAlive()) {
            if (scriptRunning) {
                // Need to cancel first - use Ctrl-C
                logger.log(Level.INFO,"Python Script running so sending 0x03");
                byte[] bytesToSend = new byte[1];
                bytesToSend[0] = CHAR_CTRL_C;
                // Since this is a single byte with scriptRunning true, pythonSend also creates
                // cancel.txt before writing it. The 1000 ms pause gives the script time to stop.
                pythonSend(bytesToSend, bytesToSend.length, true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
            logger.log(Level.INFO,"Sending python shutdown key sequence");
            byte[] bytesToSend = new byte[7];
            bytesToSend[0] = 0x1B; // ESC
            bytesToSend[1] = 0x5B; // [
            bytesToSend[2] = 0x32; // 2
            bytesToSend[3] = 0x4B; // K
            bytesToSend[4] = 0x0D; // CR
            bytesToSend[5] = 0x0A; // LF
            bytesToSend[6] = CHAR_CTRL_D;
            // The seven-byte buffer bypasses the single-byte handling in pythonSend.
            pythonSend(bytesToSend, bytesToSend.length);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, e.getMessage());
            }
            // Whatever is still alive 200 ms after the shutdown sequence is killed.
            if (processIsAlive()) {
                process.destroyForcibly();
            }
            // The next start opens new streams, so this session's pipes are closed here.
            try {
                processOutput.close();
                bufferedInput.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage());
            }
        }

    }

    @Override
    public int pythonGet(byte[] buffer) {
        // Both counts start at -1, so a process that cannot be started returns -1.
        int availableBytes = -1;
        int totalBytesRead = -1;
        if (initializeTIPythonProcessIfNotRunning()) {

            try {
                if ((availableBytes = bufferedInput.available()) > 0) {
                    if (readAllowed) {
                        // Reads at most what is available and at most buffer.length bytes, so the
                        // call never waits for more output.
                        totalBytesRead = bufferedInput.read(buffer, 0, Math.min(availableBytes, buffer.length));
                        // When bytes are waiting but readAllowed is false, totalBytesRead stays
                        // -1. The caller then sees -1 and the bytes remain buffered for a later
                        // call.
                        logger.log(Level.FINE,"pythonGet bytes[" + totalBytesRead + "]:" + printBytes(buffer, totalBytesRead));

                        String readAsString = new String(buffer, 0, totalBytesRead);
                        logger.log(Level.FINE,"pythonGet asString:" + readAsString);
                        String fixed = readAsString.replace("tihubException: TI-Innovator is not present.",
                                "tihubException: TI-Innovator is not supported in TI-SmartView.");
                        // The replacement text is longer than the original, so a length change
                        // shows a substitution happened. It is copied back only if it still fits
                        // the buffer; otherwise the bytes as read are returned.
                        if (readAsString.length() != fixed.length()) {
                            byte[] fixedBytes = fixed.getBytes();
                            if (fixedBytes.length <= buffer.length) {
                                System.arraycopy(fixedBytes, 0, buffer, 0, fixedBytes.length);
                                totalBytesRead = fixedBytes.length;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                return -1;
            }
        }

        // An empty stream reports 0, so callers can tell "nothing yet" from the -1 failure case.
        if (availableBytes == 0) {
            totalBytesRead = 0;
        }

        return totalBytesRead;
    }

    @Override
    public int pythonSend(byte[] buffer, int numBytes) {
        return pythonSend(buffer, numBytes, false);
    }

    @Override
    public int pythonSend(byte[] buffer, int numBytes, boolean scriptRunning) {
        boolean wroteSuccessfully;
        if (initializeTIPythonProcessIfNotRunning()) {
            try {
                // special case: tihub is sending ctrl-F which we will trap and remap to open the python prompt
                if (buffer.length == 1) {
                    if (buffer[0] == CHAR_CTRL_F) {
                        logger.log(Level.FINE, "pythonSend CHAR_CTRL_F detected, allowing read");
                        // this tells pythonGet that it can return what's in the buffer, otherwise keep it as blocked reads
                        readAllowed = true;
                    }
                    else if (buffer[0] == CHAR_CTRL_D) {
                        sawCtrlD = true;
                        readAllowed = false;
                    }
                    else if (sawCtrlD && buffer[0] == 32) {
                        sawCtrlD = false;
                        readAllowed = true;
                        logger.log(Level.FINE,"pythonSend bytes[" + numBytes + "]:" + printBytes(buffer, numBytes) + " blocked!");
                        // The swallowed space is not written and counts as a one-byte success.
                        return 1; // Block a space right after a ctrl-d
                    }
                    else if (buffer[0] == CHAR_CTRL_C && scriptRunning) {
                        // With scriptRunning true, a lone Ctrl-C also leaves cancel.txt in
                        // pythonDir, and the byte is still written to the process afterwards.
                        File cancelFlagFile = new File(pythonDir, "cancel.txt");
                        cancelFlagFile.createNewFile();
                    }
                }
                processOutput.write(buffer, 0, numBytes);
                processOutput.flush();

                logger.log(Level.FINE,"pythonSend bytes[" + numBytes + ":" + printBytes(buffer, numBytes));
                String sentAsString = new String(buffer);
                logger.log(Level.FINE,"pythonSend asString:" + sentAsString);
                wroteSuccessfully = true;
            } catch (IOException e) {
                wroteSuccessfully = false;
            }
        }
        else {
            wroteSuccessfully = false;
        }

        // Success returns numBytes; a failed start or an IOException returns -1.
        return (wroteSuccessfully) ? numBytes : -1;
    }

    @Override
    public void msResetInterface(int maxLun) {
        if (maxLun == 2) {
            // Only maxLun 2 reloads the disk from vfilesys.bin and rebuilds the extracted files;
            // other values are just logged.
            fatCache.initialize(true);
        }
        else {
            logger.log(Level.INFO,"msResetInterface called with op=" + maxLun);
        }
    }

    @Override
    public int msWriteBlock(int lun, int numBlocks, int lba, int blockSize, byte[] blockWritten) {
        // Logs blockWritten.length bytes, so a null array fails here before the disk's own checks.
        logger.log(Level.FINE,"msWriteBlock" + " to blockAddress:" + lba + " numBlocks:" + numBlocks + " bytes:" + printBytes(blockWritten, blockWritten.length));
        return fatCache.writeBlocks(numBlocks, lba, blockSize, blockWritten);
    }

    @Override
    public int msReadBlock(int lun, int numBlocks, int lba, int blockSize, byte[] blocksRead) {
        // The block's return code is passed through unchanged: 0 on success, 1 when the sizes or
        // range are rejected.
        int pythonCommReturnCode = fatCache.readBlocks(numBlocks, lba, blockSize, blocksRead);
        logger.log(Level.FINE,"msReadBlock" + " from blockAddress:" + lba + " numBlocks:" + numBlocks + " bytes:" + printBytes(blocksRead, blocksRead.length));
        return pythonCommReturnCode;
    }

    @Override
    public int msInquiry(int lun, byte[] responseInquiry) {
        // Mark the inquiry response with location code 0x03 and clear the following bytes
        responseInquiry[5] = 3;
        responseInquiry[6] = 0;
        // Bytes 0 to 4 and 10 onward are left as the caller passed them, and the array must hold
        // at least 10 bytes.
        responseInquiry[7] = 0;
        responseInquiry[8] = 0;
        responseInquiry[9] = 0;
        return 0; // return success
    }

    /**
     * Method gets called to make sure that there is a successfully started Process connected to a TIPython process.
     *
     * @return true if the process is running or could be started
     */
    protected boolean initializeTIPythonProcessIfNotRunning() {

        // A live process is reused as it is.
        if (processIsAlive()) {
            return true; // don't have to wait any longer
        }

        String tipythonProgramName = (useTipython82) ? "tipython82" : "tipython";
        File programToStart;
        if (isMac) {
            // On macOS the executable is looked for three directory levels above the location of
            // the code source.
            String pathToJarFile = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            File jarFileAsRawFile = new File(pathToJarFile);
            String assumedBasefolder = jarFileAsRawFile.getParentFile().getParentFile().getParent();
            String baseFolder = assumedBasefolder;
            try {
                baseFolder = new File(URI.create("file:///" + assumedBasefolder)).getAbsolutePath();
            } catch (Exception ex) {
                logger.log(Level.SEVERE,"Unable to determine path to TIPython", ex);
            }
            programToStart = new File(baseFolder, tipythonProgramName);
        }
        else {
            // On other systems the .exe name is resolved against the JVM's current working
            // directory, not pythonDir.
            programToStart = new File(tipythonProgramName + ".exe").getAbsoluteFile();
        }

        ProcessBuilder processBuilder =  new ProcessBuilder(programToStart.toString());
        processBuilder.directory(pythonDir);
        // Merging stderr into stdout means pythonGet also returns the program's error output.
        processBuilder.redirectErrorStream(true);

        // we only need to add a path to the runtime folder if this not running from a mac

        if (!isMac) {
            Map<String, String> environ = processBuilder.environment();
            String curPath = environ.get("Path");
            String runtimeBinFolder = new File("../runtime/bin").getAbsolutePath();
            // The process sees the folder ../runtime/bin (resolved against the current directory)
            // appended to its Path variable.
            environ.put("Path", curPath + File.pathSeparator + runtimeBinFolder);
        }

        try {
            process = processBuilder.start();
            logger.log(Level.FINE, "starting python process: " + process.toString());
            processInput = process.getInputStream();
            bufferedInput = new BufferedInputStream(processInput);
            processOutput = process.getOutputStream();
            // The 250 ms pause gives the new process time to come up. An interrupt during it is
            // ignored and still counts as started.
            Thread.sleep(250);
        }
        catch (IOException ex) {
            logger.log(Level.SEVERE,"Unable to start Python Process", ex);
            return false;
        }
        catch (InterruptedException ex) {
            // ignore
        }
        // This returns true once start succeeds, even if the process exits straight away; a later
        // processIsAlive check would then start it again.
        return true;
    }

    protected boolean processIsAlive() {
        if (process != null) {
            if (process.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints len bytes as upper-case hex, each followed by a space, so len must not exceed
     * bytes.length.
     */
    protected static String printBytes(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i =0; i< len; ++i) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        sb.append("]");
        return sb.toString();
    }
}

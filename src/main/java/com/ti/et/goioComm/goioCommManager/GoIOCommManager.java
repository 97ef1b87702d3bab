package com.ti.et.goioComm.goioCommManager;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOComm;
import com.ti.et.goioComm.exports.GoIOSensor;
import com.ti.et.goioComm.factory.GoIOCommFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single session with the sensors of the GoIOComm the factory hands out, and the one sensor
 * currently picked. Its packet methods take and return hex strings: they are called by the
 * emulator's JavaScript.
 */
public class GoIOCommManager {

    /**
     * Created eagerly, so every caller shares one session from the first call on.
     */
    private static GoIOCommManager instance = new GoIOCommManager();

    private static Logger logger = Logger.getLogger(GoIOCommManager.class.getSimpleName());

    /** The comm whose init succeeded in this session, null before. */
    private GoIOComm initializedComm = null;

    /**
     * Null when no sensor is picked or the last pick failed to open.
     */
    private GoIOSensor currentSensor = null;

    private GoIOCommManager() {
    }

    public static GoIOCommManager getInstance() {
        return instance;
    }

    /**
     * Inits the factory's comm once per session; a comm configured later is inited in turn.
     */
    private GoIOComm getGoIOComm() {
        GoIOComm comm = GoIOCommFactory.getGoIOComm();
        // Compared by reference: a different comm from the factory is inited. A failed init leaves
        // initializedComm as it was, so each later call tries again; the comm is returned either
        // way.
        if (comm != initializedComm) {
            if (comm.init()) {
                initializedComm = comm;
            } else {
                logger.log(Level.SEVERE, "GoIO layer could not be initialized");
            }
        }
        return comm;
    }

    public synchronized List<GoIOSensor> getConnectedSensors() {
        List<GoIOSensor> sensors = new ArrayList<>();
        GoIOComm comm = getGoIOComm();
        // The comm walks its sensors from the first; null ends the walk. No sensors gives an empty
        // list.
        for (GoIOSensor sensor = comm.getFirstSensor(); sensor != null; sensor = comm.getNextSensor()) {
            sensors.add(sensor);
        }
        return sensors;
    }

    /**
     * Closes the current sensor and opens the given one, which becomes current only if it opened.
     */
    public synchronized void pickDifferentSensor(GoIOSensor sensor) {
        GoIOComm comm = getGoIOComm();
        // The old sensor is closed even when the new one then fails to open.
        if (currentSensor != null) {
            comm.closeSensor(currentSensor);
        }
        currentSensor = comm.openSensor(sensor) ? sensor : null;
        logger.log(Level.INFO, "Current sensor: " + currentSensor);
    }

    public synchronized GoIOSensor getCurrentSensor() {
        return currentSensor;
    }

    /**
     * Closes the current sensor and un-inits the comm; the next call starts a new session.
     */
    public synchronized void endSession() {
        // Sensors are closed and the comm un-inited only when an init succeeded this session.
        if (initializedComm != null) {
            if (currentSensor != null) {
                initializedComm.closeSensor(currentSensor);
            }
            initializedComm.unInit();
        }
        currentSensor = null;
        initializedComm = null;
    }

    /**
     * Returns 0 when the packet was sent to the current sensor, 1 otherwise.
     */
    public synchronized int sendCommandPacket(String commandPacketInHex) {
        // Without a sensor nothing reaches the comm.
        if (currentSensor == null) {
            return 1;
        }
        byte[] packet = ByteHexStringUtils.hexStringToByteArray(commandPacketInHex);
        // Hex that does not parse, such as an odd digit count, gives null and answers 1 without
        // sending.
        return packet != null && getGoIOComm().sendCommandPacket(currentSensor, packet) ? 0 : 1;
    }

    /**
     * Returns "" when no packet is ready, null when there is no current sensor or it is gone,
     * otherwise the packet in hex.
     */
    public synchronized String getCommandResponsePacket(int timeoutMS) {
        if (currentSensor == null) {
            return null;
        }
        // Responses are read into 8 bytes.
        byte[] packet = new byte[8];
        return toHex(packet, getGoIOComm().getCommandResponsePacket(currentSensor, packet, timeoutMS));
    }

    /**
     * Same answers as getCommandResponsePacket, for the measurements of a data collection.
     */
    public synchronized String getMeasurementResponsePacket(int timeoutMS) {
        if (currentSensor == null) {
            return null;
        }
        byte[] packet = new byte[8];
        return toHex(packet, getGoIOComm().getMeasurementResponsePacket(currentSensor, packet, timeoutMS));
    }

    private static String toHex(byte[] packet, int numBytes) {
        // A negative count from the comm means the sensor is gone and gives null; a count of 0
        // gives "".
        if (numBytes < 0) {
            return null;
        }
        return ByteHexStringUtils.byteArrayToHexString(packet, numBytes);
    }
}

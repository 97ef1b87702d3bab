/*
 * Talks to GoIO sensors over USB HID through hid4java. init obtains the HID services, keeps
 * attached devices of the fixed vendor id and registers this object as listener. The attach and
 * detach callbacks keep that list current under the same lock as the synchronized methods.
 * getFirstSensor and getNextSensor walk the list through sensorIndex, wrapping each device in a
 * new Hid4JavaSensor. openSensor opens a device and runs the initSensor handshake, which fills in
 * id and names. All traffic is 8-byte packets through sendCommandPacket and
 * getCommandResponsePacket. init must run first.
 */
package com.ti.et.goioComm.viaHID;

import com.sun.jna.Platform;
import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOComm;
import com.ti.et.goioComm.exports.GoIOSensor;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hid4java.HidDevice;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

public class Hid4JavaComm implements GoIOComm, HidServicesListener
{
    private HidServices hidServices    = null;
    /**
     * Null until init succeeds; the listener callbacks add and remove entries under this object's
     * lock.
     */
    private List<HidDevice> attachedDevices;

    private static Logger LOGGER = Logger.getLogger(Hid4JavaComm.class.getSimpleName());

    /**
     * Index of the device getNextSensor hands out next.
     */
    private int sensorIndex;

    @Override
    public boolean init()
    {
        boolean returnValue = false;

        // Get HID services
        try
        {
            // Only devices of the fixed vendor id are kept below, whatever their product id.
            hidServices = HidManager.getHidServices();
        }
        catch (HidException | UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is caught too, so a native HID library that cannot load makes
            // init return false instead of throwing.
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            return false;
        }

        //---------------- Save the devices in a list ----------------
        if (hidServices != null)
        {
            returnValue = true;
            attachedDevices = hidServices.getAttachedHidDevices();
            attachedDevices.removeIf(device -> device.getVendorId() != VERNIER_USB_VENDOR_ID);

            //---------------- Add an HID services listener to handle devices being plugged/un-plugged ----------------
            hidServices.addHidServicesListener(this);
        } else {
            LOGGER.log(Level.SEVERE,"Error couldn't acquire HidServices!");
        }

        return returnValue;
    }

    @Override
    public boolean unInit()
    {
        // Does nothing and always reports false; the services and listener set up by init stay in
        // place.
        return false;
    }

    @Override
    public synchronized GoIOSensor getFirstSensor()
    {
        GoIOSensor returnDevice = null;
        // Get first sensor...
        if (attachedDevices != null && !attachedDevices.isEmpty())
        {
            // Set to 1 because index 0 is handed out here, so getNextSensor continues with the
            // second device.
            sensorIndex = 1;
            returnDevice = new Hid4JavaSensor(attachedDevices.get(0));
        }
        return returnDevice;
    }

    @Override
    public synchronized GoIOSensor getNextSensor()
    {
        Hid4JavaSensor returnDevice = null;
        // Get next sensor...
        if (attachedDevices != null && !attachedDevices.isEmpty())
        {
            // With three devices, getFirstSensor gives device 0, then getNextSensor gives 1 and 2.
            // The next call gives null and resets the index to 1. A further call gives device 1
            // again without revisiting device 0.
            if (sensorIndex < attachedDevices.size())
            {
                returnDevice = new Hid4JavaSensor(attachedDevices.get(sensorIndex++));
            } else {
                sensorIndex = 1;
            }
        }
        return returnDevice;
    }

    @Override
    public synchronized boolean openSensor(GoIOSensor device)
    {
        boolean returnValue = false;
        if (device != null)
        {
            // An already open device is left alone and false is returned.
            if (!((Hid4JavaSensor)device).getInnerSensor().isOpen())
            {
                // The assignment is intended: the open result becomes the return value unless
                // initSensor runs. A sensor that fails its init is closed again.
                if ( returnValue = ((Hid4JavaSensor)device).getInnerSensor().open())
                {
                    // The handshake result decides the outcome; on failure the device is closed
                    // again so the caller never holds an open device that failed its handshake.
                    returnValue = initSensor(device);
                    if (!returnValue) {
                        ((Hid4JavaSensor)device).getInnerSensor().close();
                    }
                } else {
                    LOGGER.log(Level.FINEST,"openSensor: Failed to open sensor!");
                }
            } else {
                LOGGER.log(Level.FINEST,"openSensor: Sensor to open is already opened!");
            }
        } else {
            LOGGER.log(Level.SEVERE,"openSensor: Sensor to open was null!");
        }
        return returnValue;
    }


    /**
     * Runs INIT, then GET_SENSOR_ID and SET_ANALOG_INPUT_CHANNEL only when the product id matches,
     * then fills the names. For other product ids the result is the INIT result. It is false if
     * GET_SENSOR_ID fails, and otherwise the SET_ANALOG_INPUT_CHANNEL result; the name lookup
     * never changes it.
     */
    private boolean initSensor(GoIOSensor sensor)
    {
        boolean returnValue = false;

        if (sensor != null)
        {
            // only sensors of type 3 get their id and names queried
            if (   (returnValue = sendSimpleCommand(sensor, SKIP_CMD_ID_INIT))
                && sensor.getSensorType() == GoIOSensor.SKIP_DEFAULT_PRODUCT_ID
                && (returnValue = sendSimpleCommand(sensor, SKIP_CMD_ID_GET_SENSOR_ID)))
            {
                returnValue = sendSimpleCommand(sensor, SKIP_CMD_ID_SET_ANALOG_INPUT_CHANNEL);

                // sendCommandAndGetResponse stored this id on the sensor when it saw the
                // GET_SENSOR_ID reply.
                final int sensorID = ((Hid4JavaSensor)sensor).getSensorId();
                // Ids below 20 take their names from the static tables in GoIOSensor instead of
                // asking the device.
                if (sensorID < 20) /* i.e. it is builtin legacy sensor*/
                {
                    ((Hid4JavaSensor)sensor).setLongName(GoIOSensor.sensorID2sensorLongName.get(((Hid4JavaSensor)sensor).getSensorId()));
                    LOGGER.log(Level.FINEST,"initSensor::longNameStr=" + ((Hid4JavaSensor)sensor).getLongName());

                    ((Hid4JavaSensor)sensor).setShortName(GoIOSensor.sensorID2sensorShortName.get(((Hid4JavaSensor)sensor).getSensorId()));
                    LOGGER.log(Level.FINEST,"initSensor::shortNameStr=" + ((Hid4JavaSensor)sensor).getShortName());
                }
                else /* i.e. it is a new type sensor*/
                {
                    // 0x38 is 56 bytes, read as 7 packets and parsed into names by
                    // sendCommandAndGetResponse. Its result is ignored, so on failure the names
                    // keep their defaults.
                    this.sendCommandAndGetResponse(sensor, SKIP_CMD_ID_GET_SENSOR_NAME, (byte)0x30, 0x38);
                }
            }
        }

        return returnValue;
    }

    /**
     * Sends an 8-byte packet of command code and selector, then reads responseSize bytes in 8-byte
     * packets. From the reply it sets the sensor id or the names. Returns true only if the write
     * succeeded and the last read returned data.
     */
    private boolean sendCommandAndGetResponse(GoIOSensor sensor, byte commandCode, byte commandSelector, int responseSize)
    {
        boolean returnValue = false;

        if (sensor != null)
        {
            byte[] commandPacket = new byte[]{ commandCode, (byte)0x00, commandSelector, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
            if (returnValue = this.sendCommandPacket(sensor, commandPacket))
            {
                /* Get Response */
                byte[] responsePacketsStore = new byte[responseSize];
                // Receives each packet as read; in multi-packet mode it is copied into
                // responsePacketsStore, and afterwards it still holds the last packet.
                final byte[] temp_result = new byte[8];
                boolean multipacketResponse = responseSize > 8 ? true : false;

                int read_status = 1;
                int index = 0;

                // Ceiling of responseSize/8: 8 gives 1 and 56 gives 7.
                int packetCounter = responseSize%8 > 0 ? responseSize/8+1 : responseSize/8;
                do
                {
                    // retry while nothing was read or (single packet) the response is for another command
                    int retryCount = 20;
                    // Each read waits up to 50 ms, and both conditions share retryCount, so one
                    // packet costs at most 21 reads, about a second. Only single-packet mode skips
                    // replies whose byte 1 is not the command code.
                    while (   ((read_status = this.getCommandResponsePacket(sensor, temp_result, 50)) <= 0 && retryCount-- > 0)
                           || (multipacketResponse == false && read_status > 0 && temp_result[1] != commandCode && retryCount-- > 0) )
                    {
                    }

                    // A failed read adds nothing to the store but still uses a pass. For 56 bytes
                    // the loop makes at most 8 passes for 7 packets, so one failed read can be
                    // absorbed.
                    if (read_status > 0 && multipacketResponse == true)
                    {
                        System.arraycopy(temp_result, 0, responsePacketsStore, index, 8);
                        index += 8;
                    }
                } while ( (multipacketResponse == true) && (index < responseSize) && (packetCounter-- > 0) );

                // Only the last read decides success, even in multi-packet mode.
                if (read_status > 0)
                {
                    // Byte 2 of the reply carries the id.
                    if (temp_result[1] == SKIP_CMD_ID_GET_SENSOR_ID) //i.e. it is response for the sensor id command
                    {
                        LOGGER.log(Level.FINEST,"sendCmdAndGetResponse::setSensorId=" + temp_result[2] + "[0x" + Integer.toHexString(temp_result[2]) + "]");
                        ((Hid4JavaSensor)sensor).setSensorId(temp_result[2]);
                    }
                    // The store is filled only in multi-packet mode, so this looks at byte 1 of
                    // the first stored packet.
                    if (responsePacketsStore[1] == SKIP_CMD_ID_GET_SENSOR_NAME) //i.e. it is response for the multi-packet info command
                    {
                        //---------------- Set LongName for sensor based on response----------------
                        byte[] longName   = new byte[20];
                        byte[] shortName  = new byte[12];
                        // The long name comes from fixed offsets, 5+7+7+1 = 20 bytes. Offsets 16,
                        // 24 and 32, the first bytes of the third, fourth and fifth packets, are
                        // skipped.
                        System.arraycopy(responsePacketsStore, 11, longName, 0, 5);
                        System.arraycopy(responsePacketsStore, 17, longName, 5, 7);
                        System.arraycopy(responsePacketsStore, 25, longName, 12, 7);
                        longName[19] = responsePacketsStore[33];
                        try
                        {
                            ((Hid4JavaSensor)sensor).setLongName(new String (longName, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                        }

                        LOGGER.log(Level.FINEST,"sendCmdAndGetResponse::longNameStr=" + ((Hid4JavaSensor)sensor).getLongName());

                        //---------------- Set ShortName for sensor based on response ----------------
                        System.arraycopy(responsePacketsStore, 34, shortName, 0, 6);
                        // The short name takes offsets 34-39 and 41-46, skipping 40, the first
                        // byte of the sixth packet. Zero bytes in the reply stay in the decoded
                        // string as NUL characters.
                        System.arraycopy(responsePacketsStore, 41, shortName, 6, 6);
                        try
                        {
                            ((Hid4JavaSensor)sensor).setShortName(new String (shortName, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                        }

                        LOGGER.log(Level.FINEST,"sendCmdAndGetResponse::shortNameStr=" + ((Hid4JavaSensor)sensor).getShortName());
                    }
                }
                else
                {
                    LOGGER.log(Level.SEVERE,"sendCmdAndGetResponse::response NOT acquired!!");
                    // A reply that never arrived turns a successful write into failure.
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    private boolean sendSimpleCommand(GoIOSensor sensor, byte commandCode)
    {
        // Selector 0 and a single 8-byte reply.
        return this.sendCommandAndGetResponse(sensor, commandCode, (byte)0x00, 8);
    }

    @Override
    public synchronized void closeSensor(GoIOSensor sensor)
    {
        if (sensor != null)
        {
            if (((Hid4JavaSensor)sensor).getInnerSensor().isOpen())
            {
                // Its result is ignored, so the device is closed even if the stop command fails.
                sendSimpleCommand(sensor, SKIP_CMD_ID_STOP_MEASUREMENTS);

                ((Hid4JavaSensor)sensor).getInnerSensor().close();
            } else {
                LOGGER.log(Level.SEVERE,"closeSensor: Sensor to close was already closed!");
            }
        } else {
            LOGGER.log(Level.SEVERE,"closeSensor: Sensor to close was null");
        }
    }

    @Override
    public synchronized boolean sendCommandPacket(GoIOSensor sensor, byte[] commandPacket)
    {
        boolean returnValue = false;

        if (sensor != null)
        {
            if (((Hid4JavaSensor)sensor).getInnerSensor().isOpen())
            {
                int write_status = -1;
                if (Platform.isWindows())
                {
                    // Windows needs to have the first byte as the report number.
                    // Since there are no numbered reports, we just set it to 0x00.
                    byte[] paddedPacket = new byte[9];
                    // The packet goes in at offset 1, leaving report byte 0 as zero; the 9-byte
                    // buffer fits the 8-byte packets this class builds.
                    System.arraycopy(commandPacket, 0, paddedPacket, 1, commandPacket.length);
                    write_status = ((Hid4JavaSensor)sensor).getInnerSensor().write(paddedPacket, paddedPacket.length, (byte)0x00);
                }
                else
                {
                    write_status = ((Hid4JavaSensor)sensor).getInnerSensor().write(commandPacket, commandPacket.length, (byte)0x00);
                }

                // A count of zero counts as failure too.
                if (write_status <= 0)
                {
                    LOGGER.log(Level.SEVERE,"sendCommandPacket error: " + ((Hid4JavaSensor)sensor).getInnerSensor().getLastErrorMessage());
                } else {
                    returnValue = true;

                    if (LOGGER.isLoggable(Level.FINEST))
                    {
                        LOGGER.log(Level.FINEST,"sendCommandPacket: " + ByteHexStringUtils.byteArrayToHexString(commandPacket));
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE,"sendCommandPacket Sensor is closed!");
            }
        } else {
            LOGGER.log(Level.SEVERE,"sendCommandPacket Sensor is null!");
        }
        return returnValue;
    }

    @Override
    public synchronized int getCommandResponsePacket(GoIOSensor sensor, byte[] responsePacket, int timeoutMs)
    {
        int return_value = -1;

        // Only 8-byte buffers are read; any other size, a null sensor or a closed device gives -1
        // without reading.
        if (sensor != null && responsePacket.length == 8 && ((Hid4JavaSensor)sensor).getInnerSensor().isOpen())
        {
            return_value = ((Hid4JavaSensor)sensor).getInnerSensor().read(responsePacket, timeoutMs);

            if (return_value > 0 && LOGGER.isLoggable(Level.FINEST))
            {
                LOGGER.log(Level.FINEST,"getCommandResponsePacket: " + ByteHexStringUtils.byteArrayToHexString(responsePacket));
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE,"getCommandResponsePacket: Sensor is already closed!");
        }
        return return_value;
    }

    @Override
    public void clearIO(GoIOSensor sensor)
    {
        // Nothing to clear for HID devices
    }

    /**
     * Called when a device is attached to USB
     *
     * @param hidServiceEvent The hidServiceEvent containing the {@link HidDevice}
     */
    @Override
    public synchronized void hidDeviceAttached(HidServicesEvent hidServiceEvent)
    {
        // The check keeps other vendors' devices and duplicate entries for the same device out.
        if (hidServiceEvent.getHidDevice().getVendorId() == VERNIER_USB_VENDOR_ID && !attachedDevices.contains(hidServiceEvent.getHidDevice()))
        {
            LOGGER.log(Level.INFO,"hidDeviceAttached - Adding device to list:\n\t" + hidServiceEvent.getHidDevice());
            attachedDevices.add(hidServiceEvent.getHidDevice());
        }
    }

    /**
     * Called when a device is detached from USB.
     *
     * @param hidServiceEvent The hidServiceEvent containing the {@link HidDevice}
     */
    @Override
    public synchronized void hidDeviceDetached(HidServicesEvent hidServiceEvent)
    {
        // Removal goes by the device's equals; afterwards isStillConnected no longer finds that
        // device.
        if (attachedDevices.contains(hidServiceEvent.getHidDevice()))
        {
            LOGGER.log(Level.INFO,"hidDeviceDetached - Removing device to list:\n\t" + hidServiceEvent.getHidDevice());
            attachedDevices.remove(hidServiceEvent.getHidDevice());
        }
    }

    /**
     * Called when a device driver failure occurs
     *
     * @param hidServiceEvent The hidServiceEvent describing the failed device
     */
    @Override
    public void hidFailure(HidServicesEvent hidServiceEvent)
    {
        // The nested checks allow a null event or an event without a device.
        LOGGER.log(Level.SEVERE,"HID failure: "
                + (hidServiceEvent != null ?  hidServiceEvent.getHidDevice() != null ?
                hidServiceEvent.getHidDevice().getProduct() : "No device info" : "No hidService info"));
    }

    /**
     * Measurement packets come through the same read as command replies, with the same 8-byte
     * buffer rule.
     */
    @Override
    public synchronized int getMeasurementResponsePacket(GoIOSensor sensor, byte[] responsePacket, int timeoutMs)
    {
        // just return back to getCommandResponsePacket(...)
        return getCommandResponsePacket(sensor, responsePacket, timeoutMs);
    }


    @Override
    public synchronized boolean isStillConnected(GoIOSensor sensor)
    {
        boolean returnValue = false;
        // Matches hash codes against the tracked list, the same test Hid4JavaSensor.equals uses,
        // so after a detach removes the device this returns false.
        final int hashCode = ((Hid4JavaSensor)sensor).getInnerSensor().hashCode();

        // Null hidServices means init never succeeded, and the result is then false.
        if (hidServices != null)
        {
            for (HidDevice dev : attachedDevices)
            {
                if (dev.hashCode() == hashCode)
                {
                    returnValue=true;
                    break;
                }
            }

            if (!returnValue)
            {
                LOGGER.log(Level.SEVERE,"Device wasn't found!");
            }
        } else {
            LOGGER.log(Level.SEVERE,"Error couldn't acquire HidServices! - hidServices is Null");
        }

        return returnValue;
    }
}

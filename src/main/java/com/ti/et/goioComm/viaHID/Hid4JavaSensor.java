/*
 * Wraps one hid4java device as a GoIO sensor, holding the id and names that Hid4JavaComm fills in
 * while opening it. Name and type come from the device's product string and product id. Equality
 * follows the wrapped device's hash code, so separate wrappers of one device are equal.
 */
package com.ti.et.goioComm.viaHID;

import com.ti.et.goioComm.exports.GoIOSensor;

import org.hid4java.HidDevice;

public class Hid4JavaSensor implements GoIOSensor
{
    private HidDevice hidDevice     = null;
    /**
     * -1 means no id has been read; toString then shows only the displayable name.
     */
    private int sensorId            = -1;
    private String longName         = "unknown";
    private String shortName        = "unknown";

    public HidDevice getInnerSensor()
    {
        return hidDevice;
    }

    public Hid4JavaSensor(HidDevice innerDevice)
    {
        hidDevice = innerDevice;
    }

    @Override
    public String getDisplayableName()
    {
        String returnName = hidDevice.getProduct();

        if (returnName != null)
        {
            // A product string "Sensor ver 2" becomes "Sensor"; a null product string comes back
            // as null.
            final int indexOf = returnName.indexOf(" ver");
            if (indexOf != -1)
            {
                returnName = returnName.substring(0, indexOf);
            }
        }

        return returnName;
    }

    @Override
    public int getSensorType()
    {
        // Hid4JavaComm.initSensor compares this with SKIP_DEFAULT_PRODUCT_ID to decide whether id
        // and names are queried.
        return hidDevice.getProductId();
    }

    @Override
    public String toString()
    {
        final int sid = getSensorId();
        return (sid != -1) ? getDisplayableName() + " - " + getLongName() : getDisplayableName();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof Hid4JavaSensor)
        {
            // Two wrappers around the same device pass this check, since each hash code is the
            // device's.
            if (this.hashCode() == obj.hashCode())
            {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return hidDevice.hashCode();
    }

    public int getSensorId()
    {
        return sensorId;
    }

    public void setSensorId(int id)
    {
        sensorId = id;
    }

    public String getLongName()
    {
        return longName;
    }

    public void setLongName(String strL)
    {
        longName = strL;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String strS)
    {
        shortName = strS;
    }
}

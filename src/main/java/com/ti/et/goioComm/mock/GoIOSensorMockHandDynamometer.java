/*
 * Mocks a force sensor as one shared instance that answers the last command with a canned 8-byte
 * packet. The packet is written as 16 hex digits into the caller's buffer. getMockedResponse reads
 * state kept in GoIOSensorMock: the pending command, the collecting flag, the timing fields and
 * the multi-packet fields. It clears the pending command once a reply goes out, so most commands
 * are answered once. While collecting, timed measurement packets take priority over pending
 * replies, and command 0x27 is answered over several calls from responsePackets.
 */
package com.ti.et.goioComm.mock;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOSensor;

public class GoIOSensorMockHandDynamometer extends GoIOSensorMock
{
    private static final GoIOSensorMockHandDynamometer instance = new GoIOSensorMockHandDynamometer();

    private GoIOSensorMockHandDynamometer()
    {
        // Period in milliseconds between mocked measurements; the reply to 0x1c also reports it,
        // low byte first.
        measurementPeriod = 1000;   //1sec
    }

    public static GoIOSensorMockHandDynamometer getInstance()
    {
        return GoIOSensorMockHandDynamometer.instance;
    }

    @Override
    public String getDisplayableName()
    {
        return GoIOSensorMock.MOCK_GO_LINK_FORCE_NAME;
    }

    @Override
    public int getSensorType()
    {
        return GoIOSensor.SKIP_DEFAULT_PRODUCT_ID;
    }

    @Override
    public String toString()
    {
        return getDisplayableName() + " - " + "Force";
    }

    /**
     * Returns 8 when a packet was written and 0 when no command is pending and no measurement is
     * due. Returns -1 for an unknown command, leaving the buffer untouched and recentCommand set.
     */
    @Override
    public int getMockedResponse(byte[] responsePacket)
    {
        String expectedHexResponsePacket = null;
        final long currentTimeInMs = System.currentTimeMillis();

        // The strict greater-than makes a measurement due only after more than one full period.
        // 0x18 is excluded so its own reply goes out first. A command that arrives while
        // measurements are due stays pending until a call finds none due.
        if (   this.recentCommand != 0x18
            && this.collectingData == true
            && currentTimeInMs - this.timeOfLastMockedGoIOMeasurement > this.measurementPeriod  /* i.e. time to send the next mocked measurement*/)
        {
            // Advancing by one period instead of resetting to now keeps a fixed cadence: after a
            // 3500 ms gap, three calls in a row each emit a measurement before the schedule
            // catches up.
            this.timeOfLastMockedGoIOMeasurement += this.measurementPeriod;
            // Sequence number wraps from 255 back to 0 and is written as two hex digits, e.g. 10
            // gives "0a".
            this.numberOfLastMockedGoIOMeasurement = (this.numberOfLastMockedGoIOMeasurement + 1)%256;
            expectedHexResponsePacket = "01" + String.format("%02x", this.numberOfLastMockedGoIOMeasurement) + "e58500000000";
        }
        else if (this.recentCommand == 0)
        {
            return 0;  // i.e. there is nothing to return...
        }
        else
        {
            switch(this.recentCommand)
            {
                case 0x10:
                    expectedHexResponsePacket = "5e10006401003000";
                    break;
                case 0x18:
                    expectedHexResponsePacket = "5a18000000000000";
                    // Restarting the clock here makes the first measurement due one period after
                    // this reply.
                    this.timeOfLastMockedGoIOMeasurement = System.currentTimeMillis();
                    break;
                case 0x19:
                    expectedHexResponsePacket = "5a19000000000000";
                    break;
                case 0x1a:
                    expectedHexResponsePacket = "9a1a000000000000";
                    break;
                case 0x1b:
                    expectedHexResponsePacket = "5a1b000000000000";
                    break;
                case 0x1c:
                    // Period split low byte first: 1000 ms gives 0xe8 then 0x03, so the packet is
                    // 5d1ce80300000000.
                    expectedHexResponsePacket = "5d1c" + String.format("%02x", this.measurementPeriod & 0xff) + String.format("%02x", (this.measurementPeriod >> 8) & 0xff) + "00000000";
                    break;
                case 0x1d:
                    expectedHexResponsePacket = "5a1d000000000000";
                    break;
                case 0x27:
                    // multi-packet response: one packet per call until all are sent
                    if (   this.multiPacketResponseInProgress == true
                        && this.multiPacketResponseIndex < this.responsePackets.length)
                    {
                        expectedHexResponsePacket = this.responsePackets[this.multiPacketResponseIndex++];
                    }

                    // Checked after a packet is handed out, so the call that sends the last packet
                    // also resets the state; the next call then returns 0.
                    if (this.multiPacketResponseIndex >= this.responsePackets.length)
                    {
                        this.multiPacketResponseIndex = 0;
                        this.multiPacketResponseInProgress = false;
                        this.recentCommand = 0;
                    }

                    break;
                case 0x28:
                    expectedHexResponsePacket = "5d28430000000000";
                    break;
                case 0x29:
                    // mocked ACK
                    expectedHexResponsePacket = "5a29000000000000";
                    break;
                default:
                    return -1;  //NOT valid command code !!!! => response not sent !!!
            }

            // 0x27 keeps recentCommand set so later calls keep drawing packets; every other
            // answered command is cleared here.
            if (this.recentCommand != 0x27)
            {
                this.recentCommand = 0;
            }
        }

        ByteHexStringUtils.hexStringToExistingByteArray(expectedHexResponsePacket, responsePacket);

        return 8;
    }

    /**
     * Packets for command 0x27, handed out in order, one per call.
     */
    private String[] responsePackets = new String[] {
        "4f27014300000008",
        "470206466f726365",
        "4700000000000000",
        "4700000000000000",
        "4700466f72636500",
        "4700000000000000",
        "4722050117b7d138",
        "470000003ee00100",
        "4700010e01000000",
        "470000002f440702",
        "4700dcb993c1db09",
        "4728430000000028",
        "474e29000000002e",
        "47d784c0351b1742",
        "4700000000286c62",
        "4729000000cd05f1",
        "47bfef1489410000",
        "470000286b672900",
        "5300002e6b672900"
      };
}

/*
 * Robolectric unit tests of frame building and parsing: the one-packet unbind command, frame
 * validation and key extraction, open-door key decoding, and the battery voltage-to-percent table.
 */
package com.elrivio.easyforall;

import com.elrivio.easyforall.Main.Comand.CommandUtils;
import com.elrivio.easyforall.Main.Comand.UnbindCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The unbind frame and the frame helpers of CommandUtils. */
@RunWith(RobolectricTestRunner.class)
public class CommandUtilsTest {

    @Test
    public void unbindCommandIsOnePacketOfHeaderFormatAndData() {
        UnbindCommand command = new UnbindCommand(null, 1, "AA:BB:CC:DD:EE:01");
        command.setBluetoothFormat((byte) 0x0E);
        command.setData(new byte[]{0x02, 0x11, 0x22});
        // The key passed in is 16 zero bytes.
        ArrayList<byte[]> packets = command.generateCommand(new byte[16]);
        assertEquals(1, packets.size());
        // The header 0x84 is 0x80 for a last packet, plus 3 payload bytes, plus 1; GuardTest
        // spells out the same rule.
        assertArrayEquals(new byte[]{(byte) 0x84, 0x0E, 0x02, 0x11, 0x22}, packets.get(0));
        assertEquals((byte) 0x84, CommandUtils.computeBLEHeaderByte(new byte[3], true));
    }

    /** Head 0xA6, slave 0, 6, command, length 3, data, then the byte sum of all before it mod 256. */
    private static byte[] frame() {
        // Checksum: 0xA6 + 0x06 + 0x21 + 0x03 + 0x50 + 0x60 + 0x01 = 385, and 385 mod 256 = 129 =
        // 0x81.
        return new byte[]{(byte) 0xA6, 0x00, 0x06, 0x21, 0x03, 0x50, 0x60, 0x01, (byte) 0x81};
    }

    @Test
    public void isFrameValidChecksHeadLengthAndChecksum() {
        assertTrue(CommandUtils.isFrameValid(frame()));
        assertArrayEquals(new byte[]{0x50, 0x60, 0x01}, CommandUtils.resolveKeyData(frame()));
        // Each pair is {index, new value}, touching the head, the fixed byte, the length and the
        // checksum. Every single change must fail validation and make resolveKeyData return null.
        int[][] breaks = {{0, 0xA7}, {2, 0x07}, {4, 0x04}, {8, 0x80}};
        for (int[] change : breaks) {
            byte[] broken = frame();
            broken[change[0]] = (byte) change[1];
            assertFalse(Arrays.toString(change), CommandUtils.isFrameValid(broken));
            assertNull(CommandUtils.resolveKeyData(broken));
        }
        // A frame cut before its checksum is rejected, and so is null.
        assertFalse(CommandUtils.isFrameValid(Arrays.copyOf(frame(), 8)));
        assertFalse(CommandUtils.isFrameValid(null));
    }

    @Test
    public void resolveOpenDoorDataGivesFiveEightDigitKeysAndNullForAShortFrame() {
        // With 21 bytes the frame is too short, so the result is null.
        assertNull(CommandUtils.resolveOpenDoorData(new byte[21], false));
        // The expected keys fit four-byte little-endian words read from offset 2, shown as eight
        // decimal digits. Bytes 01 00 00 00 give 00000001. Four 0xFF bytes give 4294967295, cut to
        // its last eight digits 94967295. Bytes 00 00 00 01 at offsets 10 to 13 give 16777216.
        byte[] data = new byte[24];
        data[2] = 0x01;
        Arrays.fill(data, 6, 10, (byte) 0xFF);
        data[13] = 0x01;
        assertEquals(Arrays.asList("00000001", "94967295", "16777216", "00000000", "00000000"),
                CommandUtils.resolveOpenDoorData(data, true));
    }

    @Test
    public void batteryPercentFollowsTheVoltageBands() {
        // Readings run from 2830 (0 %) to 4096 (100 %), and each must match its percent within
        // 0.01.
        int[] reading = {2830, 2930, 3088, 3201, 3302, 3390, 3466, 3541, 3617, 3693, 3781, 3957, 4083, 4096};
        double[] percent = {0, 2.494, 7.51, 14.982, 24.999, 34.97, 45.02, 54.939, 64.989, 75.039, 85.008,
                94.985, 99.984, 100};
        for (int i = 0; i < reading.length; i++) {
            assertEquals("reading " + reading[i], percent[i], CommandUtils.computeBatteryPercent(reading[i]), 0.01);
        }
        byte[] data = new byte[24];
        // Bytes 22 and 23 hold the reading high byte first: 0x0F75 = 3957, which the table maps to
        // 94.985. With the flag false the result is 0.
        data[22] = 0x0F;
        data[23] = 0x75;
        assertEquals(94.985, CommandUtils.getBatteryPercent(data, true), 0.01);
        assertEquals(0, CommandUtils.getBatteryPercent(data, false), 0);
    }
}

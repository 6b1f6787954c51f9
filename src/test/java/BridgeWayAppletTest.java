/*
 * Each test starts a ModbusDevice on port 502, opens the applet through PageHost.open so it gets
 * its parameters and code base as on the page, and checks results against the device's register
 * array. The After method destroys the applet before closing the device, so the port is free again
 * for the next test. The assertions expect a byte address to map to register adr/2 in the input
 * area and to 1024 + adr/2 in the output area, so byte address 5 gives registers 2 and 1026.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the applet, joined as the example host joins it, against the device stand-in. */
public class BridgeWayAppletTest {
    private ModbusDevice device;
    private BridgeWayApplet applet;

    @Before
    public void startDevice() throws Exception {
        device = new ModbusDevice();
    }

    @After
    public void stop() throws Exception {
        // initConnectsAndDestroyDisconnects has already destroyed the applet itself, so destroy
        // runs a second time here.
        if (applet != null) applet.destroy();
        device.close();
    }

    private BridgeWayApplet open() throws Exception {
        return applet = PageHost.open(Map.of("url", "127.0.0.1"));
    }

    @Test
    public void initConnectsAndDestroyDisconnects() throws Exception {
        device.registers[0] = 1;
        open();
        assertEquals(1, applet.ReadInArea(0));
        applet.destroy();
        // A device register can hold 1, so -1 here shows that the call failed after destroy rather
        // than reading a value.
        assertEquals(-1, applet.ReadInArea(0));
    }

    @Test
    public void identifiesItself() throws Exception {
        open();
        assertEquals("BridgeWay Utility Applet", applet.GetInfo());
        assertEquals("1.01", applet.GetVersion());
    }

    @Test
    public void readsInAreaRegisterOfByteAddress() throws Exception {
        device.registers[2] = 0xBEEF;
        assertEquals(0xBEEF, open().ReadInArea(5));
    }

    @Test
    public void readsOutAreaRegisterOfByteAddress() throws Exception {
        device.registers[1026] = 0x8001;
        assertEquals(0x8001, open().ReadOutArea(5));
    }

    @Test
    public void writesOutAreaHighByteFirst() throws Exception {
        assertTrue(open().WriteOutArea(4, 0x1234));
        assertEquals(0x1234, device.registers[1026]);
        assertEquals(0x1234, applet.ReadOutArea(4));
    }

    @Test
    public void refusesAddressesOutside0To1023() throws Exception {
        Arrays.fill(device.registers, 7);
        open();
        for (int adr : new int[] {-1, 1024}) {
            assertEquals(-1, applet.ReadInArea(adr));
            assertEquals(-1, applet.ReadOutArea(adr));
            assertFalse(applet.WriteOutArea(adr, 0x1234));
        }
        // Under the adr/2 rule, adr -1 would land on register 1024, because -1/2 is 0 in Java.
        // Register 1024 still holding 7 shows that the write was refused before it reached the
        // device.
        assertEquals(7, device.registers[1024]);
    }

    @Test
    public void failsWithoutDevice() throws Exception {
        // With the device closed, nothing listens on port 502, so open must still succeed, and
        // every call must report failure as -1 or false instead of throwing.
        device.close();
        open();
        assertEquals(-1, applet.ReadInArea(0));
        assertEquals(-1, applet.ReadOutArea(0));
        assertFalse(applet.WriteOutArea(0, 1));
    }

    @Test
    public void usesCodeBaseHostWithoutUrl() throws Exception {
        device.registers[0] = 0x55;
        applet = PageHost.open(Map.of());
        assertEquals(0x55, applet.ReadInArea(0));
    }
}

/*
 * Runs the same connection test once per chip family, each with its own identification and TWS
 * replies, and checks the control and FOTA classes and the connection codes that the SDK produces.
 * SdkSession supplies connect, the recorded codes and events, and the cleanup after each test.
 */
package app.lorvevel.control;

import static earbuds.BudsLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.utils.ChipType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * Connect over SPP and identify, for one chip name of each family: the chip type, the device and
 * FOTA controls it selects, the TWS status read, the codes of connect and disconnect, and the
 * release of the link when the SDK is destroyed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConnectorTest extends SdkSession {
    /**
     * Each run is named by its chip name. A row gives the chip name, the device-type request key,
     * the expected chip type, the control and FOTA classes, and the TWS table.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> families() {
        return Arrays.asList(new Object[][]{
                {"AB1558", "B0 F2", ChipType.AB155x, Ab155xDeviceControl.class, FotaControl.class, TWS},
                {"AB1568", "B0 F2", ChipType.AB1568, AncDeviceControl.class, BaseFotaControl.class, TWS},
                {"AB1585_DUAL_CHIP", "3D 18", ChipType.AB158x_DUAL, LorvevelDeviceFlow.class, RelayFotaControl.class, TWS},
                {"AB1562", "B0 F2", ChipType.AB1562, LorvevelDeviceController.class, LorvevelFotaControl.class, TWS_1562}});
    }

    private final String table;
    private final ChipType chipType;
    private final Class<?> control;
    private final Class<?> fota;

    public ConnectorTest(String chipName, String typeKey, ChipType chipType, Class<?> control, Class<?> fota,
            String tws) {
        // The identification replies come first in the table, then the family's TWS replies.
        this.table = identity(chipName, typeKey) + tws;
        this.chipType = chipType;
        this.control = control;
        this.fota = fota;
    }

    @Test
    public void connectIdentifiesTheChipAndSelectsItsControls() throws Exception {
        assertEquals(control, connect(table).getClass());
        assertEquals(Arrays.asList(1011, 1012), codes);
        // events[0] is always the TWS read that connect issues once it has the control.
        assertEquals("tws read SUCCESS true", events.get(0));
        assertTrue(sdk.isPartnerExisting());
        assertEquals(chipType, sdk.getChipType());
        assertEquals(fota, sdk.getFotaControl().getClass());
        sdk.getConnector().disconnect();
        // Waiting for 1022 lets the disconnect finish before the full list of codes is compared.
        waitFor(() -> codes.contains(1022));
        assertEquals(Arrays.asList(1011, 1012, 1021, 1022), codes);
        // Each FOTA control's own manager is destroyed, then the connector releases the host.
        sdk.destroy();
        // The connection manager no longer holds a host for this session's address.
        assertNull(sdk.getConnector().getConnectionMgr().getHost(address));
    }
}

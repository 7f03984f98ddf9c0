/*
 * Unit checks of SDK value types, with no device involved. FotaStatus.getEnum is fed the ordinals
 * of the error enums of both app.fota and app.fota3, so these assertions depend on the order of
 * the constants in both FotaStatus2 enums as well as on the mapping itself. The message checks use
 * identity, so each message must hand back the very object it was built with, together with its
 * fixed LorvevelMessageID. The last test covers which FotaSettings modes count as a background
 * transfer.
 */
package com.lorvevel.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import org.junit.Test;

import java.util.LinkedList;
import java.util.List;

import app.fota.FotaStatus2;

public class SdkApiTypesTest {

    @Test
    public void fotaStatusIsLookedUpByTheErrorOrdinalsOfTheFotaStacks() {
        // getEnum takes an int, and here it gets ordinal(). Reordering the constants of either
        // FotaStatus2 enum changes the value passed in.
        assertSame(FotaStatus.EXCEPTION, FotaStatus.getEnum(FotaStatus2.EXCEPTION.ordinal()));
        assertSame(FotaStatus.BATTERY_LOW, FotaStatus.getEnum(FotaStatus2.BATTERY_LEVEL_LOW.ordinal()));
        // The two stacks spell this condition differently (BATTERY_LEVEL_LOW and BATTERY_LOW), yet
        // both ordinals must map to BATTERY_LOW. The two cancel spellings below are checked the
        // same way.
        assertSame(FotaStatus.BATTERY_LOW, FotaStatus.getEnum(app.fota3.FotaStatus2.BATTERY_LOW.ordinal()));
        assertSame(FotaStatus.FOTA_BIN_FILE_NOT_FOUND, FotaStatus.getEnum(FotaStatus2.FOTA_BIN_FILE_NOT_FOUND.ordinal()));
        assertSame(FotaStatus.USER_CANCELED, FotaStatus.getEnum(FotaStatus2.USER_CANCELED.ordinal()));
        assertSame(FotaStatus.USER_CANCELED, FotaStatus.getEnum(app.fota3.FotaStatus2.USER_CANCELLED.ordinal()));
        assertSame(FotaStatus.FOTA_START_FAIL, FotaStatus.getEnum(FotaStatus2.FOTA_START_FAIL.ordinal()));
        // An error without a constant of its own, and a code no stack sends, are exceptions; no
        // error code turns into one of the STATUS_ states.
        assertSame(FotaStatus.EXCEPTION, FotaStatus.getEnum(FotaStatus2.RESPONSE_TIMEOUT.ordinal()));
        assertSame(FotaStatus.EXCEPTION, FotaStatus.getEnum(-1));
    }

    @Test
    public void eachMessageCarriesItsOwnIdWithItsContent() {
        LinkedList<LorvevelDevice> devices = new LinkedList<>();
        devices.add(new LorvevelDevice());
        LorvevelDeviceInfoMsg deviceInfo = new LorvevelDeviceInfoMsg(devices);
        LinkedList<LorvevelDevice> read = deviceInfo.getMsgContent();
        // assertSame, not equals: the message must keep the caller's list itself.
        assertSame(devices, read);
        assertSame(LorvevelMessageID.DEVICE_INFO, deviceInfo.getMsgID());

        LinkedList<LorvevelAncSettings> anc = new LinkedList<>();
        List<LorvevelGestureSettings> gestures = new LinkedList<>();
        LorvevelOTAInfo ota = new LorvevelOTAInfo();
        // The messages are typed as LorvevelBaseMsg, so the loop below reaches ID, content and
        // push flag through the base type alone. The three arrays are parallel by index.
        LorvevelBaseMsg[] msgs = {new LorvevelAncStatusMsg(anc), new LorvevelGestureMsg(gestures),
                new LorvevelOTAInfoMsg(ota)};
        LorvevelMessageID[] ids = {LorvevelMessageID.ANC_STATUS, LorvevelMessageID.GESTURE_STATUS,
                LorvevelMessageID.FOTA_STATUS};
        Object[] contents = {anc, gestures, ota};
        for (int i = 0; i < msgs.length; i++) {
            assertSame(ids[i], msgs[i].getMsgID());
            assertSame(contents[i], msgs[i].getMsgContent());
            // None of these messages is a push when it is built by its constructor.
            assertFalse(msgs[i].isPush());
        }

        // Content set later on a typed message replaces what its constructor took.
        LorvevelMyBudsInfo other = new LorvevelMyBudsInfo();
        // The instance given to the constructor is never checked again. Only the value passed to
        // setMsgContent must come back.
        LorvevelBaseMsg myBuds = new LorvevelMyBudsMsg(new LorvevelMyBudsInfo());
        myBuds.setMsgContent(other);
        assertSame(LorvevelMessageID.FIND_ME_STATUS, myBuds.getMsgID());
        assertSame(other, myBuds.getMsgContent());

        // A battery notification that reports one unit leaves the others at -1.
        LorvevelBatteryInfo battery = new LorvevelBatteryInfo();
        // Setting only the master level must leave the slave and box defaults as they are.
        battery.setMasterLevel(80);
        assertEquals(-1, battery.getSlaveLevel());
        assertEquals(-1, battery.getBoxLevel());
    }

    @Test
    public void fotaSettingsTransferInTheBackgroundForTheBackgroundAndAdaptiveModes() {
        FotaSettings settings = new FotaSettings();
        // A new FotaSettings starts in a mode that is not background.
        assertFalse(settings.isBackgroundFOTA());
        settings.setFotaMode(FotaSettings.FotaModeEnum.Background);
        assertTrue(settings.isBackgroundFOTA());
        settings.setFotaMode(FotaSettings.FotaModeEnum.Adaptive);
        // Adaptive counts as a background mode, the same as Background.
        assertTrue(settings.isBackgroundFOTA());
    }
}

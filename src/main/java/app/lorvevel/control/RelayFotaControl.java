/*
 * Adapts the FOTA control to a RelayFotaManager by overriding every hook. The base class's
 * locking, waiting and listener logic drive it unchanged. Before a transfer starts, it reads the
 * header of each bin file and checks its IC name record against names chosen from the shared chip
 * type. A check returning 0 refuses the start. Version requests always use the single flow, and
 * progress is split into agent and partner halves with extra guards.
 */
package app.lorvevel.control;

import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.ChipType;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import app.role.DeviceRole2;
import app.fota.RelayFotaManager;
import app.fota.util.HexUtil;

public class RelayFotaControl extends BaseFotaControl {
    public RelayFotaControl(Connector session) {
        super(session);
        // Assigned after super returns, so anything logged during construction uses the base tag.
        tag = "AB1568RelayFotaControl";
    }

    public RelayFotaControl(Connector session, int channelMode) {
        super(session, channelMode);
        tag = "AB1568RelayFotaControl";
    }

    /**
     * Assigned in initManager, which the base constructor calls. It has no initializer, so that
     * assignment survives construction.
     */
    RelayFotaManager relayManager;

    @Override
    protected void stopManager() {
        relayManager.cancel();
    }

    @Override
    protected void applyFirmware(int reboot) {
        relayManager.startCommitProcess(reboot);
    }

    @Override
    protected void startDfuFlow() {
        // Always requests single info, so requestDFUInfo waits for just one version.
        relayManager.requestSingleFotaInfo();
    }

    @Override
    public void destroy() {
        // Only the relay manager is released; the base fotaManager is never created, because
        // initManager is overridden.
        relayManager.destroy();
    }

    @Override
    protected void initManager() {
        relayManager = new RelayFotaManager(sdkContext, transport);
        relayManager.setDeviceAddress(device.getTargetAddr());
        relayManager.addListener(transferListener);
        relayManager.setCommandListener(agentListener);
    }

    @Override
    protected boolean setFilePath(FotaSettings fotaSettings) {
        boolean result = true;

        if (fotaSettings == null) {
            logger.d(tag, "state = doMgrSetFilePath: fotaSettings is null");
            relayManager.setFilePaths(null, null);
        } else {


            String binPathLeft = fotaSettings.getLeftBinFilePath();
            String binPathRight = fotaSettings.getRightBinFilePath();

            // expected IC names of the two bin files depend on the chip type
            String chipTypeLeft;
            String chipTypeRight;
            if( LorvevelSdkManager.getInstance().chipType ==  ChipType.AB158x_DUAL
                    || LorvevelSdkManager.getInstance().chipType ==  ChipType.AB157x_DUAL){
                chipTypeLeft = "DUAL_CHIP_BT";
                chipTypeRight = "DUAL_CHIP_ULL";
            }
            else
            {
                chipTypeLeft = "AB1565_DUAL_CHIP";
                chipTypeRight = "AB1568_DUAL_CHIP";
            }

            // Paths are set before the checks. On a failed check they stay set, but returning
            // false makes the base class report FOTA_START_FAIL without starting.
            relayManager.setFilePaths(binPathLeft, binPathRight);
            // Only a result of 0 rejects a file; -1 lets it pass. The right file is checked only
            // in dual mode, and only after the left check has passed.
            if(checkFileChip(binPathLeft,  chipTypeLeft)!=0 && (!dualTarget || checkFileChip(binPathRight,chipTypeRight)!=0)) {
                relayManager.setFilePaths(binPathLeft, binPathRight);
            }
            else {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void startTransfer(int batLevel, boolean background, boolean moveToBackground, int partialReadKB) {
        progress = 0;
        relayManager.setDeviceAddress(device.getTargetAddr());
        relayManager.setChannelMode(channelMode);
        relayManager.start(batLevel, background, dualTarget, moveToBackground, partialReadKB);
    }

    @Override
    protected void updateProgress(int p, DeviceRole2 role) {
        // Once 100 is reached, later reports are ignored.
        if (progress == 100) {
            logger.d(tag, "state = TotalProgress is 100 so skip");
            return;
        }
        // Drops an agent report of 100 while nothing has yet been recorded.
        if (role == DeviceRole2.AGENT && progress == 0 && p == 100) {
            return;
        }
        // Halves are used whatever dualTarget is. Agent 60 gives 30. Partner 100 gives 100, after
        // which all reports stop.
        progress = p / 2;
        if (role == DeviceRole2.PARTNER) {
            progress += 50;
        }
        notifyProgress(progress);
    }

    /**
     * Reads the header of a bin file and checks its IC name record.
     *
     * @param binPath
     * @param chip
     * @return  1: IC name contains chip
     *          0: IC name does not contain chip
     *         -1: error or no IC name record found
     */
    int checkFileChip(String binPath, String chip){
        FileInputStream stream = null;
        int result = 0;
        int mover_len=0;

        // Records start at byte 256. Each begins with a 2-byte type, of which only the first byte
        // is compared, and a 2-byte length built from dataLen[1] and dataLen[0] in that order.
        int mover_offset=256;
        int interval =2;
        boolean nameFound = false;
        try {
            File file = new File(binPath);
            stream = new FileInputStream(file);
            byte[] buffer_head = new byte[4096];
            // Only the first 4096 bytes are examined.
            stream.read(buffer_head);
            int index =mover_offset;
            // The loop ends at the buffer end, at the IC name record, or at an unknown type. An
            // index pushed beyond the buffer makes copyOfRange throw, and the catch returns -1.
            while (index < buffer_head.length ){
                byte[] dataType = Arrays.copyOfRange(buffer_head, index, index+interval);
                index=index+dataType.length;
                byte[] dataLen = Arrays.copyOfRange(buffer_head, index, index+interval);
                index=index+dataLen.length;
                int length;
                length = HexUtil.bytesToShort(dataLen[1], dataLen[0]);

                if(BinRecordTag.PackageInfo.getValue() == dataType[0] ||  BinRecordTag.VersionInfo.getValue() == dataType[0]){
                    index=index+length;
                }
                else if(BinRecordTag.MoverInfo.getValue() == dataType[0]){
                    // Mover and SHA records use a 4-byte little-endian count instead of the length
                    // field. A mover count of 3 advances 4 + 36 bytes; a SHA count of 3 advances 4
                    // + 96.
                    byte[] lBin = Arrays.copyOfRange(buffer_head, index, index+4);
                    mover_len = HexUtil.bytesToIntLE(lBin);
                    index = index+lBin.length;
                    // 12 bytes per mover record
                    index = index + (mover_len * 12);
                }
                else if(BinRecordTag.MoverSHA.getValue() == dataType[0]){
                    byte[] lBin = Arrays.copyOfRange(buffer_head, index, index+4);
                    mover_len = HexUtil.bytesToIntLE(lBin);
                    index = index+lBin.length;
                    // 32 bytes per SHA entry
                    index = index + (mover_len * 32);
                }
                else if(BinRecordTag.IC_name.getValue() == dataType[0] || BinRecordTag.FW_name.getValue() == dataType[0] ){
                    if(dataType[0] == BinRecordTag.IC_name.getValue()) {
                        byte[] nameTemp = Arrays.copyOfRange(buffer_head, index, index + length);
                        String temp_name = HexUtil.printableTextUntil(nameTemp, (byte) 0x0).toUpperCase();
                        // The name is read up to the first zero byte, uppercased, and matched as a
                        // substring, so any longer name containing chip also matches.
                        if (temp_name.contains(chip)) {
                            result = 1;
                        }
                        // Stops at the first IC name record whether it matched or not, so result
                        // is 1 or stays 0.
                        nameFound = true;
                        break;
                    }
                    else {
                        // A firmware name record is skipped by its length.
                        index = index + length;
                    }
                }
                else {
                    // unknown record type
                    break;
                }
            }
            if (!nameFound) {
                // A loop that never reached an IC name record overrides the 0 default with -1.
                result = -1;
            }
        } catch (Exception ex) {
            logger.e(ex);
            result = -1;
        }
        // Runs after the try, so the stream is closed on both the normal and the exception path.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            logger.e(e);
        }

        return result;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Always single, even when Dual is requested.
        dualTarget = false;
        return requestDFUInfo();
    }

    /**
     * Type codes compared with the first type byte of each header record.
     */
    enum BinRecordTag {
        PackageInfo(0x11),
        MoverInfo(0x12),
        VersionInfo(0x13),
        MoverSHA(0x14),
        IC_name(0x20),
        FW_name(0x21),
        ;

        private int mValue;

        BinRecordTag(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

    }
}

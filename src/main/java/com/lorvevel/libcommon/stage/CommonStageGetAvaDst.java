/*
 * Asks the device which destinations it can reach and reports the first pair whose leading byte is
 * 5 to the common listener manager. The constructors set race id 3328 with response type 0x5B,
 * genRacePackets queues one InitPacket under TAG, and handleResp passes the matching reply to
 * parsePayloadAndCheckCompeted, which reads it as byte pairs.
 */
package com.lorvevel.libcommon.stage;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.fota.util.HexUtil;

import app.link.CommandHeader;
import app.link.InitPacket;

import java.util.ArrayList;
import java.util.List;

public class CommonStageGetAvaDst extends CommonStage {

    public CommonStageGetAvaDst(LorvevelCommonMgr commonMgr) {
        super(commonMgr);
        init();
    }

    public CommonStageGetAvaDst(LorvevelCommonMgr commonMgr, int maxRetry) {
        super(commonMgr);
        init();
        // Set after init so the caller's limit replaces the default of 2 that doRetry checks.
        this.mMaxRetry = maxRetry;
    }

    @Override
    public void genRacePackets() {
        InitPacket initPacket = new InitPacket();
        mCmdPacketQueue.offer(initPacket);
        mCmdPacketMap.put(TAG, initPacket);
    }

    void init() {
        mRaceId = 3328;
        mRaceRespType = 0x5B;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        List<CommandHeader> ddList = new ArrayList<>();
        // Pairs start at offset 6 and the bound drops a trailing odd byte, so an 11-byte payload
        // yields pairs at 6 and 8 and ignores byte 10.
        for (int i = 6; i < payload.length - 1; i += 2) {
            CommandHeader ddRec = new CommandHeader();
            ddRec.first = payload[i];
            ddRec.second = payload[i + 1];
            ddList.add(ddRec);
        }
        CommandHeader dstDevice = null;
        for (CommandHeader dd : ddList) {
            if (dd.first == 5) {
                dstDevice = dd;
                break;
            }

        }
        mIsRespSuccess = true;
        // A zero status makes handleResp count the task as completed, whatever status byte the
        // reply carried.
        mStatusCode = 0;
        if (dstDevice == null) {
            this.gLogger.d(TAG,"partner not existing");
            gLorvevelCommonListenerMgr.notifyAvailableDstId((byte) 0xFF, (byte) 0xFF);
        } else {
            this.gLogger.d(TAG,"awsPeerDst= " + HexUtil.toHexByte(dstDevice.second));
            gLorvevelCommonListenerMgr.notifyAvailableDstId(dstDevice.first, dstDevice.second);
        }
    }

}

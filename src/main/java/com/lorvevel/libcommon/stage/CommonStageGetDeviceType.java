/*
 * Reads the NV key given to the constructor with race id 2560 and reports the device type and a
 * mode byte from the reply to the common listener manager. genRacePackets queues one command under
 * TAG, and handleResp passes its reply to parsePayloadAndCheckCompeted, which sets status 0 so the
 * task counts as completed.
 */
package com.lorvevel.libcommon.stage;

import app.packet2.Command;
import app.packet2.CommandStatus;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.fota.util.HexUtil;

public class CommonStageGetDeviceType extends CommonStage {


    private short mNvId;


    public CommonStageGetDeviceType(LorvevelCommonMgr commonMgr,short nvId) {

        super(commonMgr);
        TAG = "CommonStageGetDeviceType";
        mRaceId = 2560;
        mRaceRespType = 0x5B;
        mNvId = nvId;

    }

    @Override
    public void genRacePackets() {

        //Get bytes for NvKey

        byte[] nvKey0 = {(byte) (mNvId & 0xFF), (byte) ((mNvId >> 8) & 0xFF)};


        // The key goes low byte first, so an id of 0x1234 becomes 0x34, 0x12; the next two bytes
        // ask for a 1000-byte read, also low byte first.
        byte[] packetLength = HexUtil.shortToBytesLE((short) 1000);
        byte[] data = {
                nvKey0[0],
                nvKey0[1],
                packetLength[0],
                packetLength[1]
        };

        Command cmd = new Command((byte) 0x5A, mRaceId, data);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        this.gLogger.d(TAG,"resp packet: " + HexUtil.toHexString(payload));
        if (raceId != 2560) { return; }
        // A reply shorter than 9 bytes leaves the status handleResp took from byte 6 unchanged and
        // notifies no one.
        if (payload.length < 9) { return; }

        byte type = payload[8];
        byte awsMode = (byte) 0;

        // Without byte 47 the mode is reported as 0.
        if (payload.length >= 48) { awsMode = payload[47]; }
        Command cmd = mCmdPacketMap.get(TAG);
        cmd.setStatus(CommandStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        this.gLogger.d(TAG,"Device type= " + HexUtil.toHexByte(type) + ", AWS mode= " + HexUtil.toHexByte(awsMode));
        gLorvevelCommonListenerMgr.notifyReadDeviceType(type, awsMode);

    }


}

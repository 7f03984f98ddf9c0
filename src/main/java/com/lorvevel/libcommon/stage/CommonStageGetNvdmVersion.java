/*
 * Reads NV key 0x1001 through genReadNvKeyPacket and reports byte 8 of the reply as the version to
 * the common listener manager. A short reply, or an empty one while retries remain, marks the
 * command NotSend with status 1, so handleResp records failure and isRetryUpToLimit can queue it
 * again.
 */
package com.lorvevel.libcommon.stage;

import app.packet2.Command;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.fota.util.HexUtil;

import app.role.DeviceRole2;

import app.packet2.CommandStatus;

public class CommonStageGetNvdmVersion extends CommonStage {

    protected DeviceRole2 mRole;
    protected int mNvKeyID = 0x1001;
    /**
     * Counts only replies whose length field is zero; it is separate from the inherited
     * mRetryCount that doRetry raises.
     */
    private int mRetryCount = 0;

    public CommonStageGetNvdmVersion(LorvevelCommonMgr commonMgr) {

        super(commonMgr);
        TAG = "CommonStageGetNvdmVersion";
        mRole = DeviceRole2.AGENT;
    }

    @Override
    public void genRacePackets() {
        Command cmd = genReadNvKeyPacket(HexUtil.shortToBytesLE((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        Command cmd = mCmdPacketMap.get(TAG);
        if (payload == null || payload.length < 9) {
            this.gLogger.d(TAG,"resp packet too short");
            cmd.setStatus(CommandStatus.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1;
            return;
        }
        short cnt = HexUtil.bytesToShort(payload[7], payload[6]);
        this.gLogger.d(TAG,"resp length: " + cnt);

        if (cnt == 0) {
            if (mRetryCount < mMaxRetry) {
                ++mRetryCount;
                this.gLogger.d(TAG,"mRetryCount= " + mRetryCount);
                cmd.setStatus(CommandStatus.NotSend);
                mIsRespSuccess = false;
                mStatusCode = 1;
                return;
            }
        }

        // Once mMaxRetry empty replies have been counted, a zero length falls through and byte 8
        // is still reported as the version.
        byte version = payload[8];
        cmd.setStatus(CommandStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelCommonListenerMgr.notifyReadNvdmVersion(true, version);


    }
}

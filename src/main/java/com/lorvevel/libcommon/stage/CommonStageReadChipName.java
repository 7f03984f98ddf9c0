/*
 * Reads NV key 0x1002 and reports the bytes after offset 8 as the chip name to the common listener
 * manager. The length field in bytes 6 and 7 says how many bytes to take; a short reply, a bad
 * length or an empty reply while retries remain marks the command NotSend with status 1, so
 * handleResp records failure and isRetryUpToLimit can queue it again.
 */
package com.lorvevel.libcommon.stage;

import app.packet2.Command;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.fota.util.HexUtil;

import app.role.DeviceRole2;

import app.packet2.CommandStatus;

public class CommonStageReadChipName extends CommonStage {

    protected DeviceRole2 mRole;
    protected int mNvKeyID = 0x1002;
    private int mRetryCount = 0;

    public CommonStageReadChipName(LorvevelCommonMgr commonMgr) {

        super(commonMgr);
        TAG = "CommonStageReadChipName";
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
        if (payload == null || payload.length < 8) {
            this.gLogger.d(TAG,"resp packet too short");
            cmd.setStatus(CommandStatus.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1;
            return;
        }
        short cnt = HexUtil.bytesToShort(payload[7], payload[6]);
        this.gLogger.d(TAG,"resp length: " + cnt);
        // The name must fit after offset 8: a 12-byte payload allows a length of at most 4, taken
        // from bytes 8 to 11.
        if (cnt < 0 || cnt > payload.length - 8) {
            this.gLogger.d(TAG,"invalid resp length: " + cnt);
            cmd.setStatus(CommandStatus.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1;
            return;
        }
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

        // After mMaxRetry empty replies cnt is 0 here, and an empty name is reported as a success.
        byte[] data = new byte[cnt];
        System.arraycopy(payload, 8, data, 0, cnt);
        String chipName = HexUtil.toHexCompact(data);
        // The bytes are turned into a hex string and then passed through hexToAscii before
        // listeners get them.
        chipName = HexUtil.hexToAscii(chipName);

        cmd.setStatus(CommandStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelCommonListenerMgr.notifyReadChipName(true, chipName);

    }
}

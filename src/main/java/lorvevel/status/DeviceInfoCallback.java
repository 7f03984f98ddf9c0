/*
 * Handles the retried device-info read. On success it records the TWS state and firmware versions
 * on the shared plugin, clears twsBusy and twsReading, and drains the version and pending runnable
 * queues. On failure it nulls that state and still drains both queues, so waiting work is not
 * stranded. Any exception, such as a failed cast or an empty device list, is only logged and
 * leaves the flags as they were.
 */
package lorvevel.status;

import android.util.Log;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;

import app.lorvevel.control.LorvevelSdkManager;

import java.util.LinkedList;

class DeviceInfoCallback implements LorvevelDeviceListener {

    final DeviceInfoListener listener;
    /**
     * Copied from DeviceInfoListener and stored unchanged as the first field of TwsState.
     */
    final boolean primaryConnected;


    DeviceInfoCallback(final DeviceInfoListener listener, final boolean primaryConnected) {
        this.listener = listener;
        this.primaryConnected = primaryConnected;
    }

    @Override
    public void onRead(LorvevelStatusCode code, LorvevelBaseMsg lorvevelBaseMsg) {
        Log.v("StatusImplement", "Android PLUGIN - 第二次获取DeviceInfo " + code.name());
        try {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                LorvevelDeviceInfoMsg msg = (LorvevelDeviceInfoMsg) lorvevelBaseMsg;
                final LinkedList<LorvevelDevice> devices = msg.getMsgContent();
                final LorvevelDevice lorvevelDevice = devices.get(0);
                // The first device's channel decides the side: right stereo gives true, and any
                // other channel gives false.
                boolean twsRightSide = AudioChannel.STEREO_RIGHT == lorvevelDevice.getChannel();
                listener.plugin.twsState = new LorvevelPlugin.TwsState(primaryConnected, twsRightSide);
                if (LorvevelSdkManager.getInstance().isPartnerExisting() && devices.size() > 1)
                    listener.plugin.ipInfo = new LorvevelPlugin.IpPair(lorvevelDevice.getFirmwareVer(), devices.get(1).getFirmwareVer());
                else
                    listener.plugin.ipInfo = new LorvevelPlugin.IpPair(lorvevelDevice.getFirmwareVer(), "0.0.0.0");
                Log.v("StatusImplement", "plugin获取到的版本 " + listener.plugin.ipInfo.primaryIp + "/" + listener.plugin.ipInfo.secondaryIp);
                Log.v("StatusImplement", "Android PLUGIN - getDeviceInfo获取TWS成功");
                // twsBusy is cleared before the version runnables flush and twsReading before the
                // pending ones flush, so queued work sees the final flags.
                listener.plugin.twsBusy = false;
                listener.plugin.flushVersionRunnables();
                listener.plugin.twsReading = false;
                listener.plugin.flushPendingRunnables();
            } else {
                Log.v("StatusImplement", "Android PLUGIN - getDevice获取TWS失败 " + code.name());
                // 开始清除全部状态
                listener.plugin.twsReading = false;
                listener.plugin.twsState = null;
                listener.plugin.flushPendingRunnables();
                listener.plugin.twsBusy = false;
                listener.plugin.ipInfo = null;
                listener.plugin.flushVersionRunnables();
            }
        } catch (Exception e) {
            listener.plugin.logger.e(e);
        }

    }

    @Override
    public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
    }


}

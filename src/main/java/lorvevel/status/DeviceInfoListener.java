/*
 * First attempt at the device-info read. A success fills in the plugin's TWS state and firmware
 * pair and drains its queued work with the same steps as DeviceInfoCallback. Any failure code
 * schedules one retry 500 ms later through DeviceInfoCallback, which clears the state if that
 * attempt also fails. Exceptions go to the plugin's logger.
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

import app.async.Scheduler;

class DeviceInfoListener implements LorvevelDeviceListener {    // sdk提供的get device info的回调
    final boolean primaryConnected;
    final LorvevelPlugin plugin;

    DeviceInfoListener(LorvevelPlugin plugin, final boolean primaryConnected) {
        this.plugin = plugin;
        this.primaryConnected = primaryConnected;
    }

    @Override
    public void onRead(LorvevelStatusCode code, LorvevelBaseMsg lorvevelBaseMsg) {
        try {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                LorvevelDeviceInfoMsg msg = (LorvevelDeviceInfoMsg) lorvevelBaseMsg;
                final LinkedList<LorvevelDevice> devices = msg.getMsgContent();
                // An empty device list makes this throw; the catch logs it and both flushes are
                // skipped.
                final LorvevelDevice lorvevelDevice = devices.get(0);
                boolean twsRightSide = AudioChannel.STEREO_RIGHT == lorvevelDevice.getChannel();
                plugin.twsState = new LorvevelPlugin.TwsState(primaryConnected, twsRightSide);
                if (LorvevelSdkManager.getInstance().isPartnerExisting() && devices.size() > 1)
                    plugin.ipInfo = new LorvevelPlugin.IpPair(lorvevelDevice.getFirmwareVer(), devices.get(1).getFirmwareVer());
                else
                    plugin.ipInfo = new LorvevelPlugin.IpPair(lorvevelDevice.getFirmwareVer(), "0.0.0.0");
                Log.v("StatusImplement", "plugin获取到的版本 " + plugin.ipInfo.primaryIp + "/" + plugin.ipInfo.secondaryIp);
                Log.v("StatusImplement", "Android PLUGIN - getDeviceInfo获取TWS成功");
                // Version runnables run while twsReading is still true; pending runnables run only
                // after both flags are false.
                plugin.twsBusy = false;
                plugin.flushVersionRunnables();
                plugin.twsReading = false;
                plugin.flushPendingRunnables();
            } else {
                // 500ms后重试一次
                Scheduler.post(() -> requestDeviceInfo(primaryConnected), 500);
            }
        } catch (Exception e) {
            plugin.logger.e(e);
        }

    }

    @Override
    public void onChanged(LorvevelStatusCode lorvevelStatusCode, LorvevelBaseMsg lorvevelBaseMsg) {
    }

    /**
     * The same primaryConnected is forwarded, so the retried read builds the same kind of
     * TwsState.
     */
    private void requestDeviceInfo(boolean primaryConnected) {
        LorvevelSdkManager.getInstance().getDeviceControl().getDeviceInfo(new DeviceInfoCallback(this, primaryConnected));
    }
}

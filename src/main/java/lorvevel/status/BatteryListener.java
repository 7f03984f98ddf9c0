/*
 * First attempt at reading battery levels. On success the plugin processes the message; otherwise
 * one retry runs 500 ms later and its result goes to BatteryCallback, which ends the chain.
 */
package lorvevel.status;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import app.lorvevel.control.LorvevelSdkManager;

import app.async.BaseCallback;
import app.async.Scheduler;
import app.channel.PluginChannel;

class BatteryListener extends BaseCallback {
    final LorvevelPlugin plugin;
    final PluginChannel.LevelCallback callback;

    BatteryListener(LorvevelPlugin plugin, PluginChannel.LevelCallback callback) {
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        if (code == LorvevelStatusCode.STATUS_SUCCESS) {
            plugin.onBatteryInfo(callback, msg);
        } else {
            // 500ms后重试一次
            Scheduler.post(() -> requestBatteryInfo(callback), 500);
        }
    }

    private void requestBatteryInfo(PluginChannel.LevelCallback callback) {
        // Passes the original level callback on so the retry answers the same caller. The new
        // callback also holds this listener to reach the plugin.
        LorvevelSdkManager.getInstance().getDeviceControl().getBatteryInfo(new BatteryCallback(this, callback));
    }
}

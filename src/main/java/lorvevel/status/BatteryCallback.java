/*
 * Handles the second and final battery-level read. On success the message goes to the plugin. On
 * failure -1 is reported for both earphones through the stored level callback, posted via the
 * plugin's runOnUi.
 */
package lorvevel.status;

import android.util.Log;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.ArrayList;
import java.util.List;

import app.async.BaseCallback;
import app.channel.PluginChannel;

class BatteryCallback extends BaseCallback {
    final BatteryListener listener;
    final PluginChannel.LevelCallback callback;

    /**
     * The listener is kept so this callback reaches the same plugin instance.
     */
    BatteryCallback(BatteryListener listener, PluginChannel.LevelCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        Log.v("StatusImplement", "Android PLUGIN - 第二次获取电量结果 " + code.name());
        // In the shown code this callback is only created by BatteryListener's delayed retry, so
        // neither branch starts another attempt.
        if (code == LorvevelStatusCode.STATUS_SUCCESS) {
            listener.plugin.onBatteryInfo(callback, msg);
        } else {
            // 获取失败时两只耳机的电量都报告为-1
            List<Integer> levels = new ArrayList<Integer>();
            levels.add(-1);
            levels.add(-1);
            listener.plugin.runOnUi(() -> notifyListener(callback, levels));
        }
    }

    private static void notifyListener(final PluginChannel.LevelCallback callback, final List<Integer> levels) {
        callback.onBatteryLevels(levels);
    }
}

/*
 * Starts the TWS status read chain. Success forwards the connection flag to
 * plugin.fetchDeviceInfo. Failure logs the code and retries once after 500 ms with
 * TwsStatusCallback, which gives up by resetting plugin state.
 */
package lorvevel.status;

import android.util.Log;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import app.lorvevel.control.LorvevelSdkManager;

import app.async.Scheduler;

class TwsStatusListener implements LorvevelDeviceListener {   // sdk提供的get TWS状态的回调
    final LorvevelPlugin plugin;

    TwsStatusListener(LorvevelPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {

        try {
            // Exceptions, such as a failed unboxing, are printed and not retried.
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                boolean _twsInfo = (Boolean) msg.getMsgContent();
                plugin.fetchDeviceInfo(_twsInfo);
            } else {
                Log.v("StatusImplement", "Android PLUGIN - getTwsStatus第一次获取TWS失败 " + code.name());
                // 500ms后重试一次
                Scheduler.post(this::requestTwsStatus, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
    }

    private void requestTwsStatus() {
        // The new callback keeps this listener so it reaches the same plugin; it chains no further
        // retry.
        LorvevelSdkManager.getInstance().getDeviceControl().getTwsConnectStatus(new TwsStatusCallback(this));
    }

}

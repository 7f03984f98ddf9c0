/*
 * Handles the retried TWS status read. Success unboxes the Boolean content and passes it to
 * plugin.fetchDeviceInfo to continue the chain. Failure resets twsReading, twsState, twsBusy and
 * ipInfo and drains both runnable queues so queued work still runs.
 */
package lorvevel.status;

import android.util.Log;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

class TwsStatusCallback implements LorvevelDeviceListener {  // get TWS状态的回调
    final TwsStatusListener listener;

    TwsStatusCallback(TwsStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRead(final LorvevelStatusCode code, final LorvevelBaseMsg msg) {

        try {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                Log.v("StatusImplement", "Android PLUGIN - getTwsStatus第二次获取TWS成功 ");
                // Null or non-Boolean content throws here and is only printed, so neither the next
                // read nor the reset happens.
                boolean _twsInfo = (Boolean) msg.getMsgContent();
                listener.plugin.fetchDeviceInfo(_twsInfo);
            } else {
                Log.v("StatusImplement", "Android PLUGIN - getTwsStatus第二次获取TWS失败 " + code.name());
                // 开始清除全部状态
                listener.plugin.twsReading = false;
                listener.plugin.twsState = null;
                listener.plugin.flushPendingRunnables();
                listener.plugin.twsBusy = false;
                listener.plugin.ipInfo = null;
                listener.plugin.flushVersionRunnables();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
    }


}

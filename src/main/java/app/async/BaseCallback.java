/*
 * Abstract adapter: subclasses implement only the read side of LorvevelDeviceListener, and change
 * notifications that reach onChanged are dropped.
 */
package app.async;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Base of the plugin's read callbacks: a read answers through onRead, so onChanged does nothing.
 */
public abstract class BaseCallback implements LorvevelDeviceListener {

    @Override
    public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
    }
}

/*
 * Declares the callbacks FotaListenerMgr invokes on every registered listener: errors as stage and
 * status ordinals with formatted text, plus warnings, messages, packets, responses, events,
 * results, resets and completion.
 */
package fota.listener;

import fota.model.FotaEvent;
import fota.model.FotaEvent2;

public interface FotaListener
{
    void onEnableChanged(boolean isEnable);

    void onLog(String msg);                     // Receives the text that is also written to the debug log

    void onWarning(String msg);
    void onErrorDetail(int stage, int err, String errorMsg);
    void onMessage(String msg);

    void onPacket(byte roleCode, String addr, int length);
    void onResponse(byte status, String message);

    void onEvent(byte motDataRole, int event);
    void onEventData(FotaEvent evt);
    void onResult(FotaEvent2 evt);
    void onText(String msg);
    void onReset();
    void onComplete();
}

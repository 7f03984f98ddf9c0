/*
 * Runs the chip name, NVDM version and device type reads for one device through a
 * LorvevelCommonMgr, which the constructor builds over the connector's host and a BLE or classic
 * transport. LorvevelSdkManager passes its running flow to executeFlow, which sends the matching
 * read. The reply arrives later on commonListener, which wraps it in a LorvevelBaseMsg and passes
 * it to updateResult. updateResult takes the SDK manager's lock, hands the result to the running
 * flow's listener on a new thread, then asks the manager to start the next queued flow. The
 * register methods only queue flows with addFlow, so nothing is read until the manager runs them.
 */
package app.lorvevel.control;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import lorvevel.host.AbstractHost;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

import java.util.concurrent.TimeUnit;

/**
 * Issues read requests for chip name, NVDM version and device type to one device, and turns each
 * reply into a result for the flow that LorvevelSdkManager is running.
 */
public class CommonControl extends SdkBaseControl implements DeviceListenerControl{
    String targetAddress;
    LorvevelDevice device;
    AbstractHost connection;
    Connector connector;

    String tag = "LorvevelCommonControl";

    LorvevelLogger logger = LorvevelLogger.getInstance();
    LorvevelCommonMgr commonMgr;

    /**
     * Needs connect to have run on the connector first, because the device, its address and its
     * host are all read from it here; a null device throws.
     */
    public CommonControl(Connector connector) {
        this.connector = connector;

        this.device = connector.getDevice();
        this.targetAddress = device.getTargetAddr();
        this.connection = this.connector.getConnectionMgr().getHost(this.targetAddress);



        Transport mTransport = null;
        // Picks the same transport type that Connector.connect uses for this device: BLE when BLE
        // is preferred, classic for any other protocol.
        if(device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            mTransport = new BleTransport(device.getTargetAddr());
        }
        else{
            mTransport = new ClassicTransport(device.getTargetAddr());
        }



        commonMgr = new LorvevelCommonMgr(targetAddress, connection, mTransport);
        // commonListener is a field initializer, so it is already built when the constructor body
        // reaches this line; the tag is the key it is registered under.
        commonMgr.addListener(tag, commonListener);
        commonMgr.setMgrStopWhenFail(true);

    }


    /**
     * Each callback that reports a result ends in updateResult, which also moves the flow queue
     * on; OnRespSuccess reports nothing.
     */
    LorvevelCommonListener commonListener = new LorvevelCommonListener() {
        @Override
        public void OnRespSuccess(String message) {

        }

        @Override
        public void onNotifyReadChipName(boolean isSuccess, String chipName) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.GET_CHIP_SETTING);
            baseMsg.setMsgContent(chipName);
            updateResult(isSuccess ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, baseMsg);

        }

        @Override
        public void onNotifyReadNvdmVersion(boolean isSuccess, byte nvdmVersion) {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.NVDM_VERSION);
            baseMsg.setMsgContent(nvdmVersion);
            updateResult(isSuccess ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, baseMsg);

        }

        @Override
        public void onNotifyReadDeviceType(byte leMode, byte type) {
            DeviceType deviceType;


            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.DEVICE_TYPE);

            // Worked values: leMode 1 with type 0 or 2 gives EARBUDS, while leMode 1 with type 1,
            // or leMode 0 with any type, gives HEADSET. This reply is always reported as a
            // success.
            if (leMode != 0 && (type == 0 || type == 2)) {
                deviceType = DeviceType.EARBUDS;
            } else {
                deviceType = DeviceType.HEADSET;
            }
            baseMsg.setMsgContent(deviceType);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }

        // Only nextId is forwarded and currentId is ignored. A listener gets this result only if
        // the running flow is one of the three types that dispatchRead handles.
        @Override
        public void onNotifyAvailableDstId(byte currentId, byte nextId) {

            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            baseMsg.setMessageId(LorvevelMessageID.AVAILABLE_DST_ID);
            baseMsg.setMsgContent(nextId);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

        }

        @Override
        public void onResponseTimeout() {
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            // A timeout carries no reply data, so the message ID is copied from the running flow
            // to let its listener tell which read failed. With no running flow, the message has no
            // ID and updateResult dispatches nothing.
            FlowRequest flowRequest = LorvevelSdkManager.runningFlow;
            if(flowRequest != null)
                baseMsg.setMessageId(flowRequest.getMessageId());
            updateResult(LorvevelStatusCode.STATUS_TIMEOUT, baseMsg);
        }

        @Override
        public void onStopped(String action) {
            // Same as the timeout path, but reported as STATUS_FAIL.
            LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
            FlowRequest flowRequest = LorvevelSdkManager.runningFlow;
            if(flowRequest != null)
                baseMsg.setMessageId(flowRequest.getMessageId());
            updateResult(LorvevelStatusCode.STATUS_FAIL, baseMsg);
        }
    };


    /**
     * Reports the result of the running flow (GET_CHIP_NAME, GET_DEVICE_TYPE, GET_NVDM_VERSION)
     * and starts the next queued flow.
     */
    private void updateResult(final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        logger.d(tag, "function = updateResult");
        try {
            // The plain tryLock takes the lock at once if it is free; otherwise the second call
            // waits up to 3000 ms. If neither succeeds, or the wait is interrupted, nothing is
            // dispatched, but the next flow is still started below.
            if(LorvevelSdkManager.lock.tryLock() || LorvevelSdkManager.lock.tryLock(3000,TimeUnit.MILLISECONDS)){
                FlowRequest flowRequest = LorvevelSdkManager.runningFlow;
                if(flowRequest != null) {
                    dispatchRead(flowRequest, status, lorvevelBaseMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Unlocks only when this thread holds the lock, so a failed tryLock does not lead to
            // an IllegalMonitorStateException.
            if(LorvevelSdkManager.lock.isHeldByCurrentThread())
                LorvevelSdkManager.lock.unlock();
        }
        // Runs after the lock is released, on each path that returns normally, so every reply
        // moves the queue on.
        LorvevelSdkManager.getInstance().runNextFlow();
    }

    private void dispatchRead(final FlowRequest request, final LorvevelStatusCode status, final LorvevelBaseMsg lorvevelBaseMsg){
        // The listener runs on its own thread, so updateResult can release the lock and start the
        // next flow without waiting for listener code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the three read types are delivered, and for any other running flow type
                    // the result is dropped. Exceptions from the listeners are caught and logged
                    // here, so they do not reach the caller.
                    switch (request.getType()) {
                        case GET_NVDM_VERSION:
                        case GET_DEVICE_TYPE:
                        case GET_CHIP_NAME:


                            notifyGlobalRead(status, lorvevelBaseMsg);
                            logger.d(tag, "state = updateOnRead: " + request.getType());
                            request.getListener().onRead(status, lorvevelBaseMsg);
                            break;
                    }
                } catch (Exception e){
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * Returns true once the matching read has been sent, and the reply comes back later through
     * commonListener. Any other flow type returns false and sends nothing.
     */
    @Override
    boolean executeFlow(FlowRequest flowRequest){
        logger.d(tag, "function = execFlow");
        boolean result = true;
        switch (flowRequest.getType()) {
            case GET_NVDM_VERSION:
                doGetNvdmVersion(flowRequest);
                break;
            case GET_DEVICE_TYPE:
                doGetDeviceType(flowRequest);
                break;
            case GET_CHIP_NAME:
                doGetChipName(flowRequest);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    void doGetChipName(FlowRequest request){
        logger.d(tag, "function = doGetChipName-begin");

        commonMgr.readChipName();

        logger.d(tag, "function = doGetChipName-end");
    }

    void doGetDeviceType(FlowRequest request){
        logger.d(tag, "function = doGetDeviceType-begin");

        commonMgr.getDeviceType();

        logger.d(tag, "function = doGetDeviceType-end");
    }

    void doGetNvdmVersion(FlowRequest request){
        logger.d(tag, "function = doGetNvdmVersion-begin");

        commonMgr.getNvdmVersion();

        logger.d(tag, "function = doGetNvdmVersion-end");
    }


    @Override
    public void registerNvdmVersionListener(LorvevelDeviceListener deviceListener) {
        // Queues a GET_NVDM_VERSION read; the listener receives the NVDM version byte.
        FlowRequest getNvdmVersionRequest = new FlowRequest(LorvevelSdkManager.FlowType.GET_NVDM_VERSION, LorvevelMessageID.NVDM_VERSION, deviceListener);
        LorvevelSdkManager.getInstance().addFlow(getNvdmVersionRequest);
    }

    @Override
    public void registerChipNameListener(LorvevelDeviceListener deviceListener) {
        // Queues a GET_CHIP_NAME read. The connector uses it to start device identification.
        FlowRequest getChipNameRequest = new FlowRequest(LorvevelSdkManager.FlowType.GET_CHIP_NAME, LorvevelMessageID.GET_CHIP_SETTING, deviceListener);
        LorvevelSdkManager.getInstance().addFlow(getChipNameRequest);
    }

    @Override
    public void registerDeviceTypeListener(LorvevelDeviceListener deviceListener) {
        // Queues a GET_DEVICE_TYPE read; the listener receives the DeviceType chosen in
        // onNotifyReadDeviceType.
        FlowRequest getDeviceTypeRequest = new FlowRequest(LorvevelSdkManager.FlowType.GET_DEVICE_TYPE, LorvevelMessageID.DEVICE_TYPE, deviceListener);
        LorvevelSdkManager.getInstance().addFlow(getDeviceTypeRequest);
    }


    public LorvevelDevice getDevice() {
        return device;
    }

    public LorvevelCommonMgr getCommonMgr() {
        return commonMgr;
    }
}

/*
 * Opens a BLE or classic link to one LorvevelDevice through a DeviceManager and reports each stage
 * to listeners as an int status code. hostListener handles host events: a new link resets the SDK
 * manager's managers and flow queue, and a lost link either reopens the host or resets them. Host
 * initialization starts a chain of reads through the common control: chip name, then NVDM version
 * for some chips, then device type. Success marks the chip initialized, reports 1012 and requests
 * TWS status, while a failed read at any step reports 1032 and disconnects. Results are written
 * into fields of the LorvevelSdkManager singleton.
 */
package app.lorvevel.control;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostStateListener;
import app.manager.DeviceManager;
import transport.BleTransport;
import transport.ClassicTransport;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Connector {
    LorvevelLogger logger;
    String tag;
    /**
     * Told after the registered listeners in notifyConnectionStatus; destroy sets it to null.
     */
    ConnectionListener activeListener;

    private HostStateListener hostListener;

    DeviceManager connectionMgr;

    /**
     * Holds the BLE and SPP protocol values OR'd together as bits.
     */
    int protocolFlags;
    LorvevelDevice device;

    /**
     * The queue is thread-safe by itself, but every change and iteration here also holds its
     * monitor. connect, connectWithUuid and disconnect use the same monitor as their lock.
     */
    ConcurrentLinkedQueue<ConnectionListener> connectionListeners;

    /**
     * False by default. When true, a lost link reopens the same host instead of resetting the SDK
     * state.
     */
    boolean autoReconnect;

    public Connector(Context context) {

        this.tag = "LorvevelConnector";
        this.logger = LorvevelLogger.getInstance();
        this.autoReconnect = false;
        connectionMgr = new DeviceManager(context);
        this.protocolFlags = ConnectionProtocol.PROTOCOL_BLE.getValue() | ConnectionProtocol.PROTOCOL_SPP.getValue();

        hostListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                // Clears the managers and queued flows left over from any earlier link.
                LorvevelSdkManager.getInstance().resetManagers();
                LorvevelSdkManager.getInstance().resetFlowQueue();

                connectionMgr.isLinked(device.getTargetAddr());

            }

            @Override
            public void onHostDisconnected() {
                if(autoReconnect) {
                    // Relies on device having been set by connect; the host is looked up again by
                    // address and reopened.
                    AbstractHost host = connectionMgr.getHost(device.getTargetAddr());
                    host.reopen2();
                }else{
                    LorvevelSdkManager.getInstance().resetManagers();
                    LorvevelSdkManager.getInstance().resetFlowQueue();
                }

                // disconnected, told once the managers are reset
                notifyConnectionStatus(1022);
            }

            @Override
            public void onHostWaitingConnectable() {
                // waiting for connectable
                notifyConnectionStatus(1001);
            }

            @Override
            public void onHostError(int result) {
                logger.e(tag, "function = onHostError: "+ result);
                // host error
                notifyConnectionStatus(1031);
            }

            @Override
            public void onHostInitialized() {
                // Starts identification. The chip name read queued here leads to the NVDM version
                // and device type reads in the listeners below.
                LorvevelSdkManager.getInstance().getCommonControl().registerChipNameListener(chipNameListener);
            }
        };


        connectionListeners = new ConcurrentLinkedQueue<ConnectionListener>();
    }

    private void notifyConnectionStatus(int status){
        logger.d(tag, "function = notifyConnectionStatus: "+ status);
        // Registered listeners are told first, then activeListener, all under the
        // connectionListeners monitor. connect calls this while already holding that monitor,
        // which works because Java monitors are reentrant.
        synchronized (this.connectionListeners) {
            for (ConnectionListener connectionListener : connectionListeners)
                connectionListener.onConnectionStatus(status);

            if (activeListener != null) {
                activeListener.onConnectionStatus(status);
            }
        }
    }


    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void connect(LorvevelDevice data) {
        logger.d(tag, "function = connect(): "+data.getTargetAddr());
        // device is set before the host is opened, because hostListener reads it in its callbacks.
        synchronized (this.connectionListeners) {
            // connecting
            notifyConnectionStatus(1011);
            this.device = data;

            // hostListener is registered under the tag key, so this connector receives the host's
            // state events.
            HashMap<String, HostStateListener> stateListeners = new HashMap<>();
            stateListeners.put(tag, hostListener);

            AbstractHost host = null;

            //if the preferred connection protocol is BLE protocol
            if(this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                logger.d(tag, "state = PROTOCOL_BLE");
                BleTransport mTransport = new BleTransport(this.device.getTargetAddr());
                // BLE links go through connectInternal and classic links through connectClassic.
                // Either way the returned host then gets setEnabled(false).
                host = connectionMgr.connectInternal(mTransport, stateListeners);
            }
            //if the prefered connection protocol is CLASSIC protocol
            else{
                logger.d(tag, "state = ROTOCOL_SPP");
                ClassicTransport mTransport = new ClassicTransport(this.device.getTargetAddr());
                host = connectionMgr.connectClassic(mTransport, stateListeners);
            }
            host.setEnabled(false);
        }
    }

    /**
     * Same as connect, but with caller-given UUIDs: BLE needs the service, Tx and Rx UUIDs, and
     * classic needs the SPP UUID.
     */
    public void connectWithUuid(LorvevelDevice data, ConnectionUUID uuids) {
        logger.d(tag, "function = connect(): "+data.getTargetAddr());
        synchronized (this.connectionListeners) {
            // connecting
            notifyConnectionStatus(1011);
            this.device = data;

            HashMap<String, HostStateListener> stateListeners = new HashMap<>();
            stateListeners.put(tag, hostListener);

            AbstractHost host = null;

            //if the preferred connection protocol is BLE protocol
            if(this.device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                logger.d(tag, "state = PROTOCOL_BLE");
                // A missing UUID returns after status 1011 has been sent and device has been
                // replaced, and no host is opened.
                if(uuids.getBleServiceUUID() == null){
                    logger.d(tag, "error = BLE Service UUID is null");
                    return;
                }

                if(uuids.getBleTxUUID() == null){
                    logger.d(tag, "error = BLE Tx UUID is null");
                    return;
                }

                if(uuids.getBleRxUUID() == null){
                    logger.d(tag, "error = BLE Rx UUID is null");
                    return;
                }

                BleTransport mTransport = new BleTransport(this.device.getTargetAddr(), uuids.getBleServiceUUID(), uuids.getBleTxUUID(), uuids.getBleRxUUID());
                host = connectionMgr.connectInternal(mTransport, stateListeners);
            }
            //if the prefered connection protocol is CLASSIC protocol
            else{
                logger.d(tag, "state = PROTOCOL_SPP");
                if(uuids.getSppUUID() == null){
                    logger.d(tag, "error = SPP UUID is null");
                    return;
                }

                ClassicTransport mTransport = new ClassicTransport(this.device.getTargetAddr(), uuids.getSppUUID());
                host = connectionMgr.connectClassic(mTransport, stateListeners);
            }
            host.setEnabled(false);
        }
    }



    /**
     * activeListener is cleared outside the lock. The listeners are cleared under it, so no
     * notification iterates during the clear, and then the DeviceManager's resources are released.
     */
    public void destroy() {
        logger.d(tag, "function = destroy()");
        this.activeListener = null;
        synchronized (this.connectionListeners) {
            this.connectionListeners.clear();
        }
        this.connectionMgr.releaseAllResources();
    }

    public void disconnect() {
        logger.d(tag, "function = disconnect()");
        synchronized (this.connectionListeners) {
            // With no device ever set there is nothing to disconnect, and no status is sent.
            // device is not cleared here, so a later call sends 1021 again.
            if(device == null){
                logger.d(tag, "state = mLorvevelDevice is null");
                return;
            }else{
                // disconnecting
                notifyConnectionStatus(1021);
                this.connectionMgr.disconnect(this.device.getTargetAddr());

            }

        }
    }

    public DeviceManager getConnectionMgr() {
        return connectionMgr;
    }

    public void registerConnectionListener(ConnectionListener listener) {
        logger.d(tag, "function = registerConnectionListener()");
        // The contains check and the add run under one lock, so registering the same listener
        // twice keeps one entry.
        synchronized (this.connectionListeners){
            if(!this.connectionListeners.contains(listener))
                this.connectionListeners.add(listener);
        }
    }
    public interface ConnectionListener {
        void onConnectionStatus(int status);
    }

    /**
     * Asked for only after identification succeeds; a failed read leaves partnerExists unchanged.
     */
    LorvevelDeviceListener twsStatusListener = new LorvevelDeviceListener() {

        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {
            if(status == LorvevelStatusCode.STATUS_SUCCESS) {
                // The TWS read result is stored as the SDK partnerExists flag. The content must be a
                // Boolean, or the cast throws.
                LorvevelSdkManager.getInstance().partnerExists = (Boolean)lorvevelBaseMsg.getMsgContent();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {

        }
    };

    LorvevelDeviceListener deviceTypeListener = new LorvevelDeviceListener() {

        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {
            if(status == LorvevelStatusCode.STATUS_SUCCESS) {
                // The content is the DeviceType set by onNotifyReadDeviceType. The log line calls
                // getChipType and getDeviceType, which relies on chipNameListener, and possibly
                // nvdmVersionListener, having set the chip type already.
                LorvevelSdkManager.getInstance().deviceType = (DeviceType) lorvevelBaseMsg.getMsgContent();
                logger.d(tag, String.format("variable = ChipType = %s; DeviceType = %s",
                        LorvevelSdkManager.getInstance().getChipType().getName(),
                        LorvevelSdkManager.getInstance().getDeviceType().getName()));
                //Notify Connect Status

                LorvevelSdkManager.getInstance().chipInitialized = true;

                // connected, device info read
                notifyConnectionStatus(1012);

                // TWS status is requested only when a device control exists, and its result goes
                // to twsStatusListener.
                if(LorvevelSdkManager.getInstance().getDeviceControl() != null){
                    LorvevelSdkManager.getInstance().getDeviceControl().getTwsConnectStatus(twsStatusListener);
                }

            }
            else{
                // connected, device info not read
                notifyConnectionStatus(1032);
                // Each failed step in the chain ends the link, so the connection does not stay up
                // without a known chip and device type.
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {

        }
    };

    LorvevelDeviceListener nvdmVersionListener = new LorvevelDeviceListener() {

        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {
            if(status == LorvevelStatusCode.STATUS_SUCCESS) {
                // Here 1032 is reported without any TWS request, as in the other failure branches.
                byte nvdmVersion = (byte)lorvevelBaseMsg.getMsgContent();
                logger.d(tag, String.format("variable = NvdmVersion: %s", nvdmVersion));

                // nvdmVersion is a signed byte, so only 2 to 127 upgrade the type. Example:
                // AB1565_DUAL with version 2 becomes AB1565_DUAL_V3. AB1568 with version 1 stays
                // AB1568. Types not listed here are never changed.
                if(nvdmVersion > 1){
                    if(LorvevelSdkManager.getInstance().chipType == ChipType.AB1568){
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB1568_V3;
                    }
                    else if(LorvevelSdkManager.getInstance().chipType == ChipType.AB1565_DUAL){
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB1565_DUAL_V3;
                    }
                    else if(LorvevelSdkManager.getInstance().chipType == ChipType.AB1568_DUAL){
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB1568_DUAL_V3;
                    }
                }

                DeviceListenerControl deviceListenerControl = LorvevelSdkManager.getInstance().getCommonControl();

                // The device type read follows whether or not the chip type was upgraded.
                deviceListenerControl.registerDeviceTypeListener(deviceTypeListener);
            }
            else{
                // connected, device info not read
                notifyConnectionStatus(1032);
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {

        }
    };

    LorvevelDeviceListener chipNameListener = new LorvevelDeviceListener() {

        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {
            if(status == LorvevelStatusCode.STATUS_SUCCESS) {
                // Upper-casing makes the matches below case-insensitive. A content that is not a
                // String throws here, and dispatchRead logs the exception without reporting any
                // status.
                String chipname = ((String)lorvevelBaseMsg.getMsgContent()).toUpperCase();
                logger.d(tag, String.format("variable = ChipName = %s", chipname));

                boolean needReadNvdmVersion = false;

                // Order matters. AB1562E is tested before AB1562 because the longer name contains
                // the shorter one. The dual-chip names come before the plain AB1565/AB1568 test.
                // AB158 and MT283 come before the bare MT prefix, so MT283… gives AB158x while any
                // other MT name becomes AB1568.
                if(chipname.contains("AB1562E")){
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB1562E;
                }
                else if(chipname.contains("AB1562")){
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB1562;
                }
                else if(chipname.contains("AB1565_DUAL_CHIP")){
                    needReadNvdmVersion = true;
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB1565_DUAL;
                }
                else if(chipname.contains("AB1568_DUAL_CHIP")){
                    needReadNvdmVersion = true;
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB1568_DUAL;
                }
                else if(chipname.startsWith("AB158") || chipname.startsWith("MT283")){
                    if(chipname.contains("DUAL_CHIP")){
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB158x_DUAL;
                    }
                    else {
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB158x;
                    }
                }
                else if(chipname.contains("AB1565") || chipname.contains("AB1568") || chipname.startsWith("MT")){
                    // Plain AB1565 names are stored as AB1568 too, as is any name starting with MT
                    // that was not caught above.
                    needReadNvdmVersion = true;
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB1568;
                }
                else if(chipname.startsWith("AB157")){
                    if(chipname.contains("DUAL_CHIP")){
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB157x_DUAL;
                    }
                    else{
                        LorvevelSdkManager.getInstance().chipType = ChipType.AB157x;
                    }
                }
                else{
                    // Any name that matches none of the tests above is treated as AB155x.
                    LorvevelSdkManager.getInstance().chipType = ChipType.AB155x;
                }

                DeviceListenerControl deviceListenerControl = LorvevelSdkManager.getInstance().getCommonControl();

                // Only the AB1565/AB1568 families read the NVDM version first, because
                // nvdmVersionListener may upgrade them to a V3 type. All others go straight to the
                // device type read.
                if(needReadNvdmVersion) {
                    deviceListenerControl.registerNvdmVersionListener(nvdmVersionListener);
                }
                else{
                    deviceListenerControl.registerDeviceTypeListener(deviceTypeListener);
                }
            }else{
                // connected, device info not read
                notifyConnectionStatus(1032);
                disconnect();
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg lorvevelBaseMsg) {

        }
    };


    public LorvevelDevice getDevice() {
        return device;
    }
}

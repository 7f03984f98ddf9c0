/*
 * Serializes Android GATT work for one BLE peripheral. Public calls such as open, init, setMtu and
 * write build GattRequest objects for enqueueTask, and runNextTask takes them one at a time and
 * dispatches each through execTask to a do* method. Platform answers arrive on gattCallback, which
 * filters by linkParam's address, retries or reports failures through callbackHandler, and posts
 * runNextTask to the main looper to advance. The queue, currentTask and the task timer are guarded
 * by lock, and open must run first because it sets linkParam. Separately, a legacy LE scan started
 * by startCheckConnectable watches for the target and reports it through notifyReadyToReconnect.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.fota.util.HexUtil;
import app.logger.base.LoggedTask;
import uuids.GattUuids;
import transport.BleTransport;
import transport.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs every GATT operation through one queue so only one request is in flight at a time. Each
 * request gets its own timeout timer. The callback that completes a request posts runNextTask to
 * the main looper to start the next one.
 */
public class GattLink extends LoggedTask {

    private static final String TAG = "LorvevelGATT";

    /**
     * Set by open. The GATT callbacks, the scan matchers and the not-connected error logs all read
     * its address, so open has to run before any of them.
     */
    BleTransport linkParam;
    Context context;
    /**
     * The live connection handle. doConnect replaces it, and closeGatt disconnects it, closes it
     * and sets it to null.
     */
    BluetoothGatt gatt;
    /**
     * Reassigned in open, which returns 3001 when no default adapter exists.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothManager bluetoothManager;

    /**
     * Volatile because GATT callbacks write it and isConnected reads it on caller threads. It
     * becomes true only on a successful STATE_CONNECTED, and false on any failed state change or
     * on a disconnect.
     */
    volatile boolean connected = false;
    /**
     * Volatile because the delayed start runnable in setLeScan reads it, so a reset during the 100
     * ms start delay keeps the scan from starting.
     */
    volatile boolean scanning = false;
    /**
     * Taken by enqueueTask, runNextTask, retryCurrentTask, closeGatt and TaskTimeoutTask around
     * taskQueue, currentTask and the task timer. startCheckConnectable and reset also take it.
     */
    private Object lock = new Object();
    /**
     * Callbacks, the priority request and ServiceDiscoveryThread advance the queue by posting
     * here, so those runNextTask calls run on the main thread. TaskTimeoutTask is the exception
     * and calls runNextTask on its timer thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every success, failure, timeout and scan event is reported through this registry to the
     * listeners added by registerCallback.
     */
    private CallbackRegistry callbackHandler = new CallbackRegistry();

    /**
     * Fires on the Timer's own thread and takes the same lock as the queue, so it cannot
     * interleave with runNextTask or enqueueTask.
     */
    class TaskTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                // currentTask can already be null if a callback or closeGatt finished the request
                // just before the timer fired. In that case only runNextTask runs, and it starts
                // whatever is still queued.
                if(currentTask != null) {
                    // A CONNECT that times out is reported as failure 3001 and the link is torn
                    // down rather than skipping to the next request.
                    if(currentTask.getType() == GattRequest.RequestType.CONNECT){
                        callbackHandler.notifyFailed(currentTask.getGatt(), currentTask.getType().toString(), 3001);
                        // closeGatt already cleared the queue and currentTask, so there is
                        // nothing left to run; the early return is deliberate.
                        closeGatt();
                        return;
                    }else{
                        // Any other request is reported as a timeout with its configured duration
                        // and then skipped: runNextTask below starts the following request even
                        // though the peripheral never answered this one.
                        callbackHandler.notifyTaskTimeout(currentTask.getGatt(), currentTask.getType().toString(), currentTask.getTimeoutMs());
                    }
                }

                runNextTask();
            }
        }
    }

    private ConcurrentLinkedQueue<GattRequest> taskQueue =
            new ConcurrentLinkedQueue<GattRequest>();
    private GattRequest currentTask = null;
    private Timer taskTimer = null;
    private TimerTask taskTimeoutTask = null;

    /**
     * Fires on its own Timer thread scanTimeoutMs after the scan actually started. It stops
     * scanning through reset and reports a "SCAN" failure with a null gatt.
     */
    class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            reset();
            callbackHandler.notifyFailed(null, "SCAN", 3001);
        }
    }
    private Timer scanTimer = null;
    private TimerTask scanTimeoutTask = null;
    /**
     * 4 * 60 * 1000 = 240000 ms, so a scan that never sees the target stops after four minutes.
     */
    private int scanTimeoutMs = 4 * 60 * 1000;
    /**
     * Delay between a matching scan result and notifyReadyToReconnect, in ms.
     */
    private int notifyDelayMs = 2000;
    /**
     * Both are set by ServiceDiscoveryThread when INITIALIZE_TXRX finds the configured UUIDs.
     * write sends to txCharacteristic, and notifications are enabled on rxCharacteristic.
     * closeGatt does not clear them, so they keep the previous link's objects until the next
     * initialization.
     */
    BluetoothGattCharacteristic txCharacteristic = null;
    BluetoothGattCharacteristic rxCharacteristic = null;

    /**
     * Most handlers first drop events whose device address, compared case-insensitively, is not
     * linkParam's. They then follow one pattern: on a bad status, try retryCurrentTask, and if no
     * retry is left, report the failure under the current request's type and closeGatt. On
     * success, notify listeners and, when currentTask has the matching request type, post
     * runNextTask.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /** Last connection state seen in onConnectionStateChange. */
        private int lastState = 0;
        // Status failures are handled before the duplicate-state check, so a retry is attempted
        // even when newState repeats. lastState starts at 0, which is
        // BluetoothProfile.STATE_DISCONNECTED, so a successful DISCONNECTED arriving before any
        // connect is dropped as a duplicate.
        @Override
        synchronized public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            String address = gatt.getDevice().getAddress();
            // Callbacks for any device other than linkParam's address are ignored. The comparison
            // ignores case, and linkParam must have been set by open first.
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                logger.d(TAG, "state = skip! target BDA: " + linkParam.getAddress());
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onConnectionStateChange: status: " + status + "; newState: " + newState);

            //If an error occurs during connect/ disconnect and retry fails, report the error and close gatt.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                logger.d(TAG, "state = status is not GATT_SUCCESS");
                lastState = newState;
                connected = false;
                // A retry re-runs execTask on the same request with a fresh timer. Once retries
                // are exhausted, the link is closed. Listeners also hear notifyDisconnected, but
                // only when the failure left the link in STATE_DISCONNECTED.
                if(retryCurrentTask() == false) {
                    logger.d(TAG, "state = failed to retry");
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                    if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                        callbackHandler.notifyDisconnected(gatt);
                    }
                } else {
                    logger.d(TAG, "state = retry");
                }
                return;
            }

            // Suppresses repeated successful callbacks for one state. For example, CONNECTED (2)
            // arriving twice in a row notifies listeners only once.
            if(lastState == newState) {
                logger.d(TAG, "state = currentState is newState");
                return;
            }

            lastState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.d(TAG, "state = new State is STATE_CONNECTED");
                connected = true;

                callbackHandler.notifyConnected(gatt);

                // The pending request, which right after open is the CONNECT, counts as finished
                // once connected, and posting runNextTask starts whatever is queued behind it.
                // With no current request nothing is started, and later requests wait for
                // enqueueTask.
                if(currentTask != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.d(TAG, "state = new State is STATE_DISCONNECTED");
                connected = false;
                // Whether or not a DISCONNECT request asked for it, a successful disconnect closes
                // the handle and empties the queue. Requests still waiting are dropped; listeners
                // only hear the single notifyDisconnected.
                closeGatt();
                callbackHandler.notifyDisconnected(gatt);
            }
        }

        @Override
        synchronized public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onServicesDiscovered: status: " + status);
            // A failed discovery that cannot be retried ends the whole link, not just this
            // request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }
            // Listeners hear every successful discovery, but only a DISCOVER_SERVICES request
            // advances the queue here. Any other current request is left to its own callback or
            // timer.
            callbackHandler.notifyServicesDiscovered(gatt, status);
            // Task Queue Handler
            if(currentTask != null &&
                    currentTask.getType() == GattRequest.RequestType.DISCOVER_SERVICES) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }

        @Override
        synchronized public void onMtuChanged(final BluetoothGatt gatt, final int mtu,final int status) {
            super.onMtuChanged(gatt, mtu, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onMtuChanged: status: " + status + "; mtu: " + mtu);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }
            // Only a SET_MTU request advances the queue. Any other current request keeps waiting
            // even though listeners hear the new mtu.
            callbackHandler.notifyMtuChanged(gatt, mtu, status);
            // Task Queue Handler
            if(currentTask != null &&
                    currentTask.getType() == GattRequest.RequestType.SET_MTU) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }

        // Unlike the other handlers, this one is not synchronized. When a failed read has no
        // retries left, it reports the failure without closing the link.
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                logger.d(TAG, "state = skip! target BDA: " + linkParam.getAddress());
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onReadRemoteRssi: status: " + status + "; rssi: " + rssi);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if(retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                }
                return;
            }
            callbackHandler.notifyConnectionStateChange(gatt, rssi, status);

            // Task Queue Handler
            if(currentTask != null &&
                    currentTask.getType() == GattRequest.RequestType.READ_REMOTE_RSSI) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }

        @Override
        synchronized public void onDescriptorWrite(
                final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onDescriptorWrite: status: " + status + "; descriptor UUID: " + descriptor.getUuid().toString());
            // GATT_INVALID_ATTRIBUTE_LENGTH is accepted like success, so such a reply still
            // completes the request and advances the queue.
            if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                if (retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }
            // Handler Task Queue
            if(currentTask != null){
                if(currentTask.getType() == GattRequest.RequestType.INITIALIZE_TXRX) {
                    callbackHandler.notifyTxRxInitialized(gatt);
                }
                else {
                    callbackHandler.notifyNotification(gatt, currentTask.getNotificationArgs().getCharacteristic(),
                            currentTask.getNotificationArgs().isEnabled(), status);
                }
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }

        @Override
        synchronized public void onCharacteristicRead(
                final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onCharacteristicRead: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            // Handler Task Queue
            if(status != BluetoothGatt.GATT_SUCCESS) {
                if(retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }
            // The read value is delivered through notifyCharacteristicChanged, the same path as
            // incoming notifications. Only a READ_CHARACTERISTIC request advances the queue.
            if(currentTask != null &&
                    currentTask.getType() == GattRequest.RequestType.READ_CHARACTERISTIC) {
                callbackHandler.notifyCharacteristicChanged(gatt, characteristic);

                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }

        // Notifications are not queued requests, so this handler neither retries nor advances the
        // queue. It logs the payload in hex and forwards it.
        @Override
        synchronized public void onCharacteristicChanged(
                final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            // Get data in btc
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onCharacteristicChanged: characteristic UUID: " + characteristic.getUuid().toString());
            logger.d(TAG, "recv = " + HexUtil.toHexString(characteristic.getValue()));

            callbackHandler.notifyCharacteristicChanged(gatt, characteristic);
        }

        @Override
        synchronized public void onCharacteristicWrite(
                final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String address = gatt.getDevice().getAddress();
            if(address.equalsIgnoreCase(linkParam.getAddress()) == false) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + deviceName + "(" + address + "): onCharacteristicWrite: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            // Handler Task Queue
            if(status != BluetoothGatt.GATT_SUCCESS) {
                if(retryCurrentTask() == false) {
                    if(currentTask != null) {
                        callbackHandler.notifyFailed(gatt, currentTask.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }
            // Only a WRITE_CHARACTERISTIC request advances here. The next queued write therefore
            // starts only after this callback arrives for the previous one, keeping one write
            // outstanding at a time.
            if(currentTask != null &&
                    currentTask.getType() == GattRequest.RequestType.WRITE_CHARACTERISTIC) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }
    };

    /**
     * Used by setLeScan. A result matches when its address equals linkParam's exactly, with case
     * mattering, unlike the case-insensitive GATT filters. It also matches when the whole scan
     * record is byte-for-byte equal to the configured one. Each match calls onDeviceFound.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    if (device.getName() == null)
                        logger.d(TAG, "state = Scanned LE Device: Unknown device: " + device.getAddress());
                    else
                        logger.d(TAG, "state = Scanned LE Device: " + device.getName() + "; " + device.getAddress());

                    if (device.getAddress().equals(linkParam.getAddress())
                            || Arrays.equals(scanRecord, linkParam.getScanRecord())) {
                        onDeviceFound(device);
                    }
                }
            };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logger.e(TAG, "function = onScanFailed(): errorCode: " + errorCode);
            scanning = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            logger.d(TAG, "function = onScanResult(): callbackType: " + callbackType);

            // Ignore for `CALLBACK_TYPE_MATCH_LOST`
            if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                BluetoothDevice device = result.getDevice();

                if (device.getAddress().equals(linkParam.getAddress())) {
                    onDeviceFound(device);
                }
            }
        }
    };

    /**
     * Only stores the context and fetches the system BluetoothManager; no Bluetooth work starts
     * until open.
     */
    public GattLink(Context appContext) {
        this.context = appContext;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /*
     * Push request to the task queue.
     * If no task is running, run the next task immediately.
     */
    private void enqueueTask(GattRequest request) {
        synchronized (lock) {
            taskQueue.offer(request);
            // When a request is in flight, the one just offered waits until a completion callback
            // or TaskTimeoutTask calls runNextTask. The queue is FIFO, so requests run in the
            // order they were enqueued.
            if (currentTask == null) {
                runNextTask();
            }
        }
    }

    /**
     * Cancels the task timer, disconnects and closes the handle, and drops currentTask and every
     * waiting request. It sends no notification itself; callers report failure or disconnect
     * around it. Java monitors are reentrant, so calling it while already holding lock, as
     * TaskTimeoutTask does, is allowed.
     */
    private void closeGatt() {
        logger.d(TAG, "function = closeGatt()");
        synchronized (lock) {
            if(taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }

            if (taskTimeoutTask != null) {
                taskTimeoutTask.cancel();
                taskTimeoutTask = null;
            }

            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }

            currentTask = null;
            taskQueue.clear();
        }
    }

    private int doConnect(ConnectArgs connectArgs) {
        logger.d(TAG, "function = doConnect: " + connectArgs.getDevice().getAddress());
        logger.d(TAG, "Transport: " + connectArgs.getTransport());
        // Stops any running scan before connecting.
        reset();

        if (gatt != null) {
            gatt.close();
        }

        // The connectGatt overload that takes a transport exists only from API 23 (M); older
        // versions let the platform choose. In both branches, false requests a direct connection
        // instead of autoConnect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = connectArgs.getDevice().connectGatt(context, false, gattCallback);
        } else {
            // The transport comes from the transport type value given to forConnect in open.
            int transport = connectArgs.getTransport();
            gatt = connectArgs.getDevice().connectGatt(context, false, gattCallback, transport);
        }
        // A nonzero return makes execTask treat the CONNECT as failed; a zero return means the
        // outcome will come through onConnectionStateChange.
        if (gatt == null) {
            logger.e(TAG, "error = connectGatt return null");
            return 3001;
        } else {
            return 0;
        }
    }

    /**
     * Only asks the platform to disconnect, and returns 0 even when gatt is null. The queue is
     * cleared when onConnectionStateChange reports STATE_DISCONNECTED and calls closeGatt.
     */
    private int doDisconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            logger.d(TAG, "state = Trying to disconnect gatt: " + gatt.getDevice().getAddress());
            gatt.disconnect();
        }
        return 0;
    }

    /**
     * Returns 0 when discovery was started, 3002 when there is no handle or no connection, and
     * 3011 when discoverServices refuses. The result arrives in onServicesDiscovered.
     */
    private int doDiscoverServices() {
        logger.d(TAG, "function = doDiscoverServices()");
        if (gatt == null) {
            logger.e(TAG, "error = gatt is null");
            return 3002;
        } else if (isConnected() == false) {
            logger.e(TAG, "error = gatt is not connected");
            return 3002;
        } else {
            logger.d(TAG, "state = discoverServices: " + gatt.getDevice().getAddress());
            boolean result =  gatt.discoverServices();
            return result ? 0 : 3011;
        }
    }

    /**
     * Always returns 0; the lookup runs on a separate thread. On success the queue advances from
     * onDescriptorWrite. On failure the thread posts runNextTask itself.
     */
    private int doInitializeTxRx(BluetoothGatt gatt, BleTransport config) {
        logger.d(TAG, "function = doInitializeTxRx()");

        if (gatt != null) {
            logger.d(TAG, "variable = BDA: " + gatt.getDevice().getAddress());
            // The argument is only null-checked; the service list comes from this.gatt. That list
            // is whatever the last discovery found, which is why init queues DISCOVER_SERVICES
            // before INITIALIZE_TXRX.
            List<BluetoothGattService> services = this.gatt.getServices();
            new ServiceDiscoveryThread(services).start();
        }
        return 0;
    }

    /**
     * Worker that resolves the Tx and Rx characteristics from that service list and enables
     * notifications on Rx, off the thread that ran execTask.
     */
    class ServiceDiscoveryThread extends Thread
    {
        final List<BluetoothGattService> services;

        /**
         * Construct ServiceDiscoveryThread
         */
        public ServiceDiscoveryThread(List<BluetoothGattService> services) {
            this.services = services;
        }

        /**
         * Walks every service whose UUID equals linkParam's service UUID and records the
         * characteristics matching the Tx and Rx UUIDs; a later match overwrites an earlier one.
         * Returns true only when both were seen. For example, a service with only Tx yields false
         * even though txCharacteristic was assigned.
         */
        private boolean findTxRxCharacteristics(final List<BluetoothGattService> services) {
            boolean txFound = false;
            boolean rxFound = false;

            for (final BluetoothGattService service: services) {
                if (service.getUuid().equals(linkParam.getServiceUuid())) {
                    for (final BluetoothGattCharacteristic btc : service.getCharacteristics()) {
                        UUID initUuid = btc.getUuid();

                        if(initUuid.equals(linkParam.getTxUuid())) {
                            logger.d( TAG, "state = Tx Characteristic found" );
                            txCharacteristic = btc;
                            txFound = true;
                        } else if (initUuid.equals(linkParam.getRxUuid())) {
                            logger.d( TAG, "state = Rx Characteristic found" );
                            rxCharacteristic = btc;
                            rxFound = true;
                        }
                    }
                }
            }

            return (txFound && rxFound);
        }

        @Override
        public void run() {
            logger.d(TAG, "state = GattInitThread is running");
            boolean isTxRxCharcFound = findTxRxCharacteristics(services);

            boolean success = isTxRxCharcFound;
            if(isTxRxCharcFound) {
                //Check Property
                if((rxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0){
                    logger.e(TAG, "error = Cannot find PROPERTY_NOTIFY");
                    success = false;
                } else{
                    // Called directly, not queued, so the descriptor write it starts completes the
                    // INITIALIZE_TXRX request through onDescriptorWrite.
                    doSetNotification(new NotificationArgs(gatt, rxCharacteristic, true));
                }

                if(success == false) {
                    logger.e(TAG, "error = failed in setNotification");
                    callbackHandler.notifyFailed(gatt, null, 3010);
                }
            } else {
                // Missing Tx or Rx ends the whole link, not just this request.
                logger.e(TAG, "error = failed in isTxRxCharcFound");
                callbackHandler.notifyFailed(gatt, null, 3010);
                closeGatt();
            }

            if(success == false) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        runNextTask();
                    }
                });
            }
        }
    }
	
	/**
	 * Returns whether the platform started the read; the value comes back in onCharacteristicRead.
	 */
	private boolean doReadCharacteristic(CharacteristicArgs characteristicArgs) {
        logger.d(TAG, "function = doReadCharacteristic()");
        if (isConnected() == false) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }
        
        BluetoothGattCharacteristic characteristic = characteristicArgs.getCharacteristic();
        return gatt.readCharacteristic(characteristic);
    }
	
	/**
	 * Returns true whenever connected, without looking at readRemoteRssi's own result. The reading
	 * arrives in onReadRemoteRssi.
	 */
	private boolean doReadRemoteRssi() {
        logger.d(TAG, "function = doReadRemoteRssi()");
        if (isConnected() == false) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }
        
        gatt.readRemoteRssi();
        return true;
    }

    private boolean doSetConnectionPriority(final PriorityArgs priorityArgs) {
        logger.d(TAG, "function = doSetConnectionPriority()");

        if (isConnected() == false) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // No callback follows a priority request, so the queue is advanced right away by posting
        // runNextTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestConnectionPriority(priorityArgs.getPriority());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runNextTask();
                }
            });
            return true;
        } else {
            // Below API 21 this returns false, which runNextTask reports as a timeout of -1.
            logger.e(TAG, "error = requestConnectionPriority is only supported after the Android version-LOLLIPOP");
        }
        return false;
    }

    /**
     * Only starts the MTU exchange, and only on API 21 and later. onMtuChanged advances the queue
     * while SET_MTU is current.
     */
    private boolean doSetMtu(final MtuArgs mtuArgs) {
        logger.d(TAG, "function = doSetMTU()");

        if (isConnected() == false) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestMtu(mtuArgs.getMtu());
            return true;
        } else {
            logger.e(TAG, "error = requestMtu is only supported after the Android version-LOLLIPOP");
        }
        return false;
    }

    /**
     * Enables or disables local delivery with setCharacteristicNotification, then writes the
     * ENABLE or DISABLE notification value to the client configuration descriptor. Returns false
     * if not connected, if the local call refuses, if the descriptor is missing, or if the write
     * cannot be started. Completion comes in onDescriptorWrite.
     */
    private boolean doSetNotification(NotificationArgs notificationArgs) {
        logger.d(TAG, "function = doSetNotification()");

        if (!isConnected()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        if (!gatt.setCharacteristicNotification(notificationArgs.getCharacteristic(),
                notificationArgs.isEnabled())) {
            logger.e(TAG, "error = setCharacteristicNotification return false");
            return false;
        }

        final BluetoothGattDescriptor descriptor = notificationArgs.getCharacteristic()
                .getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            logger.e(TAG, "error = getDescriptor return null");
            return false;
        }

        final byte[] value = notificationArgs.isEnabled() ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        descriptor.setValue(value);
        BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        int defaultWriteType = parentCharacteristic.getWriteType();
        // The descriptor write is issued while the parent's write type is WRITE_TYPE_DEFAULT. The
        // earlier type is put back once the write has been started.
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeDescriptor(descriptor)) {
            logger.e(TAG, "error = writeDescriptor return false");
            return false;
        }
        parentCharacteristic.setWriteType(defaultWriteType);

        return true;
    }

    /**
     * Copies the value into the characteristic and then starts the write, with the
     * characteristic's own write type. onCharacteristicWrite advances the queue.
     */
    private boolean doWriteCharacteristic(WriteArgs writeArgs) {
        logger.d(TAG, "function = doWriteCharacteristic()");

        if (!isConnected()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = writeArgs.getCharacteristic();
        if (!characteristic.setValue(writeArgs.getValue())) {
            logger.e(TAG, "error = characteristic.setValue return false");
            return false;
        }
        logger.d(TAG, "write = " + HexUtil.toHexString(writeArgs.getValue()));
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks up the descriptor by UUID on the given characteristic and writes the given bytes to
     * it, using the same write-type swap as doSetNotification.
     */
    private boolean doWriteDescriptor(DescriptorArgs descriptorArgs) {
        logger.d(TAG, "function = doWriteDescriptor()");

        if (!isConnected()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        final BluetoothGattDescriptor descriptor =
                descriptorArgs.getCharacteristic().getDescriptor(descriptorArgs.getUuid());
        if (descriptor == null) {
            logger.e(TAG, "error = getDescriptor return null");
            return false;
        }

        descriptor.setValue(descriptorArgs.getValue());
        BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        int defaultWriteType = parentCharacteristic.getWriteType();
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeDescriptor(descriptor)) {
            logger.e(TAG, "error = writeDescriptor return false");
            return false;
        }
        parentCharacteristic.setWriteType(defaultWriteType);

        return gatt.writeCharacteristic(descriptorArgs.getCharacteristic());
    }

    /**
     * Arms a fresh timeout before dispatching, so a request whose do* method fails still has a
     * timer that later calls runNextTask. Any exception during dispatch is reported as failure
     * 3021, tears the link down with closeGatt, and returns false.
     */
    private boolean execTask(GattRequest request) {
        boolean success = false;

        try {
            logger.d(TAG, "state = execTask: " + request.getType().name());
            if (taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }
            if (taskTimeoutTask != null) {
                taskTimeoutTask.cancel();
                taskTimeoutTask = null;
            }

            // Set timeout task
            taskTimer = new Timer();
            // A cancelled java.util.Timer or TimerTask cannot be scheduled again, so each request
            // gets new ones.
            taskTimeoutTask = new TaskTimeoutTask();
            // The timeout comes from the request; open sets 10000 ms for CONNECT.
            taskTimer.schedule(taskTimeoutTask, request.getTimeoutMs());

            // The int-returning do* methods signal success with 0 and the boolean ones with true;
            // both are folded into success here. A type not listed leaves success false.
            switch (request.getType()) {
                case CONNECT:
                    success = doConnect(request.getConnectArgs()) == 0;
                    break;
                case INITIALIZE_TXRX:
                    success = doInitializeTxRx(request.getGatt(), request.getTxRxConfig()) == 0;
                    break;
                case DISCONNECT:
                    success = doDisconnect(request.getGatt()) == 0;
                    break;
                case DISCOVER_SERVICES:
                    success = doDiscoverServices() == 0;
                    break;
                case SET_MTU:
                    success = doSetMtu(request.getMtuArgs());
                    break;
                case SET_CONNECTION_PRIORITY:
                    success = doSetConnectionPriority(request.getPriorityArgs());
                    break;
                case SET_NOTIFICATION:
                    success = doSetNotification(request.getNotificationArgs());
                    break;
                case WRITE_CHARACTERISTIC:
                    success = doWriteCharacteristic(request.getWriteArgs());
                    break;
                case READ_CHARACTERISTIC:
                    success = doReadCharacteristic(request.getCharacteristicArgs());
                    break;
                case WRITE_DESCRIPTOR:
                    success = doWriteDescriptor(request.getDescriptorArgs());
                    break;
                case READ_REMOTE_RSSI:
                    success = doReadRemoteRssi();
                    break;
            }
        } catch (Exception e) {
            logger.e(e);
            callbackHandler.notifyFailed(gatt, request.getType().name(), 3021);
            closeGatt();
        }

        return success;
    }

    private void runNextTask() {
        logger.d(TAG, "function = runNextTask()");
        synchronized (lock) {
            if (taskTimer != null) {
                taskTimer.cancel();
                taskTimer = null;
            }
            if (taskTimeoutTask != null) {
                taskTimeoutTask.cancel();
                taskTimeoutTask = null;
            }

            // Polling replaces currentTask, which is how the finished request is dropped. An empty
            // queue leaves currentTask null, so the next enqueueTask starts at once.
            currentTask = taskQueue.poll();
            if (currentTask == null) {
                logger.d(TAG, "state = TaskQueue is empty!");
                return;
            }

            // The null check matters because execTask's exception path calls closeGatt, which
            // clears currentTask. On a plain false return, the failure is reported with timeout
            // -1, but the timer execTask armed is still running and will call runNextTask when it
            // fires.
            if (!execTask(currentTask) && currentTask != null) {
                logger.e(TAG, "error = Failed in execTask: " + currentTask.getType().name());
                callbackHandler.notifyTaskTimeout(gatt, currentTask.getType().toString(), -1);
            }
        }
    }

    /*
     * Retry execution of current task.
     * Successful if current task is not null and have retries left.
     * Return true if successful
     */
    private boolean retryCurrentTask() {
        synchronized (lock) {
            //It is possible null
            if (currentTask != null && currentTask.getRetryCount() != currentTask.getMaxRetries()) {
                currentTask.setRetryCount(currentTask.getRetryCount() + 1);
                logger.d(TAG, "state = " + currentTask.getType().name() + " retry count= " + currentTask.getRetryCount());
                // execTask arms a new timeout, so each retry gets the full time again.
                return execTask(currentTask);
            } else {
                // With no retry left, the timer is cancelled so TaskTimeoutTask will not fire for
                // this request; the calling callback decides how it ends.
                if (taskTimer != null) {
                    taskTimer.cancel();
                    taskTimer = null;
                }
                if (taskTimeoutTask != null) {
                    taskTimeoutTask.cancel();
                    taskTimeoutTask = null;
                }

                return false;
            }
        }
    }

    private void setLeScan(final boolean enable) {
        if (enable && !scanning) {
            scanning = true;

            logger.d(TAG, "variable = TIMEOUT_MS_OF_BLE_SCAN: " + scanTimeoutMs);
            // scanning is set before the start is posted, so repeated enables are ignored. The
            // start itself runs 100 ms later on the main looper, and the check inside lets a
            // disable during that gap cancel it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!scanning) {
                        return;
                    }
                    try {
                        logger.d(TAG, "state = startLeScan");
                        adapter.startLeScan(leScanCallback);
                        scanTimer = new Timer();
                        scanTimeoutTask = new ScanTimeoutTask();
                        // The scan timeout counts from the actual startLeScan, not from the call
                        // to setLeScan.
                        scanTimer.schedule(scanTimeoutTask, scanTimeoutMs);
                        // Listeners are told the scan is live only if startLeScan did not throw.
                        callbackHandler.notifyWaitingReady();
                    } catch(Exception e) {
                        logger.e(e);
                    }
                }
            }, 100);
        } else if (!enable && scanning) {
            // Clears the flag first, then cancels the pending scan timeout before stopping the
            // legacy scan.
            scanning = false;
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            if (scanTimeoutTask != null) {
                scanTimeoutTask.cancel();
                scanTimeoutTask = null;
            }
            logger.d(TAG, "state = stopLeScan");
            adapter.stopLeScan(leScanCallback);
        }
    }

    void onDeviceFound(final BluetoothDevice device) {
        // Stops scanning first, so no further matches arrive. Each call still posts its own notify
        // after notifyReadyToReconnect's delay.
        reset();

        logger.d(TAG, "varibale = target bdAddr: " + device.getAddress());
        logger.d(TAG, "varibale = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + notifyDelayMs);
        // Listeners are told notifyDelayMs (2000 ms) after the match, not the moment the
        // advertisement is seen.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable(){
                    @Override
                    public void run() {
                        callbackHandler.notifyReadyToReconnect(device.getAddress());
                    }
                }, notifyDelayMs);
    }

    public void registerCallback(String id, GattCallback callback) {
        callbackHandler.register(id, callback);
    }

    /**
     * Returns 3002 when not connected. Otherwise it queues DISCONNECT behind any pending requests,
     * so those still run before the link drops.
     */
    @Override
    public int close() {
        logger.d(TAG, "function = close()");
        if (!isConnected()) {
            logger.d(TAG, "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        }

        enqueueTask(GattRequest.forDisconnect(gatt));
        return 0;
    }

    /**
     * Listeners are cleared first; stopping the scan and queuing the disconnect come after.
     */
    @Override
    public void destroy() {
        logger.d(TAG, "function = destroy()");
        callbackHandler.clear();
        reset();
        close();
    }

    /**
     * Returns 3002 if not connected. Otherwise it queues DISCOVER_SERVICES, then INITIALIZE_TXRX
     * last. Between them, on SDK above 21 only, come SET_CONNECTION_PRIORITY when the configured
     * priority is above 0 and SET_MTU for the LE transport. Because the queue is FIFO,
     * INITIALIZE_TXRX reads services only after discovery has finished or timed out.
     */
    @Override
    public int init() {
        logger.d(TAG, "function = init()");
        if (isConnected() == false) {
            logger.d(TAG, "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        }

        discoverServices();
        if (android.os.Build.VERSION.SDK_INT > 21) {
            if (linkParam.getConnectionPriority() > 0) {
                setConnectionPriority(linkParam.getConnectionPriority());
            }

            if (linkParam.getTransportType() == BleTransport.TransportType.LE) {
                setMtu(linkParam.getMtu());
            }
        }
        enqueueTask(GattRequest.forInitTxRx(gatt, linkParam));
        return 0;
    }

    /**
     * Returns whether the request was queued, not whether discovery succeeded.
     */
    public synchronized boolean discoverServices() {
        logger.d(TAG, "function = discoverServices()");

        if (!isConnected()) {
            logger.e(TAG, "error = " + linkParam.getAddress() + " is not connected!");
            return false;
        }

        enqueueTask(GattRequest.forDiscoverServices(gatt));
        return true;
    }

    /**
     * Returns 3001 for null params, a missing adapter or address, or a null device, and 3003 when
     * a connected handle already exists. A stale unconnected handle goes through closeGatt, which
     * also empties the queue. Otherwise only the CONNECT request is queued, with a 10000 ms
     * timeout, and the outcome arrives through onConnectionStateChange.
     */
    @Override
    public int open(Transport params) {
        logger.d(TAG, "function = open()");

        if (params == null) {
            logger.e(TAG, "error = linkParam is invalid");
            return 3001;
        }

        // The cast requires a BleTransport; any other Transport throws ClassCastException.
        linkParam = (BleTransport) params;
        adapter = BluetoothAdapter.getDefaultAdapter();
        String bdAddr = linkParam.getAddress();
        if (adapter == null || bdAddr == null) {
            logger.e(TAG,"error = BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        if (gatt != null) {
            if (isConnected()) {
                logger.d(TAG, "state = " + bdAddr + " is already connected!");
                return 3003;
            } else {
                closeGatt();
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(bdAddr);
        if (device == null) {
            logger.e(TAG,"error = Device not found.");
            return 3001;
        }
        GattRequest connectRequest = GattRequest.forConnect(device, linkParam.getTransportType().getValue());
        connectRequest.setTimeoutMs(10000);
        enqueueTask(connectRequest);

        return 0;
    }

    /**
     * This method and reset both take lock, and setLeScan checks scanning again, so concurrent
     * calls do not start or stop the scan twice.
     */
    @Override
    public void startCheckConnectable() {
        synchronized (lock) {
            if(scanning == false) {
                setLeScan(true);
            }
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            if(scanning == true)
                setLeScan(false);
        }
    }

    /**
     * Queues a write to txCharacteristic, which is set only after INITIALIZE_TXRX found it.
     * Returns 3002 when not connected and 0 once queued, not once sent.
     */
    @Override
    public int write(byte[] bytes) {
        return writeCharacteristic(txCharacteristic, bytes);
    }

    /**
     * Reflects the last connection callback rather than a live check of the link.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns true when the request was queued; the outcome is not reported here.
     */
    public synchronized boolean setConnectionPriority(int priority) {
        logger.d(TAG, "function = setConnectionPriority(): priority: " + priority);

        boolean queued = false;
        if (!isConnected()) {
            logger.e(TAG, "error = " + linkParam.getAddress() + " is not connected!");
        } else {
            queued = true;
            enqueueTask(GattRequest.forConnectionPriority(gatt, priority));
        }
        return queued;
    }

    /**
     * Returns true when queued. The negotiated value reaches listeners through onMtuChanged.
     */
    public synchronized boolean setMtu(int mtu) {
        logger.d(TAG, "function = setMtu(): mtu: " + mtu);

        boolean queued = false;
        if (!isConnected()) {
            logger.e(TAG, "error = " + linkParam.getAddress() + " is not connected!");
        } else {
            enqueueTask(GattRequest.forMtu(gatt, mtu));
            queued = true;
        }

        return queued;
    }

    /**
     * Returns 0 when queued. Several writes line up in call order and go out one per
     * onCharacteristicWrite.
     */
    public synchronized int writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                                byte[] value) {
        logger.d(TAG, "function = writeCharacteristic()");

        if (!isConnected()) {
            logger.e(TAG, "error = " + linkParam.getAddress() + " is not connected!");
            return 3002;
        } else {
            enqueueTask(GattRequest.forWriteCharacteristic(gatt, characteristic, value));
        }

        return 0;
    }

}

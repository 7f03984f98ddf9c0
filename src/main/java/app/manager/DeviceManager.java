package app.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.GeneralHost;
import lorvevel.host.HostStateListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

/**
 * Device Manager - handles connecting devices
 */
public class DeviceManager {
    // Constant
    private static final String LOG_TAG = "LorvevelLinker";

    // Object
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guards connect and disconnect; the other lookups in this class read hosts without taking
     * this lock.
     */
    private final Object lock = new Object();
    private LorvevelLogger LOG = LorvevelLogger.getInstance();
    private final Context context;

    /**
     * Keyed by Bluetooth address, with one host per address that is reused across reconnects.
     */
    private HashMap<String, AbstractHost> hosts;


    /**
     * Constructor
     */
    public DeviceManager(Context context) {

        LOG.d(LOG_TAG, "variable = Ver:3.2.1.2022111518");

        this.context = context;
        hosts = new HashMap<>();
    }


    /**
     * Returns null on an invalid address, a missing manager, adapter or device, or a host that is
     * already opened. Otherwise the host is enabled and its bus is opened.
     */
    public GeneralHost connectInternal(Transport transports,  HashMap<String, HostStateListener> stateListeners) {
        LOG.d(LOG_TAG, "function = connect(), variable = bdAddr: " + transports.getAddress() + "; linkType: " + transports.getLinkType());
        synchronized (this.lock) {
            String address = transports.getAddress();

            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                LOG.e(LOG_TAG, "error = not a valid Bluetooth address: " + address);
                return null;
            }

            // The manager is fetched once and cached, but the adapter is fetched again on each
            // connect.
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    LOG.e(LOG_TAG, "error = cannot obtain BluetoothManager.");
                    return null;
                }
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                LOG.e(LOG_TAG, "error = cannot obtain a BluetoothAdapter.");
                return null;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                LOG.e(LOG_TAG, "error = device not found.");
                return null;
            }

            // An existing host that is not opened is reused, and its transport is replaced by
            // setDevice below.
            GeneralHost host = (GeneralHost)this.hosts.get(address);
            if (host == null) {
                LOG.d(LOG_TAG, "state = create a new host");
                host = new GeneralHost(this.context, transports);
                this.hosts.put(address, host);
            } else if (host != null && host.isOpened()) {
                LOG.d(LOG_TAG,"state = device is already connected: " + address);
                return null;
            }
            // assign all host listeners to the host that can be called when it needs
            Iterator<Map.Entry<String, HostStateListener>> iterator = stateListeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, HostStateListener> mapElement = iterator.next();
                // Listeners are registered before the bus opens, so the first events from the host
                // already reach them.
                host.registerCommandListener(mapElement.getKey(), mapElement.getValue());
            }
            host.setDevice(transports);
            host.openBus();
            // This runs after openBus, so the host is enabled only once the open has been
            // attempted.
            updateHostState(address, true);

            return host;
        }
    }

    /**
     * The address must already be in hosts, otherwise host is null and setEnabled throws.
     */
    private void updateHostState(String address, boolean state) {
        AbstractHost host = (AbstractHost)this.hosts.get(address);
        host.setEnabled(state);
    }


    /**
     * This function is going to connect to the device of the given transport
     * and if it's already connected and hasn't been disconnected,
     * then returns null.
     *
     * @param transport transport of the device that's being connected.
     * @return GeneralHost
     */
    public GeneralHost connectBle(BleTransport transport, HashMap<String, HostStateListener> stateListeners) {
        return this.connectInternal(transport, stateListeners);
    }

    public GeneralHost connectClassic(ClassicTransport transport, HashMap<String, HostStateListener> stateListeners) {
        return this.connectInternal(transport, stateListeners);
    }

    public GeneralHost connect2(BleTransport transport, HashMap<String, HostStateListener> stateListeners) {
        return connectBle(transport, stateListeners);
    }

    /**
     * Initializes the link of a connected device: its streams or GATT tx/rx are opened, and the
     * host reports onHostInitialized.
     *
     * @param bdAddr specify the Bluetooth address.
     * @return true if the init was started; otherwise false.
     */
    public boolean isLinked(String bdAddr) {
        // An invalid address and an unknown address both return false, and only the log message
        // tells them apart.
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            LOG.e(LOG_TAG, "error = not a valid Bluetooth address: " + bdAddr);
            return false;
        }
        if (hosts.containsKey(bdAddr))
            return hosts.get(bdAddr).init();

        LOG.e(LOG_TAG, "error = not a connected device: " + bdAddr);
        return false;
    }


    /**
     * Returns if specific device is busy or not.
     *
     * @param bdAddr specify the Bluetooth address.
     * @return if the the device is busy or not.
     */
    public boolean isBusy(String bdAddr) {
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            LOG.e(LOG_TAG, "error = not a valid Bluetooth address: " + bdAddr);
            return false;
        }
        // Busy is reported as the host's opened state.
        if (hosts.containsKey(bdAddr))
            return hosts.get(bdAddr).isOpened();

        LOG.e(LOG_TAG, "error = not a connected device: " + bdAddr);
        return false;
    }

    /**
     * This function is going to disconnect from given Bluetooth address
     * and if it's already disconnected or doesn't exists, then returns false.
     *
     * @param address Bluetooth address of a device that's being disconnected
     * @return true if the disconnect was successfully, otherwise false
     */
    public boolean disconnect(String address) {
        synchronized (this.lock) {
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                LOG.e(LOG_TAG, "error = not a valid Bluetooth address: " + address);
                return false;
            }
            if (!hosts.containsKey(address)) {
                LOG.e(LOG_TAG, "error = not a connected device: " + address);
                return false;
            }
            // The host is disabled before the bus is closed, and it stays in the map so a later
            // connect can reuse it.
            updateHostState(address, false);
            return hosts.get(address).closeBus();
        } // synchronized
    }

    /**
     * Gets Context instance that the linker uses.
     *
     * @return Context instance that the linker uses.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Gets a host corresponding to a remote BT device specified by the given BT address.
     *
     * @param bdAddr the BT address to get a host.
     * @return a host or null if it's not found.
     */
    public AbstractHost getHost(String bdAddr) {
        return hosts.get(bdAddr);
    }

    /**
     * Release all resources of all hosts under management.
     */
    public void releaseAllResources() {
        LOG.d(LOG_TAG, "function = releaseAllResource()");
        // This locks on the map itself rather than on lock, so it does not exclude connectInternal
        // or disconnect.
        synchronized (hosts) {
            for (AbstractHost host : hosts.values()) {
                // A failure on one host is logged and the loop moves on to the rest, and the map
                // is cleared regardless.
                try {
                    if (host == null) {
                        LOG.d(LOG_TAG, "state = host is null");
                        continue;
                    }

                    // clear listeners
                    host.clearHostListeners();
                    host.clearCommandListeners();

                    // The host is disabled before closeBus, in the same order as disconnect, and
                    // release runs even when the host was not opened.
                    if (host.isOpened()) {
                        // disable the host first
                        host.setEnabled(false);

                        // disconnect first
                        host.closeBus();
                    }
                    // then, release
                    host.release();

                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            hosts.clear();
        }
    }
}

/*
 * Drives one classic Bluetooth data link, plus a polling loop that waits for the same device's
 * A2DP profile to connect. After open and init, a reader thread hands each received chunk to the
 * listeners, and close or a read failure tears the link down. startCheckConnectable arms a timer
 * whose ProfileCheckTask polls A2DP through a profile proxy, while a2dpReceiver hears state
 * broadcasts. Either path ends in onA2dpConnected, which stops polling and reports connectable.
 * Socket, streams, timers and errorCounter are shared by caller, timer, reader and main threads,
 * mostly under lock.
 */
package app.spp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.fota.util.HexUtil;
import app.logger.base.LoggedTask;

import transport.ClassicTransport;
import transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one RFCOMM link to the device given to open and watches its A2DP state, reporting
 * socket, init, data, disconnect and connectable events to registered listeners. open connects
 * the socket and init opens its streams.
 */
public class SppConnection extends LoggedTask {

    private static final String TAG = "LorvevelSPP";

    /**
     * Set only by open; every method that reads the address or UUID needs open to have
     * run first.
     */
    ClassicTransport deviceInfo;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Listener events from connect, init, disconnect and connectable, and every A2DP state query,
     * are posted here to run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards socket, streams, timers and errorCounter on most paths; close and open also hold this
     * object's own monitor, which is a separate lock.
     */
    private Object lock = new Object();
    Context context;
    /**
     * Volatile because the reader and callers read it without lock; true only between a successful
     * connect and the next failure or disconnect.
     */
    volatile boolean connected = false;
    private ConnectedThread readThread;
    /**
     * Used both as the first delay and as the period of ProfileCheckTask; the stable window lasts
     * twice this, 12000 ms.
     */
    private int checkPeriodMs = 6000;
    /**
     * Each tick with the adapter on adds one to errorCounter, so from zero the 40th tick runs at
     * 240 s and the 41st, at 246 s, reports the timeout.
     */
    private int maxCheckCount = 40;
    private Timer checkTimer, stableTimer;
    private TimerTask checkTask, stableTask;
    private int notifyDelayMs = 2000;
    /**
     * Counts profile checks and restarts; reset to zero on timeout, on giving up in startCheckConnectable, and once
     * the stable timer runs out.
     */
    private int errorCounter = 0;
    private ListenerRegistry listeners = new ListenerRegistry();


    /**
     * Static, so every instance shares the proxy; checkA2dpConnection closes it and sets it null
     * after each query, which makes the next tick request a fresh proxy.
     */
    static BluetoothA2dp a2dpProfile;
    static A2dpServiceListener a2dpListener;

    /**
     * Registers the A2DP broadcast receiver at construction, so destroy has to run to unregister
     * it; a registration failure is only logged.
     */
    public SppConnection(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            this.context.registerReceiver(a2dpReceiver, filter);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    private void checkA2dpConnection(String address) {
        logger.d(TAG, "function = checkA2dpState(" + address + ")");

        // Runs on the main looper; if a2dpProfile has been cleared before this runs, the exception
        // is caught and logged and no state is read.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice bd = bluetoothAdapter.getRemoteDevice(address);
                    int state = a2dpProfile.getConnectionState(bd);
                    if (state == BluetoothA2dp.STATE_CONNECTED) {
                        logger.d(TAG, "state = A2DP profile of " + address + ": CONNECTED");
                        onA2dpConnected();
                    } else {
                        logger.d(TAG, "state = A2DP profile of " + address + ": " + state);
                    }

                    Thread.sleep(100);
                    logger.d(TAG, "state = closeProfileProxy");
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
                    a2dpProfile = null;
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }


    /**
     * Returns null if the socket cannot be created; doConnect's call to connect then throws and is
     * reported as 2004.
     */
    private BluetoothSocket createSocket(BluetoothDevice btDevice) {
        logger.d(TAG, "function = createRfcomm: " + deviceInfo.getUuid().toString());
        try {
            return btDevice.createRfcommSocketToServiceRecord(deviceInfo.getUuid());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds lock through the blocking connect, so write, init, disconnect and the timer paths wait
     * until it returns; gives 0 on success and 2004 on any failure, and the connected event is
     * posted to run after lock is released.
     */
    private int doConnect(BluetoothDevice btDevice) {
        logger.d(TAG, "function = doConnect, variable = " + btDevice.getAddress());
        synchronized (lock) {
            try {
                socket = createSocket(btDevice);

                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
                connected = true;

                // notify socket connected
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listeners.notifySocketConnected();
                    }
                }, 1);

            } catch (IOException e) {
                logger.e(e);
                connected = false;
                return 2004;
            } catch (Exception e) {
                logger.e(e);
                connected = false;
                return 2004;
            }
        }
        return 0;
    }

    /**
     * Closes input, output, then the socket, and returns 0 only if a socket existed and closing
     * did not throw; with no socket it returns 2004 and posts no disconnect event.
     */
    private int doDisconnect() {
        logger.d(TAG, "function = doDisconnect()");

        boolean isOk = false;
        synchronized (lock) {
            try {
                logger.d(TAG, "state = Trying to disconnect: " + deviceInfo.getAddress());
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (socket != null) {
                    logger.d(TAG, "state = BluetoothSocket closing");
                    socket.close();

                    // wait for close this side BluetoothSocket
                    for (int i = 0; i < 3; i++) {
                        if (socket.isConnected() == false) {
                            logger.d(TAG, "state = BluetoothSocket closed");
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                logger.e(e);
                            }
                        }
                    }

                    // reset
                    socket = null;
                    isOk = true;
                }
            } catch (Exception e) {
                // reset
                inputStream = null;
                outputStream = null;
                socket = null;

                logger.e(e);
            } finally {
                connected = false;
            }

            logger.d(TAG, "variable = isOk: " + isOk);

            // Only a real socket close produces a disconnect event; a repeat call after the socket
            // is gone stays silent.
            if (isOk) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    logger.e(e);
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listeners.notifyDisconnected();
                    }
                });
            }
        }

        return isOk ? 0 : 2004;
    }

    /**
     * Needs a socket already connected by open; without one the null dereference is caught and
     * returns 2004 with connected cleared.
     */
    private int doInit(BluetoothDevice btDevice) {
        logger.d(TAG, "function = doInit()");
        synchronized (lock) {

            try {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                // The reader starts before the initialized event is posted, so data can reach
                // listeners before onInitialized does.
                startReadThread(btDevice.getAddress());

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listeners.notifyInitialized();
                    }
                }, 1);

            } catch (IOException e) {
                logger.e(e);
                connected = false;
                return 2004;
            } catch (Exception e) {
                logger.e(e);
                connected = false;
                return 2004;
            }
        }
        return 0;
    }


    /**
     * Delegates to the registry, which ignores null arguments and repeated ids.
     */
    public void registerListener(String id, ProfileListener listener) {
        listeners.addListener(id, listener);
    }

    /**
     * Reached from the broadcast receiver and from checkA2dpConnection, both on the main thread.
     * It reports only while a check timer is live, so whichever path arrives second, or any event
     * outside a check round, is ignored.
     */
    void onA2dpConnected() {
        logger.d(TAG, "function = doPostActionOfA2dpConnected()");
        boolean needNotify = false;
        synchronized (lock) {
            if (checkTimer != null) {
                stopCheckConnectable();
                needNotify = true;
            }
        }

        if (needNotify) {
            logger.d(TAG, "variable = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + notifyDelayMs);
            // Delayed on the main looper instead of blocking the calling thread.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starting the stable timer here opens the 12000 ms window in which restarting
                    // the check counts as an error.
                    listeners.notifyConnectable();
                    startStableTimer();
                }
            }, notifyDelayMs);
        }

    }

    class A2dpServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * The proxy arrives asynchronously after getProfileProxy; it is stored in the static field
         * and the device is checked at once.
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            logger.d(TAG, "function = onServiceConnected, variable = profile is " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
                checkA2dpConnection(deviceInfo.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            logger.d(TAG, "function = onServiceDisconnected, variable = profile is " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            }
        }
    }

    /**
     * Runs on the check timer's thread; while the adapter is off, a tick does nothing and does not
     * count toward the timeout.
     */
    class ProfileCheckTask extends TimerTask {
        @Override
        public void run() {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                logger.d(TAG, "variable = PERIOD_MS_TO_CHECK_PROFILE: " + checkPeriodMs);
                logger.d(TAG, "variable = MAX_COUNT_OF_PROFILE_CHECK: " + maxCheckCount);
                logger.d(TAG, "variable = mConnectionErrorCounter: " + errorCounter);

                // On timeout this stops checking, reports 2002 from this timer thread rather than
                // the main thread, and resets the counter for the next round.
                if (errorCounter >= maxCheckCount) {
                    logger.d(TAG, "state = Check Connectable Timeout!!");
                    stopCheckConnectable();
                    listeners.notifyError(2002);
                    errorCounter = 0;
                } else {
                    String scanMode;
                    switch (bluetoothAdapter.getScanMode()) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            scanMode = "SCAN_MODE_CONNECTABLE";
                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            scanMode = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE:
                            scanMode = "SCAN_MODE_NONE";
                            break;
                        default:
                            scanMode = "";
                            break;
                    }

                    logger.d(TAG, "variable = BluetoothAdapter scanMode: " + scanMode);

                    errorCounter++;
                    // With no proxy yet, this tick only requests one and the state is read in
                    // onServiceConnected; otherwise the existing proxy is queried.
                    if (a2dpProfile == null) {
                        logger.d(TAG, "state = getProfileProxy: A2DP");
                        a2dpListener = new A2dpServiceListener();
                        bluetoothAdapter.getProfileProxy(context, a2dpListener, BluetoothProfile.A2DP);
                    } else {
                        checkA2dpConnection(deviceInfo.getAddress());
                    }
                }
            }
        }
    }

    public BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra reads as 0, which matches neither branch below.
                int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                logger.d(TAG, "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d(TAG, "variable = state: " + a2dpState);

                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice == null)
                    return;

                logger.d(TAG, "variable = BDA: " + btDevice.getAddress());
                // Events for other devices, and any event before open has set deviceInfo, are
                // dropped; addresses compare case-insensitively.
                if (deviceInfo == null || btDevice.getAddress().equalsIgnoreCase(deviceInfo.getAddress()) == false)
                    return;

                if (a2dpState == BluetoothA2dp.STATE_CONNECTING) {
                    logger.d(TAG, "state = BluetoothA2dp STATE_CONNECTING");
                } else if (a2dpState == BluetoothA2dp.STATE_CONNECTED) {
                    logger.d(TAG, "state = BluetoothA2dp STATE_CONNECTED");
                    onA2dpConnected();
                }
            }
        }
    };

    /**
     * Stops the reader before closing the streams, so the read that then fails sees running false
     * and logs the close as user-initiated.
     */
    @Override
    public synchronized int close() {
        logger.d(TAG, "function = close()");
        synchronized (lock) {
            stopReadThread();
            return doDisconnect();
        }
    }

    @Override
    public void destroy() {
        logger.d(TAG, "function = destroy()");

        try {
            // Unregister broadcast listeners
            context.unregisterReceiver(a2dpReceiver);
        } catch (Exception e) {
            logger.e(e);
        }

        // Un register a2dp profile
        if (bluetoothAdapter != null) {
            if (a2dpProfile != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            }
        }



        stopCheckConnectable();
        stopStableTimer();

        // Listeners are cleared before close, so the disconnect event that close posts finds the
        // registry already emptied when it runs.
        listeners.clearListeners();
        close();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns 2003 if the device cannot be resolved or the socket is not connected, otherwise
     * doInit's result.
     */
    @Override
    public int init() {
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());
        if (btDevice == null) {
            logger.e(TAG, "error = Device not found.");
            return 2003;
        }

        if (isConnected() == false) {
            logger.e(TAG, "error = device not connected.");
            return 2003;
        }

        return doInit(btDevice);
    }

    /**
     * The previous reader is only flagged to stop, not joined, so it may stay blocked in read
     * until its stream closes.
     */
    public void startReadThread(String address) {
        stopReadThread();

        readThread = new ConnectedThread();
        readThread.address = address;
        readThread.start();
    }

    /**
     * Fires once after a stable period; clearing the counter lets a later startCheckConnectable start a full new
     * round of checks.
     */
    class ResetErrorCounterTask extends TimerTask {
        @Override
        public void run() {
            // Nulling stableTimer under lock is what stops startCheckConnectable from counting
            // later restarts as errors.
            synchronized (lock) {
                errorCounter = 0;
                stableTimer.cancel();
                stableTimer = null;
            }
        }
    }

    /**
     * Reads until cancelled; an IOException closes the whole connection and ends the thread, while
     * any other exception is logged and the loop keeps reading.
     */
    private class ConnectedThread extends Thread {
        public String address;
        private boolean running = true;

        public ConnectedThread() {
        }

        public void cancel() {
            running = false;
            logger.d(TAG, "state = ConnectedThread cancel");
        }

        @Override
        public void run() {
            logger.d(TAG, "state = ConnectedThread running");

            while (running) {
                try {
                    if (socket != null) {
                        readData();
                    }
                } catch (IOException e) {
                    // running only chooses the log text: false means stopReadThread ran before the
                    // stream failed.
                    if (running)
                        logger.d(TAG, "state = Connected thread IO exec: " + e.getMessage());
                    else
                        logger.d(TAG, "state = Connected thread IO exec: " + e.getMessage() + "--by user");
                    // When close caused the failure, this second close finds no socket and returns
                    // 2004 without another disconnect event.
                    SppConnection.this.close();
                    return;
                } catch (IndexOutOfBoundsException e) {
                    logger.e(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    logger.e(e);
                    e.printStackTrace();
                }
            }

            logger.d(TAG, "state = ConnectedThread closed");
        }
    }

    public void stopReadThread() {
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    @Override
    public void startCheckConnectable() {
        logger.d(TAG, "function = startCheckConnectable");

        // Any running check is cancelled first, so each call starts a fresh schedule rather than
        // stacking timers.
        synchronized (lock) {
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer = null;
            }

            if (checkTask != null) {
                checkTask.cancel();
                checkTask = null;
            }

            // A restart while the stable timer is still live, within 12000 ms of a connectable
            // report, counts as one error.
            if (stableTimer != null) {
                logger.d(TAG, "variable = mConnectionErrorCounter: " + errorCounter);
                errorCounter++;
            }

            // Example: with errorCounter at 39 and the stable timer live, the increment makes 40,
            // no timer starts, and 2002 is reported with the counter reset.
            if (errorCounter < maxCheckCount) {
                listeners.notifyStartChecking();

                checkTask = new ProfileCheckTask();
                // The first tick comes after one full period of 6000 ms, then every 6000 ms; this
                // timer's thread is not a daemon.
                checkTimer = new Timer();
                checkTimer.schedule(checkTask, checkPeriodMs, checkPeriodMs);
            } else {
                listeners.notifyError(2002);  // 建立SPP連線失敗
                errorCounter = 0;
            }
        }

    }

    void startStableTimer() {
        logger.d(TAG, "function = startStableConnectionTimer");

        // Replaces any earlier stable timer, so only the latest connectable report's window
        // counts; the timer runs once on a daemon thread.
        synchronized (lock) {
            stopStableTimer();

            stableTimer = new Timer(true);
            stableTask = new ResetErrorCounterTask();
            stableTimer.schedule(stableTask, checkPeriodMs * 2);
        }
    }

    void stopStableTimer() {
        logger.d(TAG, "function = stopStableConnectionTimer");
        synchronized (lock) {
            if (stableTimer != null) {
                stableTimer.cancel();
                stableTimer = null;
            }

            if (stableTask != null) {
                stableTask.cancel();
                stableTask = null;
            }
        }
    }

    /**
     * Stops the connectable check.
     */
    @Override
    public void reset() {
        stopCheckConnectable();
    }

    /**
     * Also called from inside ProfileCheckTask on timeout; Timer.cancel lets a running task finish
     * and blocks further ticks. The null checkTimer left behind is what onA2dpConnected reads as
     * not checking.
     */
    public void stopCheckConnectable() {
        logger.d(TAG, "function = stopCheckConnectable()");
        synchronized (lock) {
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer = null;
            }

            if (checkTask != null) {
                checkTask.cancel();
                checkTask = null;
            }
        }
    }

    /**
     * Runs on the reader thread and blocks in read; each call takes at most 2000 bytes, so a
     * longer burst reaches listeners as several chunks.
     */
    private void readData() throws IOException {
        int readLen = 0;
        byte[] buffer = new byte[2000];
        readLen = inputStream.read(buffer);
        if (readLen > 0) {
            // Copied to an exact-length array so each listener gets only the bytes read, delivered
            // on this thread rather than the main one.
            byte[] cmd = new byte[readLen];
            System.arraycopy(buffer, 0, cmd, 0, cmd.length);
            logger.d(TAG, "recv = " + HexUtil.toHexString(cmd));

            listeners.notifyReceive(cmd);
        }
    }

    /**
     * Writes under lock, so a write waits out a connect or disconnect in progress; returns 1 on
     * any failure, including a call before init has opened the stream.
     */
    @Override
    public int write(byte[] bytes) {
        synchronized (lock) {
            try {
                logger.d(TAG, "write = " + HexUtil.toHexString(bytes));
                outputStream.write(bytes);
            } catch (Exception e) {
                logger.e(e);
                return 1;
            }
        }
        return 0;
    }

    private BluetoothServerSocket serverSocket = null;

    /**
     * Blocks the caller until the socket connects or fails; returns 2002 for a missing adapter,
     * address or device, or a disabled adapter, otherwise doConnect's 0 or 2004.
     */
    @Override
    public synchronized int open(Transport tag) {
        super.open(tag);
        logger.d(TAG, "function = open: " + tag.getAddress());
        // Stored before the checks below, so even a failed open sets the address that the receiver
        // and check tasks use; a transport of any other class throws ClassCastException here.
        deviceInfo = (ClassicTransport) tag;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || tag.getAddress() == null) {
            logger.e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
            return 2002;
        }

        if (!bluetoothAdapter.isEnabled()) {
            logger.e(TAG, "error = mBluetoothAdapter is not enable.");
            return 2002;
        }
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(tag.getAddress());
        if (btDevice == null) {
            logger.e(TAG, "error = Device not found.");
            return 2002;
        }
        return doConnect(btDevice);
    }
}

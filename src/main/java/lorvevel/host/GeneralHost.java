/*
 * Binds one Transport to a GATT or SPP link driven by a connector state machine (bus), and moves
 * data both ways through the current parser. Outbound, sendPacket splits a buffer into packets no
 * larger than maxPayloadSize and hands each to the bus in order. Inbound, the connector's
 * onDataReceived pushes raw chunks onto the base-class queue, and RxParsingThread drains that
 * queue through the parser and dispatches each packet the parser yields to the data listeners.
 * Initialization starts the parsing thread, and disconnection clears the scheduler and stops the
 * thread. A broadcast receiver closes the bus when the adapter turns off or A2DP drops for this
 * device.
 */
package lorvevel.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvevel.liblogger.LorvevelLoggerMgr;
import app.lorvevel.connection.LorvevelConnector;
import app.lorvevel.connection.StateMachineListener;
import transport.Transport;
import app.ble.GattLink;
import parser.ConfigKeys;
import app.spp.SppConnection;

/**
 * Host : 연결방법(SPP, GATT)과 패킷 파서를 캡슐화 한다. 외부 프로세스는 Host를 통하여 블루투스를 경유하는
 * Data 교환이라는 목적을 달성하게 된다.
 */

public class GeneralHost extends AbstractHost {

    /**
     * All connection calls (connect, disconnect, reconnect, init, send) and the connected check go
     * through this connector.
     */
    LorvevelConnector bus;

    /**
     * Current parsing thread, or null when none is running; it is replaced on each startRxThread.
     */
    RxParsingThread rxThread;

    public GeneralHost(Context context, Transport device) {
        super(context);
        this.device = device;
        // The starting payload limit comes from the device; onMtuChanged can only lower it
        // afterwards.
        this.maxPayloadSize = device.getMaxPayloadSize();
        logger = LorvevelLoggerMgr.getInstance().getLogger(this.device.getAddress());
        commandListeners.setLogger(logger);
        hostListeners.setLogger(logger);
        scheduler.setLogger(logger);

        logger.d("GeneralHost", "variable = bdAddr: " + this.device.getAddress() + "; linkType: " + device.getLinkType());

        // The link type selects the physical link. Any other type leaves physicalLink null, and
        // isOpened then always reports false.
        switch (device.getLinkType()) {
            case GATT_LE:
                physicalLink = new GattLink(context);
                break;
            case SPP:
                physicalLink = new SppConnection(context);
                break;
            default:
        }
        // A parser must exist before the next line calls setLogger on it; H4 always yields an
        // H4Parser here.
        setParser(ConfigKeys.MmiEventId.H4);

        packetParser.setLogger(logger);

        // stateListener is an instance field initializer, so it is already set when the connector
        // receives it here.
        bus = new LorvevelConnector(this.device.getAddress(), physicalLink, stateListener);
        bus.setLogger(logger);


        // 블루투스 BR/EDR 이벤트 수신 등록
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until release unregisters it.
        context.registerReceiver(bluetoothReceiver, filter);
    }

    private StateMachineListener stateListener = new StateMachineListener() {
        @Override
        public void onDataReceived(byte[] data) {
            enqueuePacket(data);
        }

        @Override
        public void onConnected() {
            commandListeners.notifyConnected();
        }

        // Order: scheduled commands are cleared first, then the state listeners are told, and only
        // then is the parsing thread stopped.
        @Override
        public void onDisconnected() {
            scheduler.clear();
            commandListeners.notifyDisconnected();
            stopRxThread();
        }

        @Override
        public void onError(int error) {
            commandListeners.notifyError(error);
        }

        @Override
        public void onInitialized() {
            // startRxThread empties the queues, so any chunks received before initialization are
            // discarded.
            startRxThread();
            commandListeners.notifyInitialized();
        }

        @Override
        public void onWaitingReady() {
            commandListeners.notifyWaitingConnectable();
        }

        @Override
        public void onMtuChanged(int mtu) {
            // Only ever shrinks the limit to mtu minus 3. With maxPayloadSize 244, an MTU of 23
            // gives 20, while an MTU of 517 gives 514, which is not smaller, so 244 stays.
            if ((mtu - 3) < maxPayloadSize) {
                maxPayloadSize = mtu - 3;
            }
        }
    };

    @Override
    public void release() {
        // The steps run in order inside one try. If one throws, the rest are skipped silently; for
        // example, a failing bus.destroy leaves the receiver registered.
        try {
            stopRxThread();
            scheduler.clear();
            bus.destroy();
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Any exception from connect is logged and reported to the state listeners as error 2002, and
     * the method then returns false.
     */
    boolean connectBus() {
        logger.d("GeneralHost", "function = connect()");
        try {
            bus.connect(device);
        } catch (Exception e) {
            logger.e(e);
            commandListeners.notifyError(2002);
            return false;
        }
        return true;
    }

    @Override
    public boolean openBus() {
        logger.d("GeneralHost", "function = openBus()");
        return connectBus();
    }

    @Override
    public boolean closeBus() {
        logger.d("GeneralHost", "function = closeBus()");
        return bus.disconnect();
    }

    @Override
    public boolean reopen() {
        logger.d("GeneralHost", "function = reopen()");
        return bus.reconnect();
    }

    @Override
    public boolean init() {
        logger.d("GeneralHost", "function = init()");
        return bus.init();
    }

    /**
     * Refuses to send unless isOpened is true. The parser splits data into packets sized by
     * maxPayloadSize, and each packet is sent and then removed, in order, until the parser's queue
     * is empty. The result of bus.send is not checked, so true means every packet was handed to
     * the bus.
     */
    @Override
    public boolean sendPacket(byte[] data) {
        // 방어로직
        if (!isOpened()) {
            logger.e("GeneralHost", "error = bus is not opened");
            return false;
        }

        // 분할해서 전송
        if (packetParser.parseTxDataToPacket(data, maxPayloadSize)) {
            while (packetParser.getTxPacketCount() > 0) {
                byte[] packet = packetParser.getTxPacket();

                bus.send(packet);
                packetParser.removeTxPacket();
            }
        } else {
            logger.e("GeneralHost", "error = failed in parseTxDataToPacket");
            return false;
        }
        return true;
    }

    /**
     * Commands wait in the scheduler, which later sends their bytes through scheduleListener into
     * sendPacket.
     */
    @Override
    public void scheduleCommand(TxScheduler.TxData command) {
        // scheduler에 전달
        scheduler.submit(command);
    }

    @Override
    public boolean cancelSchedule(String locker) {
        return scheduler.cancelByLocker(locker);
    }

    /**
     * Open means both bus and physicalLink exist and the bus reports connected. When the bus is
     * not connected, only its state name and link type are logged.
     */
    @Override
    public boolean isOpened() {

        if (bus != null && physicalLink != null) {

            if (!bus.isConnected()) {

                String currentState = bus.getCurrentState().getName();
                logger.d("GeneralHost", "variable = currentState getLinkType: " + bus.getDevice().getLinkType());
                logger.d("GeneralHost", "variable = currentState is " + currentState);
                return false;
            }
        } else {
            logger.d("GeneralHost", "state = mStateMachine or mPhysical is null");
            return false;
        }

        return true;
    }

    /**
     * Stops any previous thread first, so only one thread consumes the queue. It then empties both
     * queues and the parser's rx and tx buffers, so nothing from an earlier connection is parsed
     * or sent.
     */
    void startRxThread() {
        stopRxThread();
        clearPendingQueue();
        clearPacketQueue();


        packetParser.clearRxPackets();
        packetParser.clearTxPackets();

        logger.d("GeneralHost", "state = startRxThread()");
        rxThread = new RxParsingThread();
        rxThread.start();
    }

    /**
     * interrupt here only clears the running flag, so the join waits up to 1000 ms for the loop to
     * notice it. rxThread is set to null even if the thread has not finished or an exception
     * occurred.
     */
    void stopRxThread() {
        try {
            if (rxThread != null) {
                synchronized (rxThread) {
                    if (rxThread != null) {
                        logger.d("GeneralHost", "state = stopRxThread");
                        rxThread.interrupt();
                        rxThread.join(1000);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
        rxThread = null;
    }

    class RxParsingThread extends Thread {
        private boolean running = true;

        /**
         * Overrides Thread.interrupt without calling it, so a sleeping thread is not woken. The
         * loops exit at their next check of running, roughly within one 1 ms sleep.
         */
        @Override
        public void interrupt() {
            logger.d("GeneralHost", "state = RxParsingThread: interrupt");
            running = false;
        }

        /**
         * Polls the queue every 1 ms while it is empty, then drains it. Each chunk is removed
         * before it is parsed, so a chunk the parser rejects is dropped and the inner loop falls
         * back to polling. Each packet the parser yields is dispatched to the data listeners and
         * then removed. Exceptions inside the inner loop are swallowed, and the loop continues.
         */
        @Override
        public void run() {
            logger.d("GeneralHost", "state = RxParsingThread is running");
            while (running) {
                if (getPacketCount() == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        logger.e(e);
                    }
                    continue;
                }

                while (running) {
                    try {
                        if (getPacketCount() == 0) break;

                        // 가져오기
                        byte[] ongoing = peekPacket();
                        removePacket();

                        // 파싱
                        if (packetParser.parseRxDataToPacket(ongoing) == false) break;

                        // 전달
                        while (packetParser.getRxPacketCount() > 0) {
                            byte[] ready = packetParser.getRxPacket();
                            hostListeners.dispatchPacket(ready);
                            packetParser.removeRxPacket();
                        }
                    } catch (Exception e) {

                    }
                }
            }
            logger.d("GeneralHost", "state = RxParsingThread is stopped");
        }
    }


    // BR/EDR 관련 이벤트 처리
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // The adapter turning off, or being off, closes the bus. Turning on, or being on,
                // only logs, and nothing here reopens the bus.
                switch (state) {
                    default:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        logger.d("GeneralHost", "state = BluetoothAdapter STATE_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.d("GeneralHost", "state = BluetoothAdapter STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.d("GeneralHost", "state = BluetoothAdapter STATE_TURNING_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logger.d("GeneralHost", "state = BluetoothAdapter STATE_TURNING_ON");
                        break;
                }

            }

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                logger.d("GeneralHost", "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d("GeneralHost", "variable = state: " + state);
                final BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Ignores A2DP events that lack a device, events that arrive when no device is
                // set, and events for any other address; addresses are compared
                // case-insensitively.
                if (mDevice == null || device == null) {
                    return;
                }
                logger.d("GeneralHost", "variable = BDA: " + mDevice.getAddress());

                if (!mDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                    return;
                }

                // Only DISCONNECTING and DISCONNECTED close the bus; other A2DP states are only
                // logged above.
                switch (state) {
                    case BluetoothA2dp.STATE_DISCONNECTING:
                        logger.d("GeneralHost", "state = BluetoothA2dp STATE_DISCONNECTING");
                        closeBus();
                        break;
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        logger.d("GeneralHost", "state = BluetoothA2dp STATE_DISCONNECTED");
                        closeBus();
                        break;
                }
            }
        }
    };
}

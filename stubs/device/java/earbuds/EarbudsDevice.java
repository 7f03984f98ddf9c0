/*
 * Stand-in (test only): the earbuds, under Robolectric. It serves the RFCOMM socket's streams
 * (ShadowBluetoothSocket) and GATT connections (a service with tx and rx characteristics, through
 * the shadow's GATT connection interceptor), records every frame the host writes and answers each
 * from a ReplyTable given to it. It takes each new connection, and comes back after a reboot (a
 * close entry) as earbuds do. It holds no earbud logic.
 */
package earbuds;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import transport.BleTransport;
import transport.ClassicTransport;
import uuids.GattUuids;

/**
 * One pair of earbuds at one address. Call {@link #attach(String)} once BLUETOOTH_CONNECT is
 * granted and before the host opens its link; then the host's SPP socket or GATT connection
 * reaches this device. Replies to a request go out in the pieces the table gives; an entry
 * marked close ends the link after its reply, and the device then comes back as from a reboot.
 */
public class EarbudsDevice {
    private final ReplyTable table;
    private final List<byte[]> frames = new ArrayList<>();
    private final ExecutorService gattThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "earbuds-gatt");
        thread.setDaemon(true);
        return thread;
    });
    private boolean refusing = false;
    private final AtomicInteger gattConnections = new AtomicInteger();
    /** The stand-in attached last: the shadow has one socket for all, so it alone serves new ones. */
    private static volatile EarbudsDevice current;

    public EarbudsDevice(ReplyTable table) {
        this.table = table;
    }

    /**
     * From now on every connection attempt is refused: the socket's connect throws, and a GATT
     * connection reports GATT_FAILURE. Call it before attach.
     */
    public void refuseConnections() {
        refusing = true;
    }

    /**
     * The frames the host wrote so far, joined from its writes.
     */
    public List<byte[]> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    public void attach(String address) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        current = this;
        serve(device);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Makes the socket that the host's next RFCOMM connect gets, and serves it, unless another
     * stand-in was attached since (a later test's). The shadow hands every caller the same socket
     * until it is reset, so each connection gets a new one.
     */
    private BluetoothSocket serve(BluetoothDevice device) throws IOException {
        synchronized (EarbudsDevice.class) {
            if (current != this) {
                return null;
            }
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ClassicTransport.SPP_UUID);
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            if (refusing) {
                // The shadow throws it from connect() once the socket is closed.
                shadowSocket.setConnectException(new IOException("connection refused"));
                socket.close();
            } else {
                new SppServer(device, shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()).start();
            }
            return socket;
        }
    }

    /**
     * Runs step every periodMs on a thread of its own until it answers true, for up to 30 s or
     * until another stand-in is attached: the return of rebooted earbuds, which the host takes up
     * once it waits for them.
     */
    private void comeBack(BooleanSupplier step, long periodMs) {
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (current == this && !step.getAsBoolean() && System.currentTimeMillis() < end) {
                pause(periodMs);
            }
        }, "earbuds-reboot");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows this device to every LE scan running, as earbuds advertise once they are back from a
     * reboot; the GATT link scans before it reconnects.
     *
     * @return false when no scan is running
     */
    public boolean advertise(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A copy: a scan that finds the device stops itself.
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            // Every scan is shown a fixed RSSI of -50 and an empty scan record. A real
            // advertisement reaches a scan callback with the advertising bytes it carried.
            scan.onLeScan(device, -50, new byte[0]);
        }
        return !scans.isEmpty();
    }

    /**
     * Records a frame and returns the entry that answers it, or null.
     */
    private ReplyTable.Entry receive(byte[] frame) {
        synchronized (frames) {
            frames.add(frame);
        }
        return table.find(frame);
    }

    /** Joins the host's writes into frames: 05 (or 15), type, LE16 length, then length bytes. */
    private static class FrameJoiner {
        private byte[] buffer = new byte[0];

        List<byte[]> add(byte[] data, int count) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(buffer, 0, buffer.length);
            joined.write(data, 0, count);
            byte[] all = joined.toByteArray();
            List<byte[]> done = new ArrayList<>();
            int start = 0;
            while (start < all.length) {
                if (all[start] != 0x05 && all[start] != 0x15) {
                    start++;
                    continue;
                }
                if (all.length - start < 4) {
                    break;
                }
                int length = 4 + ((all[start + 2] & 0xFF) | ((all[start + 3] & 0xFF) << 8));
                if (all.length - start < length) {
                    break;
                }
                byte[] frame = new byte[length];
                System.arraycopy(all, start, frame, 0, length);
                done.add(frame);
                start += length;
            }
            buffer = new byte[all.length - start];
            System.arraycopy(all, start, buffer, 0, buffer.length);
            return done;
        }
    }

    /**
     * Reads what the host writes to the socket and writes the replies back. The pipes need their
     * writer alive, so this one thread does both; when it ends (a close entry), the host's next
     * read fails as on a lost link. Once the link has ended, the next connection gets a new socket;
     * after a close, back from the reboot, A2DP reconnects: the phone's broadcast of it, which the
     * SPP link waits for, goes out each second until the host connects again.
     */
    private class SppServer extends Thread {
        private final BluetoothDevice device;
        private final InputStream fromHost;
        private final OutputStream toHost;
        private final FrameJoiner joiner = new FrameJoiner();

        SppServer(BluetoothDevice device, InputStream fromHost, OutputStream toHost) {
            super("earbuds-spp");
            setDaemon(true);
            this.device = device;
            this.fromHost = fromHost;
            this.toHost = toHost;
        }

        @Override
        public void run() {
            boolean rebooting = answer();
            try {
                if (!rebooting) {
                    // The host closed the link; as on a closed socket, its own read ends at once.
                    toHost.close();
                }
                BluetoothSocket next = serve(device);
                if (rebooting && next != null) {
                    Intent a2dp = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    Handler main = new Handler(Looper.getMainLooper());
                    comeBack(() -> {
                        main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(a2dp));
                        return next.isConnected();
                    }, 1000);
                }
            } catch (IOException e) {
                // No socket for a new connection.
            }
        }

        /** Answers the host until the link ends; true when a close entry ended it. */
        private boolean answer() {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = fromHost.read(buffer)) >= 0; ) {
                    for (byte[] frame : joiner.add(buffer, n)) {
                        ReplyTable.Entry entry = receive(frame);
                        if (entry == null) {
                            continue;
                        }
                        for (byte[] piece : entry.pieces(frame)) {
                            toHost.write(piece);
                            toHost.flush();
                            // Gives the host a read of its own for each piece.
                            Thread.sleep(50);
                        }
                        if (entry.closesLink()) {
                            return true;
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The host closed the link.
            }
            return false;
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleTransport.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleTransport.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleTransport.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);

        BluetoothGattCallback host = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new GattServer(host, tx, rx));
        gattConnections.incrementAndGet();
        String address = gatt.getDevice().getAddress();
        // A device answers a connection later, not within connectGatt.
        gattThread.execute(() -> {
            if (refusing) {
                host.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    /**
     * Sits between the shadow and the host's callback: it passes every callback on, and takes the
     * host's writes to tx, answering on rx notifications from the device's own thread.
     */
    private class GattServer extends BluetoothGattCallback {
        private final BluetoothGattCallback host;
        private final BluetoothGattCharacteristic tx;
        private final BluetoothGattCharacteristic rx;
        private final FrameJoiner joiner = new FrameJoiner();

        GattServer(BluetoothGattCallback host, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
            this.host = host;
            this.tx = tx;
            this.rx = rx;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            host.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic != tx) {
                return;
            }
            gattThread.execute(() -> {
                for (byte[] frame : joiner.add(written, written.length)) {
                    ReplyTable.Entry entry = receive(frame);
                    if (entry == null) {
                        continue;
                    }
                    for (byte[] piece : entry.pieces(frame)) {
                        rx.setValue(piece);
                        host.onCharacteristicChanged(gatt, rx);
                    }
                    if (entry.closesLink()) {
                        // As over SPP, the link ends a moment after the reply, so the host reads
                        // the reply first. Back from the reboot, the earbuds advertise for the
                        // link's scan until the host connects again.
                        pause(50);
                        String address = gatt.getDevice().getAddress();
                        shadowOf(gatt).notifyDisconnection(address);
                        int connections = gattConnections.get();
                        comeBack(() -> {
                            advertise(address);
                            return gattConnections.get() > connections;
                        }, 100);
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // From the device's thread, as the stack calls back later, never within the host's own
            // disconnect() (the shadow calls back within it).
            gattThread.execute(() -> host.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            host.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            host.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            host.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            host.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}

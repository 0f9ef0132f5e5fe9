/*
 * Lets the user find Bluetooth devices, pick one, open a serial-port RFCOMM link to it, send a
 * HELLO frame and show each reply frame's sequence, command and status text. The scan button
 * checks permissions and starts discovery, the receiver collects found devices and shows a picker
 * when discovery ends, and a choice starts a worker thread that connects, sends and reads. The
 * worker posts every view change to the main thread and, when reading stops for any reason, posts
 * disconnect, which closes the socket and resets the decoder that the worker feeds.
 */
package com.talrevan.btex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MainActivity extends Activity {
    /**
     * The well-known Serial Port Profile service UUID, which the test code also uses to open the
     * same link.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Holds the bytes of a partial frame between reads; disconnect resets it so a half frame never
     * carries over into the next link.
     */
    private final McuProtocol.Decoder decoder = new McuProtocol.Decoder();
    /**
     * Cleared at each scan and filled in discovery order, so a dialog item's position is its index
     * here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothAdapter adapter;
    /**
     * Volatile because the worker sets it and the main thread closes it; Android documents that
     * close aborts a blocked connect or read on the socket.
     */
    private volatile BluetoothSocket socket;
    /**
     * One byte, wrapping from 255 to 0 after each frame sent.
     */
    private int sequence;
    private TextView status;
    private TextView lastEvent;

    private final BroadcastReceiver discovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only two actions, so any other intent here is the end of
            // discovery.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                devices.add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                return;
            }
            status.setText(R.string.scan_finished);
            // With no device found, only the status changes and no dialog appears.
            if (!devices.isEmpty()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setItems(devices.stream().map(MainActivity.this::row).toArray(String[]::new),
                                (dialog, which) -> connect(devices.get(which)))
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.connection_status);
        lastEvent = findViewById(R.id.last_event);
        adapter = getSystemService(BluetoothManager.class).getAdapter();
        findViewById(R.id.scan_button).setOnClickListener(view -> scan());
        findViewById(R.id.disconnect_button).setOnClickListener(view -> disconnect());
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discovery, filter);
    }

    private void scan() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            // One missing permission is enough to request the whole set and stop without scanning.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(needed, 1);
                return;
            }
        }
        devices.clear();
        adapter.startDiscovery();
        status.setText(R.string.scan_running);
    }

    private String row(BluetoothDevice device) {
        return getString(R.string.device_row, device.getName(), device.getAddress());
    }

    private void connect(BluetoothDevice device) {
        // Cancelling discovery first, since discovery slows down a connect.
        adapter.cancelDiscovery();
        // Connecting blocks, so it and the reads that follow run off the main thread.
        new Thread(() -> {
            try {
                BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                // Stored before connecting so that a disconnect pressed during a pending connect
                // can close it.
                socket = opened;
                opened.connect();
                runOnUiThread(() -> status.setText(row(device)));
                // The first link sends seq 0, HELLO and an empty payload, which the test expects
                // as the eight bytes a5 5a 01 00 01 00 00 48.
                opened.getOutputStream().write(McuProtocol.encode(sequence, McuProtocol.HELLO, new byte[0]));
                // Masking with 0xff keeps the value within the one byte that encode accepts.
                sequence = (sequence + 1) & 0xff;
                InputStream input = opened.getInputStream();
                byte[] buffer = new byte[64];
                // read returns -1 at end of stream, which ends the loop like an IOException does.
                for (int count; (count = input.read(buffer)) > 0; ) {
                    // The copy trims the buffer to the bytes actually read; one chunk can yield no
                    // frame or several.
                    for (McuProtocol.Frame frame : decoder.accept(Arrays.copyOf(buffer, count))) {
                        // The status is the first payload byte read as unsigned; a reply with seq
                        // 0, command 1 and payload {4} becomes "#0 命令1：" plus error(4).
                        String event = "#" + frame.seq + " 命令" + frame.command + "：" + McuProtocol.error(frame.payload[0] & 0xff);
                        runOnUiThread(() -> lastEvent.setText(event));
                    }
                }
            } catch (IOException e) {
                // A failed connect or a link closed from either end ends up disconnected.
            }
            // Runs after a normal end and after an IOException alike, so views and the decoder are
            // always reset on the main thread.
            runOnUiThread(this::disconnect);
        }).start();
    }

    private void disconnect() {
        // The null check makes repeated calls harmless, such as the button followed by the
        // worker's own exit.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing is all that is left to do with this socket.
            }
            socket = null;
        }
        decoder.reset();
        status.setText(R.string.disconnected);
    }
}

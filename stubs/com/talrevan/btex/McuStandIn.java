package com.talrevan.btex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the lab board's MCU, a device that is not rebuilt here: over Robolectric's Bluetooth
 * socket it decodes what the app sends and answers each frame with the same sequence and command and
 * status 0. Its start method is the README's start command; surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class McuStandIn {
    // Presses scan with the permissions granted and reports one device found; discovery ends when
    // the main looper next runs. Returns the socket that the app opens to that device.
    static BluetoothSocket scanOneDevice(Activity activity) throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.scan_button).performClick();
        BluetoothDevice device = activity.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("实验板");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return device.createRfcommSocketToServiceRecord(MainActivity.SERIAL_PORT);
    }

    // Runs the main looper until the view shows some text, for at most five seconds.
    static String awaitText(TextView view) throws InterruptedException {
        for (int tries = 0; tries < 500 && view.length() == 0; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        TextView status = activity.findViewById(R.id.connection_status);
        TextView lastEvent = activity.findViewById(R.id.last_event);
        ShadowBluetoothSocket link = shadowOf(scanOneDevice(activity));
        System.out.println("连接状态：" + status.getText());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("连接状态：" + status.getText());
        Thread mcu = new Thread(() -> {
            McuProtocol.Decoder decoder = new McuProtocol.Decoder();
            byte[] buffer = new byte[64];
            try {
                for (int count; (count = link.getOutputStreamSink().read(buffer)) > 0; ) {
                    for (McuProtocol.Frame frame : decoder.accept(Arrays.copyOf(buffer, count))) {
                        link.getInputStreamFeeder().write(McuProtocol.encode(frame.seq, frame.command, new byte[] {0}));
                    }
                }
            } catch (IOException e) {
                // The link is gone, and the MCU with it.
            }
        });
        mcu.setDaemon(true);
        mcu.start();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitText(lastEvent);
        System.out.println("连接状态：" + status.getText() + "，最近事件：" + lastEvent.getText());
        activity.findViewById(R.id.disconnect_button).performClick();
        System.out.println("连接状态：" + status.getText());
    }
}

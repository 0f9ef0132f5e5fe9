/*
 * Runs the activity under Robolectric through one full session: scan, pick the single found
 * device, check the HELLO bytes sent, feed back a reply and disconnect. Broadcasts and posted view
 * updates only take effect when the main looper is idled, so the test idles it before the dialog
 * exists and polls while the worker thread reads.
 */
package com.talrevan.btex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;
import java.io.DataInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void scanConnectHelloReplyAndDisconnect() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        TextView status = activity.findViewById(R.id.connection_status);
        // Grants the permissions, presses scan and sends one found broadcast and one finished
        // broadcast.
        BluetoothSocket socket = McuStandIn.scanOneDevice(activity);
        assertEquals("正在扫描…", status.getText().toString());
        // Delivers the pending broadcasts, which builds the picker dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // readFully blocks until the worker thread has connected and written the whole eight-byte
        // frame.
        byte[] hello = new byte[8];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(hello);
        assertArrayEquals(new byte[] {(byte) 0xa5, 0x5a, 1, 0, 1, 0, 0, 0x48}, hello);
        // Status byte 4 in the reply must come out as its error text in the event line.
        shadowOf(socket).getInputStreamFeeder().write(McuProtocol.encode(0, McuProtocol.HELLO, new byte[] {4}));
        assertEquals("#0 命令1：目标含输入引脚，拒绝写入", McuStandIn.awaitText(activity.findViewById(R.id.last_event)));
        // The device row shows the name and address set when the device was reported.
        assertEquals("实验板 (00:11:22:33:44:55)", status.getText().toString());

        activity.findViewById(R.id.disconnect_button).performClick();
        assertEquals("未连接", status.getText().toString());
        // Clicking disconnect must close the socket itself, not just change the text.
        assertFalse(socket.isConnected());
    }
}

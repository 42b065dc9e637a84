/*
 * Runs the plug-in once as the Unity host would and prints what each side received rather than
 * asserting anything. It sets up an activity and a bonded shadow device, connects as client, then
 * uses that device's shadow socket to play the remote end in both directions.
 */
package com.example.somen.androidbtspp_split;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: creates the plug-in as a client, connects it to a bonded device, lets the
 * device send a text and sends one back. Run it with mvn -B test -Dtest=BtsppExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BtsppExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("HC-06");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));

        btspp plugin = new btspp("BTManager", "OnReceive", "client");
        System.out.println("getDeviceList(): " + plugin.getDeviceList());
        plugin.runAsClient("HC-06");

        // Returns the same shadow socket the plug-in is using, whatever UUID is passed; the tests
        // pass null for it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).getInputStreamFeeder().write("hello Unity".getBytes("UTF-8"));
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s; on timeout it falls through, and the loop below then
        // prints nothing.
        while (ShadowLog.getLogsForTag("UnityPlayer").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity received " + item.msg);
        }

        plugin.send("hello device");
        byte[] got = new byte[64];
        // Blocks until the plug-in's write reaches the pipe.
        int n = shadowOf(socket).getOutputStreamSink().read(got);
        System.out.println("device received: " + new String(got, 0, n, "UTF-8"));
        // As the tests show, pause ends the client thread, so it doesn't outlive the run.
        plugin.pause();
    }
}

/*
 * Bridges a Bluetooth RFCOMM serial link to Unity. The Unity side constructs btspp with a target
 * game object, a callback method name and a role, then calls runAsClient or runAsServer to start a
 * background thread. That thread connects, polls for incoming bytes, decodes them as UTF-8 and
 * hands each chunk to Unity through UnitySendMessage. The connected thread stores its streams in
 * the shared inputStream and outputStream fields, so send only works after a connection has been
 * made. pause stops the running thread and resume starts a fresh one; both threads retry after a 3
 * second wait until interrupted.
 */
package com.example.somen.androidbtspp_split;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class btspp {

    /**
     * Role string checked against "client" or "server": runAsClient and runAsServer return without
     * starting anything unless it matches, and resume overwrites it.
     */
    String mRunAs = "";

    // TAG
    static final String TAG = "btspp";

    // Unity message target
    private String mGameObjName;
    /**
     * Unity game object and method that receive every incoming message as a string argument.
     */
    private String mCallBackName;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice = null;

    /**
     * Service UUID both sides must share: the client looks up the server's service record by it
     * and the server registers under it. setBtUuid only affects sockets created after the change.
     */
    private UUID BT_UUID = UUID.fromString("41eb5f39-6c3a-4067-8bb9-bad64e6e0908");
    /**
     * Service name the server advertises along with its record.
     */
    private String BT_NAME = "BTTEST1";

    private BTClientThread btClientThread;
    private BTServerThread btServerThread;

    /**
     * Streams of the most recent connection, set by whichever thread connected and used by send
     * from the caller's thread. They are not cleared when a connection drops.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Milliseconds the client thread sleeps between available() polls; the server loop never reads
     * it.
     */
    private int recieveThreadWaitTime = 50;


    /**
     * Client read buffer: each read delivers at most 64 bytes, so a 100-byte message reaches Unity
     * as at least two callbacks. The server thread uses its own local buffer.
     */
    private byte[] incomingBuff = new byte[64];





    public btspp(String gameObjName, String callBackName, String runAs ){
        this.mGameObjName = gameObjName;
        this.mCallBackName = callBackName;

        this.mRunAs = runAs;

        init();
    }

    protected void init(){
        Log.d(TAG, "init");
        // If the device has no adapter, a toast is shown and the activity is finished. Later
        // methods use bluetoothAdapter without a null check.
        final BluetoothManager bluetoothManager  = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Make sure we have access to BluetoothAdapter
        if (bluetoothAdapter == null) {
            Toast.makeText(UnityPlayer.currentActivity, "Bluetoothをサポートしていません", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "This device doesn't support Bluetooth.");
            UnityPlayer.currentActivity.finish();
            return;
        }
    }

    /**
     * bondedDevice from OS.
     * @return  string comma separated device name list
     */
    protected String getDeviceList(){
        Log.d(TAG, "getDeviceList");
        // Builds a comma-joined list of paired device names and strips the trailing comma, so
        // devices A and B give "A,B," and then "A,B". With no paired devices the result is "".
        String ret = "";

        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        for(BluetoothDevice device : devices){
            ret += device.getName() + ",";
        }
        if (ret != null && ret.length() > 0 ) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * run as Bluetooth Client.
     * @param ConnectDevName   要接続相手のデバイス名、getDeviceList で取得できる文字列のひとつ
     *
     */
    protected void runAsClient(String ConnectDevName){
        Log.d(TAG, "runAsClient");
        if(!mRunAs.equals("client")){
            Log.d(TAG, "warning// initialized as: " + mRunAs);
            return;
        }
        bluetoothDevice = null;
        // Takes the first paired device whose name equals ConnectDevName. If none matches, no
        // thread starts and bluetoothDevice stays null, so a later resume("client") also does
        // nothing.
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        for(BluetoothDevice device : devices){
            if(device.getName().equals(ConnectDevName)){
                bluetoothDevice = device;
                break;
            }
        }
        if(bluetoothDevice==null){
            Log.d(TAG, "No device found.");
            return;
        }

        btClientThread = new BTClientThread();
        btClientThread.start();
    }

    /**
     * run as Bluetooth Server.
     */
    protected void runAsServer(){
        Log.d(TAG, "runAsServer");
        if(!mRunAs.equals("server")){
            Log.d(TAG, "warning// initialized as: " + mRunAs);
            return;
        }
        btServerThread = new BTServerThread();
        btServerThread.start();

    }

    protected void pause(){
        Log.d(TAG, "Pause");
        // The client ends through its interrupt, which is seen by isInterrupted() or by its sleep.
        // The server needs cancel() so that a blocked accept() is released too.
        if(btClientThread !=null){
            btClientThread.interrupt();
            btClientThread = null;
        }
        if(btServerThread !=null){
            btServerThread.cancel();
            btServerThread = null;
        }
    }

    /**
     * Restarts the given role and overwrites mRunAs. The client reuses the device picked by the
     * last runAsClient call, and does not start while none is picked.
     */
    protected void resume(String runAs){
        Log.d(TAG, "Resume");
        if("client".equals(runAs) && bluetoothDevice != null){
            mRunAs=runAs;
            btClientThread = new BTClientThread();
            btClientThread.start();
        }
        else if("server".equals(runAs)){
            mRunAs=runAs;
            btServerThread = new BTServerThread();
            btServerThread.start();
        }
    }


    protected void send(String message){
        Log.d(TAG, "send");
        if(outputStream!=null) {
            try {
                // getBytes() encodes with the platform default charset (UTF-8 on Android),
                // matching the receiver's UTF-8 decoding. A failed write is only logged, so the
                // message is lost.
                outputStream.write(message.getBytes());
            }catch(IOException e){
                Log.d(TAG, e.getMessage());
            }
        } else {
            Log.d(TAG, "not ready.");
        }
    }

    protected void setRecieveThreadWaitTimeMillisecond(int waitTime){
        Log.d(TAG, "setRecieveThreadWaitTimeMillisecond");
        // Negative values are ignored. Zero makes the client poll with no pause.
        if(waitTime >= 0){
            recieveThreadWaitTime = waitTime;
        }
    }

    protected void setBtUuid(String uuid){
        // Parses once only to validate. An invalid string is logged and the current BT_UUID is
        // kept.
        try {
            UUID.fromString(uuid);
        }catch(IllegalArgumentException e){
            Log.d(TAG, e.getMessage());
            return;
        }
        BT_UUID = UUID.fromString(uuid);
    }




    //=== Inner Class ===//

    /**
     * BluetoothSocketClient class
     */
    protected class BTClientThread extends Thread {
        private BluetoothSocket bluetoothSocket;

        @Override
        public void run() {
            Log.d(TAG, "BTClientThread.run");

            try {
                // BT_UUID is read here, when the socket is created, and again on each reconnect.
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(BT_UUID);
                // Outer loop reconnects after any IOException, waiting 3 s each time, on a fresh
                // socket, since a closed one can't connect again. Only an interrupt, seen by
                // isInterrupted() or thrown from sleep, ends the thread and closes the socket.
                while (!isInterrupted()) {
                    try {
                        // connecting {blocking...}
                        bluetoothSocket.connect();
                        // Publishing the streams here is what lets send() write to this
                        // connection.
                        inputStream = bluetoothSocket.getInputStream();
                        outputStream = bluetoothSocket.getOutputStream();

                        // Polls available() instead of blocking in read(), so the isInterrupted()
                        // check runs between reads. The client sleeps recieveThreadWaitTime
                        // between polls.
                        while (!isInterrupted()) {
                            if(inputStream.available()!=0) {
                                // read	from inputStream(BTSocket{Client).
                                int incomingBytes = inputStream.read(incomingBuff);
                                String incomingMessage = "";
                                if (incomingBytes != 0) {
                                    // Copies exactly incomingBytes bytes so that stale buffer
                                    // contents from longer earlier reads are not decoded.
                                    byte[] buff = new byte[incomingBytes];
                                    System.arraycopy(incomingBuff, 0, buff, 0, incomingBytes);
                                    incomingMessage = new String(buff, StandardCharsets.UTF_8);
                                }

                                // unity3d
                                UnityPlayer.UnitySendMessage(mGameObjName, mCallBackName, incomingMessage);
                                // debug
                                Log.d(TAG, incomingMessage);
                            }
                            // interval
                            Thread.sleep(recieveThreadWaitTime);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    Log.d(TAG, "Disconnected. Retrying...");
                    // The wait spaces out reconnect attempts. The old socket is then closed and
                    // replaced, because a closed or failed socket cannot connect again.
                    Thread.sleep(3000);
                    bluetoothSocket.close();
                    bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(BT_UUID);
                }
            } catch (InterruptedException e) {
                // An interrupt during any sleep lands here and then falls through to the socket
                // cleanup below.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }

            // Runs on every exit path so the last socket is released.
            if(bluetoothSocket !=null){
                try {
                    bluetoothSocket.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
                bluetoothSocket = null;
            }
        }
    }

    /**
     * BluetoothSocketServer class
     */
    protected class BTServerThread extends Thread{
        BluetoothServerSocket bluetoothServerSocket;
        BluetoothSocket bluetoothSocket;

        @Override
        public void run(){
            // Local buffer that shadows the outer incomingBuff, so the client and server threads
            // never share one array.
            byte[] incomingBuff = new byte[64];

            try {
                while(!isInterrupted()) {
                    try {
                        // Each pass registers a new service record, accepts one connection and
                        // closes the listener. A second device cannot connect until this
                        // connection ends and the loop comes back round.
                        bluetoothServerSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(BT_NAME, BT_UUID);
                        bluetoothSocket = bluetoothServerSocket.accept();
                        bluetoothServerSocket.close();
                        bluetoothServerSocket = null;

                        inputStream = bluetoothSocket.getInputStream();
                        outputStream = bluetoothSocket.getOutputStream();
                        // This loop polls available() with no sleep between checks, so
                        // recieveThreadWaitTime has no effect on the server.
                        while (!isInterrupted()) {
                            if(inputStream.available()!=0) {
                                // read	from inputStream.
                                int incomingBytes = inputStream.read(incomingBuff);

                                byte[] buff = new byte[incomingBytes];
                                System.arraycopy(incomingBuff, 0, buff, 0, incomingBytes );
                                String incomingMessage = new String(buff, StandardCharsets.UTF_8);

                                // unity3d
                                UnityPlayer.UnitySendMessage(mGameObjName, mCallBackName, incomingMessage);

                                // debug
                                Log.d(TAG, incomingMessage );
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Closes the accepted socket after the read loop ends or an I/O error occurs,
                    // before waiting to listen again.
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                            bluetoothSocket = null;
                        } catch (IOException e) { }
                    }
                    Thread.sleep(3000);
                }
            }catch(InterruptedException e){
                Log.d(TAG, "Cancelled ServerThread");
            }
            Log.d(TAG, "ServerThread exit");

        }

        /**
         * Closing the listening socket makes a blocked accept() throw; while connected, the
         * interrupt ends the read loop. The loop then reaches sleep(3000), where the interrupt
         * ends the thread.
         */
        protected void cancel(){
            if(bluetoothServerSocket != null){
                try {
                    bluetoothServerSocket.close();
                    bluetoothServerSocket = null;
                }catch(IOException e){}
            }
            super.interrupt();
        }
    }

}

/*
 * Finds a peer on the same Wi-Fi subnet by UDP broadcast and leaves both sides holding a connected
 * pair of sockets plus the peer's address and port. The server broadcasts a fixed-size packet
 * carrying its receive port, app name and CRC to UDP_PORT, then waits for a reply. The client
 * listens on UDP_PORT, accepts a packet whose name and CRC match its own, and replies to the
 * advertised port with its own receive port. The work runs on one worker thread, and the outcome
 * reaches the caller's handler through mHandler.
 */
package com.dormevex.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class NetworkConnect {

    /**
     * Port 0 makes the OS pick a free ephemeral port; that number is what gets advertised to the
     * peer.
     */
    private static final int UDP_PORTAUTO = 0x0;
    /**
     * Fixed rendezvous port (44832): the client listens here and the server broadcasts to it.
     */
    private static final int UDP_PORT = 0xaf20;
    /**
     * Every packet is sent at full 512 bytes, and parse rejects anything shorter.
     */
    private static final int UDP_PACKETSIZE = 0x200;
    private static final int UDP_PACKETSYNC = 0x7e1855e4;
    private static final int PROTOCOL_VERSION = 1;
    private static final int DEF_TTL_VALUE = 32;
    private static final int UDP_TIMEOUT = 500;
    private static final int IPTOS_LOWCOST = 0x2;
    private static final int IPTOS_RELIABILITY = 0x4;
    private static final int IPTOS_THROUGHPUT = 0x8;
    private static final int IPTOS_LOWDELAY = 0x10;


    public static final int HANDLER_ID_CONNECT_SUCCESS = 20100;
    public static final int HANDLER_ID_CONNECT_FAIL = 20101;
    /**
     * Sent from the worker thread straight to the parent handler rather than through mHandler, so
     * the thread is still running when it arrives.
     */
    public static final int HANDLER_ID_CONNECT_ADDRESS_DETECT = 20102;


    private boolean mServer = false;
    private String mAppName = null;
    private int mCRC = 0;
    private static final int MAX_NAME_BUF = 32;
    /**
     * Volatile because stop() writes it on the caller's thread while the worker loop reads it.
     */
    private volatile boolean mThreadStop = false;
    private Thread mThread = null;


    /**
     * The server broadcasts from this socket; the client binds it to UDP_PORT to listen. Both
     * roles close it before reporting.
     */
    private MulticastSocket mBroadcastSocket = null;
    private BroadcastPacket mBroadcastSendPacket = null;
    private BroadcastPacket mBroadcastRecvPacket = null;


    private Activity mParent = null;
    private Handler mParentHandler = null;
    private Handler mHandler = null;


    /**
     * Null from API M onward, which switches getWiFiInterface to matching by interface name.
     */
    private String mWifiMacAddress = null;

    private InetAddress mLocalAddress = null;
    private InetAddress mRemoteAddress = null;
    private int mRemotePort = 0;
    private MulticastSocket mSendSocket = null;
    private MulticastSocket mRecvSocket = null;


    public NetworkConnect(Activity parent, Handler parentHandler, String appName) {
        super();
        mParent = parent;
        mParentHandler = parentHandler;
        mAppName = appName;

        mWifiMacAddress = getWifiMacAddress();


        // Created with the constructing thread's looper. It joins the finished worker before
        // forwarding the same message code, so mThread is null again by the time the parent learns
        // the result and can start another attempt.
        mHandler = new Handler() {

            public void handleMessage(Message message) {
                if (mThread != null) {
                    try {
                        mThread.join();
                    } catch (InterruptedException e) {
                    }
                    mThread = null;
                }
                mParentHandler.sendEmptyMessage(message.what);
            }
        };
    }

    public InetAddress getLocalAddress(){
        return mLocalAddress;
    }

    public InetAddress getRemoteAddress(){
        return mRemoteAddress;
    }

    public int getRemotePort(){
        return mRemotePort;
    }

    public MulticastSocket getSendSocket(){
        return mSendSocket;
    }

    public MulticastSocket getRecvSocket(){
        return mRecvSocket;
    }

    public boolean isServer(){
        return mServer;
    }

    public boolean isCanceled() {
        return mThreadStop;
    }

    /**
     * On failure the worker calls this itself; after success the caller owns both sockets and must
     * call it. mRemotePort is left as it was.
     */
    public void closeSocket() {
        if (mSendSocket != null) {
            mSendSocket.close();
            mSendSocket = null;
        }
        if (mRecvSocket != null){
            mRecvSocket.close();
            mRecvSocket = null;
        }
        mLocalAddress = null;
        mRemoteAddress = null;
    }


    /**
     * Does nothing while a worker exists; mThread is cleared only in mHandler after a result
     * message.
     */
    private void initThread(Runnable runnable){
        if (mThread == null) {
            mThreadStop = false;
            mThread = new Thread(runnable);
            mThread.start();
        }
    }

    /**
     * Server role: every early return, a stop or a failed send still goes through the finally
     * block, so the parent always receives exactly one SUCCESS or FAIL.
     */
    public void startServer(int crc) {
        mCRC = crc;
        mServer = true;

        initThread(new Runnable() {
            public void run() {
                boolean success = false;

                try {
                    mLocalAddress = getWiFiAddress();
                    if (mLocalAddress == null) {
                        return;
                    }

                    mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

                    if (! createSocket()){
                        return;
                    }

                    if (! createBroadcastSendSocket()){
                        return;
                    }

                    // Each pass broadcasts once and then blocks up to UDP_TIMEOUT for a reply.
                    // With 500 ms this re-broadcasts about twice a second until a client answers
                    // or stop() is called.
                    for (; ;) {
                        if (mThreadStop) {
                            // stop
                            return;
                        }

                        if (! sendBroadcast()) {
                            break;
                        }

                        // A timeout or an unparseable packet returns false here, so the loop
                        // simply broadcasts again.
                        if (receiveReply()) {
                            success = true;
                            break;
                        }
                    }
                }
                finally {
                    // The broadcast socket is always released, while the data sockets are kept
                    // only when a peer was found.
                    closeBroadcastSocket();
                    if (! success) {
                        closeSocket();
                    }
                    mHandler.sendEmptyMessage(success ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
                }
            }
        });
    }

    /**
     * Client role: the same thread, finally and handler contract as startServer, but it waits for
     * a broadcast and answers it once.
     */
    public void startClient(int crc) {
        mCRC = crc;
        mServer = false;

        initThread(new Runnable() {
            public void run() {
                boolean success = false;

                try {
                    mLocalAddress = getWiFiAddress();
                    if (mLocalAddress == null) {
                        return;
                    }
                    mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

                    if (! createSocket()) {
                        return;
                    }

                    if (! createBroadcastReceiveSocket()){
                        return;
                    }

                    for (; ;) {
                        if (mThreadStop) {
                            // stop
                            return;
                        }

                        // Timeouts and foreign or mismatched packets are skipped. This is also
                        // where a stop request gets noticed, at most about UDP_TIMEOUT later.
                        if (! receiveBroadcast()) {
                            continue;
                        }
                        // Frees the listening port before replying; the second close in finally is
                        // harmless because it checks for null.
                        closeBroadcastSocket();
                        // Only one reply is sent and nothing confirms it arrived. The client
                        // reports success once the send succeeds.
                        success = sendReply();
                        break;
                    }

                }
                finally {
                    closeBroadcastSocket();
                    if (! success) {
                        closeSocket();
                    }
                    mHandler.sendEmptyMessage(success ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
                }

            }
        });
    }

    /**
     * The receive socket gets an ephemeral port and a 500 ms timeout, and its port is the one
     * advertised to the peer. The send socket is set up for broadcast, TTL 32 and the reliability
     * TOS bit.
     */
    private boolean createSocket() {
        try {
            mRecvSocket = new MulticastSocket(UDP_PORTAUTO);
            mRecvSocket.setSoTimeout(UDP_TIMEOUT);

            mSendSocket = new MulticastSocket();
            mSendSocket.setBroadcast(true);
            mSendSocket.setTimeToLive(DEF_TTL_VALUE);
            mSendSocket.setTrafficClass(IPTOS_RELIABILITY);
        }
        catch (Exception e){
            return false;
        }
        return true;
    }


    /**
     * Fails if the Wi-Fi interface has no IPv4 broadcast address. It must run after createSocket
     * because the packet reads mRecvSocket's port.
     */
    private boolean createBroadcastSendSocket() {
        InetAddress broadcast = getBroadcastAddress();
        if (broadcast != null) {
            try {
                mBroadcastSocket = new MulticastSocket();
                mBroadcastSocket.setBroadcast(true);
                mBroadcastSocket.setTimeToLive(DEF_TTL_VALUE);
                mBroadcastSocket.setTrafficClass(IPTOS_RELIABILITY);
            }
            catch (Exception e){
                return false;
            }
            // Payload advertises the local receive port, and the destination is the subnet
            // broadcast address at UDP_PORT.
            mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), UDP_PORT, broadcast);
            return true;
        }
        return false;
    }

    private void closeBroadcastSocket(){
        if (mBroadcastSocket != null) {
            mBroadcastSocket.close();
            mBroadcastSocket = null;
        }
        mBroadcastSendPacket = null;
        mBroadcastRecvPacket = null;
    }

    private boolean sendBroadcast() {
        if (mBroadcastSendPacket != null) {
            try {
                mBroadcastSocket.send(mBroadcastSendPacket.getPacket());
                return true;
            }
            catch (Exception e){
            }
        }
        return false;
    }

    /**
     * Binding to the fixed UDP_PORT can fail if another socket already holds it, which ends the
     * attempt as FAIL.
     */
    private boolean createBroadcastReceiveSocket(){
        try {
            mBroadcastSocket = new MulticastSocket(UDP_PORT);
            mBroadcastSocket.setSoTimeout(UDP_TIMEOUT);
        }
        catch (Exception e){
            return false;
        }
        mBroadcastRecvPacket = new BroadcastPacket();
        return true;
    }

    /**
     * On success the remote address is the broadcast's source address, and the remote port is the
     * receive port written inside the payload, not the source port.
     */
    private boolean receiveBroadcast(){
        if (mBroadcastRecvPacket != null) {
            try {
                mBroadcastSocket.receive(mBroadcastRecvPacket.getPacket());
                if (! mBroadcastRecvPacket.parse()) {
                    return false;
                }
            }
            catch (Exception e){
                return false;
            }

            mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
            mRemotePort = mBroadcastRecvPacket.getServerPort();

            return true;
        }
        return false;
    }

    /**
     * Only signals the worker, which finishes through its finally block and so still posts
     * HANDLER_ID_CONNECT_FAIL.
     */
    public void stop() {
        if (mThread != null) {
            mThreadStop = true;
            mThread.interrupt();
        }
    }

    /**
     * Goes out on mSendSocket because the broadcast socket is already closed. The payload carries
     * this side's receive port so the server knows where to send later.
     */
    private boolean sendReply() {
        mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), mRemotePort, mRemoteAddress);
        try {
            mSendSocket.send(mBroadcastSendPacket.getPacket());
            return true;
        }
        catch (Exception e){
        }
        return false;
    }

    /**
     * The server path never creates a receive packet while setting up, so one is made on first use
     * and then reused for each reply attempt.
     */
    private boolean receiveReply(){
        if (mBroadcastRecvPacket == null) {
            mBroadcastRecvPacket = new BroadcastPacket();
        }

        try {
            mRecvSocket.receive(mBroadcastRecvPacket.getPacket());
            if (! mBroadcastRecvPacket.parse()) {
                return false;
            }
        }
        catch (Exception e){
            return false;
        }

        mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
        mRemotePort = mBroadcastRecvPacket.getServerPort();

        return true;
    }


    /**
     * Returns the first non-loopback IPv4 address of the Wi-Fi interface. IPv6 addresses are
     * skipped, and null means not connected.
     */
    private InetAddress getWiFiAddress() {
        NetworkInterface networkInterface = getWiFiInterface();
        if (networkInterface != null) {
            Enumeration<InetAddress> enumAddress = networkInterface.getInetAddresses();

            while (enumAddress.hasMoreElements()) {
                InetAddress inetAddress = enumAddress.nextElement();
                if (inetAddress.isLoopbackAddress()) {
                    continue;
                }
                if (inetAddress instanceof Inet4Address) {
                    return inetAddress;
                }
            }
        }
        return null;
    }

    /**
     * Only IPv4 interface addresses report a broadcast, so this returns the first one found, or
     * null.
     */
    private InetAddress getBroadcastAddress() {
        NetworkInterface networkInterface = getWiFiInterface();
        if (networkInterface != null) {
            List<InterfaceAddress> listAddress = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress address : listAddress) {
                InetAddress broadcast = address.getBroadcast();
                if (broadcast != null) return broadcast;
            }
        }
        return null;
    }


    /**
     * Below API M this reads the Wi-Fi MAC from WifiManager, uppercased to match the %02X
     * formatting in getWiFiInterface; on newer APIs it returns null.
     */
    @SuppressWarnings("deprecation")
    private String getWifiMacAddress(){
        String mac = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
            if (mac != null) {
                mac = mac.toUpperCase();
            }
        }

        return mac;
    }


    /**
     * Without a known MAC, picks the first interface whose name starts with "wlan". Otherwise it
     * picks the interface whose hardware address matches mWifiMacAddress. Returns null if none
     * matches or enumeration fails.
     */
    @SuppressLint("DefaultLocale")
    private NetworkInterface getWiFiInterface() {
        try {
            Enumeration<NetworkInterface> enumInterface = NetworkInterface.getNetworkInterfaces();
            while (enumInterface.hasMoreElements()) {
                NetworkInterface networkInterface = enumInterface.nextElement();
                if (mWifiMacAddress == null) {
                    if (networkInterface.getName().startsWith("wlan")) {
                        return networkInterface;
                    }
                }
                else {
                    String macAddress = "";
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac != null) {
                        for (int i=0; i<mac.length; i++) {
                            if (i != 0) {
                                macAddress += ":";
                            }
                            // Formatter prints a byte as unsigned hex, so the bytes {0x0A, 0xBC}
                            // become "0A:BC", matching the uppercased colon form.
                            macAddress += String.format("%02X", mac[i]);
                        }
                        if (mWifiMacAddress.equals(macAddress)){
                            return networkInterface;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * Builds or parses the 512-byte big-endian discovery packet. It holds the sync code at 0,
     * protocol version at 4, a port at 8, the app name in 32 bytes from 12, and the CRC at 44. A
     * parsed packet yields the sender's address and the port written in the payload.
     */
    private class BroadcastPacket {
        private static final int BYTE_INDEX_SYNCCODE = 0;
        private static final int BYTE_INDEX_PROTOCOL_VERSION = 4;
        private static final int BYTE_INDEX_PORT = 8;
        private static final int BYTE_INDEX_NAME = 12;
        private static final int BYTE_INDEX_CRC = BYTE_INDEX_NAME + MAX_NAME_BUF;

        private ByteBuffer mBuffer = null;
        private DatagramPacket mPacket = null;
        private int mServerPort = 0;
        private InetAddress mServerAddress = null;

        /**
         * Receive-only form: the DatagramPacket wraps the buffer's backing array, so received
         * bytes land directly where parse reads them.
         */
        private BroadcastPacket(){
            mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
            mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity());
        }

        /**
         * serverPort is the local receive port written into the payload; udpPort and address are
         * the destination.
         */
        private BroadcastPacket(int serverPort, int udpPort, InetAddress address) {
            mServerPort = serverPort;

            mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
            mBuffer.putInt(BYTE_INDEX_SYNCCODE, UDP_PACKETSYNC);
            mBuffer.putInt(BYTE_INDEX_PROTOCOL_VERSION, PROTOCOL_VERSION);
            mBuffer.putInt(BYTE_INDEX_PORT, mServerPort);
            mBuffer.position(BYTE_INDEX_NAME);
            // Name bytes use the platform default charset. Bytes after the name stay zero because
            // allocate zero-fills, which lets parse trim them away.
            mBuffer.put(mAppName.getBytes());
            mBuffer.putInt(BYTE_INDEX_CRC, mCRC);

            mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity(), address, udpPort);
        }

        private int getServerPort(){
            return mServerPort;
        }

        private InetAddress getServerAddress(){
            return mServerAddress;
        }

        /**
         * Rejects short packets, a wrong sync code or version, or a name or CRC that differs from
         * this instance's. Only a match updates the port and address, so earlier values survive a
         * failed parse.
         */
        private boolean parse() {
            if (mPacket.getLength() < UDP_PACKETSIZE) return false;

            try {
                mBuffer.position(BYTE_INDEX_SYNCCODE);
                if (mBuffer.getInt() != UDP_PACKETSYNC) {
                    return false;
                }

                int protocolVersion = mBuffer.getInt();
                if (protocolVersion != PROTOCOL_VERSION) {
                    return false;
                }

                mBuffer.position(BYTE_INDEX_PORT);
                int serverPort = mBuffer.getInt();

                mBuffer.position(BYTE_INDEX_NAME);
                // The full 32-byte field is decoded, and trim strips the zero padding because it
                // removes every char up to U+0020.
                String appName = new String(mBuffer.array(), BYTE_INDEX_NAME, MAX_NAME_BUF);
                appName = appName.trim();
                if (! mAppName.equals(appName)) {
                    return false;
                }

                mBuffer.position(BYTE_INDEX_CRC);
                int crc = mBuffer.getInt();
                if (mCRC != crc) {
                    return false;
                }

                mServerPort = serverPort;
                // The address is the datagram's source; the port comes from the payload, because
                // the sender advertises its receive socket, not the socket it sent from.
                mServerAddress = ((InetSocketAddress)mPacket.getSocketAddress()).getAddress();

            } catch (Exception e){
                return false;
            }

            return true;
        }

        private DatagramPacket getPacket() {
            return mPacket;
        }
    }

}

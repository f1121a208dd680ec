/*
 * Moves one file's bytes over a single TCP connection. One side calls createServerSocket and then
 * accept, and the other side calls connect. Either side can then use the connected socket with
 * sendFile or receiveFile. Every blocking step waits at most half a second, so stop(), called from
 * another thread, and the overall timeouts are noticed between waits. A transfer succeeds only
 * when the number of bytes moved equals the expected size.
 */
package com.dormevex.network;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class FileTransfer {
    /**
     * Milliseconds that each accept, connect attempt and socket read may block before throwing.
     * This bounds how long a stop request or an expired timeout goes unnoticed.
     */
    private static final int SOCKET_TIMEOUT = 500;

    /**
     * Set by stop() from another thread, and volatile so the loops see the change. Nothing ever
     * clears it, so once stop() is called these methods return false.
     */
    private volatile boolean mStop = false;
    private ServerSocket mServerSocket = null;
    private Socket mSocket = null;
    /**
     * Shared by sendFile and receiveFile, so each pass moves at most 8192 bytes.
     */
    private byte[] mBuffer = new byte[8192];

    public void stop() {
        mStop = true;
    }

    public int getServerSocketPort() {
        return mServerSocket == null ? 0 : mServerSocket.getLocalPort();
    }

    public boolean createServerSocket() {
        // Create the ServerSocket.
        try {
            // Port 0 lets the system pick a free port, which getServerSocketPort then reads back.
            mServerSocket = new ServerSocket(0);
        } catch (IOException e) {
            return false;
        }

        // Limit accept time.
        try {
            mServerSocket.setSoTimeout(SOCKET_TIMEOUT);
        } catch (SocketException e) {
            closeServerSocket();
            return false;
        }

        return true;
    }

    public void closeServerSocket() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
            }
        }
    }

    public void close() {
        closeServerSocket();
        if (mSocket != null) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
            }
        }
    }

    public boolean accept(long timeout) {
        long stime = System.currentTimeMillis();
        while (System.currentTimeMillis() - stime < timeout && !mStop) {
            try {
                // A wait past SOCKET_TIMEOUT throws, and the loop rechecks the deadline and mStop.
                // A 3000 ms timeout therefore gives about six attempts.
                mSocket = mServerSocket.accept();
                // The accepted socket does not take the listener's timeout, so reads get their own.
                mSocket.setSoTimeout(SOCKET_TIMEOUT);

                // Close the server socket.
                closeServerSocket();
                // With the listener gone, no second peer is taken, and getServerSocketPort returns
                // 0.
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public boolean connect(InetAddress serverAddress, int port, long timeout) {
        SocketAddress address = new InetSocketAddress(serverAddress, port);
        mSocket = new Socket();

        try {
            mSocket.setSoTimeout(SOCKET_TIMEOUT);
        } catch (SocketException e) {
            close();
            return false;
        }

        long stime = System.currentTimeMillis();
        while (System.currentTimeMillis() - stime < timeout && !mStop) {
            try {
                // Each attempt waits at most SOCKET_TIMEOUT, so a refused or slow peer is retried
                // until the overall timeout; a failed attempt leaves its socket unusable, so it is
                // closed and the next attempt takes a new one.
                if (mSocket == null) {
                    mSocket = new Socket();
                    mSocket.setSoTimeout(SOCKET_TIMEOUT);
                }
                mSocket.connect(address, SOCKET_TIMEOUT);
                return true;
            } catch (IOException e) {
                // close() also drops the listener and nulls mSocket, so the next pass builds a
                // fresh socket.
                close();
            }
        }
        close();
        return false;
    }

    public boolean sendFile(FileInputStream fs, int size) {
        if (mSocket != null) {
            OutputStream os;
            try {
                os = mSocket.getOutputStream();
            } catch (IOException e) {
                return false;
            }

            int len;
            int totalLen = 0;

            try {
                while (true) {
                    if (mStop) {
                        return false;
                    }
                    // Reads until fs reaches end of file. This method never closes fs.
                    len = fs.read(mBuffer);
                    if (len == -1) {
                        break;
                    }
                    os.write(mBuffer, 0, len);
                    totalLen += len;
                }
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    // Closing a socket's stream closes the socket too. The connection therefore
                    // carries one transfer, and the receiver sees end of stream.
                    os.close();
                } catch (IOException e) {
                }
            }
            // For example, size 10000 is sent as 8192 and then 1808 bytes, and the result is true.
            // A file of any other length returns false even though all its bytes were sent.
            return totalLen == size;
        }
        return false;
    }

    public boolean receiveFile(FileOutputStream fs, int size) {
        if (mSocket != null) {
            InputStream is;
            try {
                is = mSocket.getInputStream();
            } catch (IOException e) {
                return false;
            }

            int len;
            int totalLen = 0;

            try {
                while (true) {
                    if (mStop) {
                        return false;
                    }
                    // Returns -1 only when the peer closes its side. A read that stalls longer
                    // than SOCKET_TIMEOUT throws SocketTimeoutException, which is an IOException,
                    // so the receive fails.
                    len = is.read(mBuffer);
                    if (len == -1) {
                        break;
                    }
                    fs.write(mBuffer, 0, len);
                    totalLen += len;
                }
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            return totalLen == size;
        }
        return false;
    }

}

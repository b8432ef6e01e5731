package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * FTP over plain sockets, each connection made through the site's proxy. The FTPS clients build on
 * it: they secure the control connection and, once PROT P is accepted, every data connection.
 */
public class FtpClient extends AbstractFtpClient {
    /**
     * The control connection's TCP socket, and the socket commands go through (the same one, or
     * the TLS socket over it).
     */
    private volatile Socket socket;
    private volatile Socket controlSocket;
    private volatile Socket dataSocket;
    private boolean protectData;

    @Override
    protected void openControlSocket() {
    }

    /**
     * A socket that failed to connect cannot connect again, so each address gets a new one. It is
     * stored first, so close() can abort a hanging connect.
     */
    @Override
    protected void connectControl(InetSocketAddress address) throws IOException {
        Socket newSocket = new Socket();
        socket = newSocket;
        controlSocket = newSocket;
        connectSocket(newSocket, address);
    }

    @Override
    protected Socket getControlSocket() {
        return controlSocket;
    }

    @Override
    protected void openDataSocket() {
    }

    @Override
    protected void connectData(InetSocketAddress address) throws IOException {
        Socket newSocket = new Socket();
        dataSocket = newSocket;
        connectSocket(newSocket, address);
        setDataSocket(newSocket);
    }

    /**
     * With a protected data channel the socket is secured first; if that fails it is closed.
     */
    @Override
    protected void setDataSocket(Socket newSocket) throws IOException {
        if (newSocket != null && protectData) {
            try {
                newSocket = startTls(newSocket);
            } catch (IOException e) {
                closeQuietly(newSocket);
                throw e;
            }
        }
        dataSocket = newSocket;
    }

    @Override
    protected Socket getDataSocket() {
        return dataSocket;
    }

    @Override
    protected void completeTransfer() {
        Socket oldSocket = dataSocket;
        dataSocket = null;
        closeQuietly(oldSocket);
    }

    /**
     * The TCP socket is closed first, which also ends a read blocked on the TLS socket.
     */
    @Override
    protected void closeConnection() {
        closeQuietly(socket);
        closeQuietly(controlSocket);
    }

    /**
     * Puts the control connection under TLS (implicit FTPS at once, explicit after AUTH TLS).
     */
    final void secureControl() throws IOException {
        try {
            controlSocket = startTls(socket);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
    }

    /**
     * PBSZ 0 and PROT P after login. If the server refuses PROT P, the data channel stays clear
     * when the site prefers security and the connection fails when it requires it.
     */
    final void protectDataChannel() throws FtpException {
        sendCommand("PBSZ", "0");
        readReply();
        sendCommand("PROT", "P");
        protectData = readReply().getCategory() == 2;
        if (!protectData) {
            if (getSite().getTransferSecurity() == Site.TransferSecurity.REQUIRE_SECURE) {
                throw error(R.string.secure_data_channel_refused);
            }
            logResource(R.string.data_channel_not_secure);
        }
    }
}

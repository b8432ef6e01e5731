package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Base of the protocol engines: the connect lifecycle, proxies through Connector, logging to the
 * LogListener set with setLogger, TLS with the server certificate check, and the operations the
 * browsers, tasks and TransferService call.
 */
public abstract class ProtocolClient {
    public static final int NETWORK_TIMEOUT = 15000;
    public static final int IO_BUFFER_SIZE = 8192;
    public static final int MAX_NESTING_DEPTH = 30;
    public static final long PROGRESS_UPDATE_INTERVAL = 1000;

    private Site site;
    private Callback callback;
    private LogListener logger;
    private volatile boolean disconnected;
    private SSLContext sslContext;
    /**
     * The server's reply to the last command, null until it comes.
     */
    private volatile String lastReply;

    public final void connect(Site site) throws FtpException {
        this.site = site;
        if (logger != null) {
            logger.onEntry(new LogEntry(LogEntry.LogLevel.NEW_SESSION, ""));
        }
        log(R.string.connecting_s_s_d, site.getProtocol().getShortName(), site.getHost(), site.getPort());
        disconnected = false;
        openSite(site);
    }

    public void connectSocket(Socket socket, InetSocketAddress destinationSocketAddress) throws IOException {
        switch (getSite().getProxyType()) {
            case DbManager.PROXY_NONE:
                Connector.connect(socket, destinationSocketAddress);
                break;

            case DbManager.PROXY_SOCKS4:
                log(R.string.connecting_to_proxy);
                Connector.socks4(
                        socket,
                        new InetSocketAddress(getSite().getProxyHost(), getSite().getProxyPort()),
                        destinationSocketAddress,
                        getSite().getProxyUser()
                );
                break;

            case DbManager.PROXY_SOCKS5:
                log(R.string.connecting_to_proxy);
                Connector.socks5(
                        socket,
                        new InetSocketAddress(getSite().getProxyHost(), getSite().getProxyPort()),
                        destinationSocketAddress,
                        getSite().getProxyUser(),
                        getSite().getProxyPassword()
                );
                break;

            case DbManager.PROXY_HTTP_CONNECT:
                log(R.string.connecting_to_proxy);
                Connector.httpConnect(
                        socket,
                        new InetSocketAddress(getSite().getProxyHost(), getSite().getProxyPort()),
                        destinationSocketAddress,
                        getSite().getProxyUser(),
                        getSite().getProxyPassword()
                );
                break;

            default:
                log(R.string.connecting_to_proxy);
                throw new AssertionError();
        }
    }

    /**
     * Marks the client closed and lets onClose release the connection; it does no network I/O on
     * the calling thread.
     */
    public void close() {
        disconnected = true;
        onClose();
    }

    public boolean canEditOwnerAndPermissions() {
        return false;
    }

    public boolean canResume(String path) {
        return true;
    }

    public boolean canSetModificationTime() {
        return false;
    }

    public abstract String doUserCommand(String command) throws FtpException;

    /**
     * Logs the message and returns an exception that carries it, followed by the server's reply
     * to the last command when there is one (e.g. why a login failed).
     */
    public final FtpException error(int stringId) {
        logResource(stringId);
        String reply = lastReply;
        return new FtpException(AppUtils.getString(stringId) + (reply != null ? "\n" + reply.trim() : ""));
    }

    /**
     * For failures of the connection itself, so no reply is added.
     */
    public final FtpException errorCause(int stringId, Exception e) {
        logDebug(e.toString());
        logResource(stringId);
        return new FtpException(AppUtils.getString(stringId));
    }

    @Nullable
    public Long getFileSize(final String path) throws FtpException {
        DirectoryItem[] items = listDirectory(AppUtils.parentPath(path), new ItemFilter() {
            @Override
            public boolean accept(DirectoryItem item) {
                return item.name().equals(AppUtils.lastPathSegment(path));
            }
        });
        return items != null && items.length == 1 ? items[0].size() : null;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final Site getSite() {
        return site;
    }

    /** The server's reply to the last command sent, null before the first reply. */
    public final String getLastReply() {
        return lastReply;
    }

    public boolean isClosed() {
        return disconnected;
    }

    public final void logResource(int stringId) {
        if (logger != null) {
            logger.onEntry(new LogEntry(LogEntry.LogLevel.GENERAL, AppUtils.getString(stringId)));
        }
    }

    public final void log(int stringId, Object... params) {
        if (logger != null) {
            logger.onEntry(new LogEntry(LogEntry.LogLevel.GENERAL, AppUtils.getText(stringId, params)));
        }
    }

    public final void logInfo(String message) {
        if (logger != null) {
            logger.onEntry(new LogEntry(LogEntry.LogLevel.GENERAL, message));
        }
    }

    /**
     * Logged only when the "log debug messages" setting is on.
     */
    public final void logDebug(String message) {
        if (App.getInstance().getSettings().getLogDebugMessages()) {
            log(LogEntry.LogLevel.DEBUG, message);
        }
    }

    public final void log(LogEntry.LogLevel type, String message) {
        if (type == LogEntry.LogLevel.COMMAND || type == LogEntry.LogLevel.REPLY) {
            lastReply = type == LogEntry.LogLevel.REPLY ? message : null;
        }
        if (logger != null) {
            logger.onEntry(new LogEntry(type, message));
        }
    }

    public final void handleError(IOException e) {
        logDebug(e.toString());
        String message = e.getMessage();
        if (message != null && message.contains("ENOSPC")) {
            logResource(R.string.not_enough_space);
        } else {
            logResource(R.string.io_error);
        }
    }

    protected InetAddress[] resolveAddresses() throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(AppUtils.toAsciiHost(getSite().getHost()));

        String addressesString = null;
        for (InetAddress address : addresses) {
            if (!address.getHostAddress().equals(getSite().getHost())) {
                if (addressesString == null) {
                    addressesString = address.getHostAddress();
                } else {
                    addressesString += ", " + address.getHostAddress();
                }
            }
        }

        if (addressesString != null) {
            log(R.string.resolved_s_s, getSite().getHost(), addressesString);
        }

        return addresses;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void setLogger(LogListener logger) {
        this.logger = logger;
    }

    /**
     * A URL for path on this site: scheme://[user@]host[:port]/path, the port only when it is not
     * the protocol's default, and no password. Characters a URL cannot hold are %-encoded.
     */
    public String buildUrl(String path) {
        Protocol protocol = getSite().getProtocol();
        String user = getSite().getUser().equals("") ? null : getSite().getUser();
        int port = getSite().getPort() == protocol.getDefaultPort() ? -1 : getSite().getPort();
        try {
            return new URI(protocol.getUriScheme(), user, getSite().getHost(), port, path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            return protocol.getUriScheme() + "://" + getSite().getHost() + path;
        }
    }

    /**
     * Wraps a connected socket in TLS as a client and completes the handshake. The server
     * certificate is checked by CertificateChecker. All sockets of one client share one context,
     * opened for the site's host and port, so data connections can resume the control
     * connection's TLS session.
     */
    protected final Socket startTls(Socket socket) throws IOException {
        if (sslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new CertificateChecker()}, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                getSite().getHost(), getSite().getPort(), true);
        sslSocket.startHandshake();
        return sslSocket;
    }

    public boolean canCopy() {
        return false;
    }

    public boolean canSendRawCommand() {
        return false;
    }

    public boolean setPermissions(String path, int permissionBits) throws FtpException {
        return false;
    }

    public boolean setOwner(String path, String owner, String group) throws FtpException {
        return false;
    }

    public boolean copyDirectory(String sourcePath, String destinationPath) throws FtpException {
        return false;
    }

    public boolean copyFile(String sourcePath, String destinationPath) throws FtpException {
        return false;
    }

    public abstract boolean download(String path, FileOutputStream outputStream, long offset, ProgressListener progressMonitor) throws FtpException;

    public abstract String getCurrentDirectory();

    @Nullable
    public abstract DirectoryItem[] listDirectory(String path, @Nullable ItemFilter filter) throws FtpException;

    public abstract boolean makeDirectory(String path) throws FtpException;

    protected abstract void openSite(Site site) throws FtpException;

    protected abstract void onClose();

    public abstract boolean moveDirectory(String sourcePath, String destinationPath) throws FtpException;

    public abstract boolean moveFile(String sourcePath, String destinationPath) throws FtpException;

    public abstract boolean changeDirectory(String path) throws FtpException;

    public void quit() throws FtpException {
    }

    public abstract boolean removeDirectory(String path) throws FtpException;

    public abstract boolean removeFile(String path) throws FtpException;

    public boolean setDirectoryModificationTime(String path, long timestamp) throws FtpException {
        return false;
    }

    public boolean setFileModificationTime(String path, long timestamp) throws FtpException {
        return false;
    }

    public abstract boolean upload(FileInputStream inputStream, String path, long offset, Long size, Long modified, ProgressListener progressMonitor) throws FtpException;

    public interface ProgressListener {
        boolean onProgress(long byteCount);
    }

    /**
     * The UI side of an engine (RemoteBrowser.getEngineCallback()).
     */
    public interface Callback {
        /**
         * Asked on the engine's thread when a server shows a certificate that is neither trusted
         * by the system (with the "accept valid and trusted certificates" setting on) nor stored
         * with this fingerprint. Blocks until the user answers; true accepts and stores it.
         * changed is true when another fingerprint is stored for the host and port.
         */
        boolean acceptCertificate(X509Certificate certificate, String fingerprint, boolean changed);
    }

    /**
     * Accepts a server certificate the system trusts when the setting allows it, or one whose
     * SHA-256 fingerprint DbManager has stored for the site's host and port; otherwise it asks
     * the callback and stores an accepted fingerprint.
     */
    private class CertificateChecker implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (App.getInstance().getSettings().getAcceptValidAndTrustedCertificates()) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                            ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                            return;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    logDebug(e.toString());
                }
            }
            String fingerprint = Crypto.getFingerprint(chain[0].getEncoded(), Crypto.SHA_256, ":");
            DbManager db = App.getInstance().getDbManager();
            String known = db.getFingerprint(getSite().getHost(), getSite().getPort());
            if (fingerprint.equals(known)) {
                return;
            }
            if (callback != null && callback.acceptCertificate(chain[0], fingerprint, known != null)) {
                if (known == null) {
                    db.insertFingerprint(getSite().getHost(), getSite().getPort(), fingerprint);
                } else {
                    db.updateFingerprint(getSite().getHost(), getSite().getPort(), fingerprint);
                }
                return;
            }
            logInfo(chain[0].getSubjectX500Principal().getName() + " " + fingerprint);
            throw new CertificateException(fingerprint);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

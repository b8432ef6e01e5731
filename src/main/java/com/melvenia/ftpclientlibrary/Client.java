package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class Client {
    public static final int NETWORK_TIMEOUT = 15000;
    public static final int IO_BUFFER_SIZE = 8192;
    public static final int MAX_NESTING_DEPTH = 30;
    public static final long PROGRESS_UPDATE_INTERVAL = 1000;

    private Site site;
    private MainFragment mainFragment;
    private Logger logger;
    private boolean disconnected;

    public final void connect(Site site) throws ClientException {
        this.site = site;
        if (logger != null) {
            logger.log(LogEntry.NEW_SESSION);
        }
        log(R.string.connecting_s_s_d, site.getProtocol().getShortName(), site.getHost(), site.getPort());
        disconnected = false;
        onConnect(site);
    }

    public void connectSocket(Socket socket, InetSocketAddress destinationSocketAddress) throws IOException {
        // Proxy types: 0 = none, 1 = SOCKS4, 2 = SOCKS5, 3 = HTTP CONNECT
        switch (getSite().getProxyType()) {
            case 0:
                Connector.connect(socket, destinationSocketAddress);
                break;

            case 1:
                log(R.string.connecting_to_proxy);
                Connector.socks4(
                        socket,
                        new InetSocketAddress(getSite().getProxyHost(), getSite().getProxyPort()),
                        destinationSocketAddress,
                        getSite().getProxyUser()
                );
                break;

            case 2:
                log(R.string.connecting_to_proxy);
                Connector.socks5(
                        socket,
                        new InetSocketAddress(getSite().getProxyHost(), getSite().getProxyPort()),
                        destinationSocketAddress,
                        getSite().getProxyUser(),
                        getSite().getProxyPassword()
                );
                break;

            case 3:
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

    public void disconnect() {
        disconnected = true;
        onDisconnect();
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

    public void doUserCommand(String command) throws ClientException {
    }

    public final ClientException exception(int stringId) {
        log(stringId);
        return new ClientException();
    }

    @Nullable
    public Long getFileSize(final String path) throws ClientException {
        DirectoryItem[] items = listDirectory(Utils.extractPath(path), new DirectoryItemFilter() {
            @Override
            public boolean matches(DirectoryItem item) {
                return item.getName().equals(Utils.extractFilename(path));
            }
        });
        return items != null && items.length == 1 ? items[0].getSize() : null;
    }

    public final MainFragment getMainFragment() {
        return mainFragment;
    }

    public final Site getSite() {
        return site;
    }

    protected boolean isDisconnected() {
        return disconnected;
    }

    public final void log(int stringId) {
        if (logger != null) {
            logger.log(new LogEntry(LogEntry.Type.GENERAL, Utils.getString(stringId)));
        }
    }

    public final void log(int stringId, Object... params) {
        if (logger != null) {
            logger.log(new LogEntry(LogEntry.Type.GENERAL, Utils.formatString(stringId, params)));
        }
    }

    public final void log(String message) {
        if (logger != null) {
            logger.log(new LogEntry(LogEntry.Type.GENERAL, message));
        }
    }

    public final void log(LogEntry.Type type, int stringId) {
        if (logger != null) {
            logger.log(new LogEntry(type, Utils.getString(stringId)));
        }
    }

    public final void log(LogEntry.Type type, String message) {
        if (logger != null) {
            logger.log(new LogEntry(type, message));
        }
    }

    public final void logIoException (Exception e) {
        String message = e.getMessage();
        if (message != null && message.contains("ENOSPC")) {
            log(R.string.not_enough_space);
        } else {
            log(R.string.io_error);
        }
    }

    protected InetAddress[] resolveHostname() throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(Utils.decodeHostname(getSite().getHost()));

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
            log(Utils.formatString(R.string.resolved_s_s, getSite().getHost(), addressesString));
        }

        return addresses;
    }

    public final void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public final void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean canCopy() {
        return false;
    }

    public boolean canSendRawCommand() {
        return false;
    }

    public abstract boolean changeDirectory(String path) throws ClientException;

    public boolean chmod(String path, int permissionBits) throws ClientException {
        return false;
    }

    public boolean chown(String path, String owner, String group) throws ClientException {
        return false;
    }

    public boolean copyDirectory(String sourcePath, String destinationPath) throws ClientException {
        return false;
    }

    public boolean copyFile(String sourcePath, String destinationPath) throws ClientException {
        return false;
    }

    public abstract boolean downloadFile(String path, OutputStream outputStream, long offset, ProgressMonitor progressMonitor) throws ClientException;

    public abstract String getCurrentDirectory();

    @Nullable
    public abstract DirectoryItem[] listDirectory(String path, @Nullable DirectoryItemFilter filter) throws ClientException;

    public abstract boolean makeDirectory(String path) throws ClientException;

    protected abstract void onConnect(Site site) throws ClientException;

    protected abstract void onDisconnect();

    public abstract boolean moveDirectory(String sourcePath, String destinationPath) throws ClientException;

    public abstract boolean moveFile(String sourcePath, String destinationPath) throws ClientException;

    public void quit() throws ClientException {
    }

    public abstract boolean removeDirectory(String path) throws ClientException;

    public abstract boolean removeFile(String path) throws ClientException;

    public boolean setDirectoryModificationTime(String path, long timestamp) throws ClientException {
        return false;
    }

    public boolean setFileModificationTime(String path, long timestamp) throws ClientException {
        return false;
    }

    public abstract boolean uploadFile(InputStream inputStream, String path, long size, Long modified, @Nullable Long unixPermissions, ProgressMonitor progressMonitor) throws ClientException;

    public interface ProgressMonitor {
        boolean onProgress(long byteCount);
    }
}

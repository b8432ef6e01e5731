/*
 * Opens a TCP socket to a destination, either directly or through an HTTP CONNECT, SOCKS4 or
 * SOCKS5 proxy, and leaves it ready to carry the destination's traffic. Each proxy method first
 * calls connect to reach the proxy, then runs its handshake on the same socket through the private
 * read and write helpers. Once the proxy is reached, any IOException closes the socket before it
 * is rethrown. Replies are read only up to their known end, so bytes from the destination stay on
 * the stream.
 */
package com.melvenia.ftpclientlibrary;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Connector {
    /**
     * Takes the first run of three digits. In "HTTP/1.1 407 ..." the version digits are split by a
     * dot, so it yields 407.
     */
    private final static Pattern HTTP_CONNECT_STATUS = Pattern.compile("(\\d{3})");

    private Connector() {
    }

    public static void connect(Socket socket, InetSocketAddress destinationSocketAddress) throws IOException {
        // The read timeout is set first so that both the connect attempt and every later read give
        // up after NETWORK_TIMEOUT milliseconds.
        socket.setSoTimeout(ProtocolClient.NETWORK_TIMEOUT);
        socket.connect(destinationSocketAddress, ProtocolClient.NETWORK_TIMEOUT);
    }

    /**
     * Uses the platform default charset, the same getBytes call that writeString and the socks5
     * length bytes use, so lengths and copied bytes agree.
     */
    private static int copyToBuffer(byte[] buffer, int offset, String value) {
        return copyToBuffer(buffer, offset, value.getBytes());
    }

    /**
     * Returns the number of bytes copied so callers can advance their write offset in one step.
     */
    private static int copyToBuffer(byte[] buffer, int offset, byte[] value) {
        System.arraycopy(value, 0, buffer, offset, value.length);
        return value.length;
    }

    /**
     * Joins the two values as "user:password". NO_WRAP keeps the Base64 text free of line breaks
     * so it fits in one header line.
     */
    private static String httpAuthorization(String user, String password) {
        return Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    public static void httpConnect(Socket socket, InetSocketAddress proxySocketAddress, InetSocketAddress destinationSocketAddress, String user, String password) throws IOException {
        // END_OF_HEADER_SIZE is the length of CRLF CRLF. HEADER_SIZE caps how many reply bytes are
        // accepted before giving up.
        final int END_OF_HEADER_SIZE = 4;
        final int HEADER_SIZE = 10000;

        connect(socket, proxySocketAddress);

        String host = destinationSocketAddress.getAddress().getHostAddress();
        // IPv6 literals are bracketed so the colon before the port is unambiguous, for example
        // "[::1]:21".
        if (destinationSocketAddress.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        int port = destinationSocketAddress.getPort();

        try {
            // Proxy-Authorization is sent only when both user and password are non-empty. The
            // final CRLF forms the blank line that ends the request.
            String request =
                    "CONNECT " + host + ":" + port + " HTTP/1.1\r\n" +
                            "Host: " + host + ":" + port + "\r\n" +
                            "User-Agent: " + App.getInstance().getAppTitle() + "\r\n" +
                            (!user.equals("") && !password.equals("") ? "Proxy-Authorization: Basic " + httpAuthorization(user, password) + "\r\n" : "") +
                            "\r\n";
            writeString(socket, request);

            // Read the reply byte by byte until the empty line that ends the header
            byte[] reply = new byte[HEADER_SIZE];
            int offset = 0;
            // Reading single bytes stops exactly at the blank line, so nothing forwarded from the
            // destination after the header is consumed.
            while (true) {
                if (socket.getInputStream().read(reply, offset, 1) != 1) {
                    throw new IOException("Read error");
                }
                // The offset >= 3 guard keeps offset - 3 in range. The loop ends when the bytes at
                // offset-3..offset are CR LF CR LF.
                if (offset >= END_OF_HEADER_SIZE - 1
                        && reply[offset - 3] == '\r'
                        && reply[offset - 2] == '\n'
                        && reply[offset - 1] == '\r'
                        && reply[offset] == '\n') {
                    break;
                }
                offset++;
                // Fails before offset could index past the buffer.
                if (offset >= reply.length) {
                    throw new IOException("End of header not found");
                }
            }

            // Excludes the final LF. Only the status digits matter here.
            String headerString = new String(reply, 0, offset);
            Matcher m = HTTP_CONNECT_STATUS.matcher(headerString);
            if (m.find()) {
                int statusCode = Integer.valueOf(m.group(1));
                // Only 2xx replies, such as 200, count as an established tunnel.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException("Got status code " + statusCode);
                }
            } else {
                throw new IOException("Cannot extract status code");
            }
        } catch (IOException exception) {
            // Closes the socket so a half-finished handshake never reaches the caller.
            socket.close();
            throw exception;
        }
    }

    /**
     * Minimum and maximum are equal, so exactly count bytes are read and no later bytes are taken.
     */
    private static int readBytes(Socket socket, byte[] buffer, int count) throws IOException {
        return readBytes(socket, buffer, count, count);
    }

    /**
     * Reads until at least minCount bytes are in the buffer. No single read asks for more than
     * fits both maxCount and the buffer.
     */
    private static int readBytes(Socket socket, byte[] buffer, int minCount, int maxCount) throws IOException {
        int totalCount = 0;
        int count;
        while (true) {
            count = socket.getInputStream().read(buffer, totalCount, Math.min(maxCount - totalCount, buffer.length - totalCount));
            if (count == -1) {
                break;
            }
            totalCount += count;
            if (totalCount >= minCount) {
                break;
            }
        }

        // A stream that ends before minCount bytes arrive is an error, so callers may rely on
        // having at least minCount bytes.
        if (count == -1) {
            throw new IOException("End of stream");
        }

        return totalCount;
    }

    public static void socks4(Socket socket, InetSocketAddress proxySocketAddress, InetSocketAddress destinationSocketAddress, String user) throws IOException {
        final byte SOCKS_CONNECT = (byte)0x01;
        final byte SOCKS_REPLY_GRANTED = (byte)0x5a;

        // Checked before connecting, so no connection is opened for a 16-byte address.
        byte[] ip = destinationSocketAddress.getAddress().getAddress();
        if (ip.length != 4) {
            throw new IOException("Cannot use IPv6 with SOCKS4");
        }

        connect(socket, proxySocketAddress);

        try {
            int commandLength = 0;
            byte[] command = new byte[1024];

            // Request layout: version 4, command, two-byte port, four address bytes, user ID bytes
            // and a zero terminator.
            command[commandLength++] = (byte)0x04;
            command[commandLength++] = SOCKS_CONNECT;

            // Big-endian port: 2121 = 0x0849 gives 0x08 then 0x49.
            command[commandLength++] = (byte)((destinationSocketAddress.getPort() & 0xff00) >> 8);
            command[commandLength++] = (byte)(destinationSocketAddress.getPort() & 0x00ff);

            commandLength += copyToBuffer(command, commandLength, ip);
            commandLength += copyToBuffer(command, commandLength, user); // Null-terminated user ID
            command[commandLength++] = 0;

            writeBytes(socket, command, commandLength);

            byte[] reply = new byte[1024];
            // The SOCKS4 reply is always 8 bytes.
            readBytes(socket, reply, 8);

            // The first byte must be 0 and the second must be the granted code. The port and
            // address bytes that follow are ignored.
            if (reply[0] != 0 || reply[1] != SOCKS_REPLY_GRANTED) {
                throw new IOException("Connector connect error (" + reply[1] + ")");
            }
        } catch (IOException exception) {
            socket.close();
            throw exception;
        }
    }

    public static void socks5(Socket socket, InetSocketAddress proxySocketAddress, InetSocketAddress destinationSocketAddress, String user, String password) throws IOException {
        final byte SOCKS5_AUTHENTICATION_NONE = (byte) 0x00;
        final byte SOCKS5_AUTHENTICATION_USERNAME_PASSWORD = (byte) 0x02;

        final byte SOCKS5_CONNECT = (byte) 0x01;
        final byte SOCKS5_IPV4 = (byte) 0x01;
        final byte SOCKS5_IPV6 = (byte) 0x04;

        final byte SOCKS5_STATUS_SUCCEEDED = (byte) 0x00;

        connect(socket, proxySocketAddress);

        try {
            // Username/password is offered only when both values are non-empty. Otherwise only no
            // authentication is offered.
            boolean usernamePasswordAuthentication = !user.equals("") && !password.equals("");

            int negotiateLength = 0;
            byte[] negotiate = new byte[1024];

            // Greeting: version 5, a method count of 1, then the single offered method.
            negotiate[negotiateLength++] = (byte) 0x05;

            negotiate[negotiateLength++] = (byte) 1;

            negotiate[negotiateLength++] = (byte) (usernamePasswordAuthentication ? SOCKS5_AUTHENTICATION_USERNAME_PASSWORD : SOCKS5_AUTHENTICATION_NONE);

            writeBytes(socket, negotiate, negotiateLength);

            byte[] response = new byte[1024];
            readBytes(socket, response, 2);

            // The proxy must answer with version 5 and pick the one offered method. Any other
            // choice fails.
            if (response[0] != 5 || response[1] != (usernamePasswordAuthentication ? SOCKS5_AUTHENTICATION_USERNAME_PASSWORD : SOCKS5_AUTHENTICATION_NONE)) {
                throw new IOException("Connector negotiation error");
            }

            if (usernamePasswordAuthentication) {
                int usernamePasswordLength = 0;
                byte[] usernamePassword = new byte[1024];
                // Subnegotiation version 1, then user and password, each preceded by its length in
                // one byte.
                usernamePassword[usernamePasswordLength++] = 1;
                usernamePassword[usernamePasswordLength++] = (byte)user.getBytes().length;
                usernamePasswordLength += copyToBuffer(usernamePassword, usernamePasswordLength, user);
                usernamePassword[usernamePasswordLength++] = (byte)password.getBytes().length;
                usernamePasswordLength += copyToBuffer(usernamePassword, usernamePasswordLength, password);

                writeBytes(socket, usernamePassword, usernamePasswordLength);

                response = new byte[1024];
                readBytes(socket, response, 2);

                // Reply byte 0 must be the subnegotiation version 1 and byte 1 must be the success
                // status.
                if (response[0] != 1 || response[1] != SOCKS5_STATUS_SUCCEEDED) {
                    throw new IOException("Connector authentication error (" + response[1] + ")");
                }
            }

            int connectLength = 0;
            byte[] connect = new byte[1024];

            // Request: version 5, CONNECT, reserved zero, address type, raw address bytes, then
            // big-endian port.
            connect[connectLength++] = 5;

            connect[connectLength++] = SOCKS5_CONNECT;

            connect[connectLength++] = 0;

            byte[] destinationAddress = destinationSocketAddress.getAddress().getAddress();
            // Any address not 4 bytes long is sent with the IPv6 type.
            if (destinationAddress.length == 4) {
                connect[connectLength++] = SOCKS5_IPV4;
            } else {
                connect[connectLength++] = SOCKS5_IPV6;
            }

            connectLength += copyToBuffer(connect, connectLength, destinationAddress);

            connect[connectLength++] = (byte)((destinationSocketAddress.getPort() & 0xff00) >> 8);
            connect[connectLength++] = (byte)(destinationSocketAddress.getPort() & 0xff);

            writeBytes(socket, connect, connectLength);

            // The reply's bound address has its own type (ATYP), which sets how much more to read.
            response = new byte[512];
            readBytes(socket, response, 5);
            // response[4] is either the first address byte or, for a domain name, its length byte,
            // and addressLength counts from it. The next read takes the rest of the address plus
            // the two port bytes. For IPv4 that is 5 + 3 + 2 = 10 bytes. For an 11-byte name,
            // addressLength is 12 and 11 + 2 more are read, 18 in all.
            int addressLength = response[3] == SOCKS5_IPV4 ? 4 : response[3] == SOCKS5_IPV6 ? 16 : (response[4] & 0xff) + 1;
            readBytes(socket, new byte[512], addressLength - 1 + 2);

            // The bound address and port are read only to drain them. Success depends only on the
            // version and status bytes.
            if (response[0] != 5 || response[1] != SOCKS5_STATUS_SUCCEEDED) {
                throw new IOException("Connector connect error (" + response[1] + ")");
            }
        } catch (IOException exception) {
            socket.close();
            throw exception;
        }
    }

    private static void writeBytes(Socket socket, byte[] buffer, int count) throws IOException {
        // Writes only the first count bytes, since the command buffers are larger than what was
        // filled.
        socket.getOutputStream().write(buffer, 0, count);
    }

    private static void writeString(Socket socket, String value) throws IOException {
        // Uses the platform default charset.
        byte[] buffer = value.getBytes();
        writeBytes(socket, buffer, buffer.length);
    }
}

/*
 * Implements an FTP client on top of control and data sockets that subclasses supply. openSite
 * tries each resolved server address in turn, then login reads the greeting, queries FEAT into the
 * capability flags, negotiates CLNT and UTF-8, authenticates with USER, PASS and ACCT, and settles
 * the working directory and MODE Z. Uploads, downloads and listings go through prepareTransfer,
 * which sets TYPE, sends PRET when offered and opens a passive or active data connection on a
 * helper thread while the preliminary reply is read. The data is then copied with optional
 * compression and line-ending conversion, completeTransfer is called, and the final reply is read.
 * Replies come from readReply, which keeps surplus control-connection text in replyBuffer between
 * calls, and most operations share currentDirectory, binaryMode, encoding and the feature flags
 * that login sets.
 */
package com.melvenia.ftpclientlibrary;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

abstract class AbstractFtpClient extends ProtocolClient {
    /**
     * Captures the port between "|||" and the closing "|" of an EPSV reply; for "229 Entering
     * Extended Passive Mode (|||6446|)" group 1 is 6446. find() is used, so the surrounding text
     * may vary.
     */
    private static final Pattern EPSV_PORT_PATTERN = Pattern.compile("\\|\\|\\|(\\d+)\\|");
    /**
     * Groups: 1 is the ten-character type and permission string, then the link count is skipped, 2
     * is the owner, 3 the group, 4 the size, 5 the month name, 6 the day, 7 either a year or
     * HH:MM, and 8 the name. The year alternatives absorb one extra space on either side for
     * column-aligned listings, and CASE_INSENSITIVE also lets upper-case S and T through. Example:
     * "-rw-r--r--   1 owner staff  1024 Jan  5 12:34 notes.txt".
     */
    private static final Pattern UNIX_LIST_PATTERN = Pattern
            .compile(
                    "^((?:-|d|l|c)(?:-|r)(?:-|w)(?:-|x|s|t)(?:-|r)(?:-|w)(?:-|x|s|t)(?:-|r)(?:-|w)(?:-|x|s|t))\\s+\\d+\\s+(.+?)\\s+(.+?)\\s+(\\d+)\\s+([a-z]+)\\s+(\\d+)\\s(\\s\\d{4}|\\d{4}\\s|\\d{1,2}:\\d{2})\\s(.+)$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Matches DOS-style lines such as "01-05-24  03:15PM       <DIR>          docs": group 1 is
     * the MM-DD-YY or MM-DD-YYYY date, 2 and 3 the hour and minute, 4 AM or PM, 5 either "<DIR>"
     * or a size, and 6 the name.
     */
    private static final Pattern DOS_LIST_PATTERN = Pattern.compile("^(\\d{2}-\\d{2}-\\d{2,4})\\s+(\\d{1,2}):(\\d{2})(AM|PM)\\s+(<DIR>|\\d+)\\s+(.+)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches an MDTM reply of the form "213 YYYYMMDDhhmmss" with exactly fourteen digits. Since $
     * also matches before a final line terminator, the "\n" that readReply appends does not stop
     * the match.
     */
    private static final Pattern REPLY_TIMESTAMP_PATTERN = Pattern.compile("^\\d{3} (\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
    /**
     * Splits MLSx facts into name and value pairs; "type=file;size=42;" yields (type, file) and
     * then (size, 42). A pair is found only if it ends with ';'.
     */
    private static final Pattern MLSX_FACT_PATTERN = Pattern.compile("(.*?)=(.*?);");
    /**
     * Reads the MLSx modify fact as fourteen digits with an optional fraction such as ".123",
     * which is matched but ignored.
     */
    private static final Pattern MODIFY_TIME_PATTERN = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(?:\\.\\d+)?$");
    /**
     * FEAT lists one feature per line, each starting with a space. readReply ends every line with
     * "\n", so each feature is preceded by a newline and followed by whitespace, which keeps these
     * patterns from matching inside longer names.
     */
    private static final Pattern FEATURE_MDTM_PATTERN = Pattern.compile("\n MDTM\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_MFMT_PATTERN = Pattern.compile("\n MFMT\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_MLST_PATTERN = Pattern.compile("\n MLST\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_MODE_Z_PATTERN = Pattern.compile("\n MODE Z\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_UTF8_PATTERN = Pattern.compile("\n UTF8\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_HOST_PATTERN = Pattern.compile("\n HOST\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts COPY either as the SITE argument itself or inside a semicolon-separated list, as in
     * " SITE CHMOD;COPY;UTIME", followed by ';' or whitespace.
     */
    private static final Pattern FEATURE_SITE_COPY_PATTERN = Pattern.compile("\n SITE (COPY|.*?;COPY)(;|\\s)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_SITE_UTIME_PATTERN = Pattern.compile("\n SITE (UTIME|.*?;UTIME)(;|\\s)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_SIZE_PATTERN = Pattern.compile("\n SIZE\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURE_PRET_PATTERN = Pattern.compile("\n PRET\\s", Pattern.CASE_INSENSITIVE);
    /**
     * The six numbers of a PASV reply: the first four form the IPv4 address and the last two the
     * port as high and low byte.
     */
    private static final Pattern PASV_PORT_PATTERN = Pattern.compile("(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3})");
    private static final Pattern FEATURE_CLNT_PATTERN = Pattern.compile("\n CLNT\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Takes the path between the quotes of a PWD reply, for example /home/user from "257
     * \"/home/user\" is current directory". Only paths starting with '/' match, and the greedy
     * group runs to the last quote on the line.
     */
    private static final Pattern QUOTED_PATH_PATTERN = Pattern.compile("\"(/.*)\"");
    /**
     * Reads the digits after the three-digit code of a SIZE reply; "213 1024" yields 1024.
     */
    private static final Pattern REPLY_SIZE_PATTERN = Pattern.compile("^\\d{3} (\\d+)");
    /**
     * Compared with the transfer type chosen in the settings by isTextFile; a value equal to
     * neither name falls back to the MIME-type check.
     */
    private static final String ASCII_TYPE_NAME = AppUtils.getString(
            R.string.transfer_type_ascii);
    private static final String BINARY_TYPE_NAME = AppUtils.getString(
            R.string.transfer_type_binary);
    /**
     * When set, LIST is used even if the server offers MLST.
     */
    private boolean useListCommand;
    /**
     * When set, listings use "LIST -A" and MLSD is not used.
     */
    private boolean listHidden;
    /**
     * Chooses EPSV and EPRT over PASV and PORT; openSite sets it for each address it tries, so
     * after connecting it describes the address that answered.
     */
    private boolean ipv6Connection;
    private boolean passiveMode;
    /**
     * Makes sure the private_ip message is logged at most once per client.
     */
    private boolean privateIpWarned;
    /**
     * The server's address; behind a proxy the control socket's peer is the proxy.
     */
    private InetAddress serverAddress;
    /**
     * Listening socket for active-mode transfers; created anew by prepareActiveTransfer for each
     * transfer and closed through closeDataServer.
     */
    private ServerSocket dataServerSocket;
    /**
     * The feature flags below are set by parseFeatures from a 2xx FEAT reply; when FEAT fails they
     * keep their earlier values, which are false on a new client.
     */
    private boolean clntSupported;
    private boolean hostSupported;
    private boolean mdtmSupported;
    private boolean mfmtSupported;
    private boolean mlstSupported;
    private boolean modeZSupported;
    private boolean pretSupported;
    private boolean siteCopySupported;
    private boolean siteUtimeSupported;
    private boolean sizeSupported;
    private boolean utf8Supported;
    /**
     * Whether the server answered FEAT.
     */
    private boolean featuresKnown;
    /**
     * Zone used for LIST and DOS timestamps, which carry no zone of their own; MDTM and MLSx times
     * are read as UTC instead.
     */
    private TimeZone serverTimeZone;
    private boolean binaryMode;
    /**
     * Last directory confirmed by PWD or CWD; resolvePath shortens paths against it and listings
     * use it as the base path for links.
     */
    private String currentDirectory;
    /**
     * Charset for commands, replies and listing text; taken from the site at login and switched to
     * UTF-8 when the server advertises UTF8.
     */
    private String encoding;
    /**
     * True only after the server accepted MODE Z; data streams are then wrapped in Deflater and
     * Inflater streams.
     */
    private boolean compressionEnabled;
    /**
     * Control-connection text already read but not yet consumed; readReply takes lines from here
     * first, so text that arrives ahead of the next reply is kept across calls.
     */
    private final StringBuilder replyBuffer = new StringBuilder();

    /**
     * Builds the EPRT argument "|2|address|port|", where 2 marks an IPv6 address. The local
     * address of the control socket is used, without any "%zone" suffix, and the data server
     * socket must already be bound so its port is known.
     */
    private String buildEprtArgument() {
        return "|2|" + stripZoneId(getControlSocket().getLocalAddress().getHostAddress())
                + "|" + this.dataServerSocket
                .getLocalPort() + "|";
    }

    /**
     * Sends PWD and stores the quoted path from the reply; anything other than a 2xx reply throws
     * cannot_pwd.
     */
    private void updateCurrentDirectory()
            throws FtpException {
        sendCommand("PWD");
        FtpReply reply = readReply();
        if (reply.getCategory() != 2) {
            throw error(R.string.cannot_pwd);
        }
        this.currentDirectory = parsePwdReply(reply.getText());
    }

    /**
     * Reads the data connection to its end into memory, inflating it when MODE Z is on, and
     * decodes the bytes with the current encoding. listDirectory uses it for the whole listing
     * before calling completeTransfer.
     */
    private String readDataAsString()
            throws FtpException {
        InputStream dataStream;
        try {
            InputStream inputStream = getDataSocket().getInputStream();
            if (this.compressionEnabled) {
                dataStream = new InflaterInputStream(inputStream);
            } else {
                dataStream = inputStream;
            }
        } catch (IOException e) {
            throw errorCause(R.string.io_error, e);
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            AppUtils.copyStream(dataStream, byteStream);
        } catch (IOException e) {
            throw errorCause(R.string.io_error, e);
        }
        try {
            return new String(byteStream.toByteArray(), this.encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Stores whether FEAT was answered with 2xx; login checks featuresKnown to decide whether FEAT
     * must be asked again after authentication.
     */
    private void requestFeatures()
            throws FtpException {
        sendCommand("FEAT");
        FtpReply reply = readReply();
        featuresKnown = reply.getCategory() == 2;
        if (reply.getCategory() == 2) {
            parseFeatures(reply.getText());
        }
    }

    /**
     * Relies on the flags from requestFeatures, so it runs after FEAT. The CLNT and OPTS replies
     * are read only to keep replies in step with commands; the encoding becomes UTF-8 whenever
     * UTF8 is advertised, whatever OPTS answers.
     */
    private void negotiateOptions()
            throws FtpException {
        if (this.clntSupported) {
            sendCommand("CLNT", App.getInstance().getAppTitle());
            readReply();
        }
        if (this.utf8Supported) {
            sendCommand("OPTS", "UTF8 ON");
            readReply();
            if (!this.encoding.equals("UTF-8")) {
                logResource(R.string.switching_to_utf8);
                this.encoding = "UTF-8";
            }
        }
    }

    /**
     * Drops every CR byte (13), so CR LF becomes LF; the bytes 'a', 13, 10 become 'a', 10 and 2 is
     * returned. dst must hold at least srcLen bytes.
     */
    private static int stripCarriageReturns(byte[] src, int srcLen, byte[] dst) {
        int dstLen = 0;
        for (int i = 0; i < srcLen; i++) {
            if (src[i] != 13) {
                dst[dstLen] = src[i];
                dstLen++;
            }
        }
        return dstLen;
    }

    /**
     * Used for LIST and DOS listing times, which are given in the server's local time.
     */
    private long toMillisInServerZone(int year, int month, int day, int hour, int minute, int second) {
        return toMillisInZone(year, month, day, hour, minute, second, this.serverTimeZone);
    }

    /**
     * Calendar months are zero-based, so the one-based month is reduced by one; month 1 becomes
     * Calendar.JANUARY.
     */
    private static long toMillisInZone(int year, int month, int day, int hour, int minute, int second, TimeZone zone) {
        GregorianCalendar calendar = new GregorianCalendar(zone);
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /**
     * Produces the fourteen-digit UTC form YYYYMMDDhhmmss that MFMT and SITE UTIME take,
     * zero-padding each field, so a one-digit month gets a leading 0.
     */
    private static String formatUtcTimestamp(long millis) {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return AppUtils.padStart(String.valueOf(calendar.get(Calendar.YEAR)), '0', 4) + AppUtils
                .padStart(String.valueOf(calendar.get(Calendar.MONTH) + 1), '0', 2) + AppUtils
                .padStart(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), '0', 2) + AppUtils
                .padStart(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), '0', 2) + AppUtils
                .padStart(String.valueOf(calendar.get(Calendar.MINUTE)), '0', 2) + AppUtils
                .padStart(String.valueOf(calendar.get(Calendar.SECOND)), '0', 2);
    }

    /**
     * TYPE is sent only when the wanted mode differs from binaryMode, and the flag changes only
     * after a 2xx reply; a refusal throws cannot_start_transfer and leaves the flag as it was.
     */
    private void setTransferType(boolean binary)
            throws FtpException {
        if (this.binaryMode != binary) {
            sendCommand("TYPE", binary ? "I" : "A");
            if (readReply().getCategory() != 2) {
                throw error(R.string.cannot_start_transfer);
            }
            this.binaryMode = binary;
        }
    }

    /**
     * Returns true when the data connection is open and the server sent its preliminary 1xx reply;
     * on false no data should be read or written.
     */
    private boolean prepareTransfer(final String command, boolean text, long offset)
            throws FtpException {
        boolean prepared = false;

        // text equal to binaryMode means the mode is wrong either way: a text transfer in binary
        // mode, or a binary transfer in ASCII mode, so the opposite of text is requested.
        if (text == this.binaryMode) {
            setTransferType(!text);
        }
        if (pretSupported) {
            // PRET announces the whole transfer command before the data connection is opened; trim
            // removes the CR LF that buildCommand appended.
            sendCommand("PRET", command.trim());
            if (readReply().getCategory() != 2) {
                logResource(R.string.cannot_start_transfer);
                // A refused PRET ends the preparation before PASV or PORT is sent.
                return prepared;
            }
        }
        if (this.passiveMode) {
            prepared = preparePassiveTransfer(command, offset);
        } else {
            prepared = prepareActiveTransfer(command, offset);
        }
        return prepared;
    }

    /**
     * Copies the data in chunks the size of the configured buffer until end of stream. In binary
     * mode bytes pass unchanged; in ASCII mode toNative true (uploads) rewrites line endings to CR
     * LF and false (downloads) strips CRs. Returns true only when the whole stream was copied; a
     * listener veto or an IOException, which goes to handleError, gives false.
     */
    private boolean copyTransferData(boolean toNative, InputStream inputStream, OutputStream outputStream, ProgressListener progressListener) {
        byte[] readBuffer = new byte[App.getInstance().getSettings().getBufferSize()];
        byte[] convertBuffer;
        if (this.binaryMode) {
            convertBuffer = null;
        } else {
            // Twice the read buffer, because convertLineEndings can turn every byte into two.
            convertBuffer = new byte[readBuffer.length * 2];
        }

        boolean done = false;

        try {
            int n;
            for (; ; ) {
                n = inputStream.read(readBuffer, 0, readBuffer.length);
                if (n == -1) {
                    break;
                }
                if (this.binaryMode) {
                    outputStream.write(readBuffer, 0, n);
                } else {
                    if (toNative) {
                        n = convertLineEndings(readBuffer, n, convertBuffer);
                    } else {
                        n = stripCarriageReturns(readBuffer, n, convertBuffer);
                    }
                    if (convertBuffer != null) {
                        outputStream.write(convertBuffer, 0, n);
                    }
                }
                // n is the count written after conversion, so in ASCII mode the listener may see a
                // different total than the source size; 'a', 13, 10 read on a download is reported
                // as 2. A false return aborts the transfer through completeTransfer.
                if (!progressListener.onProgress(n)) {
                    completeTransfer();
                    return done;
                }
            }
            // finish writes the remaining compressed data and the stream trailer without closing
            // the socket stream; the closing is left to completeTransfer.
            if ((outputStream instanceof DeflaterOutputStream)) {
                ((DeflaterOutputStream) outputStream).finish();
            }
            done = true;
        } catch (IOException e) {
            handleError(e);
        }

        return done;
    }

    /**
     * Rewrites line endings to CR LF: an existing CR LF pair is kept, and a lone CR or lone LF
     * becomes CR LF. For 'a', 10 the result is 'a', 13, 10 and 3 is returned. Neighbours are
     * looked up only inside the current chunk.
     */
    private static int convertLineEndings(byte[] src, int srcLen, byte[] dst) {
        int dstLen = 0;

        for (int i = 0; i < srcLen; i++) {
            if (src[i] == 13) {
                Byte next;
                if (i < srcLen - 1) {
                    next = src[i + 1];
                } else {
                    next = null;
                }
                // The CR of a CR LF pair is copied alone; the LF that follows is copied by the
                // branch below, which sees the CR before it.
                if (next != null && next == 10) {
                    dst[dstLen] = 13;
                } else {
                    dst[dstLen] = 13;
                    dstLen++;
                    dst[dstLen] = 10;
                }
            } else if (src[i] == 10) {
                Byte prev;
                if (i > 0) {
                    prev = src[i - 1];
                } else {
                    prev = null;
                }
                if (prev != null && prev == 13) {
                    dst[dstLen] = 10;
                } else {
                    dst[dstLen] = 13;
                    dstLen++;
                    dst[dstLen] = 10;
                }
            } else {
                dst[dstLen] = src[i];
            }
            dstLen++;
        }
        return dstLen;
    }

    /**
     * MDTM replies and the MLSx modify fact give times in UTC.
     */
    private long toMillisUtc(int year, int month, int day, int hour, int minute, int second) {
        return toMillisInZone(year, month, day, hour, minute, second, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Joins the command and its arguments with single spaces and ends with CR LF. Empty arguments
     * are skipped, so "LIST" with "" becomes "LIST\r\n", and a long such as a REST offset is
     * written in decimal.
     */
    private static String buildCommand(String command, Object... arguments) {
        StringBuilder builder = new StringBuilder();

        builder.append(command);

        for (Object argument : arguments) {
            String arg = argument.toString();

            if (arg.length() != 0) {
                builder.append(" ");
                builder.append(arg);
            }
        }

        builder.append("\r\n");

        return builder.toString();
    }

    /**
     * A null socket is ignored and a failing close is swallowed.
     */
    static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing to do.
            }
        }
    }

    /**
     * REST must be answered with 3xx; any other reply logs no_resume and returns false, and the
     * callers then send no transfer command.
     */
    private boolean resumeAt(long offset)
            throws FtpException {
        boolean resumed = false;
        sendCommand("REST", offset);
        if (readReply().getCategory() != 3) {
            logResource(R.string.no_resume);
        } else {
            resumed = true;
        }
        return resumed;
    }

    /**
     * Detects the listing format from the first line that matches: Unix is tried before DOS, and
     * once a line matches that format is kept for the rest. Lines that match no format, such as a
     * "total 12" header, are skipped, and a null filter accepts every item.
     */
    private DirectoryItem[] parseListing(String listing, ItemFilter filter)
            throws FtpException {
        LineReader lines = new LineReader(listing);
        int selectedType = 0;
        ArrayList<DirectoryItem> items = new ArrayList<>();
        // The base path is taken once because parseLinkEntry may change the working directory
        // while links are checked.
        String basePath = this.currentDirectory;

        for (; ; ) {
            DirectoryItem item;
            String line = lines.readLine();

            if (line == null) {
                break;
            }
            switch (selectedType) {
                case 0:
                    item = parseUnixLine(basePath, line);
                    if (item != null) {
                        selectedType = 1;
                        if (filter == null || filter.accept(item)) {
                            items.add(item);
                        }
                    } else {
                        item = parseDosLine(line);
                        if (item != null) {
                            selectedType = 2;
                            if (filter == null || filter.accept(item)) {
                                items.add(item);
                            }
                        }
                    }
                    break;
                case 1:
                    item = parseUnixLine(basePath, line);
                    if (item != null) {
                        if (filter == null || filter.accept(item)) {
                            items.add(item);
                        }
                    }
                    break;
                case 2:
                    item = parseDosLine(line);
                    if (item != null) {
                        if (filter == null || filter.accept(item)) {
                            items.add(item);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return items.toArray(new DirectoryItem[items.size()]);
    }

    /**
     * Runs right after the control connection is up. The order matters: site settings are applied,
     * the greeting is read, FEAT, HOST and beforeLogin run (beforeLogin first when the site asks
     * for it), then authentication, directory selection and MODE Z follow. Any refusal on the way
     * throws.
     */
    private void login(Site site)
            throws FtpException {
        this.encoding = site.getCharacterEncoding();
        this.listHidden = site.getForceShowHiddenFiles();
        this.serverTimeZone = TimeZone.getTimeZone(site.getTimeZone());
        this.passiveMode = site.getPassiveMode();
        this.useListCommand = site.getForceLIST();

        // A 1xx greeting means the server is not ready yet, so a second reply is read and must be
        // 2xx.
        FtpReply reply = readReply();
        int category = reply.getCategory();
        if (category == 1) {
            if (readReply().getCategory() != 2) {
                throw error(R.string.connection_rejected);
            }
        } else if (category != 2) {
            throw error(R.string.connection_rejected);
        }
        if (site.getAuthFirst()) {
            beforeLogin();
        } else {
            requestFeatures();
            // HOST is sent only when the site host differs from the literal address connected to,
            // that is when the site was given by name; the IPv6 zone is ignored in the comparison
            // and the reply is not checked.
            if (hostSupported && !normalizeHost(this.serverAddress.getHostAddress())
                    .equals(
                            normalizeHost(site.getHost()))) {
                sendCommand("HOST", site.getHost());
                readReply();
            }
            beforeLogin();
        }
        if (!site.getAuthFirst()) {
            negotiateOptions();
        }
        // An empty user name logs in as anonymous.
        sendCommand("USER", site.getUser().equals("") ? "anonymous" : site.getUser());
        reply = readReply();
        // 2xx after USER means no password is needed; 3xx asks for PASS, and any other reply fails
        // the login.
        if (reply.getCategory() != 2) {
            if (reply.getCategory() != 3) {
                throw error(R.string.login_failed);
            }
            // A named user without a password cannot continue, while an anonymous login with an
            // empty password uses the anonymous password from the settings.
            if (!site.getUser().equals("")) {
                if (site.getPassword().equals("")) {
                    throw error(R.string.password_needed);
                }
            }
            String password;
            if (site.getPassword().equals("")) {
                password = App.getInstance().getSettings().getAnonymousPassword();
            } else {
                password = site.getPassword();
            }
            // writeCommand is called directly so the log shows a different text: a password from
            // the site is logged masked, while the anonymous password from the settings is logged
            // as is.
            writeCommand("PASS " + password + "\r\n", "PASS " + (!site.getPassword().equals("") ? maskPassword(password) : password));

            reply = readReply();
            // 3xx after PASS asks for an account, which is sent with ACCT and must then get 2xx.
            if (reply.getCategory() != 2) {
                if (reply.getCategory() != 3) {
                    if (site.getUser().equals("")) {
                        throw error(R.string.anonymous_login_failed);
                    }
                    throw error(R.string.login_failed);
                }
                if (site.getAccount().equals("")) {
                    throw error(R.string.account_needed);
                }
                sendCommand("ACCT", site.getAccount());
                if (readReply().getCategory() != 2) {
                    throw error(R.string.login_failed);
                }
            }
        }
        // Servers that refuse FEAT before login (e.g. "530 Access denied.") are asked again now.
        if (site.getAuthFirst() || !featuresKnown) {
            // Repeated after authentication, which also covers the case where beforeLogin ran
            // before FEAT.
            requestFeatures();
            negotiateOptions();
        }
        // An empty remote directory keeps the server's start directory as reported by PWD.
        // Otherwise CWD is tried on the normalized path and then on each parent in turn; for
        // "/a/b/c" that is /a/b/c, /a/b, /a and so on until one succeeds or parentPath returns
        // null, which falls back to PWD.
        if (site.getRemoteDirectory().equals("")) {
            updateCurrentDirectory();
        } else {
            String suggestedPath = AppUtils.normalizePath(site.getRemoteDirectory());
            if (!changeDirectory(suggestedPath)) {
                do {
                    suggestedPath = AppUtils.parentPath(suggestedPath);
                    if (suggestedPath == null) {
                        updateCurrentDirectory();
                        break;
                    }
                } while (!changeDirectory(suggestedPath));
            }
        }
        // MODE Z is requested only when FEAT advertised it and the site wants compression;
        // compressionEnabled follows the server's answer.
        if (modeZSupported) {
            if (getSite().getCompression()) {
                sendCommand("MODE", "Z");
                this.compressionEnabled = (readReply().getCategory() == 2);
            }
        }
    }

    /**
     * Active mode: the client listens and the server connects back. bind(null) picks an ephemeral
     * port, and the timeout keeps accept from waiting forever. After PORT or EPRT and an optional
     * REST, the transfer command is sent and the connection is accepted on a helper thread while
     * the preliminary reply is read here.
     */
    private boolean prepareActiveTransfer(final String command, long offset)
            throws FtpException {
        boolean prepared = false;
        try {
            this.dataServerSocket = new ServerSocket();
            this.dataServerSocket.bind(null);
            this.dataServerSocket.setSoTimeout(App.getInstance().getSettings().getTimeout());
        } catch (IOException e) {
            logDebug(e.toString());
            logResource(R.string.io_error);
            throw new FtpException();
        }

        if (this.ipv6Connection) {
            sendCommand("EPRT", buildEprtArgument());
        } else {
            sendCommand("PORT", buildPortArgument());
        }

        FtpReply reply = readReply();
        if (reply.getCategory() == 2) {
            // A positive offset needs an accepted REST before the command; a refused REST skips
            // the transfer.
            if ((offset <= 0) || (resumeAt(offset))) {
                writeCommand(command, null);
                Thread connectThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Runs concurrently with readReply below, so the preliminary reply can
                            // be read while waiting for the server to connect. A failed accept
                            // stores a null data socket, which the code after join checks.
                            Socket dataSocket = AbstractFtpClient.this.dataServerSocket.accept();
                            dataSocket.setSoTimeout(App.getInstance().getSettings().getTimeout());
                            AbstractFtpClient.this.setDataSocket(dataSocket);
                        } catch (IOException e) {
                            try {
                                AbstractFtpClient.this.setDataSocket(null);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                });
                connectThread.start();
                prepared = readReply().getCategory() == 1;
                if (!prepared) {
                    logResource(R.string.cannot_start_transfer);
                    // Closing the listening socket makes a pending accept fail, so the helper
                    // thread ends and join returns.
                    closeDataServer();
                }
                try {
                    connectThread.join();
                } catch (InterruptedException e) {
                    throw new FtpException();
                }
                if (prepared) {
                    // The accepted socket stays open; only the listening socket is closed once the
                    // server has connected.
                    closeDataServer();
                    if (getDataSocket() == null) {
                        prepared = false;
                        logResource(R.string.cannot_start_transfer);
                        // The server already sent 1xx, so its final failure reply still has to be
                        // read to keep replies in step with commands.
                        readReply();
                    }
                } else {
                    completeTransfer();
                }
            }
        }
        // A refused PORT, EPRT or REST leaves the listening socket open; it is closed here.
        if (!prepared) {
            closeDataServer();
        }
        return prepared;
    }

    /**
     * Parses MLSD output line by line; parseMlsxLine returns null for ".", "..", empty names and
     * cdir or pdir entries, which are skipped, and throws on malformed lines.
     */
    private DirectoryItem[] parseMlsdListing(String listing, ItemFilter filter)
            throws FtpException {
        LineReader lines = new LineReader(listing);
        ArrayList<DirectoryItem> items = new ArrayList<>();
        String basePath = this.currentDirectory;

        for (; ; ) {
            String line = lines.readLine();

            if (line == null) {
                break;
            }
            DirectoryItem item = parseMlsxLine(basePath, line);
            if (item != null) {
                if (filter == null || filter.accept(item)) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new DirectoryItem[items.size()]);
    }

    /**
     * Passive mode: the server listens and the client connects. PASV or EPSV gives the address, an
     * optional REST follows, the transfer command is sent, and the connection is made on a helper
     * thread while the preliminary 1xx reply is read. Returns false when any step is refused or
     * the connection fails.
     */
    private boolean preparePassiveTransfer(final String command, long offset)
            throws FtpException {
        boolean prepared = false;

        if (this.ipv6Connection) {
            sendCommand("EPSV");
        } else {
            sendCommand("PASV");
        }
        FtpReply reply = readReply();
        if (reply.getCategory() == 2) {
            final InetSocketAddress address;
            if (this.ipv6Connection) {
                // An EPSV reply carries only a port, so the address is the server's own address
                // from openSite.
                address = parseEpsvAddress(reply.getText());
            } else {
                address = parsePasvAddress(reply.getText());
            }
            if ((offset <= 0) || (resumeAt(offset))) {
                writeCommand(command, null);
                try {
                    // The subclass prepares the data socket here, before connectData runs on the
                    // helper thread; an IOException becomes an FtpException.
                    openDataSocket();
                } catch (IOException e) {
                    throw new FtpException();
                }
                Thread connectThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            AbstractFtpClient.this.connectData(address);
                        } catch (IOException e) {
                            try {
                                AbstractFtpClient.this.setDataSocket(null);
                            } catch (IOException ignored) {
                            }
                        }

                    }
                });
                connectThread.start();
                prepared = readReply().getCategory() == 1;
                if (!prepared) {
                    logResource(R.string.cannot_start_transfer);
                    // Without a 1xx reply the data connection is torn down at once.
                    completeTransfer();
                }

                try {
                    connectThread.join();
                } catch (InterruptedException e) {
                    throw new FtpException();
                }
                if (prepared && getDataSocket() == null) {
                    prepared = false;
                    // The server answered 1xx but the connection failed, so its final reply is
                    // read to keep replies in step with commands.
                    readReply();
                    logResource(R.string.cannot_start_transfer);
                }
            }
        }
        return prepared;
    }

    /**
     * Returns null for lines that do not match the Unix pattern and for "." and ".." entries.
     * Entries whose type letter is neither '-' nor 'd' (l or c) are passed to parseLinkEntry with
     * any " -> target" suffix removed. Malformed numbers or an unknown month throw invalid_reply,
     * which ends the whole listing parse.
     */
    private DirectoryItem parseUnixLine(String basePath, String line)
            throws FtpException {
        DirectoryItem item = null;

        Matcher m = UNIX_LIST_PATTERN.matcher(line);
        if (m.matches()) {
            String typePattern = m.group(1);
            String user = m.group(2);
            String group = m.group(3);
            String fileSize = m.group(4);
            String monthName = m.group(5);
            String dayStr = m.group(6);
            // trim removes the extra space that the year alternatives of the pattern may capture.
            String timeOrYear = m.group(7).trim();
            String name = m.group(8);

            try {
                long size = Long.parseLong(fileSize);
                int month = parseMonth(monthName);
                int day = Integer.parseInt(dayStr);
                int year;
                int hour;
                int minute;
                int colonIndex = timeOrYear.indexOf(":");
                // A year column has no time, so the entry is set to midnight.
                if (colonIndex == -1) {
                    year = Integer.parseInt(timeOrYear);
                    hour = 0;
                    minute = 0;
                } else {
                    // Listings with a time instead of a year refer to the last twelve months
                    year = new GregorianCalendar().get(Calendar.YEAR);
                    hour = Integer.parseInt(timeOrYear.substring(0, colonIndex));
                    // The minute is the two characters after the colon, so "9:05" gives hour 9 and
                    // minute 5.
                    minute = Integer.parseInt(timeOrYear.substring(colonIndex + 1, colonIndex + 3));
                    GregorianCalendar cal = new GregorianCalendar(this.serverTimeZone);
                    cal.set(year, month - 1, day, hour, minute, 0);
                    // The moment in the current year is compared with now; if it lies in the
                    // future the entry must be from last year, so a December entry read in January
                    // moves back one year.
                    if (new GregorianCalendar().before(cal)) {
                        year--;
                    }
                }
                long time = toMillisInServerZone(year, month, day, hour, minute, 0);
                if (!name.equals(".")) {
                    if (name.equals("..")) {
                        return null;
                    }
                    DirectoryItem.ItemKind kind;
                    if (typePattern.startsWith("-")) {
                        kind = DirectoryItem.ItemKind.FILE;
                    } else if (typePattern.startsWith("d")) {
                        kind = DirectoryItem.ItemKind.DIRECTORY;
                    } else {
                        int arrowIndex = name.lastIndexOf(" -> ");
                        if (arrowIndex != -1) {
                            name = name.substring(0, arrowIndex);
                        }
                        return parseLinkEntry(basePath, name);
                    }
                    item = new DirectoryItem(kind, name, Long.valueOf(time), Long.valueOf(size), user,
                            group,
                            Integer.valueOf(parsePermissions(typePattern)));
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                logInfo(e.getClass().toString() + " " + e.getMessage());
                throw error(R.string.invalid_reply);
            }
        }
        return item;
    }

    /**
     * An MLSx line is "facts; name", split at the first "; ". pathTail reduces a full path to its
     * last segment. A type fact is required; dir and file set the kind, cdir and pdir are dropped,
     * and any other type is checked through parseLinkEntry. UNIX.owner and UNIX.uid both fill
     * user, the later fact winning, and likewise for the group facts.
     */
    private DirectoryItem parseMlsxLine(String basePath, String line)
            throws FtpException {
        DirectoryItem item = null;
        String name;
        String factPart;
        DirectoryItem.ItemKind kind = null;
        Long modified = null;
        Long size = null;
        String user = null;
        String group = null;
        Integer mode = null;

        int spaceIndex = line.indexOf("; ");
        if (spaceIndex == -1) {
            throw error(R.string.invalid_reply);
        }
        name = AppUtils.pathTail(line.substring(spaceIndex + 2));
        if (!name.equals(".")) {
            if (name.equals("..")) {
                return null;
            }
            if (name.equals("")) {
                return null;
            }

            // The fact part keeps its final ';' so the last fact still matches MLSX_FACT_PATTERN,
            // which needs a closing semicolon.
            factPart = line.substring(0, spaceIndex + 1);

            Matcher m = MLSX_FACT_PATTERN.matcher(factPart);
            while (m.find()) {
                String fact = m.group(1);
                String value = m.group(2);
                try {
                    if (fact.equalsIgnoreCase("type")) {
                        if ((value.equalsIgnoreCase("cdir")) || (value.equalsIgnoreCase("pdir"))) {
                            return null;
                        }
                        if (value.equalsIgnoreCase("dir")) {
                            kind = DirectoryItem.ItemKind.DIRECTORY;
                        } else if (value.equalsIgnoreCase("file")) {
                            kind = DirectoryItem.ItemKind.FILE;
                        } else {
                            return parseLinkEntry(basePath, name);
                        }
                    } else if (fact.equalsIgnoreCase("modify")) {
                        modified = parseTimestamp(value);
                    } else if (fact.equalsIgnoreCase("size")) {
                        size = Long.parseLong(value);
                    } else if (fact.equalsIgnoreCase("size")) {
                        size = Long.parseLong(value);
                    } else if (fact.equalsIgnoreCase("UNIX.owner")) {
                        user = value;
                    } else if (fact.equalsIgnoreCase("UNIX.uid")) {
                        user = value;
                    } else if (fact.equalsIgnoreCase("UNIX.group")) {
                        group = value;
                    } else if (fact.equalsIgnoreCase("UNIX.gid")) {
                        group = value;
                    } else if (fact.equalsIgnoreCase("UNIX.mode")) {
                        // The mode is octal, so "0755" becomes 493.
                        mode = Integer.parseInt(value, 8);
                    }
                } catch (NumberFormatException e) {
                    throw error(R.string.invalid_reply);
                }
            }
            if (kind == null) {
                throw error(R.string.invalid_reply);
            }
            if (size != null && size < 0) {
                throw error(R.string.invalid_reply);
            }

            item = new DirectoryItem(kind, name, modified, size, user, group, mode);
        }
        return item;
    }

    /**
     * Decides whether a link points to a file or a directory. With SIZE, a 2xx reply makes it a
     * file link with that size; with only MDTM, a 2xx reply makes it a file link with that time;
     * without either, a CWD into it that fails makes it a file link. All other outcomes give a
     * directory link, and a successful CWD leaves the working directory inside the link.
     */
    private DirectoryItem parseLinkEntry(String basePath, String name)
            throws FtpException {
        long size;
        if (this.sizeSupported) {
            // SIZE is asked for in binary mode so the size counts bytes as stored.
            setTransferType(true);

            sendCommand("SIZE", name);
            FtpReply reply = readReply();
            if (reply.getCategory() == 2) {
                size = parseSizeReply(reply.getText());
                Long checkModified = null;
                // MDTM is asked for only when modification times are to be preserved.
                if ((this.mdtmSupported) && (getSite().getPreserveFileModificationTime())) {
                    sendCommand("MDTM", name);
                    reply = readReply();
                    if (reply.getCategory() == 2) {
                        checkModified = Long.valueOf(parseMdtmReply(reply.getText()));
                    }
                }
                return new DirectoryItem(DirectoryItem.ItemKind.FILE_LINK, name, checkModified,
                        Long.valueOf(size),
                        null, null, null);
            }
        } else if (this.mdtmSupported) {
            sendCommand("MDTM", name);
            FtpReply reply = readReply();
            if (reply.getCategory() == 2) {
                long modified = parseMdtmReply(reply.getText());

                return new DirectoryItem(DirectoryItem.ItemKind.FILE_LINK, name, Long.valueOf(modified),
                        null,
                        null, null, null);
            }
        } else {
            // A link that cannot be entered is treated as a file link
            if (!changeDirectory(AppUtils.joinPath(basePath, name))) {
                return new DirectoryItem(DirectoryItem.ItemKind.FILE_LINK, name, null, null, null, null,
                        null);
            }
        }
        return new DirectoryItem(DirectoryItem.ItemKind.DIRECTORY_LINK, name, null, null, null, null,
                null);
    }

    /**
     * Encodes the command with the current encoding and logs logText, or the command itself when
     * logText is null. A missing control socket surfaces as a NullPointerException and is reported
     * as io_error like any IOException.
     */
    private void writeCommand(String command, String logText)
            throws FtpException {
        try {
            OutputStream out = getControlSocket().getOutputStream();
            try {
                out.write(command.getBytes(this.encoding));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            log(LogEntry.LogLevel.COMMAND, logText == null ? command : logText);
        } catch (IOException | NullPointerException e) {
            throw errorCause(R.string.io_error, e);
        }
    }

    /**
     * One bullet per character, so a six-character password is logged as six bullets.
     */
    private static String maskPassword(String password) {
        return AppUtils.repeat("•", password.length());
    }

    /**
     * The transfer type from the settings decides: binary gives false, ASCII gives true, and any
     * other value uses the MIME type of the last path segment, where only "text/" types count as
     * text.
     */
    private static boolean isTextFile(String path) {
        String type = App.getInstance().getSettings().getTransferType();

        if (type.equals(BINARY_TYPE_NAME)) {
            return false;
        }
        if (type.equals(ASCII_TYPE_NAME)) {
            return true;
        }
        String fileName = AppUtils.lastPathSegment(path);

        String mimeType = App.getInstance().getMimeTypeResolver().getMimeType(fileName);

        return mimeType.startsWith("text/");
    }

    /**
     * Only IPv6 addresses have their "%zone" suffix removed before the HOST comparison.
     */
    private String normalizeHost(String address) {
        return this.ipv6Connection ? stripZoneId(address) : address;
    }

    private static String stripZoneId(String address) {
        int zoneIndex = address.indexOf("%");
        return zoneIndex != -1 ? address.substring(0, zoneIndex) : address;
    }

    /**
     * Accepts the English three-letter month abbreviations in any case and returns 1 to 12;
     * anything else throws invalid_reply.
     */
    private int parseMonth(String monthStr)
            throws FtpException {
        String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct",
                "nov", "dec"};

        for (int i = 0; i < monthNames.length; i++) {
            if (monthStr.equalsIgnoreCase(monthNames[i])) {
                return i + 1;
            }
        }
        throw error(R.string.invalid_reply);
    }

    private InetSocketAddress parseEpsvAddress(String reply)
            throws FtpException {
        Matcher m = EPSV_PORT_PATTERN.matcher(reply);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }

        int port;
        try {
            port = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            throw error(R.string.invalid_reply);
        }
        // Ports outside 1 to 65535 are rejected before an address is built.
        if ((port < 1) || (port > 65535)) {
            throw error(R.string.invalid_reply);
        }

        return new InetSocketAddress(this.serverAddress, port);
    }

    /**
     * Returns null for lines that do not match the DOS pattern. Directories get size 0, and the
     * date and time are read in the server's time zone.
     */
    private DirectoryItem parseDosLine(String line)
            throws FtpException {
        DirectoryItem item = null;
        Matcher m = DOS_LIST_PATTERN.matcher(line);
        if (m.matches()) {
            String dateStr = m.group(1);
            String hourStr = m.group(2);
            String minuteStr = m.group(3);
            String timeModifier = m.group(4);
            String sizeStr = m.group(5);
            String name = m.group(6);
            try {
                long size = 0;
                DirectoryItem.ItemKind kind;
                if (sizeStr.equals("<DIR>")) {
                    kind = DirectoryItem.ItemKind.DIRECTORY;
                } else {
                    kind = DirectoryItem.ItemKind.FILE;
                    size = Long.parseLong(sizeStr);
                }
                // Everything after "MM-DD-" is the year, two or four digits. Two-digit years from
                // 70 to 99 go to the 1900s and those below 70 to the 2000s.
                int year = Integer.parseInt(dateStr.substring(6));
                if (year < 100) {
                    if (year >= 70) {
                        year += 1900;
                    } else {
                        year += 2000;
                    }
                }
                int month = Integer.parseInt(dateStr.substring(0, 2));
                int day = Integer.parseInt(dateStr.substring(3, 5));
                int hour = Integer.parseInt(hourStr);
                int minute = Integer.parseInt(minuteStr);
                // Convert the 12-hour clock to a 24-hour one
                if (timeModifier.equalsIgnoreCase("PM")) {
                    if (hour != 12) {
                        hour += 12;
                    }
                } else if (hour == 12) {
                    hour = 0;
                }
                long time = toMillisInServerZone(year, month, day, hour, minute, 0);
                item = new DirectoryItem(kind, name, Long.valueOf(time), Long.valueOf(size), null, null,
                        null);
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                throw error(R.string.invalid_reply);
            }
        }
        return item;
    }

    /**
     * Reads the UTC time from an MDTM reply; a reply that does not match or whose numbers cannot
     * be parsed throws invalid_reply.
     */
    private long parseMdtmReply(String reply)
            throws FtpException {
        Matcher m = REPLY_TIMESTAMP_PATTERN.matcher(reply);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }

        try {
            return toMillisUtc(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)));
        } catch (IllegalArgumentException e) {
        }
        throw error(R.string.invalid_reply);
    }

    private long parseTimestamp(String timestamp)
            throws FtpException {
        long millis;

        Matcher m = MODIFY_TIME_PATTERN.matcher(timestamp);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }
        try {
            millis = toMillisUtc(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)));
        } catch (IllegalArgumentException e) {
            throw error(R.string.invalid_reply);
        }
        return millis;
    }

    /**
     * Builds the data address from a PASV reply. The port is the fifth number times 256 plus the
     * sixth, so "19,137" gives 5001. When the control connection goes to a public address but the
     * reply offers a site-local one, the server's own address is used instead and the private_ip
     * message is logged once.
     */
    private InetSocketAddress parsePasvAddress(String reply)
            throws FtpException {
        Matcher m = PASV_PORT_PATTERN.matcher(reply);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }

        // serverAddress is the real server even behind a proxy, and it is used here only when
        // ipv6Connection is false.
        byte[] controlAddrBytes = this.serverAddress.getAddress();
        byte[] addr = new byte[4];
        byte[] portBytes = new byte[2];
        try {
            addr[0] = AppUtils.toByte(Integer.parseInt(m.group(1)));
            addr[1] = AppUtils.toByte(Integer.parseInt(m.group(2)));
            addr[2] = AppUtils.toByte(Integer.parseInt(m.group(3)));
            addr[3] = AppUtils.toByte(Integer.parseInt(m.group(4)));
            portBytes[0] = AppUtils.toByte(Integer.parseInt(m.group(5)));
            portBytes[1] = AppUtils.toByte(Integer.parseInt(m.group(6)));
        } catch (NumberFormatException e) {
            throw error(R.string.invalid_reply);
        }

        InetAddress remoteAddr;

        try {
            remoteAddr = InetAddress.getByAddress(addr);
            InetAddress controlAddr = InetAddress.getByAddress(controlAddrBytes);
            // A private address offered by a public server is replaced by the server's own address
            if (!controlAddr.isSiteLocalAddress() && remoteAddr.isSiteLocalAddress()) {
                if (!this.privateIpWarned) {
                    logResource(R.string.private_ip);
                    this.privateIpWarned = true;
                }
                remoteAddr = controlAddr;
            }
        } catch (UnknownHostException e) {
            // getByAddress throws UnknownHostException only for an array of illegal length, which
            // neither array has here.
            throw new RuntimeException(e);
        }
        // & 0xFF reads each byte as unsigned before shifting, so the value 137 stored as a
        // negative byte still counts as 137.
        int port = ((portBytes[0] & 0xFF) << 8 | portBytes[1] & 0xFF);
        return new InetSocketAddress(remoteAddr, port);
    }

    private String parsePwdReply(String reply)
            throws FtpException {
        Matcher m = QUOTED_PATH_PATTERN.matcher(reply);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }
        return m.group(1);
    }

    /**
     * Turns an "ls -l" string into mode bits, skipping the type letter at index 0. Owner r, w and
     * x add 256, 128 and 64 (0400, 0200, 0100 octal); 's' adds setuid and execute (2112), 'S'
     * setuid alone (2048); the group and other triples follow with 02000 and 01000 for setgid and
     * sticky. "-rwxr-xr-x" gives 256+128+64+32+8+4+1 = 493, that is 0755.
     */
    private static int parsePermissions(String typeAndPermissions) {
        int permissions = 0;

        if (typeAndPermissions.charAt(1) == 'r') {
            permissions += 256;
        }
        if (typeAndPermissions.charAt(2) == 'w') {
            permissions += 128;
        }
        if (typeAndPermissions.charAt(3) == 'x') {
            permissions += 64;
        } else if (typeAndPermissions.charAt(3) == 's') {
            permissions += 2112;
        } else {
            if (typeAndPermissions.charAt(3) == 'S') {
                permissions += 2048;
            }
        }
        if (typeAndPermissions.charAt(4) == 'r') {
            permissions += 32;
        }
        if (typeAndPermissions.charAt(5) == 'w') {
            permissions += 16;
        }
        if (typeAndPermissions.charAt(6) == 'x') {
            permissions += 8;
        } else if (typeAndPermissions.charAt(6) == 's') {
            permissions += 1032;
        } else {
            if (typeAndPermissions.charAt(6) == 'S') {
                permissions += 1024;
            }
        }
        if (typeAndPermissions.charAt(7) == 'r') {
            permissions += 4;
        }
        if (typeAndPermissions.charAt(8) == 'w') {
            permissions += 2;
        }
        if (typeAndPermissions.charAt(9) == 'x') {
            permissions++;
        } else if (typeAndPermissions.charAt(9) == 't') {
            permissions += 513;
        } else {
            if (typeAndPermissions.charAt(9) == 'T') {
                permissions += 512;
            }
        }
        return permissions;
    }

    /**
     * Returns the number after the code of a SIZE reply; a reply that does not match or overflows
     * a long throws invalid_reply.
     */
    private long parseSizeReply(String reply)
            throws FtpException {
        Matcher m = REPLY_SIZE_PATTERN.matcher(reply);
        if (!m.find()) {
            throw error(R.string.invalid_reply);
        }
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
        }
        throw error(R.string.invalid_reply);
    }

    /**
     * Errors on close are ignored, and closing an already closed server socket has no effect.
     */
    private void closeDataServer() {
        if (this.dataServerSocket != null) {
            try {
                this.dataServerSocket.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendRawCommand(String command)
            throws FtpException {
        writeCommand(command, null);
    }

    /**
     * Builds the PORT argument h1,h2,h3,h4,p1,p2 from the control socket's local address and the
     * listening port; port 5001 becomes 19,137, since 19*256+137 = 5001.
     */
    private String buildPortArgument() {
        byte[] addressBytes = getControlSocket().getLocalAddress().getAddress();
        int port = this.dataServerSocket.getLocalPort();
        String portArgument = "";
        for (byte b : addressBytes) {
            if (!portArgument.equals("")) {
                portArgument = portArgument + ",";
            }
            portArgument += (b & 0xFF);
        }
        portArgument = portArgument + "," + ((0xFF00 & port) >> 8) + "," + (port & 0xFF);
        return portArgument;
    }

    /**
     * Sends paths relative to the working directory when possible. Before a working directory is
     * known the path goes unchanged, and a relative form that begins with a space is replaced by
     * the given path.
     */
    private String resolvePath(String path) {
        if (this.currentDirectory == null) {
            return path;
        }
        String relative = AppUtils.relativePath(this.currentDirectory, path);
        if (relative.startsWith(" ")) {
            return path;
        }
        return relative;
    }

    final void sendCommand(String command, Object... arguments)
            throws FtpException {
        sendRawCommand(buildCommand(command, arguments));
    }

    /**
     * Opens the control connection to one resolved address; an IOException makes openSite try the
     * next address.
     */
    protected abstract void connectControl(InetSocketAddress address)
            throws IOException;

    /**
     * offset is where the transfer restarts; 0 or less starts from the beginning. The data
     * is compressed when MODE Z is on, and in ASCII mode line endings become CR LF. The final
     * reply is read only after completeTransfer, and both the copy and that reply must succeed.
     */
    @Override
    public boolean upload(FileInputStream inputStream, String remoteFileName, long offset,
                          final Long remoteFileSize, Long lastModified, ProgressListener progressListener)
            throws FtpException {
        boolean done = false;

        // STOR takes the path relative to the working directory, and isTextFile on the remote name
        // decides between ASCII and binary.
        if (prepareTransfer(buildCommand("STOR", resolvePath(remoteFileName)), isTextFile(remoteFileName), offset)) {
            OutputStream outputStream;
            try {
                OutputStream socketStream = getDataSocket().getOutputStream();
                if (this.compressionEnabled) {
                    outputStream = new DeflaterOutputStream(socketStream);
                } else {
                    outputStream = socketStream;
                }
            } catch (IOException e) {
                log(R.string.io_error, e);
                // The transfer command was already accepted, so its final reply is read before
                // giving up.
                readReply();
                return done;
            }
            boolean success = copyTransferData(true, inputStream, outputStream, progressListener);
            // The data connection is closed before the final reply is read, since closing it marks
            // the end of the upload.
            completeTransfer();
            boolean confirmed = readReply().getCategory() == 2;

            done = success && confirmed;
        }
        return done;
    }

    @Override
    public boolean canResume(String path) {
        return !isTextFile(path);
    }

    @Override
    public boolean setPermissions(String path, int permissions)
            throws FtpException {
        // The mode is sent in octal, so 493 becomes "755".
        sendCommand("SITE", "CHMOD", Integer.toOctalString(permissions), resolvePath(path));
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean setDirectoryModificationTime(String remoteFilepath, long milliseconds)
            throws FtpException {
        return setFileModificationTime(remoteFilepath, milliseconds);
    }

    /**
     * The download restarts at offset. In ASCII mode CRs are stripped from the received data.
     */
    @Override
    public boolean download(String remoteFileName, FileOutputStream localFos, long offset,
                            ProgressListener progressListener)
            throws FtpException {
        boolean done = false;

        if (prepareTransfer(buildCommand("RETR", resolvePath(remoteFileName)), isTextFile(remoteFileName), offset)) {
            InputStream inputStream;
            try {
                InputStream socketStream = getDataSocket().getInputStream();
                if (this.compressionEnabled) {
                    inputStream = new InflaterInputStream(socketStream);
                } else {
                    inputStream = socketStream;
                }
            } catch (IOException e) {
                logDebug(e.toString());
                logResource(R.string.io_error);
                readReply();
                return done;
            }
            boolean success = copyTransferData(false, inputStream, localFos, progressListener);
            // Called after the copy so the final reply is read with the data connection already
            // torn down.
            completeTransfer();
            boolean confirmed = readReply().getCategory() == 2;

            done = success && confirmed;
        }
        return done;
    }

    @Override
    public boolean copyDirectory(String oldRemoteFilepath, String newRemoteFilepath)
            throws FtpException {
        // SITE CPFR must get 3xx before SITE CPTO is sent; copyFile uses the same pair.
        sendCommand("SITE", "CPFR", resolvePath(oldRemoteFilepath));
        if (readReply().getCategory() != 3) {
            return false;
        }
        sendCommand("SITE", "CPTO", resolvePath(newRemoteFilepath));
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean setOwner(String remoteFilepath, String owner, String group)
            throws FtpException {
        // The group is appended as ":group" only when it is not empty, giving "owner:group" or
        // just "owner".
        sendCommand("SITE", "CHOWN", owner + (!group.equals("") ? ":" + group : ""),
                resolvePath(remoteFilepath));

        return readReply().getCategory() == 2;
    }

    /**
     * Returns null when CWD, the transfer setup or the final reply fails. CWD is skipped when the
     * path is already the working directory, and listings always use text mode.
     */
    @Override
    public DirectoryItem[] listDirectory(String path, ItemFilter filter)
            throws FtpException {
        DirectoryItem[] items = null;

        if ((this.currentDirectory.equals(path)) || (changeDirectory(path))) {
            boolean useMlsd;
            // MLSD is used only when MLST is advertised and neither LIST nor hidden files were
            // forced, since "-A" is an option of LIST.
            if (!this.mlstSupported) {
                useMlsd = false;
            } else if (this.useListCommand) {
                useMlsd = false;
            } else if (this.listHidden) {
                useMlsd = false;
            } else {
                useMlsd = true;
            }
            boolean prepared = prepareTransfer(buildCommand(useMlsd ? "MLSD" : "LIST",
                    this.listHidden ? "-A" : ""), true, 0L);
            if (prepared) {
                String rawListing = readDataAsString();
                if (App.getInstance().getSettings().getLogDirectoryListings()) {
                    log(LogEntry.LogLevel.DEBUG_RAW, rawListing);
                }
                // The whole listing was read before the data connection is closed and the final
                // reply checked; the text is parsed only after a 2xx reply.
                completeTransfer();
                FtpReply reply = readReply();
                if (reply.getCategory() != 2) {
                    logResource(R.string.transfer_failed);
                } else {
                    if (useMlsd) {
                        items = parseMlsdListing(rawListing, filter);
                    } else {
                        items = parseListing(rawListing, filter);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Opens the control socket, then tries each resolved address until one connects, and runs
     * login on it. serverAddress and ipv6Connection are set before each attempt so they match the
     * address that answers; a failure on the last address is rethrown. If the client was closed
     * meanwhile, any failure is reported as disconnected.
     */
    @Override
    protected void openSite(Site site)
            throws FtpException {
        try {
            openControlSocket();
        } catch (IOException e) {
            throw new FtpException();
        }
        try {
            InetAddress[] addresses = resolveAddresses();
            for (int i = 0; i < addresses.length; i++) {
                this.ipv6Connection = (addresses[i] instanceof Inet6Address);
                try {
                    if (addresses.length > 1) {
                        log(R.string.trying_s, addresses[i].getHostAddress());
                    }
                    this.serverAddress = addresses[i];
                    connectControl(new InetSocketAddress(addresses[i], site.getPort()));
                } catch (IOException e) {
                    if (isClosed()) {
                        throw error(R.string.disconnected);
                    }
                    if (i >= addresses.length - 1) {
                        throw e;
                    }
                    continue;
                }
                break;
            }

            login(site);
        } catch (UnknownHostException e) {
            if (isClosed()) {
                throw error(R.string.disconnected);
            }
            logDebug(e.toString());
            throw error(R.string.cannot_resolve_hostname);
        } catch (IOException e) {
            if (isClosed()) {
                throw error(R.string.disconnected);
            }
            logDebug(e.toString());
            throw error(R.string.cannot_connect_log);
        }
    }

    protected abstract void connectData(InetSocketAddress address)
            throws IOException;

    @Override
    public boolean canCopy() {
        return this.siteCopySupported;
    }

    /**
     * Only a 2xx reply updates currentDirectory, which then holds the path as given, not its
     * relative form.
     */
    @Override
    public boolean changeDirectory(String remoteFilepath)
            throws FtpException {
        sendCommand("CWD", resolvePath(remoteFilepath));
        if (readReply().getCategory() == 2) {
            this.currentDirectory = remoteFilepath;
        } else {
            return false;
        }
        return true;
    }

    /**
     * MFMT is preferred; otherwise SITE UTIME is sent without checking its flag, and
     * canSetModificationTime reports whether either is advertised.
     */
    @Override
    public boolean setFileModificationTime(String remoteFilepath, long time)
            throws FtpException {
        if (this.mfmtSupported) {
            sendCommand("MFMT", formatUtcTimestamp(time), resolvePath(remoteFilepath));
        } else {
            sendCommand("SITE",
                    "UTIME " + formatUtcTimestamp(time), resolvePath(remoteFilepath));
        }
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean copyFile(String oldRemoteFilepath, String newRemoteFilepath)
            throws FtpException {
        return copyDirectory(oldRemoteFilepath, newRemoteFilepath);
    }

    /**
     * Sends the command as given and returns the whole reply text, code included.
     */
    @Override
    public String doUserCommand(String command)
            throws FtpException {
        // With no arguments, buildCommand only appends CR LF, so the command goes out as typed.
        sendCommand(command);
        return readReply().getText();
    }

    @Override
    public boolean canEditOwnerAndPermissions() {
        return true;
    }

    @Override
    public boolean moveFile(String oldRemoteFilepath, String newRemoteFilepath)
            throws FtpException {
        return moveDirectory(oldRemoteFilepath, newRemoteFilepath);
    }

    /**
     * Without SIZE support the superclass answers. Otherwise SIZE is sent in binary mode, a
     * non-2xx reply gives null, and the text after the first four characters ("213 ") must be a
     * non-negative number.
     */
    @Override
    public Long getFileSize(String path)
            throws FtpException {
        Long size;
        if (!this.sizeSupported) {
            size = super.getFileSize(path);
        } else {
            setTransferType(true);
            sendCommand("SIZE", path);
            FtpReply reply = readReply();
            if (reply.getCategory() != 2) {
                return null;
            }
            try {
                size = Long.parseLong(reply.getText().substring(4).trim());
            } catch (NumberFormatException e) {
                throw error(R.string.invalid_reply);
            }
            if (size < 0) {
                throw error(R.string.invalid_reply);
            }
        }
        return size;
    }

    @Override
    public boolean canSendRawCommand() {
        return true;
    }

    @Override
    public boolean moveDirectory(String oldRemoteFilepath, String newRemoteFilepath)
            throws FtpException {
        // RNFR must get 3xx before RNTO is sent; moveFile uses the same pair.
        sendCommand("RNFR", resolvePath(oldRemoteFilepath));
        if (readReply().getCategory() != 3) {
            return false;
        }
        sendCommand("RNTO", resolvePath(newRemoteFilepath));
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean canSetModificationTime() {
        return this.mfmtSupported || this.siteUtimeSupported;
    }

    @Override
    public final String getCurrentDirectory() {
        return this.currentDirectory;
    }

    @Override
    public boolean makeDirectory(String remoteDirectoryPath)
            throws FtpException {
        // The path is sent as given, without resolvePath.
        sendCommand("MKD", remoteDirectoryPath);
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean removeDirectory(String remoteDirectoryPath)
            throws FtpException {
        // Some servers refuse to remove the working directory ("450 ... resource busy"), and a
        // listing of the folder has just made it the working directory, so it is left first.
        if ((this.currentDirectory + "/").startsWith(remoteDirectoryPath + "/")) {
            changeDirectory(AppUtils.parentPath(remoteDirectoryPath));
        }
        sendCommand("RMD", remoteDirectoryPath);
        return readReply().getCategory() == 2;
    }

    @Override
    public boolean removeFile(String remoteFilepath)
            throws FtpException {
        sendCommand("DELE", resolvePath(remoteFilepath));
        return readReply().getCategory() == 2;
    }

    /**
     * Reassigns every flag from the FEAT text on each call and logs a note when compression or
     * time preservation is wanted but not offered.
     */
    protected void parseFeatures(String featureString) {
        this.mdtmSupported = FEATURE_MDTM_PATTERN.matcher(featureString).find();
        this.mlstSupported = FEATURE_MLST_PATTERN.matcher(featureString).find();
        this.modeZSupported = FEATURE_MODE_Z_PATTERN.matcher(featureString).find();
        this.hostSupported = FEATURE_HOST_PATTERN.matcher(featureString).find();
        this.sizeSupported = FEATURE_SIZE_PATTERN.matcher(featureString).find();
        this.utf8Supported = FEATURE_UTF8_PATTERN.matcher(featureString).find();
        this.pretSupported = FEATURE_PRET_PATTERN.matcher(featureString).find();
        if ((!this.modeZSupported) && (getSite().getCompression())) {
            logResource(R.string.compression_not_supported);
        }
        this.siteCopySupported = FEATURE_SITE_COPY_PATTERN.matcher(featureString).find();
        this.mfmtSupported = FEATURE_MFMT_PATTERN.matcher(featureString).find();
        this.siteUtimeSupported = FEATURE_SITE_UTIME_PATTERN.matcher(featureString).find();
        if ((!this.mfmtSupported) && (!siteUtimeSupported) && (getSite().getPreserveFileModificationTime())) {
            logResource(R.string.preservation_of_file_modification_time_not_supported);
        }
        this.clntSupported = FEATURE_CLNT_PATTERN.matcher(featureString).find();
    }

    @Override
    public void quit()
            throws FtpException {
        // The reply is read only to keep the control connection in step; a 421 reply still throws
        // in readReply.
        sendCommand("QUIT");
        readReply();
    }

    @Override
    public void onClose() {
        // Runs on a new thread, so onClose returns without waiting; the control connection is
        // closed first, then the transfer and the listening socket.
        new Thread(new Runnable() {
            public void run() {
                AbstractFtpClient.this.closeConnection();
                AbstractFtpClient.this.completeTransfer();
                AbstractFtpClient.this.closeDataServer();
            }
        }).start();
    }

    protected abstract void closeConnection();

    protected abstract void completeTransfer();

    protected abstract void openControlSocket() throws IOException;

    protected abstract void openDataSocket() throws IOException;

    protected abstract Socket getControlSocket();

    protected abstract void setDataSocket(Socket socket)
            throws IOException;

    protected abstract Socket getDataSocket();

    /**
     * Hook called before USER; login calls it right after the greeting or after FEAT and HOST,
     * depending on the site. The default does nothing.
     */
    protected void beforeLogin()
            throws FtpException {
    }

    /**
     * Reads one complete reply. The first line must start with a three-digit code followed by ' '
     * or '-'; later lines are collected until one starts with that code and a space. Lines are
     * joined with "\n". A 421 reply throws connection_closed, and I/O failures become io_error.
     */
    final FtpReply readReply()
            throws FtpException {
        InputStreamReader reader;
        try {
            // A new reader is made on each call, so text it decodes ahead must be moved into
            // replyBuffer before it is dropped.
            reader = new InputStreamReader(getControlSocket().getInputStream(), this.encoding);
        } catch (IOException e) {
            throw errorCause(R.string.io_error, e);
        }
        char[] responseBuffer = new char[4096];
        StringBuilder replyText = new StringBuilder();
        Integer code = null;

        Exception failure;
        try {
            for (; ; ) {
                int separatorIndex = this.replyBuffer.indexOf("\r\n");
                if (separatorIndex != -1) {
                    String line = this.replyBuffer.substring(0, separatorIndex);
                    this.replyBuffer.delete(0, separatorIndex + 2);
                    if (code == null) {
                        if ((line.length() < 4) || ((line.charAt(3) != ' ') && (line.charAt(3) != '-'))) {
                            throw error(R.string.invalid_reply);
                        }
                        try {
                            code = Integer.parseInt(line.substring(0, 3));
                        } catch (NumberFormatException e) {
                            throw error(R.string.invalid_reply);
                        }
                    }
                    replyText.append(line).append("\n");
                    // The reply ends with a line starting with its code followed by a space
                    if ((line.length() >= 4) && (line.substring(0, 4).equals(code + " "))) {
                        break;
                    }
                } else {
                    int charsRead = reader.read(responseBuffer, 0, responseBuffer.length);
                    if (charsRead > 0) {
                        this.replyBuffer.append(new String(responseBuffer, 0, charsRead));
                    } else {
                        // A blocking read returns -1 only at end of stream, meaning the server
                        // closed the control connection.
                        throw error(R.string.connection_closed);
                    }
                }
            }

            // Characters already available after the reply, including any the reader decoded
            // ahead, go into replyBuffer so the next call finds them.
            while (reader.ready()) {
                int charsRead = reader.read(responseBuffer, 0, responseBuffer.length);
                if (charsRead > 0) {
                    this.replyBuffer.append(new String(responseBuffer, 0, charsRead));
                } else {
                    throw error(R.string.connection_closed);
                }
            }
            String replyTextStr = replyText.toString();
            log(LogEntry.LogLevel.REPLY, replyTextStr);

            if (code == 421) {
                throw error(R.string.connection_closed);
            }
            return new FtpReply(code, replyTextStr);
        } catch (IOException e) {
            failure = e;
        } catch (NullPointerException e) {
            failure = e;
        }
        throw errorCause(R.string.io_error, failure);
    }
}

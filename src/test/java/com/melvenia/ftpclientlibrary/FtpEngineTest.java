package com.melvenia.ftpclientlibrary;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The FTP engine against Apache FtpServer on loopback, created and called as ConnectTask and the tasks do. */
@RunWith(RobolectricTestRunner.class)
public class FtpEngineTest {
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final ProtocolClient.ProgressListener progress = count -> true;
    private TestFtpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** As ConnectTask does: the site's client class, the log sink, connect. */
    private ProtocolClient connect(Site site) throws Exception {
        return connect(site, null);
    }

    private ProtocolClient connect(Site site, ProtocolClient.Callback callback) throws Exception {
        ProtocolClient engine = (ProtocolClient) site.getProtocol().getClientClass().newInstance();
        engine.setLogger(entry -> log.add(entry.getText()));
        engine.setCallback(callback);
        engine.connect(site);
        return engine;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String dialogText() {
        TextView message = TestApp.dialog() == null ? null : (TextView) TestApp.dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void logsInWithPasswordAndAnonymouslyShowsTheRefusalAndQuitsOnDisconnect() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        MainActivity main = TestApp.startMain().get();
        final RemoteBrowser remote = TestApp.page(main, 2);

        remote.connectTo(server.site(TestFtpServer.USER, "wrong", true, 0, 0, "", ""));
        TestApp.until(() -> dialogText().contains("530"));
        assertTrue(dialogText(), dialogText().startsWith("Login failed.\n530 "));
        assertFalse(remote.isConnected());

        remote.connectTo(server.site());
        TestApp.until(() -> remote.isSessionActive() && !remote.checkBusy(false));
        remote.onMenuAction(R.id.remote_disconnect_item);
        TestApp.until(() -> !remote.isConnected());
        assertTrue(server.commands.toString(), server.commands.contains("QUIT"));

        remote.connectTo(server.site("", "", true, 0, 0, "", ""));
        TestApp.until(() -> remote.isSessionActive() && !remote.checkBusy(false));
        assertTrue(server.commands.contains("USER anonymous"));
    }

    @Test
    public void listsChangesFolderMakesRenamesDeletesSetsTimeAndPermissions() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        File file = new File(server.home, "a file.txt");
        write(file, "hello");
        file.setLastModified(1577934245000L);
        new File(server.home, "sub dir/inner").mkdirs();
        write(new File(server.home, "sub dir/inner/x.txt"), "x");
        ProtocolClient engine = connect(server.site());

        DirectoryItem[] items = engine.listDirectory("/", null);
        assertEquals(2, items.length);
        DirectoryItem listed = DirectoryItem.findByName(items, "a file.txt");
        assertEquals(5L, (long) listed.size());
        assertEquals(1577934245000L, (long) listed.modifiedTime());
        assertTrue(DirectoryItem.findByName(items, "sub dir").isDirectory());

        assertTrue(engine.changeDirectory("/sub dir"));
        assertEquals("/sub dir", engine.getCurrentDirectory());
        assertTrue(engine.makeDirectory("/sub dir/new"));
        assertTrue(engine.moveDirectory("/sub dir/new", "/sub dir/newer"));
        assertTrue(new File(server.home, "sub dir/newer").isDirectory());
        assertTrue(engine.moveFile("/a file.txt", "/sub dir/b file.txt"));
        assertTrue(engine.setFileModificationTime("/sub dir/b file.txt", 1262401445000L));
        assertEquals(1262401445000L, new File(server.home, "sub dir/b file.txt").lastModified());
        assertTrue(engine.setPermissions("/sub dir/b file.txt", 0644));
        assertTrue(server.commands.contains("SITE CHMOD 644 b file.txt"));
        assertFalse(engine.setOwner("/sub dir/b file.txt", "root", ""));
        assertTrue(engine.removeFile("/sub dir/b file.txt"));

        // Recursive delete as RemoteBrowser does it: the contents first, then the folder.
        for (DirectoryItem item : engine.listDirectory("/sub dir/inner", null)) {
            assertTrue(engine.removeFile("/sub dir/inner/" + item.name()));
        }
        assertTrue(engine.removeDirectory("/sub dir/inner"));
        assertEquals(1, new File(server.home, "sub dir").list().length);
        assertFalse(engine.removeDirectory("/missing"));
    }

    @Test
    public void downloadsAndUploadsBinaryAndAsciiPassiveAndActiveAndResumes() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        String binary = "\u0000\r\n\u00ff\n\rbytes";
        write(new File(server.home, "data.bin"), binary);
        write(new File(server.home, "notes.txt"), "one\ntwo\n");
        File local = File.createTempFile("local", ".bin");
        for (boolean passive : new boolean[]{true, false}) {
            ProtocolClient engine = connect(server.site(TestFtpServer.USER, TestFtpServer.PASSWORD, passive, 0, 0, "", ""));
            try (FileOutputStream out = new FileOutputStream(local)) {
                assertTrue(engine.download("/data.bin", out, 0, progress));
            }
            assertEquals(binary, read(local));
            try (FileInputStream in = new FileInputStream(local)) {
                assertTrue(engine.upload(in, "/up" + passive + ".bin", 0, local.length(), null, progress));
            }
            assertEquals(binary, read(new File(server.home, "up" + passive + ".bin")));

            File text = File.createTempFile("local", ".txt");
            try (FileOutputStream out = new FileOutputStream(text)) {
                assertTrue(engine.download("/notes.txt", out, 0, progress));
            }
            assertEquals("one\ntwo\n", read(text));
            assertTrue(server.commands.contains("TYPE A"));
            try (FileInputStream in = new FileInputStream(text)) {
                assertTrue(engine.upload(in, "/up" + passive + ".txt", 0, text.length(), null, progress));
            }
            assertEquals("one\ntwo\n", read(new File(server.home, "up" + passive + ".txt")));
            engine.close();
        }

        ProtocolClient engine = connect(server.site());
        write(local, binary.substring(0, 4));
        try (FileOutputStream out = new FileOutputStream(local, true)) {
            assertTrue(engine.download("/data.bin", out, 4, progress));
        }
        assertEquals(binary, read(local));
        assertTrue(server.commands.contains("REST 4"));
    }

    @Test
    public void ftpsImplicitAndExplicitAskForTheSelfSignedCertificateUntilAcceptedThenRememberIt() throws Exception {
        for (TestFtpServer.Mode mode : new TestFtpServer.Mode[]{TestFtpServer.Mode.IMPLICIT_TLS, TestFtpServer.Mode.EXPLICIT_TLS}) {
            server = new TestFtpServer(mode).start();
            write(new File(server.home, "a.bin"), "secret");
            List<String> asked = new ArrayList<>();
            try {
                connect(server.site(), (certificate, fingerprint, changed) -> asked.add(fingerprint) && false);
                fail();
            } catch (FtpException refused) {
                assertEquals(1, asked.size());
            }
            assertNull(App.getInstance().getDbManager().getFingerprint("127.0.0.1", server.getPort()));

            ProtocolClient engine = connect(server.site(), (certificate, fingerprint, changed) -> asked.add(fingerprint));
            assertEquals(asked.get(0), App.getInstance().getDbManager().getFingerprint("127.0.0.1", server.getPort()));
            engine.close();

            engine = connect(server.site(), (certificate, fingerprint, changed) -> asked.add(fingerprint) && false);
            assertEquals(2, asked.size());
            assertEquals("a.bin", engine.listDirectory("/", null)[0].name());
            File local = File.createTempFile("local", ".bin");
            try (FileOutputStream out = new FileOutputStream(local)) {
                assertTrue(engine.download("/a.bin", out, 0, progress));
            }
            assertEquals("secret", read(local));
            assertTrue(server.commands.contains("PROT P"));
            engine.close();
            server.stop();
        }
        server = null;
    }

    @Test
    public void connectsListsAndDownloadsThroughSocks5AndHttpConnectProxies() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        write(new File(server.home, "a.txt"), "through");
        for (int type : new int[]{2, 3}) {
            Proxy proxy = new Proxy(type == 3);
            // "user:pw" needs "=" padding in Base64: dXNlcjpwdw==
            ProtocolClient engine = connect(server.site(TestFtpServer.USER, TestFtpServer.PASSWORD, true, type,
                    proxy.listener.getLocalPort(), type == 3 ? "user" : "", type == 3 ? "pw" : ""));
            assertEquals("a.txt", engine.listDirectory("/", null)[0].name());
            File local = File.createTempFile("local", ".txt");
            try (FileOutputStream out = new FileOutputStream(local)) {
                assertTrue(engine.download("/a.txt", out, 0, progress));
            }
            assertEquals("through", read(local));
            assertEquals(3, proxy.tunnels.get());
            engine.close();
            proxy.listener.close();
        }
    }

    @Test
    public void aRawCommandReturnsTheServersWholeReply() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        ProtocolClient engine = connect(server.site());
        String help = engine.doUserCommand("HELP");
        assertTrue(help, help.startsWith("214-The following commands are implemented.\n"));
        assertTrue(help, help.endsWith("\n214 End of help.\n"));
        assertTrue(engine.doUserCommand("NOOP").startsWith("200 "));
    }

    @Test
    public void multiLineRepliesAndPretKeepRepliesInStepAnd421Fails() throws Exception {
        Scripted script = new Scripted("211-Features:\r\n PRET\r\n211 End\r\n",
                "230-Welcome,\r\n200 is no end\r\n230-nor this\r\n\r\n230 Logged in.\r\n");
        ProtocolClient engine = connect(script.site());
        assertEquals(0, engine.listDirectory("/", null).length);
        assertEquals("211-Status\n 211 is no end\n211 End\n", engine.doUserCommand("STAT"));
        assertEquals("200 NOOP\n", engine.doUserCommand("NOOP"));
        assertEquals(Arrays.asList("FEAT", "USER user", "PASS secret", "PWD", "PRET LIST", "PASV", "LIST", "STAT", "NOOP"),
                script.received);
        try {
            engine.doUserCommand("BYE");
            fail();
        } catch (FtpException closing) {
            assertTrue(closing.getMessage(), closing.getMessage().endsWith("421 Closing."));
        }
    }

    @Test
    public void unixAndDosListingsKeepOddNamesAndSkipOddLines() throws Exception {
        Scripted script = new Scripted("211-Features:\r\n SIZE\r\n211 End\r\n", "230 Logged in.\r\n");
        ProtocolClient engine = connect(script.site());
        script.listing = "total 12\r\n"
                + "drwxr-xr-x   2 owner group      4096 Mar  5 14:07 a folder\r\n"
                + "-rw-r--r--   1 owner group  12345678 Dec 31  2019 two  spaces.txt\r\n"
                + "-rw-r--r--   1 owner group         1 Jan  1  2020  leading space\r\n"
                + "lrwxrwxrwx   1 owner group         7 Jan  1  2020 link -> target\r\n"
                + "-rwSr-sr-T   1 owner group         0 Feb 29  2020 odd modes\r\n"
                + "garbage\r\n";
        DirectoryItem[] items = engine.listDirectory("/", null);
        assertEquals(5, items.length);
        assertTrue(DirectoryItem.findByName(items, "a folder").isDirectory());
        DirectoryItem file = DirectoryItem.findByName(items, "two  spaces.txt");
        assertEquals(12345678L, (long) file.size());
        assertEquals(1577750400000L, (long) file.modifiedTime());
        assertEquals(1L, (long) DirectoryItem.findByName(items, " leading space").size());
        assertEquals(DirectoryItem.ItemKind.FILE_LINK, DirectoryItem.findByName(items, "link").kind());
        assertEquals(07654, (int) DirectoryItem.findByName(items, "odd modes").permissions());

        script.listing = "01-02-20  03:04PM       <DIR>          My Folder\r\n"
                + "12-31-85  12:30AM                 42 old file.txt\r\n";
        items = engine.listDirectory("/", null);
        assertEquals(2, items.length);
        assertTrue(DirectoryItem.findByName(items, "My Folder").isDirectory());
        assertEquals(504837000000L, (long) DirectoryItem.findByName(items, "old file.txt").modifiedTime());
    }

    /**
     * A scripted FTP server for one connection: FEAT and PASS get the given replies, STAT a
     * multi-line one, BYE a 421, LIST the listing, SIZE "213 7", anything else "200 " + the verb.
     */
    private static final class Scripted extends Thread {
        final ServerSocket control = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final ServerSocket data = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<String> received = new CopyOnWriteArrayList<>();
        final String features;
        final String loggedIn;
        volatile String listing = "";

        Scripted(String features, String loggedIn) throws IOException {
            this.features = features;
            this.loggedIn = loggedIn;
            setDaemon(true);
            start();
        }

        Site site() {
            return new Site("scripted", App.getInstance().protocolByScheme("ftp"), "127.0.0.1", control.getLocalPort(),
                    TestFtpServer.USER, TestFtpServer.PASSWORD, "", false, "", "", true, Site.TransferSecurity.PREFER_SECURE,
                    false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, false, 0, "", 0, "", "");
        }

        @Override
        public void run() {
            try (Socket socket = control.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = socket.getOutputStream();
                out.write("220 Ready.\r\n".getBytes());
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                    String verb = line.split(" ")[0];
                    if (verb.equals("LIST")) {
                        out.write("150 Here.\r\n".getBytes());
                        try (Socket connection = data.accept()) {
                            connection.getOutputStream().write(listing.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int port = data.getLocalPort();
                    out.write((verb.equals("FEAT") ? features : verb.equals("PASS") ? loggedIn
                            : verb.equals("USER") ? "331 Password?\r\n" : verb.equals("PWD") ? "257 \"/\"\r\n"
                            : verb.equals("PASV") ? "227 Passive (127,0,0,1," + port / 256 + "," + port % 256 + ")\r\n"
                            : verb.equals("STAT") ? "211-Status\r\n 211 is no end\r\n211 End\r\n"
                            : verb.equals("BYE") ? "421 Closing.\r\n" : verb.equals("SIZE") ? "213 7\r\n"
                            : verb.equals("LIST") ? "226 Done.\r\n" : "200 " + verb + "\r\n").getBytes());
                }
            } catch (IOException e) {
                // The test is over.
            }
        }
    }

    /** A SOCKS5 (no login) or HTTP CONNECT (Basic user:pw) proxy on loopback; counts its tunnels. */
    private static final class Proxy extends Thread {
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger tunnels = new AtomicInteger();
        final boolean http;

        Proxy(boolean http) throws IOException {
            this.http = http;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket client = listener.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
                // The test is over.
            }
        }

        private void tunnel(Socket client) {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                Socket target;
                if (http) {
                    StringBuilder header = new StringBuilder();
                    while (header.indexOf("\r\n\r\n") < 0) {
                        header.append((char) in.read());
                    }
                    if (!header.toString().contains("\r\nProxy-Authorization: Basic dXNlcjpwdw==\r\n")) {
                        out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
                        client.close();
                        return;
                    }
                    String[] hostPort = header.toString().split(" ")[1].split(":");
                    target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                } else {
                    byte[] greeting = new byte[2];
                    in.readFully(greeting);
                    in.readFully(new byte[greeting[1]]);
                    out.write(new byte[]{5, 0});
                    byte[] request = new byte[10];
                    in.readFully(request);
                    target = new Socket(InetAddress.getByAddress(Arrays.copyOfRange(request, 4, 8)),
                            (request[8] & 0xff) << 8 | request[9] & 0xff);
                    out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                }
                tunnels.incrementAndGet();
                new Thread(() -> pipe(target, client)).start();
                pipe(client, target);
            } catch (IOException e) {
                // The connection ended.
            }
        }

        private static void pipe(Socket from, Socket to) {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // The connection ended.
            }
        }
    }
}

package com.melvenia.ftpclientlibrary;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Apache FtpServer on 127.0.0.1 for the tests.
 * <pre>
 * TestFtpServer server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start(); // or IMPLICIT_TLS, EXPLICIT_TLS
 * new File(server.home, "a.txt") ...        // the home folder of both users: make files there
 * Site site = server.site();                // user "user", password "secret", passive, no proxy
 * server.site("", "", true, 0, 0, "", "")   // anonymous; also active mode and proxies (type 2 SOCKS5, 3 HTTP)
 * server.commands                           // every command line the server got, e.g. "QUIT"
 * server.stop(); server.start();            // drops the connections, then listens again on the same port
 * </pre>
 * TLS uses the self-signed certificate in test-server.p12 (CN=localhost). SITE CHMOD is answered
 * "200" (and recorded); SITE CHOWN is refused, as by default.
 */
public final class TestFtpServer {
    public static final String USER = "user";
    public static final String PASSWORD = "secret";

    public enum Mode {PLAIN, IMPLICIT_TLS, EXPLICIT_TLS}

    public final Mode mode;
    public final File home;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Commands added before start(), by the factory's name ("FEAT", "SITE_CPFR"); they replace the built-in ones. */
    public final Map<String, Command> extraCommands = new HashMap<>();
    private FtpServer server;
    private int port;

    public TestFtpServer(Mode mode) throws Exception {
        this.mode = mode;
        home = Files.createTempDirectory("ftp-home").toFile();
    }

    public int getPort() {
        return port;
    }

    public TestFtpServer start() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (mode != Mode.PLAIN) {
            File keystore = File.createTempFile("test-server", ".p12");
            Files.copy(TestFtpServer.class.getResourceAsStream("/test-server.p12"), keystore.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("password");
            ssl.setKeyPassword("password");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(mode == Mode.IMPLICIT_TLS);
        }
        factory.addListener("default", listener.createListener());
        UserManager users = factory.getUserManager();
        for (String name : new String[]{USER, "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword(name.equals(USER) ? PASSWORD : "");
            user.setHomeDirectory(home.getAbsolutePath());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            users.save(user);
        }
        CommandFactoryFactory commandFactory = new CommandFactoryFactory();
        commandFactory.addCommand("SITE_CHMOD", (FtpIoSession session, FtpServerContext context, FtpRequest request) ->
                session.write(new DefaultFtpReply(200, "SITE CHMOD command successful.")));
        extraCommands.forEach(commandFactory::addCommand);
        factory.setCommandFactory(commandFactory.createCommandFactory());
        factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("record", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        })));
        server = factory.createServer();
        server.start();
        Listener started = factory.getListener("default");
        port = started.getPort();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * A site for this server, as the site editor would store it (UTC, UTF-8).
     */
    public Site site(String user, String password, boolean passive, int proxyType, int proxyPort,
            String proxyUser, String proxyPassword) {
        String scheme = mode == Mode.PLAIN ? "ftp" : mode == Mode.IMPLICIT_TLS ? "ftps" : "ftpse";
        return new Site("test", App.getInstance().protocolByScheme(scheme), "127.0.0.1", port, user, password,
                "", false, "", "", passive, Site.TransferSecurity.PREFER_SECURE, false, false, "UTC", "UTF-8",
                "", false, "", "", false, false, false, false,
                proxyType, proxyType == 0 ? "" : "127.0.0.1", proxyPort, proxyUser, proxyPassword);
    }

    public Site site() {
        return site(USER, PASSWORD, true, 0, 0, "", "");
    }
}

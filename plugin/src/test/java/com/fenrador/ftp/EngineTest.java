/*
 * Starts three servers once for the whole class, each serving the shared temporary root as bob's
 * home. It points the client at them by changing JVM-wide system properties: the trust store for
 * ftpes and user.home for the SSH known_hosts file, both restored after all tests. Each test then
 * builds an Engine over a fresh work folder and checks the files that land remotely or locally, or
 * the exception it throws.
 */
package com.fenrador.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import host.BambooHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Uploads and downloads against in-process ftp, ftpes and sftp servers on 127.0.0.1, whose certificate and host key the
 * client is given.
 */
class EngineTest {

    /**
     * Saved before startServers replaces user.home, so stopServers can put it back.
     */
    static final String HOME = System.getProperty("user.home");
    @TempDir
    static Path root;
    static FtpServer ftp;
    static FtpServer ftpes;
    static SshServer sftp;

    @TempDir
    File work;
    /**
     * Collects log lines, so tests can assert progress and retry messages.
     */
    final BambooHost.PrintingBuildLogger logger = new BambooHost.PrintingBuildLogger();

    static FtpServer ftpServer(boolean explicitTls) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 takes any free port; url reads the real one back from the listener.
        listener.setPort(0);
        if (explicitTls) {
            File keystore = root.resolve("keystore.jks").toFile();
            // keytool makes a self-signed RSA key whose subject alternative name is the loopback
            // IP; the same JKS file is the server's key store and, below, the client's trust
            // store.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                "-keyalg", "RSA", "-dname", "CN=ftpes test", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(), "-storetype", "JKS",
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Explicit TLS: the client connects in plain and then upgrades, which is the ftpes
            // scheme.
            listener.setImplicitSsl(false);
            // the client trusts the JVM's trust store, here this server's certificate
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        user.setAuthorities(List.of(new WritePermission()));
        // bob, with password secret and write permission, gets root as home, so ftp paths start at
        // root.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @BeforeAll
    static void startServers() throws Exception {
        ftp = ftpServer(false);
        ftpes = ftpServer(true);
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        // The host key is generated into root/host.ser, which loadKeys reads back below.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("host.ser")));
        sftp.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "secret".equals(password));
        // Any public key is accepted, so key login only needs a key the client can load and
        // decrypt.
        sftp.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // sftp paths are also relative to root, matching the ftp home.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sftp.start();
        // the client knows the server's host key from the user's known_hosts, the user's home being root
        Files.createDirectories(root.resolve(".ssh"));
        // known_hosts uses the [host]:port form for a port other than 22.
        Files.writeString(root.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sftp.getPort() + " "
            + PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        System.setProperty("user.home", root.toString());
    }

    @AfterAll
    static void stopServers() throws Exception {
        ftp.stop();
        ftpes.stop();
        sftp.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.setProperty("user.home", HOME);
    }

    static String url(String scheme, String path) {
        int port = scheme.equals("sftp") ? sftp.getPort()
            : ((DefaultFtpServer) (scheme.equals("ftp") ? ftp : ftpes)).getListener("default").getPort();
        return scheme + "://127.0.0.1:" + port + path;
    }

    static Set<String> files(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Paths are relative to dir, so local and remote trees compare as sets.
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).collect(Collectors.toSet());
        }
    }

    static void write(Path dir, String... names) throws IOException {
        for (String name : names) {
            Files.createDirectories(dir.resolve(name).getParent());
            // Each file's text names it, so content checks can tell files apart.
            Files.writeString(dir.resolve(name), "content of " + name);
        }
    }

    Engine engine(String url, String password, String key, String includes, String excludes) throws URISyntaxException {
        return new Engine(logger, url, "bob", password, key, includes, excludes, work, 0, 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftp", "ftpes", "sftp"})
    void uploadsSelectedFilesIntoNestedFoldersThenCleansUp(String scheme) throws Exception {
        write(work.toPath(), "a.txt", "b.log", "docs/c.txt", "docs/deep/d.txt", "skip/e.txt", "f.bin");
        engine(url(scheme, "/up/" + scheme), "secret", null, "**/*.txt,*.log", "skip/**").uploadFiles(false);
        Path remote = root.resolve("up").resolve(scheme);
        assertEquals(Set.of("a.txt", "b.log", "docs/c.txt", "docs/deep/d.txt"), files(remote));
        assertEquals("content of docs/deep/d.txt", Files.readString(remote.resolve("docs/deep/d.txt")));
        assertTrue(logger.entries.contains("Progress: 100% (4 from 4)"), logger.entries.toString());

        write(remote, "stale/old.txt");
        // With true, the remote folder afterwards holds only this upload, f.bin; both
        // stale/old.txt and the four earlier files are gone.
        engine(url(scheme, "/up/" + scheme), "secret", null, "f.bin", "").uploadFiles(true);
        assertEquals(Set.of("f.bin"), files(remote));
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftp", "ftpes", "sftp"})
    void downloadsTheRemoteFilesThatThePatternsSelect(String scheme) throws Exception {
        Path remote = root.resolve("down").resolve(scheme);
        write(remote, "a.txt", "b.log", "docs/c.log", "docs/deep/d.txt", "other/e.txt");
        engine(url(scheme, "/down/" + scheme), "secret", null, "*.txt,docs/**", "**/*.log").downloadFiles();
        assertEquals(Set.of("a.txt", "docs/deep/d.txt"), files(work.toPath()));
        assertEquals("content of docs/deep/d.txt", Files.readString(work.toPath().resolve("docs/deep/d.txt")));
    }

    static String privateKey(String passphrase) throws Exception {
        // A 2048-bit RSA key written as text, encrypted with the passphrase when one is given.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (passphrase == null) {
            pair.writePrivateKey(out);
        } else {
            pair.writePrivateKey(out, passphrase.getBytes());
        }
        return out.toString();
    }

    @Test
    void sftpLogsInWithAPrivateKeyAndItsPassphrase() throws Exception {
        write(work.toPath(), "k.txt");
        // With a key, the password argument serves as its passphrase, since the server's password
        // is secret; empty patterns still upload k.txt.
        engine(url("sftp", "/keyed"), "key-pass", privateKey("key-pass"), "", "").uploadFiles(false);
        assertEquals(Set.of("k.txt"), files(root.resolve("keyed")));
    }

    @Test
    void refusesAnUnsupportedSchemeAndAWrongPassword() throws Exception {
        // The scheme is checked in the constructor, which throws.
        URISyntaxException unsupported = assertThrows(URISyntaxException.class,
            () -> engine("http://127.0.0.1/x", "secret", null, "", ""));
        assertTrue(unsupported.getMessage().contains("use ftp, ftps, ftpes or sftp"));
        write(work.toPath(), "a.txt");
        for (String scheme : List.of("ftp", "sftp")) {
            // A wrong password fails only when uploadFiles connects, with ServerException for both
            // protocols.
            assertThrows(ServerException.class, () -> engine(url(scheme, "/x"), "wrong", null, "", "").uploadFiles(false));
        }
    }

    @Test
    void refusesAServerItCannotVerify() throws Exception {
        write(work.toPath(), "a.txt");
        // the certificate and the known host key are for 127.0.0.1, not for localhost
        assertThrows(SSLHandshakeException.class,
            () -> engine(url("ftpes", "/x").replace("127.0.0.1", "localhost"), "secret", null, "", "").uploadFiles(false));
        // known_hosts holds the key only under the IP address and port, so JSch rejects the host
        // key for localhost.
        ServerException unknown = assertThrows(ServerException.class,
            () -> engine(url("sftp", "/x").replace("127.0.0.1", "localhost"), "secret", null, "", "").uploadFiles(false));
        assertTrue(unknown.getMessage().contains("reject HostKey"), unknown.getMessage());
        // a certificate that the JVM's own trust store does not hold
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            assertThrows(SSLHandshakeException.class, () -> engine(url("ftpes", "/x"), "secret", null, "", "").uploadFiles(false));
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    @Test
    void retriesAnIOExceptionBeforeThrowingIt() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so every
        // connect fails with an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The first trailing number is 2 here, and the log shows two waits before the IOException
        // is thrown.
        Engine engine = new Engine(logger, "ftp://127.0.0.1:" + closedPort + "/x", "bob", "secret", null, "", "", work, 2, 0);
        assertThrows(IOException.class, engine::downloadFiles);
        assertEquals(2, Collections.frequency(logger.entries, "Waiting before a retry attempt..."));
    }

    @Test
    void sshKeyValidatorChecksKeyAndPassphrase() throws Exception {
        String protectedKey = privateKey("right");
        assertTrue(SshKeyValidator.validate(protectedKey, "right"));
        assertFalse(SshKeyValidator.validate(protectedKey, "wrong"));
        // An unencrypted key passes with a null passphrase; text that is no key returns false
        // instead of throwing.
        assertTrue(SshKeyValidator.validate(privateKey(null), null));
        assertFalse(SshKeyValidator.validate("no key at all", null));
    }
}

/*
 * Tests the redirect web server end to end by building a base directory with logs/,
 * config/index.html and an optional properties file, then running RedirectServer.main on it,
 * either in this JVM or in a child JVM. It then talks to the listeners over raw or TLS sockets and
 * reads the log file back. Everything shares the static temp directory and the listeners that main
 * leaves running. The port 80 listener bound in setUp serves every plain HTTP test, so each later
 * start must turn http off or, like "taken", expect the bind to fail.
 */
package com.hp.sdn.app.sentinel.redirectwebserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RedirectServer.main as the program does, on ports 80 and 443, so it needs root. Listeners
 * never stop: port 80 is bound once, in setUp, and 443 once, in the HTTPS test. Clients bind to
 * 127.0.0.2, which no interface holds, so that they are answered.
 */
class RedirectServerTest {

    /**
     * The page has inner newlines to show they survive; WRAPPED is the page inside html and body
     * tags, which is the body every answer is checked for.
     */
    static final String PAGE = "<h1>Blocked</h1>\n<p>This site\nis blocked</p>\n";
    static final String WRAPPED = "<html><body>" + PAGE + "</body></html>";

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        start("listening", props(true, false, "INFO"));
    }

    @Test
    void writesDefaultsWhenPropertiesMissingOrEmpty() throws Exception {
        // initProps on an empty Properties yields the defaults, which the file that main writes
        // must equal.
        Properties defaults = RedirectServer.initProps(new Properties());
        // A null props leaves the file absent, while an empty one writes a zero-length file; both
        // must get the defaults written.
        for (Path base : new Path[] {start("missing", null), start("empty", "")}) {
            Properties written = new Properties();
            try (InputStream in = Files.newInputStream(base.resolve("config/redirectconf.properties"))) {
                written.load(in);
            }
            assertEquals(defaults, written);
        }
    }

    @Test
    void answersPageToGetHeadAndPostOnOneConnection() throws Exception {
        // The split uses limit -1 so trailing empty pieces are kept. Three answers give four
        // pieces, and piece 0 is whatever precedes the first status line.
        String[] answers = http("GET /any/path HTTP/1.1\r\nHost: a\r\n\r\n"
                + "HEAD /other HTTP/1.1\r\nHost: a\r\n\r\n"
                + "POST /form HTTP/1.1\r\nHost: a\r\nContent-Length: 4\r\nConnection: close\r\n\r\nbody")
                .split("HTTP/1.1 200 OK\r\n", -1);
        assertEquals(4, answers.length);
        assertTrue(answers[1].contains("Content-Type: text/html; charset=UTF-8\r\n\r\n" + WRAPPED), answers[1]);
        // The HEAD answer carries headers only, so it ends at the blank line.
        assertTrue(answers[2].endsWith("\r\n\r\n"), answers[2]);
        // The POST body is sized by Content-Length 4, and Connection: close lets the read run to
        // end of stream.
        assertTrue(answers[3].endsWith("\r\n\r\n" + WRAPPED), answers[3]);
    }

    @Test
    void answersOtherMethodsWith501() throws Exception {
        String answer = http("PUT / HTTP/1.1\r\nHost: a\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        // On "HTTP/1.1 501 ...", splitting on spaces puts the status code at index 1.
        assertEquals("501", answer.split(" ")[1], answer);
    }

    @Test
    void closesConnectionsFromOwnAddressUnanswered() throws Exception {
        // A request from an address the server holds is closed with nothing sent, so the scanner
        // has no token and exchange returns "".
        assertEquals("", exchange(SocketFactory.getDefault(), "127.0.0.1", 80, ""));
        // An IPv6 address of lo, which the interface list writes with a zone (%lo).
        try (Socket socket = new Socket("::1", 80)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: a\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // A read of -1 means the server closed the connection without writing anything.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void answersPageOverHttpsAtConfiguredAddressOnly() throws Exception {
        // A wrong keystore password makes main throw, leaving 443 unbound so the next start can
        // take it.
        assertThrows(IOException.class, () -> start("otherkey", props(false, true, "INFO") + "redirect.keystore.password=other\n"));
        start("https", props(false, true, "INFO"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the server's own keystore so that its certificate passes the
        // handshake.
        trust.init(RedirectServer.loadKeyStore(null, RedirectServer.REDIRECT_KS, null, RedirectServer.REDIRECT_KEY));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        String answer = exchange(tls.getSocketFactory(), "127.0.0.2", 443, "GET /x HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith(WRAPPED), answer);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.3", 443).close());
    }

    @Test
    void setsLogLevelFromProperties() throws Exception {
        // The request is answered by setUp's listener, yet the line is expected in this base's
        // log, so the level and log file of the latest main call apply to it.
        Path fine = start("fine", props(false, false, "FINE"));
        http("GET / HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n");
        assertTrue(log(fine).contains("FINE: Incoming connection from - 127.0.0.2"));
        assertTrue(log(start("unknown", props(false, false, "LOUD"))).contains("SEVERE: Unrecognized log level"));
        // A file with only http off yields the warning, so an absent https flag leaves https off.
        assertTrue(log(start("nolevel", "redirect.listen.http.reqs=false\n")).contains("WARNING: Both http and https listeners are disabled"));
    }

    @Test
    void logsStartUpErrors() throws Exception {
        // A second bind of port 80 is logged rather than thrown, since start returns normally.
        assertTrue(log(start("taken", props(true, false, "INFO"))).contains("SEVERE: Address already in use"));
        Path noConfig = tmp.resolve("noconfig");
        Files.createDirectories(noConfig.resolve("logs"));
        // The base has logs/ but no config/, and the child exits with status 1.
        assertEquals(1, child(tmp.toFile(), noConfig.toString()));
        assertTrue(log(noConfig).contains("SEVERE: Unable to find default config path"));
    }

    @Test
    void defaultLayoutUsesWorkingDirectoryAndSdnOwner() throws Exception {
        Path base = base("default", props(false, false, "INFO"));
        // With no argument, main takes the working directory as its base and exits 0.
        assertEquals(0, child(base.toFile()));
        assertTrue(log(base).contains("WARNING: Both http and https listeners are disabled"));
        // main gives index.html to user sdn, so that user must exist.
        assertEquals("sdn", Files.getOwner(base.resolve("config/index.html")).getName());
    }

    /** A base directory with logs/ and config/index.html, and the properties file unless props is null. */
    static Path base(String name, String props) throws IOException {
        Path base = tmp.resolve(name);
        Files.createDirectories(base.resolve("logs"));
        Files.createDirectories(base.resolve("config"));
        Files.write(base.resolve("config/index.html"), PAGE.getBytes(StandardCharsets.UTF_8));
        if (props != null) {
            Files.write(base.resolve("config/redirectconf.properties"), props.getBytes(StandardCharsets.UTF_8));
        }
        return base;
    }

    static Path start(String name, String props) throws Exception {
        Path base = base(name, props);
        RedirectServer.main(new String[] {base.toString()});
        return base;
    }

    static String props(boolean http, boolean https, String level) {
        // HTTP binds all addresses, while HTTPS binds only 127.0.0.1.
        return "redirect.listen.http.reqs=" + http + "\nredirect.http.ip=0.0.0.0\n"
                + "redirect.listen.https.reqs=" + https + "\nredirect.https.ip=127.0.0.1\n"
                + "redirect.webserver.loglevel=" + level + "\n";
    }

    static String log(Path base) throws IOException {
        return new String(Files.readAllBytes(base.resolve("logs/redirectserver.log")), StandardCharsets.UTF_8);
    }

    static String http(String request) throws IOException {
        return exchange(SocketFactory.getDefault(), "127.0.0.2", 80, request);
    }

    /** Sends the request to 127.0.0.1 from the address from, and reads until the server closes. */
    static String exchange(SocketFactory factory, String from, int port, String request) throws IOException {
        try (Socket socket = factory.createSocket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0)) {
            // The timeout makes a server that never closes fail the test after ten seconds instead
            // of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // The \A delimiter matches only at input start, so next() returns the whole stream up
            // to close.
            Scanner scanner = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Runs main in a child JVM, since it may call System.exit, and returns its exit status. */
    static int child(File dir, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, so it runs the same RedirectServer
        // class.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RedirectServer.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        // The child fails the test if it runs past 30 seconds; exitValue is read only once it has
        // exited.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }
}

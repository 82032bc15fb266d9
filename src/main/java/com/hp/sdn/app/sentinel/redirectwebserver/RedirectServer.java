/*
 * Serves one fixed HTML page over HTTP and, if enabled, HTTPS, answering every GET, HEAD or POST
 * on any path with the same text taken from config/index.html. main reads or creates
 * config/redirectconf.properties under the base directory, sets the log level, loads the page
 * once, and starts one non-daemon listener thread for each enabled protocol, all sharing one
 * HttpService. Each listener accepts sockets and hands each one to a daemon worker thread, which
 * runs request exchanges until the connection closes. Connections whose source is one of this
 * host's own addresses get no reply. Every listener loops on the static volatile serverOn flag.
 */
package com.hp.sdn.app.sentinel.redirectwebserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpConnectionFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.apache.http.util.EntityUtils;

public class RedirectServer {

    /**
     * Records go only to the file handler that main adds, because main turns off parent handlers.
     */
    static Logger logger = Logger.getLogger(RedirectServer.class.getName());

    static String redirect_listen_http_reqs_key = "redirect.listen.http.reqs";
    static boolean redirect_listen_http_reqs_value = true;
    /**
     * The ports are not read from the properties: main always uses 80 and 443. Only the listen
     * flags, bind addresses, key store password and log level come from the file.
     */
    static int redirect_http_port_value = 80;
    static String redirect_http_ip_key = "redirect.http.ip";
    static String redirect_http_ip_value = null;

    static String redirect_listen_https_reqs_key = "redirect.listen.https.reqs";
    static boolean redirect_listen_https_reqs_value = false;
    static int redirect_https_port_value = 443;
    static String redirect_https_ip_key = "redirect.https.ip";
    static String redirect_https_ip_value = null;
    static String redirect_keystore_password_key = "redirect.keystore.password";

    static String redirect_webserver_loglevel_key = "redirect.webserver.loglevel";
    static String redirect_webserver_loglevel_value = Level.INFO.toString();

    /**
     * Account that setFilePermission makes owner of index.html.
     */
    static String SENTINEL_USER = "sdn";

    /**
     * loadKeyStore looks this name up first as a class path resource, then as a file path relative
     * to the working directory.
     */
    static String REDIRECT_KS = "redirectserver.jks";
    /**
     * Default key store password, written into new config files and used when the password key is
     * absent.
     */
    static String REDIRECT_KEY = "redirect";

    /**
     * Set once in main, where it becomes the only handler on logger.
     */
    static FileHandler fh = null;

    /**
     * volatile so listener threads see main's write without locking. A listener stops once this is
     * false or its thread is interrupted.
     */
    private static volatile boolean serverOn;

    public static Properties initProps(Properties prop) {
        
        // The wildcard address binds a listener to every local interface. The static address
        // values are set only here, and main reads the addresses from the properties, not these
        // fields.
        redirect_http_ip_value = "0.0.0.0";
        redirect_https_ip_value = redirect_http_ip_value;
        
        prop.setProperty(redirect_listen_http_reqs_key, Boolean.toString(redirect_listen_http_reqs_value));
        prop.setProperty(redirect_http_ip_key, redirect_http_ip_value);

        prop.setProperty(redirect_listen_https_reqs_key, Boolean.toString(redirect_listen_https_reqs_value));
        prop.setProperty(redirect_https_ip_key, redirect_https_ip_value);
        prop.setProperty(redirect_keystore_password_key, REDIRECT_KEY);

        prop.setProperty(redirect_webserver_loglevel_key, redirect_webserver_loglevel_value);
        
        return prop;
    }
    
    public static void main(String[] args) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        
        serverOn = true;
        
        // The first argument, if given, replaces the working directory as base and also skips the
        // ownership change further down.
        String baseDir = System.getProperty("user.dir");
        if (args.length > 0) {
            baseDir = args[0];
        }
        
        // The logs directory must already exist; otherwise the FileHandler constructor throws and
        // main ends before any listener starts.
        String redirect_log_file_location = baseDir + File.separator + "logs" + File.separator + "redirectserver.log";
        // Keeps records off the root logger's console handler.
        logger.setUseParentHandlers(false);
        fh = new FileHandler(redirect_log_file_location);
        fh.setFormatter(new SimpleFormatter());
        logger.addHandler(fh);

        
        Properties props = new  Properties();
        OutputStream out = null;
        InputStream in = null;

        File conffilepath = new File(baseDir + File.separator + "config");
        if (conffilepath.exists()) {
            File conffile = new File(conffilepath.getAbsolutePath() + File.separator + "redirectconf.properties");
            try {
                // createNewFile returns true only when it has just created an empty file, which
                // then gets the defaults. Otherwise the existing file is loaded.
                if (conffile.createNewFile()) {
                    out = new FileOutputStream(conffile);
                    initProps(props);
                    props.store(out, null);
                } else {
                    in = new FileInputStream(conffile);
                    props.load(in);
                    // A file that loads no entries at all is overwritten with the defaults. A file
                    // holding only some keys is kept as it is, and missing keys fall back to the
                    // getProperty defaults or to null.
                    if (props.isEmpty()) {
                        out = new FileOutputStream(conffile);
                        initProps(props);
                        props.store(out, null);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Rethrown so main ends instead of running with partial settings.
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (out != null) try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (in != null) try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no config directory the process exits with status 1, and this message goes only
            // to the log file.
            logger.log(Level.SEVERE, "Unable to find default config path - {0}", conffilepath.getAbsolutePath());
            System.exit(1);
        }

        Level level = Level.INFO;
        try {
            // Level.parse accepts a name such as FINE or a number such as 500. An unknown value
            // throws, leaving level at INFO.
            level = Level.parse(props.getProperty(redirect_webserver_loglevel_key, redirect_webserver_loglevel_value));
        } catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, "Unrecognized log level.. setting it to default INFO - {0}", e.getMessage());
        }
        if (level != null) {
            logger.setLevel(level);
        } else {
            logger.setLevel(Level.INFO);
            logger.log(Level.SEVERE, "Unrecognized log level.. setting it to default INFO - {0}", level);
        }
        
        // Adds Date, a Server header of "Test/1.1", Content-Length or chunked encoding, and
        // Connection headers to every response.
        HttpProcessor httpproc = HttpProcessorBuilder.create().add(new ResponseDate())
                .add(new ResponseServer("Test/1.1"))
                .add(new ResponseContent())
                .add(new ResponseConnControl()).build();

        Path filePath = Paths.get(conffilepath.getAbsolutePath() + File.separator + "index.html");
        // The owner change runs only when no base directory argument was given. A missing account
        // throws and ends main.
        if (args.length == 0) {
            setFilePermission(filePath);
        }
        // The page is read once at startup, so edits to index.html need a restart. A missing file
        // throws NoSuchFileException here.
        BufferedReader br = Files.newBufferedReader(filePath, StandardCharsets.UTF_8);
        String line = "";
        StringBuffer redirectMessage = new StringBuffer();
        // Each line keeps a line break after it, so the page shows the file's text as written.
        while((line = br.readLine()) != null){
        	redirectMessage.append(line).append('\n');
        }
        br.close();
        UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
        // The "*" pattern matches every request URI, so each path gets the same handler and page.
        registry.register("*", new HttpFileHandler(redirectMessage.toString()));

        // A single HttpService is shared by every listener and worker thread.
        HttpService httpService = new HttpService(httpproc, registry);

        // Left null for HTTP, which makes RequestListenerThread open a plain ServerSocket.
        SSLServerSocketFactory sf = null;

        int httpPort = -1;
        InetAddress httpAddr = null;
        // Boolean.valueOf yields true only for "true" in any case. A missing key or text such as
        // "yes" disables the listener.
        boolean listenHttp = Boolean.valueOf(props.getProperty(redirect_listen_http_reqs_key));
        if (listenHttp) {
            httpPort = redirect_http_port_value;
            httpAddr = InetAddress.getByName(props.getProperty(redirect_http_ip_key));
            try {
                // The constructor binds the port, so a bind failure shows up here, before start.
                Thread httpListener = new RequestListenerThread(httpPort, httpService, sf, httpAddr);
                // Non-daemon, so the JVM keeps running after main returns.
                httpListener.setDaemon(false);
                httpListener.start();
            } catch (BindException be) {
                // Only a bind failure is caught, so the HTTPS setup below still runs. Other I/O
                // errors leave main.
                logger.log(Level.SEVERE, "Address already in use, try stopping the process holding port 80 and restart service - {0}", be.getMessage());
            }
        }

        int httpsPort = -1;
        InetAddress httpsAddr = null;
        boolean listenHttps = Boolean.valueOf(props.getProperty(redirect_listen_https_reqs_key));
        if (listenHttps) {

            httpsPort = redirect_https_port_value;
            httpsAddr = InetAddress.getByName(props.getProperty(redirect_https_ip_key));
            
            ClassLoader cl = RedirectServer.class.getClassLoader();
            
            // The store and key password is a setting. A file without the key uses REDIRECT_KEY,
            // the password of the bundled key store.
            String keystorePassword = props.getProperty(redirect_keystore_password_key, REDIRECT_KEY);
            try {
                // A null type makes loadKeyStore use KeyStore.getDefaultType().
                KeyStore keystore = loadKeyStore(cl, REDIRECT_KS, null, keystorePassword);

                KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks the store and its key entry, so the key must have been
                // stored with the store's password.
                kmfactory.init(keystore, keystorePassword.toCharArray());
                KeyManager[] keymanagers = kmfactory.getKeyManagers();
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // No trust managers are given, so the defaults are used and no client certificate
                // is requested.
                sslcontext.init(keymanagers, null, null);
                sf = sslcontext.getServerSocketFactory();
            } catch (KeyStoreException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                // Each failure is logged and rethrown, ending main. A listener started earlier
                // keeps running, because it is non-daemon.
                throw e;
            } catch (NoSuchAlgorithmException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                throw e;
            } catch (CertificateException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                throw e;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                throw e;
            } catch (UnrecoverableKeyException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                throw e;
            } catch (KeyManagementException e) {
                logger.log(Level.SEVERE, "Exception occured while loading keystore - {0}", e.getMessage());
                throw e;
            }

            try {
                Thread httpsListener = new RequestListenerThread(httpsPort, httpService, sf, httpsAddr);
                httpsListener.setDaemon(false);
                httpsListener.start();
            } catch (BindException be) {
                logger.log(Level.SEVERE, "Address already in use, try stopping the process holding port 443 and restart service - {0}", be.getMessage());
            }
        }

        if (!listenHttp && !listenHttps) {
            // main then returns with no listener thread started, so the JVM exits.
            logger.log(Level.WARNING, "Both http and https listeners are disabled....npwebserver process is not listening any http traffic");
        }
        
    }

    protected static KeyStore loadKeyStore( ClassLoader cl , String location, String type, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null class loader falls back to this class's own loader.
        URL url = (cl != null ? cl : RedirectServer.class.getClassLoader()).getResource(location);
        final InputStream keystoreStream;
        if (url != null) {
        	logger.log(Level.INFO, "Found key store resource: - {0}", url.toString());
            keystoreStream = url.openStream();
        } else {
        	logger.log(Level.INFO, "Trust store {0} not found as a resource, try to read from file", location);
            // FileNotFoundException propagates if neither a resource nor a file exists under
            // location.
            keystoreStream = new FileInputStream(location);
        }
        try {
            KeyStore keystore  = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
            // A null password loads the store without an integrity check.
            keystore.load(keystoreStream, password != null ? password.toCharArray() : null);
            return keystore;
        } finally {
            // The stream is closed whether load succeeds or throws.
            closeQuietly(keystoreStream);
        }
    }

    /**
     * Accepts null and swallows close errors. It is used for sockets, connections, streams and the
     * server socket.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Skips null and already closed sockets and ignores close errors.
     */
    public static void safeclose(Socket socket){
    	if (socket != null && !(socket.isClosed())){
    		try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
    	}
    }
    
    /**
     * Owns one bound server socket and turns each accepted socket into a WorkerThread.
     */
    static class RequestListenerThread extends Thread {

        private final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory;
        private final ServerSocket serversocket;
        private final HttpService httpService;

        public RequestListenerThread(int port,
                final HttpService httpService, final SSLServerSocketFactory sf, final InetAddress addr) throws IOException {
            // One shared factory instance serves every connection of every listener.
            this.connFactory = DefaultBHttpServerConnectionFactory.INSTANCE;
            // Both the TLS and the plain socket bind to addr, and a backlog of 0 lets the JDK pick
            // its default queue length.
            this.serversocket = sf != null ? sf.createServerSocket(port, 0, addr) : new ServerSocket(port, 0, addr);
            this.httpService = httpService;
        }

        @Override
        public void run() {
            logger.log(Level.INFO, "Listening on port - {0}", serversocket.getLocalPort());
            Socket socket = null;
            // accept blocks, so a change of serverOn or an interrupt takes effect only once a
            // connection arrives or accept throws.
            while (serverOn && !Thread.currentThread().isInterrupted()) {
                try {
                    socket = this.serversocket.accept();
                    logger.log(Level.FINE, "Incoming connection from - {0}", socket.getInetAddress().getHostAddress());
                    Thread t = new WorkerThread(socket,httpService, this.connFactory);
                    // Daemon workers do not keep the JVM alive once every listener thread has
                    // ended.
                    t.setDaemon(true);
                    t.start();
                    // The worker owns the socket now, so a later accept error must not close it.
                    socket = null;
                } catch (IOException e) {
                    // An accept or thread start failure is logged and the loop keeps accepting.
                    closeQuietly(socket);
                    logger.log(Level.SEVERE, "I/O error initialising connection thread: - {0}", e.getMessage());
                }
            }
            closeQuietly(socket);
            // The server socket is closed only after the loop ends.
            closeQuietly(this.serversocket);
        }

    }


    
    /**
     * Serves all requests of one accepted socket and closes it at the end, whatever the outcome.
     */
    static class WorkerThread extends Thread {

        private final HttpService httpservice;
        private final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory;
        private final Socket socket;

        public WorkerThread(
                final Socket socket,
                final HttpService httpservice,
                final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory) {
            this.socket = socket;
            this.httpservice = httpservice;
            this.connFactory = connFactory;
        }

        @Override
        public void run() {
            // Stays null for a refused local source, and closeQuietly tolerates that in the
            // finally block.
            HttpServerConnection conn = null;

            try {
            	
            	// Ignore requests coming from one of this host's own addresses
            	List<String> ips = getAllConfiguredIps();
            	InetAddress remoteHost = this.socket.getInetAddress();
            	// For example "fe80:0:0:0:0:0:0:1%eth0" becomes "fe80:0:0:0:0:0:0:1", matching the
            	// form getAllConfiguredIps stores.
            	String hostAddress = remoteHost.getHostAddress().replaceFirst("%.*", "");
            	
            	// Connections from any address on an up interface of this host get no response,
            	// and the finally block simply closes them. The list is rebuilt for each
            	// connection, so interface changes apply without a restart. The strings are
            	// compared without the IPv6 zone (%lo) that getHostAddress adds.
            	if(!ips.contains(hostAddress)) {
	                // Create new connection and bind socket to it
	                conn = this.connFactory.createConnection(this.socket);
	                logger.log(Level.FINE, "New connection thread");
	                	                
	                // Create new context for HTTP connection
	                final HttpContext context = new BasicHttpContext(null);
	                
	                // Keep processing requests
	                while (!Thread.interrupted() && conn.isOpen()) {
	                    // Handles one request and response exchange. When the connection is not to
	                    // be kept alive the connection is closed, and the loop ends.
	                    this.httpservice.handleRequest(conn, context);
	                }
            	}
            } catch (ConnectionClosedException ex) {
            	// ConnectionClosedException and SocketException are both IOException subclasses,
            	// so their catches must come before the IOException catch to be reached.
            	logger.log(Level.INFO, "Client closed connection");
            } catch (SocketException ex) {
                logger.log(Level.SEVERE, "SocketException : - {0}", ex.getMessage());
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "I/O error: - {0}", ex.getMessage());
            } catch (HttpException ex) {
                logger.log(Level.SEVERE, "Unrecoverable HTTP protocol violation: - {0}", ex.getMessage());
            } finally {
                // The connection and the socket are both closed. Closing an already closed socket
                // has no effect.
                closeQuietly(conn);
                closeQuietly(this.socket);
            }
        }

    }

    /**
     * 
     * @return List of all ips from all interfaces
     * @throws SocketException
     */
    private static List<String> getAllConfiguredIps() throws SocketException {
    	List<String> addrList = new ArrayList<String>();
    	Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
        if (null != nics) {
            for (NetworkInterface ifc : Collections.list(nics)) {
                // isUp can throw SocketException, which reaches the worker's catch and closes the
                // connection without a reply.
                if (ifc.isUp()) {
                    Enumeration<InetAddress> addresses = ifc.getInetAddresses();
                    if (null != addresses) {
                        for (InetAddress addr : Collections.list(addresses)) {
                            String hostAddress = addr.getHostAddress();
                            if (null != hostAddress) {
                                // Drops the IPv6 zone suffix so the entries compare equal to the
                                // worker's stripped client address.
                                addrList.add(hostAddress.replaceFirst("%.*", ""));
                            }
                        }
                    }
                }
            }
        }
        return addrList;
    }
    
    
    /**
     * Answers each allowed request with responseText, which is fixed when the handler is built.
     */
    static class HttpFileHandler implements HttpRequestHandler {

       String responseText = "";

       public HttpFileHandler(String resp) {
    	  responseText = resp;
       }
       
        public void handle(
                final HttpRequest request,
                final HttpResponse response,
                final HttpContext context) throws HttpException, IOException {
        

            // Locale.ENGLISH makes "get" map to "GET" whatever the default locale.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                // HttpService turns this exception into a 501 response.
                throw new MethodNotSupportedException(method + " method not supported");
            }
            HttpEntity entity = null;
            if (request instanceof HttpEntityEnclosingRequest) {
                entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // The whole request body is read off the connection before the response is
                // written. Only its length is logged.
                byte[] entityContent = EntityUtils.toByteArray(entity);
                logger.log(Level.FINE, "Incoming entity content (bytes): - {0}", entityContent.length);
            }

                // HEAD gets the same status and headers. For HEAD, HttpService sends no body.
                response.setStatusCode(HttpStatus.SC_OK);
                // The page text is wrapped without escaping. A file holding "Moved\n" is sent as
                // "<html><body>Moved\n</body></html>" in UTF-8.
                response.setEntity(new StringEntity("<html><body>" + responseText + "</body></html>", ContentType.create("text/html", "UTF-8")));
        }
    }

   	private static void setFilePermission(Path path) throws IOException {
		
        // Changes only the owner of path to SENTINEL_USER. The file's permission bits stay as they
        // are, and the call usually needs elevated rights.
        FileSystem fileSystem = FileSystems.getDefault();
        //Get file system user principal lookup service
        UserPrincipalLookupService lookupService = fileSystem.getUserPrincipalLookupService();
        //Look up the sentinel user
        UserPrincipal userPrincipal = lookupService.lookupPrincipalByName(SENTINEL_USER);
        //Set file owner
        Files.setOwner(path, userPrincipal);
    }
}

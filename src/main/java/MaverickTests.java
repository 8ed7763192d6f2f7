/*
 * Runs a multithreaded SFTP load test. main parses the options and six positional arguments,
 * builds a connection pool for the chosen scope, starts one thread per task and waits for all of
 * them. Under the NORMAL workload each task writes numFiles 1024-byte files in its own directory
 * under Maverick-Tests, reads them back to verify them, then deletes them; NONE and DUMMY only
 * take and return connections, DUMMY with a sleep in between. Every SFTP step takes a connection
 * with create and hands it back with destroy, so the pool decides whether SSH sessions are reused
 * across steps, kept per thread, or opened fresh. Settings live in static fields filled from
 * system properties and the command line, which main sets before any thread connects; flush at the
 * end disconnects whatever the pool still holds.
 */
import com.sshtools.sftp.SftpFileOutputStream;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.sftp.SftpSubsystemChannel;
import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.Ssh2Context;
import com.sshtools.ssh2.Ssh2Session;
import com.sshtools.net.SocketTransport;
import com.sshtools.sftp.SftpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class MaverickTests {

	// ======== Datatype factory configuration =========
	private static DatatypeFactory DATATYPE_FACTORY;
	static {
		setLicense();
		// Created once at class load and shared by getDateString for debug timestamps; a
		// configuration failure is rethrown unchecked, so the class fails to initialize and the
		// program does not start.
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException exc) {
			throw new IllegalStateException(exc);
		}
	}
	
	// ==================================================
	// = Configuration =
	// ==================================================

	private static void setLicense() {
		
	}

	/**
	 * Socket timeout in milliseconds, passed to the SSH context by setTimeout; read once at class
	 * load, and 5000 when the property is absent or not an integer.
	 */
	protected static final int TIMEOUT = Integer.getInteger("ima.archive.sftp.timeout", 5000);

	// ==================================================
	// = Connection Pool Configuration =
	// ==================================================

	
	
	/**
	 * The preferred public key type specified in property "_ima.sftp.j2ssh.preferredPublicKeyType".
	 */
	private static final String PREFERRED_PUBLIC_KEY_TYPE = System.getProperty("_ima.sftp.j2ssh.preferredPublicKeyType", "ssh-rsa");

	/**
	 * The size (in bytes) of the socket send/receive buffer (java.net.Socket.setSendBufferSize/setReceiveBufferSize), specified in property "_ima.sftp.j2ssh.tcpBufferSize". If less or equals zero, socket buffer size will not be set (will fall back to java and OS defaults).
	 */
	private static final int TCP_BUFFERSIZE = Integer.getInteger("_ima.sftp.j2ssh.tcpBufferSize", 0);
	/**
	 * Use no-delay mode (java.net.Socket.setTcpNoDelay), specified in property "_ima.sftp.j2ssh.tcpNoDelay".
	 */
	private static final boolean TCP_NODELAY = Boolean.getBoolean("_ima.sftp.j2ssh.tcpNoDelay");

	
	/**
	 * The default window size for channels. Defaults to 128 * 8KB specified in property "_ima.sftp.j2ssh.windowSize".
	 */
	private static final int WINDOWSIZE = Integer.getInteger("_ima.sftp.j2ssh.windowSize", 128 * 8192);

	
	/**
	 * The default packet size for channels. Defaults to 16KB specified in property "_ima.sftp.j2ssh.packetSize".
	 */
	private static final int PACKETSIZE = Integer.getInteger("_ima.sftp.j2ssh.packetSize", 8192 * 2);
	
	/**
	 * The cipher to use, specified in property "_ima.sftp.j2ssh.cipher".
	 */
	private static final String CIPHER = System.getProperty("_ima.sftp.j2ssh.cipher", "aes128-ctr");

	/**
	 * The MAC to use, specified in property "_ima.sftp.j2ssh.mac".
	 */
	private static final String MAC = System.getProperty("_ima.sftp.j2ssh.mac", "hmac-md5");

	
	
	/**
	 * Every test file is exactly this many bytes, and readAndCheck rejects any other length.
	 */
	private static final int CONTENT_SIZE = 1024;
	/**
	 * At 8192 bytes one read or write call can move a whole file, though the copy loops still
	 * handle short reads.
	 */
	private static final int BUFFER_SIZE = 8 * CONTENT_SIZE;

	
	/**
	 * Time each DUMMY task holds a connection before returning it; overridable with
	 * --dummy-sleep-millis.
	 */
	private static long DUMMY_SLEEP_MILLIS = 100;
	
	/**
	 * Selects the IConnectionPool implementation in ConnectionPoolFactory; getPoolingScope matches
	 * option text against these names ignoring case, so PROCESS_FIFO is accepted too.
	 */
	private static enum PoolingScope {
		NONE,
		PROCESS,
		PROCESS_FIFO,
		THREAD
	}
	
	/**
	 * main overwrites these mutable defaults from the command-line options before the pool and
	 * threads are created.
	 */
	private static PoolingScope POOLING_SCOPE = PoolingScope.PROCESS;
	
	private static enum WorkloadType {
		NORMAL,
		NONE,
		DUMMY
	}
	
	/**
	 * Decides which method workLoad calls for every task.
	 */
	private static WorkloadType WORKLOAD_TYPE = WorkloadType.NORMAL;
	
	// ==================================================
	// = testparameters =
	// ==================================================

	private static String HOST;
	/**
	 * Set from the positional arguments in main and read by connect for every new connection.
	 */
	private static int PORT;
	private static String USER;
	private static String PASS;
	/**
	 * A relative path, so it lies under the SFTP login directory; each task works in its own
	 * task-N subdirectory beneath it.
	 */
	private static final String ROOT_DIRECTORY = "Maverick-Tests";

	// ==================================================
	// = main =
	// ==================================================

	private static int DEBUG_LEVEL = 0;
	
	/**
	 * Prints help text only; the caller chooses the exit code.
	 */
	private static void usage(String programName) {
		System.out.println("Usage: " + programName + " [options] <host> <port> <user> <password> <#threads> <#files-per-thread>");
		System.out.println("Options:");
		System.out.println("  -h, --help:                   Print usage information.");
		System.out.println("  --debug <level>:              Set debug level. You can set a level from 0 (least/off) to 9 (most).");
		System.out.println("                                Default is not set is " + DEBUG_LEVEL + ".");
		System.out.println("  --workload-type <type>:       Set the desired type of workload.");
		System.out.println("                                Available types are {NORMAL, NONE, DUMMY}.");
		System.out.println("                                Default is not set is " + WORKLOAD_TYPE + ".");
		System.out.println("                                NORMAL writes some, files, reads them and deletes them afterwards.");
		System.out.println("                                NONE does nothing, only acquires and releases the connection.");
		System.out.println("                                DUMMY acquires the connection, sleeps for some time releases the connection.");
		System.out.println("  --dummy-sleep-millis <millis>: Set the sleep milliseconds for the DUMMY workload.");
		System.out.println("                                Default is not set is " + DUMMY_SLEEP_MILLIS + ".");
		System.out.println("  --pooling-scope <scope>:      Set desired scope for connection pooling.");
		System.out.println("                                Available scopes are {NONE, PROCESS, THREAD}.");
		System.out.println("                                Default is not set is " + POOLING_SCOPE + ".");
		System.out.println("                                PROCESS sets the pooling scope to the java process.");
		System.out.println("                                THREAD sets the pooling scope to the java thread.");
		System.out.println("                                NONE will disable connection pooling.");
	}
	
	public static void main(String[] args) {
		// Options ending in ':' take the next token as their value; every other token is collected
		// as a positional argument.
		CommandParser parser = new CommandParser(args,
		    "workload-type:", "dummy-sleep-millis:", "pooling-scope:",
		    "help", "h", "debug:"
		);
	    List<String> parsedArgs = parser.getArgs();
	    System.out.println("parsedArgs = " + parsedArgs);
	    
	    // Help exits with status 1 before the arguments are checked.
	    if (parser.hasOption("help") || parser.hasOption("h")) {
	    	usage("MaverickTests");
	    	System.exit(1);
	    }
	    
	    
	    if (parser.hasOption("debug")) {
	    	// A non-numeric value throws NumberFormatException out of main; messages whose level
	    	// is at most this value are printed.
	    	DEBUG_LEVEL = new Integer(parser.getOptionValue("debug"));
	    }
	    
	    if (parser.hasOption("dummy-sleep-millis")) {
	    	DUMMY_SLEEP_MILLIS = new Long(parser.getOptionValue("dummy-sleep-millis"));
	    }
	    
	    if (parser.hasOption("pooling-scope")) {
	    	POOLING_SCOPE = getPoolingScope(parser.getOptionValue("pooling-scope"));
	    }
	    
	    if (parser.hasOption("workload-type")) {
	    	WORKLOAD_TYPE = getWorkloadType(parser.getOptionValue("workload-type"));
	    }
	    
	    // Exactly six positional arguments are needed, in the order host, port, user, password,
	    // thread count, files per thread; any other count exits with status 9.
	    if (parsedArgs.size() != 6) {
	    	usage("MaverickTests");
	    	System.exit(9);
	    }
	    
		HOST = parsedArgs.get(0);
		PORT = new Integer(parsedArgs.get(1));
		USER = parsedArgs.get(2);
		PASS = parsedArgs.get(3);
		int numThreads = new Integer(parsedArgs.get(4));
		int numFiles = new Integer(parsedArgs.get(5));

		// The pool type comes from POOLING_SCOPE, so this call must follow option parsing.
		IConnectionPool pool = ConnectionPoolFactory.makePool();
		System.out.println("Starting MaverickTests...");
		// Blocks until every worker thread has ended.
		runAll(pool, numThreads, numFiles);
		System.out.println("Done.");
		// Disconnects the connections still held by the pool; NoPooling holds none.
		pool.flush();
	}

	// ==================================================
	// = helpers =
	// ==================================================
	
	private static PoolingScope getPoolingScope(String optValue) {
		// Case-insensitive match, so 'process_fifo' yields PROCESS_FIFO; an unknown value throws
		// IllegalArgumentException, which ends main.
		for (PoolingScope mode : PoolingScope.values()) {
			if (optValue.equalsIgnoreCase(mode.toString())) {
		      return mode;
			}
		}
		throw new IllegalArgumentException("Illegal value for option '--pooling-scope'");
	}
	
	private static WorkloadType getWorkloadType(String optValue) {
		// Same matching rule as getPoolingScope, over the workload types.
		for (WorkloadType type : WorkloadType.values()) {
			if (optValue.equalsIgnoreCase(type.toString())) {
		      return type;
			}
		}
		throw new IllegalArgumentException("Illegal value for option '--workload-type'");
	}

	private static String getDateString() {
		// Current local time with its zone offset, rendered in the XML Schema lexical form.
		GregorianCalendar cal = new GregorianCalendar();
		XMLGregorianCalendar xmlCal = DATATYPE_FACTORY.newXMLGregorianCalendar(cal);
		return xmlCal.toString();
	}

	private static void debug(int level, String message) {
		String dateString = getDateString();
		// Lower levels mark more important messages: with DEBUG_LEVEL 2, the level 3 file timings
		// are dropped while the level 2 connection timings print.
		if (level <= DEBUG_LEVEL) {
			System.out.println("[" + Thread.currentThread().getName() + ", " + dateString + "] " + message);
		}
	}

	// ==================================================
	// = workload =
	// ==================================================
	
	private static void workLoad(IConnectionPool pool, int taskNo, int numFiles) {
		debug(0, "-> workload(" + taskNo + ", " + numFiles + ")");
			
		// WORKLOAD_TYPE is fixed before the threads start, so every task runs the same workload.
		switch (WORKLOAD_TYPE) {
			case NORMAL:
				work(pool, taskNo, numFiles);
				break;
			case NONE:
				noWork(pool, taskNo, numFiles);
				break;
			case DUMMY:
				dummyWork(pool, taskNo, numFiles);
				break;
			default:
				throw new IllegalStateException("illegal workload type '"+WORKLOAD_TYPE+"'.");
		}
		
			
		debug(0, " <- workload(" + taskNo + ", " + numFiles + ")");
	}

	// ==================================================
	// = create runnables =
	// ==================================================

	private static Runnable makeRunnable(final IConnectionPool pool, final int taskNo, final int numFiles) {
		// Captures the pool and task values, so each thread makes its own workLoad call.
		return new Runnable() {
			public void run() {
				workLoad(pool, taskNo, numFiles);
			}
		};
	}

	private static void runAll(IConnectionPool pool, int numThreads, int numFiles) {
		
		// -- create threads
		List<Thread> threads = new ArrayList<Thread>();
		// Threads are all created, then all started, then all joined, so the tasks run
		// concurrently and runAll returns only after each one has ended.
		for (int i = 0; i < numThreads; i++) {
			Thread thread = new Thread(makeRunnable(pool, i, numFiles));
			threads.add(thread);
		}

		// -- start threads
		for (int i = 0; i < numThreads; i++) {
			Thread thread = threads.get(i);
			thread.start();
		}

		// -- join threads
		for (int i = 0; i < numThreads; i++) {
			Thread thread = threads.get(i);
			try {
				thread.join();
			} catch (InterruptedException e) {
				// An interrupted join is logged, and the remaining threads are still joined.
				debug(0, "Error joining thread #" + i + ": " + e);
			}
		}
	}

	// ==================================================
	// = work =
	// ==================================================
	private static void work(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			// Example: task 2 uses Maverick-Tests/task-2 and the files
			// Maverick-Tests/task-2/file-0 onward.
			String directory = ROOT_DIRECTORY + "/task-" + taskNo;

			// -- create directory
			conn = pool.create();
			// mkdirs also creates Maverick-Tests itself if it does not exist.
			makeDirectory(conn.sftpClient, directory);
			pool.destroy(conn);
			// Clearing conn after each destroy stops the finally block from disconnecting a
			// connection that was already handed back to the pool.
			conn = null;
			
			// -- "0. create" file names
			List<String> fileNames = new ArrayList<String>();
			for (int i = 0; i < numFiles; i++) {
				String fileName = directory + "/file-" + i;
				fileNames.add(fileName);
			}

			// -- 1. write files
			for (int i = 0; i < numFiles; i++) {
				// Each file takes its own connection from the pool, so the pooling scopes differ
				// in how often a new SSH session is opened.
				conn = pool.create();
				String fileName = fileNames.get(i);
				InputStream is = makeContent(CONTENT_SIZE);
				TimeCounter tc = new TimeCounter();
				OutputStream os = openWrite(conn.sftpClient, fileName);
				debug(3, "Writing file " + fileName);
				write(is, os);
				// Closing the output stream completes the remote write before the connection goes
				// back to the pool.
				os.close();
				is.close();
				debug(3, "Writing file " + fileName + " done in " + tc);
				pool.destroy(conn);
				conn = null;
			}

			// -- 2. read files
			for (int i = 0; i < numFiles; i++) {
				conn = pool.create();
				String fileName = fileNames.get(i);
				TimeCounter tc = new TimeCounter();
				InputStream is = openRead(conn.sftpClient, fileName);
				debug(3, "Reading file " + fileName);
				// Compares each byte against makeByte at its running offset and throws at the
				// first mismatch, or when the length is not CONTENT_SIZE.
				readAndCheck(is);
				is.close();
				debug(3, "Reading file " + fileName + " done in " + tc);
				pool.destroy(conn);
				conn = null;
			}

			// -- 3. delete files
			for (int i = 0; i < numFiles; i++) {
				conn = pool.create();
				String fileName = fileNames.get(i);
				TimeCounter tc = new TimeCounter();
				debug(3, "Deleting file " + fileName);
				delete(conn.sftpClient, fileName);
				debug(3, "Deleting file " + fileName + " done in " + tc);
				pool.destroy(conn);
				conn = null;
			}

			// -- delete directory
			conn = pool.create();
			// The directory is removed last, after its files, with the same rm call used for the
			// files.
			delete(conn.sftpClient, directory);
			pool.destroy(conn);
			conn = null;
		} catch (Exception e) {
			// Any failure ends this task at the failing step; files and the directory already
			// created stay on the server.
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Only a connection that was taken and not yet returned is disconnected here.
			if (conn != null)
				disconnect(conn);
		}

	}

	// ==================================================
	// = no work =
	// ==================================================
	private static void noWork(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			// Measures pool overhead alone: numFiles take-and-return cycles with no SFTP traffic.
			for (int i = 0; i < numFiles; i++) {
				conn = pool.create();
				pool.destroy(conn);
				conn = null;
			}
		} catch (Exception e) {
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (conn != null)
				disconnect(conn);
		}
	}
	
	// ==================================================
	// = dummy work =
	// ==================================================
	private static void dummyWork(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			for (int i = 0; i < numFiles; i++) {
				conn = pool.create();
				// The connection stays held during the sleep, so under process pooling other
				// threads must reuse other pooled connections or open new ones meanwhile.
				Thread.sleep(DUMMY_SLEEP_MILLIS);
				pool.destroy(conn);
				conn = null;
			}
		} catch (Exception e) {
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (conn != null)
				disconnect(conn);
		}
	}
	
	// ==================================================
	// = connect/disconnect =
	// ==================================================

	private static Connection connect() throws Exception {
		// success stays false until the Connection is built, so the finally block closes a partly
		// opened client if any step throws.
		SshClient sshClient = null;
		SftpClient sftpClient = null;
		boolean success = false;
		try {
			// One counter covers the whole method, so each timing line shows the milliseconds
			// elapsed since connect began.
			TimeCounter tc = new TimeCounter();

			// -- create instance
			SshConnector con = SshConnector.createInstance();
			debug(2, "SshConnector.getInstance(): " + tc);

			// Context settings must be applied before con.connect, which negotiates the session.
			configureContext(con);
			setPreferredPublicKey(con);
			setTimeout(con);

			// Connect to the host
			SocketTransport transport = new SocketTransport(HOST, PORT);
			configureTransport(transport);
			sshClient = con.connect(transport, USER);
			debug(2, "con.connect(transport, USER): " + tc);

			SshAuthentication auth = makePasswordAuthentication(PASS);
			int authResult = sshClient.authenticate(auth);
			debug(2, "sshClient.authenticate(auth): " + tc);
			
			// Any result other than COMPLETE becomes an exception, so no unauthenticated
			// connection reaches the pool.
			if (authResult != SshAuthentication.COMPLETE) {
				throw new Exception("auth failed");
			}

			sftpClient = makeSftpClient(sshClient);
			debug(2, "makeSftpClient(sshClient): " + tc);
			success = true;
			debug(2, "connect: " + tc);
			return new Connection(sshClient, sftpClient);
		} finally {
			if (!success)
				cleanup(sshClient, sftpClient);
		}
	}

	/**
	 * Accepts null, in which case only the timing is logged.
	 */
	private static void disconnect(Connection conn) {
		TimeCounter tc = new TimeCounter();
		if (conn != null)
			cleanup(conn.sshClient, conn.sftpClient);
		debug(2, " disconnect: " + tc);
	}

	/**
	 * The SFTP client is exited first; an SshException from exit is logged at level 1 and the SSH
	 * client is still disconnected.
	 */
	private static void cleanup(SshClient sshClient, SftpClient sftpClient) {
		if (sftpClient != null) {
			try {
				sftpClient.exit();
			} catch (SshException e) {
				debug(1, " ERROR: " + e.getMessage());
				e.printStackTrace();
			}
		}
		if (sshClient != null)
			sshClient.disconnect();
	}

	// ==================================================
	// = configure j2ssh =
	// ==================================================

	private static void configureContext(SshConnector con) throws SshException {
		// The cipher and MAC are set for both directions, client-to-server and server-to-client.
		Ssh2Context context = con.getContext();
		if (CIPHER != null) {
			context.setPreferredCipherCS(CIPHER);
			context.setPreferredCipherSC(CIPHER);
		}
		if (MAC != null) {
			context.setPreferredMacCS(MAC);
			context.setPreferredMacSC(MAC);
		}
	}

	private static void configureTransport(SocketTransport transport) throws SocketException {
		// Zero or negative keeps the socket's default buffer sizes; TCP_NODELAY is applied in
		// either case.
		if (TCP_BUFFERSIZE > 0){
			transport.setSendBufferSize(TCP_BUFFERSIZE);
			transport.setReceiveBufferSize(TCP_BUFFERSIZE);
		}
		transport.setTcpNoDelay(TCP_NODELAY);
	}

	// ==================================================
	// = configure target host =
	// ==================================================

	private static void setPreferredPublicKey(SshConnector con) throws SshException {
		// Key type the client prefers for the server host key, ssh-rsa unless the property
		// overrides it.
		con.getContext().setPreferredPublicKey(PREFERRED_PUBLIC_KEY_TYPE);
	}

	private static void setTimeout(SshConnector con) throws SshException {
		con.getContext().setSocketTimeout(TIMEOUT);
	}

	// ==================================================
	// = authenticate =
	// ==================================================
	
	private static SshAuthentication makePasswordAuthentication(String password) throws Exception {
		PasswordAuthentication pwdAuth = new PasswordAuthentication();
		pwdAuth.setPassword(password);
		return pwdAuth;
	}

	// ==================================================
	// = sftp client =
	// ==================================================

	private static SftpClient makeSftpClient(SshClient client) throws ChannelOpenException, SshException, SftpStatusException {
		
		SftpClient sftpClient;
		// For SSH2 the session channel is opened here so that WINDOWSIZE and PACKETSIZE apply, and
		// the sftp subsystem is started on it; any other client is passed to SftpClient directly,
		// without these sizes.
		if (client instanceof Ssh2Client) {
			Ssh2Session session = ((Ssh2Client) client).openSessionChannel(WINDOWSIZE, PACKETSIZE, null);
			session.startSubsystem("sftp");
			sftpClient = new SftpClient(session);
		} else {
			sftpClient = new SftpClient(client);
		}
		return sftpClient;
	}

	// ==================================================
	// = write/read/make/delete =
	// ==================================================

	private static OutputStream openWrite(SftpClient sftpClient, String fileName) throws Exception {
		// These flags create a new file for writing; with OPEN_EXCLUSIVE the open fails if the
		// file already exists, for example one left by a run that stopped early.
		return new SftpFileOutputStream(sftpClient.getSubsystemChannel().openFile(fileName,
				SftpSubsystemChannel.OPEN_WRITE | SftpSubsystemChannel.OPEN_CREATE | SftpSubsystemChannel.OPEN_EXCLUSIVE));
	}

	private static void delete(SftpClient sftpClient, String fileName) throws Exception {
		sftpClient.rm(fileName);
	}

	private static void makeDirectory(SftpClient sftpClient, String directory) throws Exception {
		sftpClient.mkdirs(directory);
	}

	private static InputStream openRead(SftpClient sftpClient, String fileName) throws Exception {
		return sftpClient.getInputStream(fileName);
	}

	private static String makeFileName(String directory, int taskNo, int fileNo) {
		// Example: directory 'd', task 3 and file 7 give 'd/3-7'.
		return directory + "/" + taskNo + "-" + fileNo;
	}

	private static InputStream makeContent(int size) {
		// Byte i is makeByte(i), the same pattern readAndCheck expects.
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = makeByte(i);
		}
		return new ByteArrayInputStream(bytes);
	}

	private static void write(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		// Copies until end of stream; with 1024 bytes of content and an 8192-byte buffer, this is
		// usually a single write.
		while ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
	}

	private static void readAndCheck(InputStream is) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		int offset = 0;
		// offset keeps counting across buffer refills, so the expected byte depends on the
		// position in the file, not in the buffer.
		while ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
			for (int i = 0; i < bytesRead; i++) {
				byte byteExpected = makeByte(offset);
				byte byteFound = buffer[i];
				if (byteFound != byteExpected) {
					throw new Exception("content differs at offset " + offset);
				}
				offset++;
			}
		}
		if (offset != CONTENT_SIZE) {
			throw new Exception("content length " + offset + " differs from " + CONTENT_SIZE);
		}
	}

	private static byte makeByte(int offset) {
		// The pattern repeats every 256 bytes: offset 300 gives 44, and offset 200 gives 200,
		// which the byte cast stores as -56; a 1024-byte file holds the cycle four times.
		return (byte) (offset % 256);
	}

	// ==================================================
	// = isUsable =
	// ==================================================

	public static boolean isUsable(SshClient sshClient, SftpClient sftpClient) {
		// Checks the SSH connected flag, then makes a pwd and a stat round trip over SFTP; any
		// exception counts as not usable.
		try {
			if (!sshClient.isConnected())
				return false;
			String cwd = sftpClient.pwd();
			sftpClient.stat(cwd);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ==================================================
	// = classes =
	// ==================================================
	static class CommandParser {
	    private final String[] args;
	    /**
	     * Option specs as given, where a trailing ':' marks an option that takes a value.
	     */
	    private final List<String> options = new ArrayList<String>();
	    /**
	     * Values keyed by the name without its colon; a repeated option keeps its last value.
	     */
	    private Map<String, String> optValuesFound = new HashMap<String, String>();
	    /**
	     * Names of the options seen, in order, duplicates included.
	     */
	    private List<String> optsFound = new ArrayList<String>();
	    /**
	     * Tokens that matched no option, in their original order.
	     */
	    private List<String> strippedArgs = new ArrayList<String>();
	    /**
	     * Parsing runs once, on the first query, and later calls reuse its results.
	     */
	    private boolean parsed = false;

	    public CommandParser(String[] args, String... opts) {
	        this.args = args;
	        for (String opt : opts) {
	            options.add(opt);
	        }
	    }

	    private void parse() {
	    	if (parsed) {
	    		return;
	    	}
	    	parsed = true;
	    	// parse
	    	int i = 0;
	    	while (i < args.length) {
		        boolean isOption = false;
	    		for (String opt : options) {
	    			boolean hasValue = false;
	    			String strippedOpt = opt;
	    			if (opt.endsWith(":")) {
	    				hasValue = true;
	    				strippedOpt = opt.substring(0, opt.length() - 1);
	    			}
	    			String optToken;
	    			// One-character specs use one dash and longer ones two: 'h' matches '-h', and
	    			// 'debug:' matches '--debug'.
	    			if (opt.length() == 1) {
	    				optToken = "-" + strippedOpt;
	    			} else {
	    				optToken = "--" + strippedOpt;
	    			}
	    			
	    			if (!args[i].equals(optToken)) {
	    				continue;
	    			}
	    			
	    			// we found an option
			        isOption = true;
	    			optsFound.add(strippedOpt);
	    			if (!hasValue) {
	    				continue;
	    			}
	    			
	    			// The value token is consumed here so it does not become a positional
	    			// argument; an option at the very end with no value throws.
	    			if (i+1 < args.length) {
	    				optValuesFound.put(strippedOpt, args[i+1]);
	    				i++;
	    			} else {
	    				throw new IllegalArgumentException("No value found for option '"+optToken+"'");
	    			}
	    		}
	    		if (!isOption) {
	    			strippedArgs.add(args[i]);
	    		}
    			// Moves past the current token; with the increment above, an option that takes a
    			// value advances two tokens in all.
    			i++;
	    	}
	    }
	    
	    public String getOptionValue(String optName) {
	        parse();
	        return optValuesFound.get(optName);
	    }
	    
	    public boolean hasOption(String optName) {
	        parse();
	        return optsFound.contains(optName);
	    }

	    public List<String> getArgs() {
	        parse();
	        // Returns the internal list, so changes made by the caller show up in later calls.
	        return strippedArgs;
	    }
	}

	/**
	 * Pairs an SSH client with the SFTP client opened on it; cleanup closes the two together.
	 */
	private static class Connection {
		public SshClient sshClient;
		public SftpClient sftpClient;
		public Connection(SshClient sshClient, SftpClient sftpClient) {
			this.sshClient = sshClient;
			this.sftpClient = sftpClient;
		}
	}

	/**
	 * create returns a connected pair, destroy hands it back to be pooled or closed depending on
	 * the implementation, and flush closes whatever is still pooled.
	 */
	private static interface IConnectionPool {
		
		Connection create() throws Exception;
		
		void destroy(Connection conn);
		
		void flush();
	}

	private static class ConnectionPoolFactory {
		
		/**
		 * Reads POOLING_SCOPE when called, so main calls it only after the options are applied.
		 */
		public static IConnectionPool makePool() {
			switch (POOLING_SCOPE) {
				case NONE:
					return new NoPooling();
				case PROCESS:
					return new ProcessConnectionPool(false);
				case PROCESS_FIFO:
					return new ProcessConnectionPool(true);
				case THREAD:
					return new ThreadConnectionPool();
			} // check for good measure
			// Reached only if the switch has no case for the value.
			throw new IllegalArgumentException("bad value for pooing scope: "+POOLING_SCOPE); 
		}
	}
	
	private static class ProcessConnectionPool implements IConnectionPool {
		
		/**
		 * Shared by all threads, and every access is synchronized on this deque.
		 */
		private final Deque<Connection> POOL = new LinkedList<Connection>();

		private final boolean fifo;

		public ProcessConnectionPool(boolean fifo) {
			this.fifo = fifo;
		}

		public Connection create() throws Exception {
			// get connection from pool
			Connection conn = null;
			synchronized (POOL) {
				// destroy adds at the tail. With fifo set, the head is taken, which is the
				// longest-idle connection. Otherwise the tail is taken, so the most recently
				// returned connection is reused first.
				if (fifo) {
					conn = POOL.peekFirst();
					if (conn != null) {
						POOL.removeFirst();	
					}
				} else {
					conn = POOL.peekLast();
					if (conn != null) {
						POOL.removeLast();	
					}
				}
			}
			
			// The usability probe and any new connect run outside the lock, so a slow network call
			// does not block other threads.
			if (conn != null) {
				// connection found in pool, check state
				if (!isUsable(conn.sshClient, conn.sftpClient)) {
					debug(0, "isUsable = false");
					// A stale pooled connection is closed and replaced by a new one instead of
					// failing the caller.
					disconnect(conn);
					conn = null;
				}
			}
			
			if (conn == null) {
				// connection not found or not usable, connect
				conn = connect();
			}
				
			return conn;
		}
		
		public void destroy(Connection conn) {
			// push connection to pool
			synchronized (POOL) {
				// Connections are not checked on return; they are checked the next time one is
				// taken.
				POOL.addLast(conn);
			}
		}

		public void flush() {
			// disconnect and remove all connections from pool
			synchronized (POOL) {
				Iterator<Connection> connectionIt = POOL.iterator();
				while (connectionIt.hasNext()) {
					Connection conn = connectionIt.next();
					// Each connection is removed before it is disconnected, so the deque ends
					// empty.
					connectionIt.remove();
					disconnect(conn);
				}
			}
		}
	}

	private static class ThreadConnectionPool implements IConnectionPool {
		
		/**
		 * One deque per thread, keyed by the Thread object; the map is shared and guarded by its
		 * own lock, and a connection is reused only by the thread that returned it.
		 */
		private final Map<Thread, Deque<Connection>> POOL = new HashMap<Thread, Deque<Connection>>();

		public Connection create() throws Exception {
			// get connection from pool
			Connection conn = null;
			Thread currentThread = Thread.currentThread();
			synchronized (POOL) {
				Deque<Connection> connections = POOL.get(currentThread);
				if (connections != null) {
					// peek and pop take the head while destroy adds at the tail, so a thread
					// reuses its longest-idle connection first.
					conn = connections.peek();
					if (conn != null) {
						connections.pop();	
					}
				}
			}
			if (conn != null) {
				// connection found in pool, check state
				if (!isUsable(conn.sshClient, conn.sftpClient)) {
					disconnect(conn);
					conn = null;
				}
			}
			
			if (conn == null) {
				// connection not found or not usable, connect
				conn = connect();
			}
				
			return conn;
		}
		
		public void destroy(Connection conn) {
			// push connection to pool
			Thread currentThread = Thread.currentThread();
			synchronized (POOL) {
				Deque<Connection> connections = POOL.get(currentThread);
				if (connections == null) {
					connections = new LinkedList<Connection>();
					POOL.put(currentThread, connections);
				}
				connections.addLast(conn);
			}
		}

		public void flush() {
			// disconnect and remove all connections from pool
			synchronized (POOL) {
				Iterator<Thread> threadIt = POOL.keySet().iterator();
				while (threadIt.hasNext()) {
					Thread t = threadIt.next();
					Deque<Connection> connections = POOL.get(t);
					Iterator<Connection> connectionIt = connections.iterator();
					while (connectionIt.hasNext()) {
						Connection conn = connectionIt.next();
						connectionIt.remove();
						disconnect(conn);
					}
					// A thread's entry is dropped once its deque has been drained.
					threadIt.remove();
				}
			}
		}
	}

	private static class NoPooling implements IConnectionPool {
		
		public Connection create() throws Exception {
			// Every create opens a new SSH session and every destroy closes it, so flush has
			// nothing left to close.
			return connect();
		}
		
		public void destroy(Connection conn) {
			disconnect(conn);
		}

		public void flush() {
			// nothing to do
		}
	}

	/**
	 * Wall-clock stopwatch started on construction; toString gives the elapsed time, such as
	 * '125ms'.
	 */
	private static class TimeCounter {

		private long startTime;

		public TimeCounter() {
			startTime = System.currentTimeMillis();
		}

		public long getElapsed() {
			long now = System.currentTimeMillis();
			return now - startTime;
		}

		public void reset() {
			startTime = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return getElapsed() + "ms";
		}
	}
}

/*
 * Runs TransferServer and TestClient end to end over real sockets. One EftpServerStub serves a
 * temporary root folder for the whole class, on the SEVR_PORT that FtpConfig reads; it starts on a
 * daemon thread before any test and is closed after all of them. Most tests go through run, so
 * each call makes a new no-argument TransferServer. They then compare files under root with local
 * ones, byte for byte. serverReplying instead scripts a one-connection server on a free port, so
 * exact replies can be fed to the client. Root is shared by every test, so each test keeps to its
 * own file names.
 */
package git.eftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import git.eftp.vo.TransResVO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.EftpServerStub;

/**
 * Runs each command of the client against the server stand-in of stubs/, started in-process on the
 * port that config/client.properties names, with a temporary ROOT.
 */
public class TransferServerTest {
	/**
	 * The class rule wraps the before-class and after-class steps, so the folder exists before
	 * startStandIn runs and is removed after the socket is closed.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File root;
	private static ServerSocket server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		root = tmp.newFolder("root");
		// The port comes from the same config the client reads, which is how a no-argument
		// TransferServer reaches this server; binding throws if another process already holds that
		// port.
		server = new ServerSocket(new FtpConfig().getIntValue("SEVR_PORT"));
		final EftpServerStub stub = new EftpServerStub(root);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				stub.serve(server);
			}
		});
		// A daemon thread does not keep the JVM alive if serve never returns.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		// Closing makes the accept blocked in serve throw; isClosed is then true, so its loop
		// ends.
		server.close();
	}

	/** A file of several 42960-byte chunks. */
	private static File bigFile(File file) throws Exception {
		// 100000 bytes is 42960 + 42960 + 14080, so a transfer takes two full chunks and a short
		// last one.
		byte[] data = new byte[100000];
		// Seeding from the name's hash gives the same content for the same name on every run.
		new Random(file.getName().hashCode()).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * A server on a free port for one connection. It answers each request with the next reply,
	 * sent in two parts with a pause between, as a reply split across TCP segments arrives.
	 */
	private static TransferServer serverReplying(final String... replies) throws Exception {
		// Port 0 lets the system choose a free port; getLocalPort passes it to the client below.
		final ServerSocket once = new ServerSocket(0);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Socket socket = once.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Each request is read as an 8-digit decimal length and then a body that is
					// discarded, so replies are sent in order whatever the client asks.
					for (String reply : replies) {
						byte[] head = new byte[8];
						in.readFully(head);
						in.readFully(new byte[Integer.parseInt(new String(head, "UTF-8"))]);
						// reply.length() is taken as the byte count, which holds for the ASCII
						// replies used here.
						byte[] msg = (String.format("%08d", reply.length()) + reply).getBytes("UTF-8");
						// This first write is the 8-byte header plus 2 body bytes, so every reply
						// must be at least 2 characters long.
						socket.getOutputStream().write(msg, 0, 10);
						// The 300 ms pause makes the client's first read likely to end partway
						// through the body.
						Thread.sleep(300);
						socket.getOutputStream().write(msg, 10, msg.length - 10);
					}
					// Any failure, such as the client sending fewer requests than there are
					// replies, is printed and does not fail the test from this thread.
					once.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return new TransferServer("localhost", once.getLocalPort());
	}

	/**
	 * The last three arguments are the same for every test; "2001" and "01" match the -h and -n
	 * values used in usageErrorsSendNothing.
	 */
	private static TransResVO run(String tranType, String ruleType, String client, String srv) throws Exception {
		return new TransferServer().fileTransForm(tranType, ruleType, client, srv, "2001", "01", "");
	}

	@Test
	public void uploadStoresTheFile() throws Exception {
		File local = bigFile(tmp.newFile("up.bin"));
		assertEquals("0000", run("trans", "up", local.getPath(), "in/up.bin").getRetCode());
		assertArrayEquals(bytes(local), bytes(new File(root, "in/up.bin")));
	}

	@Test
	public void downloadMakesFoldersAndGetsTheFile() throws Exception {
		// Nothing under got/sub exists beforehand, so the download itself must create both
		// folders.
		File remote = bigFile(new File(root, "out/down.bin"));
		File local = new File(tmp.getRoot(), "got/sub/down.bin");
		assertEquals("0000", run("trans", "down", local.getPath(), "out/down.bin").getRetCode());
		assertArrayEquals(bytes(remote), bytes(local));
	}

	@Test
	public void seekListsMatchingNames() throws Exception {
		new File(root, "list").mkdirs();
		for (String name : new String[] { "a1.txt", "a2.txt", "b.txt", "a3.log" }) {
			new File(root, "list/" + name).createNewFile();
		}
		// "a*.txt" should match a1.txt and a2.txt but not b.txt or a3.log; the expected data has
		// no newline after the last name.
		TransResVO res = run("trans", "seek", "list", "a*.txt");
		assertEquals("0000", res.getRetCode());
		assertEquals("a1.txt\na2.txt", res.getData());
	}

	@Test
	public void findokFindsTheOkFile() throws Exception {
		new File(root, "ok").mkdirs();
		// A non-ASCII name checks that names survive the trip in UTF-8; only the leading 0 is
		// asserted, because success codes take both the 0000 and 000000 forms in these tests.
		new File(root, "ok/数据.txt.OK").createNewFile();
		assertTrue(run("trans", "findok", "ok", "数据.txt").getRetCode().startsWith("0"));
	}

	@Test
	public void batchUploadGivesAnIdAndStoresTheFile() throws Exception {
		File local = bigFile(tmp.newFile("batch.bin"));
		TransResVO res = run("batch", "up", local.getPath(), "in/batch.bin");
		assertEquals("0000", res.getRetCode());
		assertFalse(res.getRetCliId().isEmpty());
		assertArrayEquals(bytes(local), bytes(new File(root, "in/batch.bin")));
	}

	@Test
	public void batchStatusIsEndedAfterTheTransfer() throws Exception {
		bigFile(new File(root, "out/status.bin"));
		// The id from a finished batch download is queried on a new TransferServer; since the
		// transfer has ended by then, its status must be "2".
		String id = run("batch", "down", new File(tmp.getRoot(), "status.bin").getPath(), "out/status.bin").getRetCliId();
		assertEquals("2", new TransferServer().queryFileTransStatus(id).getRetCode());
	}

	@Test
	public void usageErrorsSendNothing() throws Exception {
		String local = bigFile(tmp.newFile("usage.bin")).getPath();
		// With only -d there is no direction at all; each of the next three calls has one bad or
		// missing option (direction move, type fast, no -h).
		TransferServer.main(new String[] { "-d" });
		TransferServer.main(new String[] { "-d", "move", "-h", "2001", "-n", "01", "-l", local, "-r", "usage.bin" });
		TransferServer.main(new String[] { "-d", "up", "-t", "fast", "-h", "2001", "-n", "01", "-l", local, "-r", "usage.bin" });
		TransferServer.main(new String[] { "-d", "up", "-n", "01", "-l", local, "-r", "usage.bin" });
		// Three of the calls would upload to usage.bin at root if accepted, so its absence shows
		// none of them reached the server.
		assertFalse(new File(root, "usage.bin").exists());
	}

	@Test
	public void testClientSeeksTheConfiguredServer() throws Exception {
		// This gives TestClient's seek of the root folder a name to print.
		new File(root, "top.txt").createNewFile();
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// TestClient prints its result, so output is captured as UTF-8 and restored in finally
		// even if main throws.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			TestClient.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = captured.toString("UTF-8");
		assertTrue(printed, printed.contains("retCode:0000"));
		assertTrue(printed, printed.contains("retData:") && printed.contains("top.txt"));
	}

	@Test
	public void refusedTransfersGiveTheirCode() throws Exception {
		// A missing local file is refused with 1001 and nothing is stored.
		assertEquals("1001", run("trans", "up", new File(tmp.getRoot(), "none.bin").getPath(), "in/none.bin").getRetCode());
		assertFalse(new File(root, "in/none.bin").exists());
		// plain is a regular file, so plain/refused.bin cannot be created and the server's 100101
		// comes back as the code.
		new File(root, "plain").createNewFile();
		assertEquals("100101", run("trans", "up", bigFile(tmp.newFile("refused.bin")).getPath(), "plain/refused.bin").getRetCode());
		File local = new File(tmp.getRoot(), "none/none.bin");
		// A missing remote file gives 100201 and must leave no local file behind.
		assertEquals("100201", run("trans", "down", local.getPath(), "out/none.bin").getRetCode());
		assertFalse(local.exists());
		String chunks = bigFile(tmp.newFile("chunks.bin")).getPath();
		// The scripted server accepts the upload with 000000, then answers the first chunk with
		// 1001 instead of 0000; the client must return that code.
		assertEquals("1001", serverReplying("000000", "1001").fileTransForm("trans", "up", chunks, "in/chunks.bin", "2001", "01", "").getRetCode());
	}

	@Test
	public void repliesSplitInPartsAreReadWhole() throws Exception {
		// 4-byte code plus a 60-character padded message plus "a.txt" makes 69 characters, split
		// after the first 2 body bytes; the data is what follows byte 64.
		String seekReply = "0000" + String.format("%-60s", "seek ok") + "a.txt";
		assertEquals("a.txt", serverReplying(seekReply).fileTransForm("trans", "seek", "list", "*", "2001", "01", "").getData());
	}

	@Test
	public void configIsFoundUnderAFolderWithASpace() throws Exception {
		// The space in this folder name is escaped as %20 in the URL of the copied class.
		File home = tmp.newFolder("eftp client");
		File classes = new File(home, "bin/classes");
		new File(classes, "git/eftp").mkdirs();
		new File(home, "config").mkdir();
		// The copy puts FtpConfig.class under bin/classes, and config/client.properties two levels
		// above that folder.
		Files.copy(new File(FtpConfig.class.getResource("FtpConfig.class").toURI()).toPath(), new File(classes, "git/eftp/FtpConfig.class").toPath());
		Files.copy(new File("config/client.properties").toPath(), new File(home, "config/client.properties").toPath());
		// No parent loader, so FtpConfig comes from the copy and looks for its config from there.
		Class<?> config = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null).loadClass("git.eftp.FtpConfig");
		// The loaded class differs from this test's FtpConfig, so it is called by reflection; both
		// must read the same SEVR_PORT.
		assertEquals(new FtpConfig().getConfigValue("SEVR_PORT"), config.getMethod("getConfigValue", String.class).invoke(config.newInstance(), "SEVR_PORT"));
	}

	@Test
	public void queriesForWhatIsNotThereAreRefused() throws Exception {
		// "." is root itself, which holds no nothing.txt.OK.
		assertFalse(run("trans", "findok", ".", "nothing.txt").getRetCode().startsWith("0"));
		// An id that was never issued must not report the ended status "2".
		assertNotEquals("2", new TransferServer().queryFileTransStatus("never-given").getRetCode());
	}
}

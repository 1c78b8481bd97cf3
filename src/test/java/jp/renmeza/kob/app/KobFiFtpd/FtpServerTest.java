/*
 * Drives a live FtpServer over loopback with the Commons Net FTPClient or a raw socket. Each
 * scenario gets its own FtpTestServer, started with settings lines that adjust login limits,
 * folder commands, upload modes, size limits, listing text and timeouts. Each test opens its
 * server in try-with-resources, so the server's end runs even when an assertion fails. Results are
 * checked from reply codes and texts, from files in the output folder, and from the KobLog file;
 * the two tests that read that log call logToFile before starting their server.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.renmeza.kob.lib.KobLog;

/**
 * The plain FTP jobs, through FtpServer and its command classes. No keystore is loaded in this
 * class.
 */
class FtpServerTest {

	/**
	 * A fresh folder for each test; FtpTestServer writes its settings file and its out folder into
	 * it.
	 */
	@TempDir
	Path m_pathDir;

	/**
	 * Uploads the text as default-charset bytes and fails the test with the server's last reply
	 * when STOR is not accepted.
	 */
	private static void store(FTPClient objClient, String strName, String strText) throws Exception {
		assertTrue(objClient.storeFile(strName, new ByteArrayInputStream(strText.getBytes())), objClient.getReplyString());
	}

	private static void waitFor(Path path) throws Exception {
		// Polls up to 100 times, 50 ms apart, so a file made by a command the server launches has
		// about five seconds to appear; the final assert names the path if it never does.
		for (int i = 0; i < 100 && !Files.exists(path); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.exists(path), path.toString());
	}

	@Test
	void loginAnswersAndLimits() throws Exception {
		// child.try.count=2 makes the second bad PASS the one that waits, and
		// child.size.command=20 caps the command line length checked below.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.try.count=2", "child.size.command=20")) {
			FTPClient objClient = new FTPClient();
			objClient.connect("127.0.0.1", s.getPort());
			// FTPClient keeps the connect reply as its last reply string, so the greeting can be
			// read right after connect.
			assertEquals("220 (KobFiFtpd 1.1)", objClient.getReplyString().trim());
			assertEquals(200, objClient.sendCommand("NOOP"));
			// Before login NOOP is allowed but PWD gets 530; an unknown verb gets 502.
			assertEquals(530, objClient.pwd());
			assertEquals(502, objClient.sendCommand("XYZZ"));
			// The limit counts the CR: "NOOP " + 14 + CR is 20, one more is refused.
			assertEquals(200, objClient.sendCommand("NOOP", "x".repeat(14)));
			// Past the length limit the reply is 500, distinct from the 502 for an unknown verb.
			assertEquals(500, objClient.sendCommand("NOOP", "x".repeat(15)));

			objClient.user("kob");
			assertEquals(530, objClient.pass("bad"));
			// The one-second wait comes from child.try.wait=1 in FtpTestServer; the check allows
			// 900 ms, so a timer a little short of a second still passes.
			long iStart = System.currentTimeMillis();
			assertEquals(530, objClient.pass("bad"));
			assertTrue(System.currentTimeMillis() - iStart >= 900, "the failing PASS at the count waits child.try.wait seconds");
			// The user name was dropped, so even the right password fails until USER comes again.
			assertEquals(530, objClient.pass("kobpass"));
			objClient.user("kob");
			assertEquals(230, objClient.pass("kobpass"));
		}
	}

	@Test
	void foldersChangeWithinTheOutputFolder() throws Exception {
		try (FtpTestServer s = new FtpTestServer(m_pathDir)) {
			// The folder is made in the output folder before login, and the user's root / maps to
			// that folder.
			Files.createDirectory(s.m_pathOut.resolve("sub"));
			FTPClient objClient = s.login();
			assertEquals(257, objClient.pwd());
			assertEquals("257 \"/\"", objClient.getReplyString().trim());
			assertEquals(250, objClient.cwd("sub"));
			assertEquals(257, objClient.sendCommand("XPWD"));
			// Folder paths are reported with a trailing slash, so the reply holds /sub/.
			assertTrue(objClient.getReplyString().contains("\"/sub/\""));
			assertEquals(550, objClient.cwd("missing"));
			// From /sub/, ../.. would leave the output folder and is refused with 550; an absolute
			// / returns to the root.
			assertEquals(550, objClient.sendCommand("XCWD", "../.."));
			assertEquals(250, objClient.sendCommand("XCWD", "/"));
		}
	}

	@Test
	void makeFolderRunsTheMkdirCommand() throws Exception {
		// [[[FullPath]]] is replaced with the new folder's path, so the command creates a file
		// named made inside new.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.command.mkdir=touch [[[FullPath]]]/made")) {
			FTPClient objClient = s.login();
			assertEquals(257, objClient.mkd("new"));
			assertTrue(Files.isDirectory(s.m_pathOut.resolve("new")));
			// A second MKD of an existing name gets 550.
			assertEquals(550, objClient.mkd("new"));
			assertEquals(257, objClient.sendCommand("XMKD", "other"));
			// The command's file is polled for, since it may not exist yet when the 257 reply
			// arrives.
			waitFor(s.m_pathOut.resolve("new/made"));
		}
	}

	@Test
	void passiveSkipsABusyPortAndIsNeededForTransfers() throws Exception {
		// Holding the first passive port here makes the server pass over it when PASV is handled.
		try (FtpTestServer s = new FtpTestServer(m_pathDir);
				ServerSocket objBusy = new ServerSocket(s.m_objData.getPasvServer().get(0).getPort())) {
			FTPClient objClient = s.login();
			// Without PASV first, LIST, STOR and RETR all get 503.
			assertEquals(503, objClient.sendCommand("LIST"));
			assertEquals(503, objClient.sendCommand("STOR", "a.txt"));
			assertEquals(503, objClient.sendCommand("RETR", "a.txt"));

			assertEquals(227, objClient.pasv());
			// The second port of pasv.ports is expected because objBusy holds the first.
			int iPort = s.m_objData.getPasvServer().get(1).getPort();
			// The reply spells the port as two bytes: for port 50000, 50000 / 256 = 195 and 50000
			// % 256 = 80, giving ...,195,80.
			assertEquals("227 Entering Passive Mode (127,0,0,1," + (iPort / 256) + "," + (iPort % 256) + ").",
					objClient.getReplyString().trim());
			// Connecting shows the server is listening on that port.
			new Socket("127.0.0.1", iPort).close();
		}
	}

	@Test
	void uploadFollowsTheExistsMode() throws Exception {
		// Each block uses its own subfolder so the servers' settings files and output folders stay
		// apart. With no exists mode set, STOU keeps the old a.txt and stores the new data as
		// a.1.txt, and the download command then touches a.1.txt.done for the stored file.
		try (FtpTestServer s = new FtpTestServer(m_pathDir.resolve("own"), "child.command.download=touch [[[FullPath]]].done")) {
			FTPClient objClient = s.login();
			assertTrue(objClient.setFileType(FTP.BINARY_FILE_TYPE));
			store(objClient, "a.txt", "old");
			assertTrue(objClient.storeUniqueFile("a.txt", new ByteArrayInputStream("new".getBytes())));
			assertEquals("old", Files.readString(s.m_pathOut.resolve("a.txt")));
			assertEquals("new", Files.readString(s.m_pathOut.resolve("a.1.txt")));
			waitFor(s.m_pathOut.resolve("a.1.txt.done"));
		}
		// OVERRIDE replaces the file in place, leaving only a.txt.
		try (FtpTestServer s = new FtpTestServer(m_pathDir.resolve("override"), "child.file.exists.mode=OVERRIDE")) {
			FTPClient objClient = s.login();
			store(objClient, "a.txt", "old");
			store(objClient, "a.txt", "new");
			assertEquals("new", Files.readString(s.m_pathOut.resolve("a.txt")));
			assertArrayEquals(new String[] { "a.txt" }, s.m_pathOut.toFile().list());
		}
		// CHANGEEXISTING moves the old file to a.1.txt and writes the new data under the requested
		// name.
		try (FtpTestServer s = new FtpTestServer(m_pathDir.resolve("existing"), "child.file.exists.mode=CHANGEEXISTING")) {
			FTPClient objClient = s.login();
			store(objClient, "a.txt", "old");
			store(objClient, "a.txt", "new");
			assertEquals("new", Files.readString(s.m_pathOut.resolve("a.txt")));
			assertEquals("old", Files.readString(s.m_pathOut.resolve("a.1.txt")));
			// A multibyte name arrives as one name, not as one char per byte.
			store(objClient, "\u65e5\u672c.txt", "jp");
			// The name arrives whole because login sets UTF-8 as the control encoding.
			assertEquals("jp", Files.readString(s.m_pathOut.resolve("\u65e5\u672c.txt")));
		}
	}

	@Test
	void uploadOverTheDataSizeIsNotKept() throws Exception {
		// The upload is 3 * 1024 * 1024 / 2 = 1,572,864 bytes, more than child.size.data=1 admits,
		// so STOR fails with 452.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.size.data=1")) {
			FTPClient objClient = s.login();
			assertFalse(objClient.storeFile("big.bin", new ByteArrayInputStream(new byte[3 * 1024 * 1024 / 2])));
			// The reply quotes the byte count with thousands separators and then a decimal number
			// in brackets.
			assertTrue(objClient.getReplyString().trim().matches("452  disk over\\. \\[1,572,864\\]\\[\\d+\\.\\d+\\]"),
					objClient.getReplyString());
			// The output folder stays empty, so no part of the refused upload is left on disk.
			assertArrayEquals(new String[0], s.m_pathOut.toFile().list());
		}
	}

	@Test
	void listingIsFixed() throws Exception {
		// The message is Hello, a newline and World, 11 characters in all, which is the size LIST
		// reports.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.download.file.message=Hello\\nWorld")) {
			FTPClient objClient = s.login();
			// Parsing as a Unix listing lets listFiles read the fixed lines.
			objClient.configure(new FTPClientConfig(FTPClientConfig.SYST_UNIX));
			FTPFile[] arrayFiles = objClient.listFiles();
			assertEquals(1, arrayFiles.length);
			assertEquals("KobFiFtp.txt", arrayFiles[0].getName());
			assertEquals(11, arrayFiles[0].getSize());
			// -a adds two entries, which NLST -a shows as . and .. before the file.
			assertEquals(3, objClient.listFiles("-a").length);
			assertArrayEquals(new String[] { "KobFiFtpd.txt" }, objClient.listNames());
			assertArrayEquals(new String[] { ".", "..", "KobFiFtpd.txt" }, objClient.listNames("-a"));
			// NLST -l returns a single long-format line.
			String[] arrayLong = objClient.listNames("-l");
			assertEquals(1, arrayLong.length);
			assertTrue(arrayLong[0].startsWith("-rw-rw-rw-") && arrayLong[0].endsWith(" KobFiFtp.txt"), arrayLong[0]);
		}
	}

	@Test
	void downloadSendsTheMessage() throws Exception {
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.download.file.message=Hello\\nWorld")) {
			FTPClient objClient = s.login();
			StringWriter swLog = new StringWriter();
			// The protocol log records the server replies, and the transfer reply carries the byte
			// count.
			objClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(swLog), true));
			ByteArrayOutputStream outData = new ByteArrayOutputStream();
			// Any name returns the configured message, here 11 bytes.
			assertTrue(objClient.retrieveFile("any.bin", outData));
			assertEquals("Hello\nWorld", outData.toString());
			assertTrue(swLog.toString().contains("(11bytes)"), swLog.toString());
		}
	}

	@Test
	void idleSessionTimesOut() throws Exception {
		// server.child.timeout=1 ends an idle session; a raw socket reads the 421 line directly.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "server.child.timeout=1");
				Socket objSocket = new Socket("127.0.0.1", s.getPort())) {
			BufferedReader br = new BufferedReader(new InputStreamReader(objSocket.getInputStream(), StandardCharsets.US_ASCII));
			assertEquals("220 (KobFiFtpd 1.1)", br.readLine());
			assertEquals("421 Timeout.", br.readLine());
		}
	}

	@Test
	void quitClosesTheConnection() throws Exception {
		try (FtpTestServer s = new FtpTestServer(m_pathDir);
				Socket objSocket = new Socket("127.0.0.1", s.getPort())) {
			BufferedReader br = new BufferedReader(new InputStreamReader(objSocket.getInputStream(), StandardCharsets.US_ASCII));
			br.readLine();
			// Raw bytes ending in CR LF, the protocol's line end.
			objSocket.getOutputStream().write("QUIT\r\n".getBytes());
			assertEquals("200 quit ok", br.readLine());
			// -1 shows the server closed the connection after its reply.
			assertEquals(-1, br.read());
		}
	}

	/**
	 * Sends error and warning log lines to kob.log in the test folder and returns that path.
	 */
	private Path logToFile() {
		Path pathLog = m_pathDir.resolve("kob.log");
		KobLog.Setloglevel(KobLog.LEVEL_ERROR | KobLog.LEVEL_WARNING, 0, pathLog.toString());
		return pathLog;
	}

	@Test
	void refusedClientIsClosedAndLogged() throws Exception {
		Path pathLog = logToFile();
		// The leading ! excludes loopback, so the connection is closed without a greeting and the
		// refusal is logged.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "server.ipfilter=!127.0.0.1");
				Socket objSocket = new Socket("127.0.0.1", s.getPort())) {
			assertEquals(-1, objSocket.getInputStream().read());
			assertTrue(Files.readString(pathLog).contains("Accept Unauthorized access"));
		}
	}

	@Test
	void implicitWithoutKeystoreDoesNotStart() throws Exception {
		Path pathLog = logToFile();
		// IMPLICIT needs a keystore and none is set here, so startFtp returns false and logs why.
		try (FtpTestServer s = new FtpTestServer(m_pathDir, "child.ftp.mode=IMPLICIT")) {
			assertFalse(s.m_bStarted);
			assertTrue(Files.readString(pathLog).contains("Certificate has no definition."));
		}
	}
}

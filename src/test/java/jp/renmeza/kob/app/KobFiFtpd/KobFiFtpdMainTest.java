/*
 * Runs KobFiFtpdMain as a separate java process with this JVM's class path, with the test folder
 * as working folder and its output captured in console.txt. It checks uploads, console lines and
 * shutdown, and also calls the static SetLog and SetDns directly. writeSettings must run before
 * startMain, since the child reads kobfiftpd.properties and stores uploads in upload, both
 * relative to that folder.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.KobProperties;

/**
 * The start, its settings for logging and DNS, and the end, with KobFiFtpdMain run in a child
 * java process as a user runs it.
 */
class KobFiFtpdMainTest {

	@TempDir
	Path m_pathDir;

	/** The shipped settings file, with free ports appended; later lines win. */
	private int writeSettings() throws IOException {
		int iPort = FtpTestServer.freePort();
		// Copies the project's kobfiftpd.properties, read from the test run's own working folder.
		Files.writeString(m_pathDir.resolve("kobfiftpd.properties"), Files.readString(Path.of("kobfiftpd.properties"))
				+ "\nserver.port=" + iPort + "\npasv.ports=" + FtpTestServer.freePort() + "\n");
		// The shipped settings store uploads under upload, which the child resolves inside the
		// test folder.
		Files.createDirectories(m_pathDir.resolve("upload"));
		return iPort;
	}

	/**
	 * Same java binary and class path as the tests, so the child runs the code under test.
	 */
	private Process startMain(String... arrayArgs) throws IOException {
		List<String> listCommand = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), KobFiFtpdMain.class.getName()));
		listCommand.addAll(List.of(arrayArgs));
		// Redirecting output to a file truncates it, so each start gets a fresh console.txt.
		return new ProcessBuilder(listCommand).directory(m_pathDir.toFile()).redirectErrorStream(true)
				.redirectOutput(m_pathDir.resolve("console.txt").toFile()).start();
	}

	private String console() throws IOException {
		return Files.readString(m_pathDir.resolve("console.txt"));
	}

	private FTPClient connectWhenListening(int iPort) throws Exception {
		FTPClient objClient = new FTPClient();
		// Retries every 100 ms until the child listens; the 102nd failure is rethrown, about ten
		// seconds in.
		for (int i = 0; ; i++) {
			try {
				objClient.connect("127.0.0.1", iPort);
				return objClient;
			} catch (IOException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void startsWithTheShippedSettingsAndReportsAMissingFile() throws Exception {
		int iPort = writeSettings();
		Process p = startMain("-f", "kobfiftpd.properties");
		try {
			FTPClient objClient = connectWhenListening(iPort);
			assertTrue(objClient.login("kob", "kobpass"));
			objClient.enterLocalPassiveMode();
			assertTrue(objClient.storeFile("a.txt", new ByteArrayInputStream("hello".getBytes())));
			assertEquals("hello", Files.readString(m_pathDir.resolve("upload/a.txt")));
			String strConsole = console();
			assertTrue(strConsole.contains("Start KobFiFtpd"), strConsole);
			assertTrue(strConsole.contains("Load kobfiftpd.properties"), strConsole);
			assertTrue(strConsole.contains("PORT : " + iPort + " / FTP MODE : NOMAL"), strConsole);
		} finally {
			// The child is stopped even when an assertion fails, so it does not keep the port.
			p.destroy();
			p.waitFor();
		}

		// A missing settings file still ends with exit code 0, with the error and the end line on
		// the console.
		assertEquals(0, startMain("-f", "nonexist.properties").waitFor());
		String strConsole = console();
		assertTrue(strConsole.contains("MAIN ERROR"), strConsole);
		assertTrue(strConsole.contains("java.io.FileNotFoundException: nonexist.properties"), strConsole);
		assertTrue(strConsole.contains("End KobFiFtpd"), strConsole);
	}

	@Test
	void sigtermStopsTheServer() throws Exception {
		int iPort = writeSettings();
		Process p = startMain("-f", "kobfiftpd.properties");
		connectWhenListening(iPort).disconnect();
		// Process.destroy asks the child to end normally (SIGTERM on Unix); the console must then
		// show Stopping KobFiFtpd and the port must refuse connections.
		p.destroy();
		p.waitFor();
		assertTrue(console().contains("Stopping KobFiFtpd"), console());
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", iPort).close());
	}

	@Test
	void logLevelsCombineAndTheFileNameTakesTheDate() throws Exception {
		// Names combine into one mask and later entries act on the result: !debug removes debug
		// from all, and none clears info and the starting value to 0.
		assertEquals(6, KobFiFtpdMain.SetLog(List.of("error", "warning"), 0));
		assertEquals(63487, KobFiFtpdMain.SetLog(List.of("all", "!debug"), 0));
		assertEquals(0, KobFiFtpdMain.SetLog(List.of("info", "none"), 62735));

		// The placeholders in log.file.path are replaced by the current date, which BASIC_ISO_DATE
		// writes as year, month and day digits.
		KobProperties properties = new KobProperties();
		properties.load(new ByteArrayInputStream(("log.disp=none\nlog.file=info\nlog.file.path="
				+ m_pathDir + "/kob[[[YEAR]]][[[MONTH]]][[[DAY]]].log\n").getBytes()));
		KobFiFtpdMain.SetLog(properties);
		KobLog.Logput(KobLog.LEVEL_INFO, "dated line");
		Path pathLog = m_pathDir.resolve("kob" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".log");
		assertTrue(Files.readString(pathLog).contains("dated line"));
	}

	@Test
	void dnsSettingsKeepValidAddressesInOrder() throws Exception {
		KobProperties properties = new KobProperties();
		// Two system.dns lines and two provider lines check that repeated keys are all read.
		properties.load(new ByteArrayInputStream(("system.dns=192.0.2.1,dns.example,192.0.2.300\n"
				+ "system.dns=198.51.100.2\nsystem.dns.provider=dns,sun\nsystem.dns.provider=default\n").getBytes()));
		KobFiFtpdMain.SetDns(properties);
		assertEquals("192.0.2.1, 198.51.100.2", System.getProperty("sun.net.spi.nameservice.nameservers"));
		// Each provider line becomes a numbered property and keeps its commas.
		assertEquals("dns,sun", System.getProperty("sun.net.spi.nameservice.provider.1"));
		assertEquals("default", System.getProperty("sun.net.spi.nameservice.provider.2"));
	}
}

/*
 * Runs FtpTestServer in explicit and implicit FTPS mode with a JKS keystore that keytool makes
 * once for the class, then logs in and uploads over a protected data channel with FTPSClient. Both
 * tests share the keystore in the static temp folder but use separate subfolders for their
 * servers. The client accepts any certificate, since the keystore holds a newly generated
 * self-signed key.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Explicit and implicit FTPS, with a keystore made by the JDK's keytool.
 */
class FtpsTest {

	@TempDir
	static Path m_pathDir;

	static String m_strKeystore;

	@BeforeAll
	static void makeKeystore() throws Exception {
		m_strKeystore = m_pathDir.resolve("kob.jks").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "kob", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-keystore", m_strKeystore, "-storepass", "kobpass", "-keypass", "kobpass", "-storetype", "JKS")
				.redirectErrorStream(true).start();
		// Reading the merged output to its end keeps keytool from blocking on a full pipe before
		// waitFor.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	private FtpTestServer start(String strDir, String strMode) throws Exception {
		// Each server gets its mode plus the keystore path and password.
		return new FtpTestServer(m_pathDir.resolve(strDir), "child.ftp.mode=" + strMode,
				"ssl.csr.path=" + m_strKeystore, "ssl.csr.password=kobpass");
	}

	private static void loginAndUpload(FTPSClient objClient, FtpTestServer s) throws Exception {
		assertTrue(objClient.login("kob", "kobpass"));
		// The server answers PBSZ 0 with 220; PROT P then makes the data channel for STOR
		// protected.
		assertEquals(220, objClient.sendCommand("PBSZ", "0"));
		objClient.execPROT("P");
		objClient.enterLocalPassiveMode();
		assertTrue(objClient.storeFile("s.txt", new ByteArrayInputStream("secret".getBytes())), objClient.getReplyString());
		assertEquals("secret", Files.readString(s.m_pathOut.resolve("s.txt")));
	}

	@Test
	void explicitNeedsAuthBeforeLogin() throws Exception {
		try (FtpTestServer s = start("explicit", "EXPLICIT")) {
			FTPClient objPlain = new FTPClient();
			objPlain.connect("127.0.0.1", s.getPort());
			// In explicit mode USER is refused with 503 before AUTH.
			assertEquals(503, objPlain.sendCommand("USER", "kob"));
			objPlain.disconnect();

			FTPSClient objClient = new FTPSClient("TLS", false);
			objClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			// connect sends AUTH TLS and fails unless the answer is 234.
			objClient.connect("127.0.0.1", s.getPort());
			assertEquals(234, objClient.getReplyCode());
			loginAndUpload(objClient, s);
		}
	}

	@Test
	void implicitSpeaksTlsFromTheFirstByte() throws Exception {
		try (FtpTestServer s = start("implicit", "IMPLICIT")) {
			// true makes the client start TLS on connect, so the 220 greeting already comes over
			// TLS.
			FTPSClient objClient = new FTPSClient("TLS", true);
			objClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			objClient.connect("127.0.0.1", s.getPort());
			assertEquals(220, objClient.getReplyCode());
			loginAndUpload(objClient, s);
		}
	}
}

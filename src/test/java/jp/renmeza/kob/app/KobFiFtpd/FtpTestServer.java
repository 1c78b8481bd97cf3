/*
 * Builds a settings text, writes it to test.properties, loads it through KobProperties and
 * PropertiesData, initialises FtpServer with the certificate settings and starts it. Tests then
 * read m_objData, m_pathOut and m_bStarted and connect with login; close ends the server, so each
 * test opens this in try-with-resources.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTPClient;

import jp.renmeza.kob.lib.KobProperties;

/**
 * Starts the server the way KobFiFtpdMain does, from a settings text on free loopback ports with
 * the user kob/kobpass and the output folder dir/out. The given lines come last, so they win.
 */
final class FtpTestServer implements AutoCloseable {

	/**
	 * The analysed settings; tests read the port and the passive servers from it.
	 */
	final PropertiesData	m_objData;
	final Path				m_pathOut;
	/**
	 * What startFtp returned; false when start fails, as in implicit mode without a keystore.
	 */
	final boolean			m_bStarted;
	private final FtpServer	m_ftpServer;

	FtpTestServer(Path pathDir, String... arrayLines) throws Exception {
		m_pathOut = Files.createDirectories(pathDir.resolve("out"));
		StringBuilder sbText = new StringBuilder();
		sbText.append("server.port=").append(freePort()).append('\n');
		sbText.append("pasv.server.address=127.0.0.1\n");
		// Three free passive ports, so one can be held busy and PASV still finds another.
		sbText.append("pasv.ports=").append(freePort()).append(',').append(freePort()).append(',').append(freePort()).append('\n');
		sbText.append("server.ipfilter=all\nuser.list=kob\nuser.kob.password=kobpass\nuser.kob.path=/\n");
		sbText.append("user.kob.outpath=").append(m_pathOut).append('\n');
		// A one-second login wait keeps the failed-login test short.
		sbText.append("child.try.wait=1\n");
		for (String strLine : arrayLines) {
			sbText.append(strLine).append('\n');
		}
		Path pathFile = pathDir.resolve("test.properties");
		Files.writeString(pathFile, sbText);

		KobProperties properties = new KobProperties();
		properties.load(new FileInputStream(pathFile.toFile()));
		m_objData = PropertiesData.analyzeProperties(properties);
		// The keystore path and password come from ssl.csr.path and ssl.csr.password when the
		// given lines set them.
		FtpServer.initialize(m_objData.getCsrPath(), m_objData.getCsrPass());
		m_ftpServer = new FtpServer(m_objData);
		m_bStarted = m_ftpServer.startFtp();
	}

	static int freePort() throws IOException {
		// Port 0 asks the system for a free port; the socket is closed so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	int getPort() {
		return m_objData.getPort();
	}

	FTPClient login() throws IOException {
		FTPClient objClient = new FTPClient();
		// UTF-8 lets multibyte file names pass on the control connection.
		objClient.setControlEncoding("UTF-8");
		objClient.connect("127.0.0.1", getPort());
		if (!objClient.login("kob", "kobpass")) {
			throw new IOException("login failed: " + objClient.getReplyString());
		}
		// Passive mode, since the server answers 503 to transfers without PASV.
		objClient.enterLocalPassiveMode();
		return objClient;
	}

	@Override
	public void close() {
		// Runs even when startFtp returned false.
		m_ftpServer.end();
	}
}

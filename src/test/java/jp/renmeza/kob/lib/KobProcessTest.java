/*
 * Checks KobProcess command-line parsing and quoting, and that its stream-reading thread stops on
 * a read error and keeps what it read before.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class KobProcessTest {

	@Test
	void commandLineQuotesAndEscapes() {
		// Double quotes keep spaces and a single quote, and two quoted parts side by side become
		// two arguments.
		assertEquals(List.of("ls", "-l", "a b", "it's"), KobProcess.persCommandLine("ls -l \"a b\"\"it's\""));
		// Outside quotes a backslash escapes a space or a double quote.
		assertEquals(List.of("a b", "c\"d"), KobProcess.persCommandLine("a\\ b c\\\"d"));
		// makeCommand escapes a bare space with a backslash, wraps the placeholder in double
		// quotes, and wraps an argument holding ', " or \ in double quotes with a backslash before
		// each of them.
		assertEquals("my\\ prog \"[[[FullPath]]]\" \"a\\'b\\\"c\\\\d\"",
				KobProcess.makeCommand(List.of("my prog", "[[[FullPath]]]", "a'b\"c\\d")));
	}

	@Test
	void aFailingReadEndsTheStreamReader() throws Exception {
		// The bulk read gives the single byte a once, then every read throws.
		InputStream objBroken = new InputStream() {
			private boolean m_bRead = false;

			@Override
			public int read() throws IOException {
				throw new IOException("broken");
			}

			@Override
			public int read(byte[] byteBuf, int iOff, int iLen) throws IOException {
				if (m_bRead) {
					throw new IOException("broken");
				}
				m_bRead = true;
				byteBuf[iOff] = 'a';
				return 1;
			}
		};
		KobProcess.InputStreamThread objThread = new KobProcess().new InputStreamThread(objBroken);
		// A daemon thread cannot keep the JVM alive if the reader never ends.
		objThread.setDaemon(true);
		objThread.start();
		objThread.join(2000);
		// The thread must end within two seconds, report the error and keep the byte read before
		// it.
		assertFalse(objThread.isAlive());
		assertTrue(objThread.isError());
		assertEquals("a", objThread.getString());
	}
}

/*
 * Checks KobDuplicate.checkStartingDuplicate, which takes a folder, a lock name and a process name
 * and keeps a lock folder named with the suffix _koblock.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KobDuplicateTest {

	@TempDir
	Path m_pathDir;

	@Test
	void lockFolderIsMadeAndAPlainFileThrows() throws Exception {
		// The first call makes kob_koblock and returns true.
		assertTrue(new KobDuplicate().checkStartingDuplicate(m_pathDir.toString(), "kob", "kobfiftpd"));
		assertTrue(Files.isDirectory(m_pathDir.resolve("kob_koblock")));
		// With the lock folder standing, ps decides: no process line names this, so it is a duplicate.
		assertFalse(new KobDuplicate().checkStartingDuplicate(m_pathDir.toString(), "kob", "no-such-process-" + System.nanoTime()));

		// A plain file where the lock folder would go makes the call throw with ERROR_DUPLICATE.
		Files.createFile(m_pathDir.resolve("file_koblock"));
		KobException e = assertThrows(KobException.class,
				() -> new KobDuplicate().checkStartingDuplicate(m_pathDir.toString(), "file", "kobfiftpd"));
		assertEquals(KobException.ERROR_DUPLICATE, e.getErrorCode());
	}
}

/*
 * Checks that _CmdFtpChildDynamicData.isPath accepts only paths that stay inside the user's output
 * folder, given as an absolute and then as a relative path.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.renmeza.kob.app.KobFiFtpd.FtpUserData;

class _CmdFtpChildDynamicDataTest {

	@TempDir
	Path m_pathDir;

	@Test
	void pathMustStayInsideTheOutputFolder() throws Exception {
		Path pathRoot = Files.createDirectories(m_pathDir.resolve("ftp"));
		// ftp2 begins with the same letters as ftp, so isPath has to compare folders, not string
		// starts, to refuse /../ftp2/.
		Files.createDirectories(m_pathDir.resolve("ftp2"));
		_CmdFtpChildDynamicData objData = new _CmdFtpChildDynamicData();
		objData.setFtpUserData(new FtpUserData("kob", "kobpass", "/", pathRoot.toString()));
		assertTrue(objData.isPath("/sub/"));
		assertFalse(objData.isPath("/../ftp2/"));
		assertFalse(objData.isPath("/../"));
		// A 200-character name is refused as well.
		assertFalse(objData.isPath("/" + "a".repeat(200)));

		// A relative output folder is resolved against the working folder like the real path.
		String strRelative = Path.of("").toAbsolutePath().relativize(pathRoot).toString();
		objData.setFtpUserData(new FtpUserData("kob", "kobpass", "/", strRelative));
		assertTrue(objData.isPath("/sub/"));
		assertFalse(objData.isPath("/../ftp2/"));
	}
}

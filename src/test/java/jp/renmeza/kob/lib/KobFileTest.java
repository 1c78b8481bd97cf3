/*
 * Checks how KobFile splits a file name at its last dot.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KobFileTest {

	@Test
	void nameAndExtensionSplitAtTheLastDot() {
		// The folder part is dropped and only the last dot splits, so b.tar.gz gives b.tar and gz;
		// a leading dot leaves an empty name, and no dot leaves an empty extension.
		assertEquals("b.tar", new KobFile("/x/b.tar.gz").getNamePart());
		assertEquals("gz", new KobFile("/x/b.tar.gz").getExtensionPart());
		assertEquals("", new KobFile(".profile").getNamePart());
		assertEquals("profile", new KobFile(".profile").getExtensionPart());
		assertEquals("a", new KobFile("a").getNamePart());
		assertEquals("", new KobFile("a").getExtensionPart());
	}
}

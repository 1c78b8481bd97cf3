package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class KobProcessTest {

	@Test
	void commandLineQuotesAndEscapes() {
		assertEquals(List.of("ls", "-l", "a b", "it's"), KobProcess.persCommandLine("ls -l \"a b\"\"it's\""));
		assertEquals(List.of("a b", "c\"d"), KobProcess.persCommandLine("a\\ b c\\\"d"));
		assertEquals("my\\ prog \"[[[FullPath]]]\" \"a\\'b\\\"c\\\\d\"",
				KobProcess.makeCommand(List.of("my prog", "[[[FullPath]]]", "a'b\"c\\d")));
	}
}

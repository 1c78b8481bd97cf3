/*
 * Checks KobArgvAnalyzer.getArgv with a single STRING option.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KobArgvAnalyzerTest {

	@Test
	void stringOptionTakesTheNextArgument() {
		Map<String, KobArgvAnalyzer.KobArgvInfo> mapInfo = Map.of("-f", new KobArgvAnalyzer.KobArgvInfo("-f", KobArgvAnalyzer.STRING));
		// -v has no entry in the map and becomes a true flag; -f takes the next argument even when
		// it starts with -, and a last -f with nothing after it gets an empty string, so size 2
		// counts -v and -f.
		KobArgvAnalyzer.KobArgvData objData = new KobArgvAnalyzer().getArgv(new String[] { "-v", "-f", "-x", "-f" }, mapInfo);
		assertEquals(List.of("-x", ""), objData.getStringArray("-f"));
		assertTrue(objData.getBoolean("-v"));
		assertEquals(2, objData.size());
	}
}

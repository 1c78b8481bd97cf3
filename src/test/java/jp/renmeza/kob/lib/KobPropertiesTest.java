package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class KobPropertiesTest {

	private static KobProperties load(KobProperties properties, String strText) throws Exception {
		properties.load(new ByteArrayInputStream(strText.getBytes()));
		return properties;
	}

	@Test
	void repeatedKeysCommentsAndBlankLines() throws Exception {
		String strText = "a=1\n\n# a=comment\n  #b=2\nno separator\na = x=y \n";
		assertEquals("x=y", load(new KobProperties(), strText).getProperty("a"));
		KobProperties properties = load(new KobProperties(true), strText);
		assertEquals("1", properties.getProperty("a"));
		assertEquals(List.of("1", "x=y"), properties.getPropertyArray("a"));
		assertNull(properties.getProperty("b"));
		assertEquals(1, properties.size());
	}

	@Test
	void intArraysTakeRangesAndSkipReversedOnes() throws Exception {
		KobProperties properties = load(new KobProperties(), "p=1, 3-5,x\nq=5-3\n");
		assertEquals(List.of(1, 3, 4, 5), properties.getPropertyArrayInt("p", ","));
		assertEquals(List.of(), properties.getPropertyArrayInt("q", ","));
	}
}

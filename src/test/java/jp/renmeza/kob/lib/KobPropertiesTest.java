/*
 * Checks KobProperties parsing of repeated keys, comments and blank lines, and the int, short and
 * long list getters with ranges.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class KobPropertiesTest {

	private static KobProperties load(KobProperties properties, String strText) throws Exception {
		properties.load(new ByteArrayInputStream(strText.getBytes()));
		return properties;
	}

	@Test
	void repeatedKeysCommentsAndBlankLines() throws Exception {
		// Lines starting with #, even after spaces, and lines without = are skipped; the value is
		// cut at the first = and trimmed, so "a = x=y " gives x=y.
		String strText = "a=1\n\n# a=comment\n  #b=2\nno separator\na = x=y \n";
		// By default a later key replaces an earlier one.
		assertEquals("x=y", load(new KobProperties(), strText).getProperty("a"));
		// With true every value is kept: getProperty gives the first, getPropertyArray gives all
		// in order, and size counts the key a once.
		KobProperties properties = load(new KobProperties(true), strText);
		assertEquals("1", properties.getProperty("a"));
		assertEquals(List.of("1", "x=y"), properties.getPropertyArray("a"));
		assertNull(properties.getProperty("b"));
		assertEquals(1, properties.size());
	}

	@Test
	void intArraysTakeRangesAndSkipReversedOnes() throws Exception {
		KobProperties properties = load(new KobProperties(), "p=1, 3-5,x\nq=5-3\nr=32766-32767\ns=2147483646-2147483647\nt=9223372036854775806-9223372036854775807\n");
		// Parts are trimmed, 3-5 expands inclusively to 3, 4 and 5, and x is skipped; a reversed
		// range such as 5-3 gives nothing.
		assertEquals(List.of(1, 3, 4, 5), properties.getPropertyArrayInt("p", ","));
		assertEquals(List.of(), properties.getPropertyArrayInt("q", ","));
		// A range may end at the type's largest value.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// The timeout makes a range loop that cannot stop at the largest value fail after five
			// seconds instead of hanging.
			assertEquals(List.of((short) 32766, (short) 32767), properties.getPropertyArrayShort("r", ","));
			assertEquals(List.of(2147483646, 2147483647), properties.getPropertyArrayInt("s", ","));
			assertEquals(List.of(9223372036854775806L, 9223372036854775807L), properties.getPropertyArrayLong("t", ","));
		});
	}
}

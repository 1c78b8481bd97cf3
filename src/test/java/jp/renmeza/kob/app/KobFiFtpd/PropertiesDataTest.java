/*
 * Checks how PropertiesData.analyzeProperties builds the IP filter list from server.ipfilter.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.renmeza.kob.lib.KobProperties;

class PropertiesDataTest {

	/**
	 * Loads the text and returns only the filter list.
	 */
	private static List<String> ipFilter(String strText) throws Exception {
		KobProperties properties = new KobProperties();
		properties.load(new ByteArrayInputStream(strText.getBytes()));
		return PropertiesData.analyzeProperties(properties).getIpFilter();
	}

	@Test
	void ipFilterNoneClearsAllReplacesAndAbsentAdmitsNobody() throws Exception {
		// none drops the entries before it and all replaces them with *; entries after either are
		// kept, and with no server.ipfilter the list is empty.
		assertEquals(List.of("b"), ipFilter("server.ipfilter=a,none,b"));
		assertEquals(List.of("*", "b"), ipFilter("server.ipfilter=a,all,b"));
		assertEquals(List.of(), ipFilter("server.port=15100"));
	}
}

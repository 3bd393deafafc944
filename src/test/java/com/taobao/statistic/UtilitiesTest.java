/*
 * Checks the small helpers on their own: name-segment extraction, the bounded string history, the
 * ring buffer, the success check on "ret" responses, string helpers, and which log calls reach
 * Android's log under each switch.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.taobao.statistic.library.Logger;
import com.taobao.statistic.library.NameUtils;
import com.taobao.statistic.library.ResponseParser;
import com.taobao.statistic.library.StringHistory;
import com.taobao.statistic.util.RingBuffer;
import com.taobao.statistic.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void nameSegments() {
		// The first segment is the text after the first "_" and up to the next "-". An underscore
		// at the start is not treated as a separator, and null gives "".
		assertEquals("bc", NameUtils.extractFirstSegment("a_bc-d"));
		assertEquals("bc", NameUtils.extractFirstSegment("a_bc"));
		assertEquals("_bc", NameUtils.extractFirstSegment("_bc"));
		assertEquals("", NameUtils.extractFirstSegment(null));
		assertEquals("c", NameUtils.extractLastSegment("a-b-c"));
		// A "-" at the very start is not treated as a separator either.
		assertEquals("-c", NameUtils.extractLastSegment("-c"));
	}

	@Test
	public void historyKeepsAndJoinsTheMostRecent() {
		StringHistory history = new StringHistory();
		history.setCapacity(3);
		history.setMaxLength(100);
		// Empty strings are skipped, and with capacity 3 the oldest item "a" is dropped, leaving
		// b, c and d.
		for (String item : new String[] { "a", "b", "", "c", "d" }) {
			history.add(item);
		}
		assertEquals("c+d", history.join(2, "+"));
		// join takes the most recent n items. A count larger than the history gives all of them,
		// and a null separator means ",".
		assertEquals("b,c,d", history.join(5, null));
		assertEquals("", history.join(0, "+"));
		history.setMaxLength(1);
		// With a maximum length of 1, only "c" fits, and "d" is not added.
		assertEquals("c", history.join(2, "+"));
	}

	@Test
	public void ringBufferWrapsAndFills() {
		RingBuffer ring = new RingBuffer(8);
		byte[] out = new byte[8];
		// Writing 6 and reading 4 leaves "ef". Of the next 8 bytes only 6 fit, which fills the
		// buffer.
		assertEquals(6, ring.write("abcdef".getBytes(), 0, 6));
		assertEquals(4, ring.read(out, 0, 4));
		assertEquals(6, ring.write("ghijklmn".getBytes(), 0, 8));
		assertEquals(0, ring.getFreeSpace());
		assertEquals(8, ring.read(out, 0, 8));
		// The read wraps around the end of the array and returns the bytes in write order.
		assertEquals("efghijkl", new String(out));
		assertEquals(0, ring.read(out, 0, 8));
		ring.write("xy".getBytes(), 0, 2);
		// flush discards the unread "xy".
		ring.flush();
		assertEquals(0, ring.getAvailable());
	}

	@Test
	public void responsesAndStrings() {
		// An entry without "::" does not decide the result, but a "FAIL" coded entry ahead of the
		// "SUCCESS" one does. A missing "ret" or text that is not JSON counts as failure.
		assertTrue(ResponseParser.isSuccessResponse("{\"ret\":[\"plain\",\"SUCCESS::ok\"]}"));
		assertFalse(ResponseParser.isSuccessResponse("{\"ret\":[\"FAIL::no\",\"SUCCESS::ok\"]}"));
		assertFalse(ResponseParser.isSuccessResponse("{\"data\":{}}"));
		assertFalse(ResponseParser.isSuccessResponse("not json"));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
		assertNull(StringUtils.toStringValue(null));
		assertEquals("2.5", StringUtils.toStringValue(2.5f));
	}

	@Test
	public void logLevelsAndSwitches() {
		// With Logger off, this debug call writes nothing.
		StatLogger.debug("T", "off");
		Logger.setEnabled(true);
		try {
			// Debug output is logged at INFO with the "TBStatistic : " prefix.
			StatLogger.debug("T", "d");
			StatLogger.warn("T", "w");
			StatLogger.error("T", "e");
			// Switching StatLogger off hides debug, yet verbose still appears. Logger.info logs
			// the bare message.
			StatLogger.setLogEnabled(false);
			StatLogger.debug("T", "hidden");
			StatLogger.verbose("T", "v");
			Logger.info("T", "i");
		} finally {
			// Both switches are restored so that other tests keep the defaults.
			StatLogger.setLogEnabled(true);
			Logger.setEnabled(false);
		}
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
			logged.add(item.type + " " + item.msg);
		}
		assertArrayEquals(new Object[] { Log.INFO + " TBStatistic : d", Log.WARN + " TBStatistic : w",
				Log.ERROR + " TBStatistic : e", Log.VERBOSE + " TBStatistic : v", Log.INFO + " i" }, logged.toArray());
	}
}

/*
 * Checks how WPack classifies a text: the nudge tag alone or a wink code alone gets its own mode,
 * with the wink name taken from between the colons; anything else, those tokens inside longer text
 * included, is chat.
 */
package com.galratra;

import static org.junit.Assert.assertEquals;

import com.obtanor.imeasy.pack.WPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet types a stored or received text stands for. */
@RunWith(RobolectricTestRunner.class)
public class PacketTypeTest {
	@Test
	public void nudgeWinkAndText() {
		assertEquals(Option.MODE_NUDGE, WPack.getPackType("<ding>"));
		assertEquals(Option.MODE_WINK, WPack.getPackType(":kiss:"));
		assertEquals("kiss", WPack.getWinkType(":kiss:"));
		assertEquals(Option.MODE_CHAT, WPack.getPackType(":)"));
		assertEquals(Option.MODE_CHAT, WPack.getPackType("see :kiss: later"));
		assertEquals(Option.MODE_CHAT, WPack.getPackType("<ding> twice <ding>"));
	}
}

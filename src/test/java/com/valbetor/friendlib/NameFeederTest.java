/*
 * Reads names from a zipped asset in two ways. NameFeeder returns the lines in file order and then
 * null. RandomNameFeeder starts at some line and keeps wrapping around. The list holds the three
 * expected names in file order.
 */
package com.valbetor.friendlib;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 22: names from the zipped asset names.zip (Alice, Bob, Carol, encoded with obsEnc). */
@RunWith(RobolectricTestRunner.class)
public class NameFeederTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> names = Arrays.asList("Alice", "Bob", "Carol");

	@Test
	public void nameFeederDecodesInOrderAndSkips() {
		NameFeeder feeder = new NameFeeder(ctx, "names.zip");
		assertEquals("Alice", feeder.getNextName());
		assertEquals("Bob", feeder.getNextName());
		assertEquals("Carol", feeder.getNextName());
		// After the last name the plain feeder returns null rather than wrapping.
		assertNull(feeder.getNextName());
		feeder.close();

		feeder = new NameFeeder(ctx, "names.zip");
		// Skipping two lines leaves the third as the next name; skipping past the end returns
		// false.
		assertTrue(feeder.skip(2));
		assertEquals("Carol", feeder.getNextName());
		assertFalse(feeder.skip(1));
		feeder.close();
	}

	@Test
	public void randomFeederWrapsRoundAndCountsLines() throws Exception {
		assertEquals(3, RandomNameFeeder.countLinesZip(ctx, "names.zip"));
		RandomNameFeeder feeder = new RandomNameFeeder(ctx, "names.zip");
		List<String> got = new ArrayList<>();
		for (int i = 0; i < 7; i++) got.add(feeder.getNextName());
		feeder.close();
		// The start line is random, so the test finds it in the list and then requires each later
		// name to follow file order modulo 3; seven calls wrap past the end twice.
		int start = names.indexOf(got.get(0));
		assertTrue(got.toString(), start >= 0);
		for (int i = 0; i < 7; i++) assertEquals(got.toString(), names.get((start + i) % 3), got.get(i));

		// From these cases: "a\nb" counts 1, the same as the single unterminated "a", and empty
		// input counts 0.
		assertEquals(1, RandomNameFeeder.countLines(new ByteArrayInputStream("a\nb".getBytes())));
		assertEquals(1, RandomNameFeeder.countLines(new ByteArrayInputStream("a".getBytes())));
		assertEquals(0, RandomNameFeeder.countLines(new ByteArrayInputStream(new byte[0])));
	}
}

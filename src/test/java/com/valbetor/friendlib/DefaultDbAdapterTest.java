/*
 * Checks DefaultDbAdapter through an anonymous subclass over a table named "items". Rows made with
 * create are read back by id, found by link with letter case ignored, and removed by id, title,
 * link or all at once, with each delete reporting whether any row went.
 */
package com.valbetor.friendlib;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 21: the one-table store, subclassed as an app does. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDbAdapterTest {
	@Test
	public void createFetchMatchAndDelete() {
		// The empty braces make an anonymous subclass, as an app's own adapter would be.
		DefaultDbAdapter db = new DefaultDbAdapter(RuntimeEnvironment.getApplication(), "items") {};
		long a = db.create("1", "Alpha", "http://a.example/Feed", "rss", "sel", "par", 3);
		long b = db.create("2", "Beta", "http://b.example/feed", "rss", null, null, 0);
		db.create("3", "Gamma", "http://c.example/feed", "rss", null, null, 0);
		db.create("4", "Delta", "http://d.example/feed", "rss", null, null, 0);

		Cursor c = db.fetch(a);
		assertEquals("Alpha", c.getString(c.getColumnIndex(DefaultDbAdapter.COL_TITLE)));
		assertEquals("par", c.getString(c.getColumnIndex(DefaultDbAdapter.COL_PARSER)));
		assertEquals(3, c.getInt(c.getColumnIndex(DefaultDbAdapter.COL_VCODE)));
		c.close();
		// Link lookup ignores case: the stored link ends in "Feed" and the query is all upper
		// case.
		c = db.fetchLink("HTTP://A.EXAMPLE/feed");
		assertEquals(a, c.getLong(c.getColumnIndex(DefaultDbAdapter.COL_ROWID)));
		c.close();
		assertTrue(db.hasLink("http://a.example/feed"));
		assertFalse(db.hasLink("http://none.example/feed"));

		assertTrue(db.delete(b));
		assertFalse(db.delete(b));
		// Title deletion ignores case as well, since "gamma" matches the stored "Gamma".
		assertTrue(db.deleteTitle("gamma"));
		assertFalse(db.deleteTitle("gamma"));
		assertTrue(db.deleteLink("HTTP://D.EXAMPLE/FEED"));
		db.create("5", null, "http://e.example/feed", "rss", null, null, 0);
		db.create("6", "Zeta", "http://f.example/feed", "rss", null, null, 0);
		db.deleteTitleDeprecated("Zeta");
		c = db.fetchAll();
		// Three rows existed before deleteTitleDeprecated, so a count of two means it removed one,
		// without failing on the row whose title is null.
		assertEquals(2, c.getCount());
		c.close();
		// deleteAll returns how many rows it removed, so a second call on the now empty table
		// gives 0.
		assertEquals(2, db.deleteAll());
		assertEquals(0, db.deleteAll());
		db.close();
	}
}

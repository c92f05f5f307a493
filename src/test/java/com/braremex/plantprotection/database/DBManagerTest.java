/*
 * Runs one pass over the chat store on the app database: three lines, one more with a taken id, an
 * upgrade through a second helper on the same file, reads per direction and in full, then a
 * delete.
 */
package com.braremex.plantprotection.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local chat store keeps (also through an upgrade), reads back and deletes one conversation's lines. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Test
	public void addQueryDeleteOneConversation() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		// The trailing space must be gone when this line is read back (first assertion below).
		db.add(null, "101", "1001", "水稻叶子发黄 ");
		db.add(null, "101", "1001", "请问用什么药");
		db.add(null, "1001", "101", "先拍张照片");
		db.add("1", "101", "1001", "duplicate id is dropped");
		DBHelper later = new DBHelper(RuntimeEnvironment.getApplication());
		later.onUpgrade(later.getWritableDatabase(), 1, 2); // a later release raises the version
		later.close();

		assertEquals(Arrays.asList("水稻叶子发黄", "请问用什么药"), db.query("101", "1001"));
		assertEquals(Arrays.asList("先拍张照片"), db.query("1001", "101"));
		assertEquals(3, db.query().size());

		// Removes only the 101→1001 lines; the reply from 1001 to 101 must stay.
		db.delete(101, 1001);
		assertTrue(db.query("101", "1001").isEmpty());
		assertEquals(Arrays.asList("先拍张照片"), db.query());
		db.closeDB();
	}
}

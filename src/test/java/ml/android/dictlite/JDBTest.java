/*
 * Opens the dictionary files named dic from the app's assets before each test. It then checks
 * seeking by text, which folds case and punctuation and lands on the next headword when none
 * matches, and reading records by number across page files up to the end.
 */
package ml.android.dictlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JDBTest {
	private JDB db;

	@Before
	public void open() {
		db = new JDB();
		// openDB is expected to return 2 here, and a negative value when the files are missing.
		assertEquals(2, db.openDB(RuntimeEnvironment.getApplication().getAssets(), "dic"));
	}

	/**
	 * Runs cvtCurFields after seekStr so that fields[0] holds the current record's headword.
	 */
	private String seek(String s) {
		db.seekStr(s, true);
		db.cvtCurFields();
		return db.fields[0].s_val;
	}

	/**
	 * Each readFields call returns a record and moves past it, as dog followed by door shows.
	 */
	private String read() {
		db.readFields(true);
		return db.fields[0].s_val;
	}

	@Test
	public void searchFoldsCaseAndPunctuationOnBothSides() {
		assertEquals("A.M.", seek("am"));
		assertEquals("CPU", seek("cpu"));
		assertEquals("T-shirt", seek("T SHIRT"));
		assertEquals("ask", seek("appz"));
		assertEquals("able", seek("a"));
	}

	@Test
	public void seeksAndReadsAcrossPagesToTheEnd() {
		assertTrue(db.gotoRec(45));
		assertEquals("Internet", read());
		assertEquals(1, db.main_pg.pg_num);
		db.gotoRec(29);
		assertEquals("dog", read());
		assertEquals("door", read());
		assertEquals(1, db.main_pg.pg_num);
		assertFalse(db.is_eof);
		assertEquals("zoo", seek("zzz"));
		assertTrue(db.is_eof);
		assertFalse(db.gotoRec(db.rec_cnt));
	}

	@Test
	public void openFailsWithoutTheFiles() {
		assertTrue(new JDB().openDB(RuntimeEnvironment.getApplication().getAssets(), "none") < 0);
	}
}

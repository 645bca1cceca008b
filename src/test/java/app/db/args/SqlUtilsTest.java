package app.db.args;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlUtilsTest {

	@Test
	public void inClauseBindsEachValueInOrder() {
		List<Long> args = new ArrayList<>();
		assertEquals("id IN (?,?,?)", SqlUtils.inClause("id", new Long[] {3L, 1L, 2L}, args));
		assertEquals(List.of(3L, 1L, 2L), args);

		List<Long> none = new ArrayList<>();
		assertNull(SqlUtils.inClause("id", new Long[0], none));
		assertTrue(none.isEmpty());
	}

	/** A search word with a percent sign or an underscore matches only itself in a LIKE with the escaper. */
	@Test
	public void escapeWildcardEscapesPercentAndUnderscore() {
		assertEquals("50$% off$_sale", SqlUtils.escapeWildcard("50% off_sale", '$'));
	}
}

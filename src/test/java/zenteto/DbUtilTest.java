/*
 * Checks the ids that sqlText2sqlId gives for two fixed statements. It also checks that null,
 * blank text, or text with a single non-blank character gives "0".
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DbUtilTest {

	@Test
	void sqlIdIsBase32OfTheDigestOfTheText() throws Exception {
		assertEquals("520mkxqpf15q8", DbUtil.sqlText2sqlId("select 1 from dual"));
		assertEquals("cdyt4d37hpk2s", DbUtil.sqlText2sqlId("SELECT * FROM emp WHERE id = :1"));
	}

	@Test
	void blankOrOneCharTextGivesZero() throws Exception {
		assertEquals("0", DbUtil.sqlText2sqlId(null));
		assertEquals("0", DbUtil.sqlText2sqlId("   "));
		assertEquals("0", DbUtil.sqlText2sqlId(" x "));
	}
}

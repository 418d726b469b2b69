/*
 * Checks the byte messages that CommonUtil composes against its own check methods. It covers the
 * hello with its embedded JVM id, accepted and rejected hello replies, handshake completion, and
 * manager listen and get-info requests.
 */
package oracle.sysman.e2e.model.ad4j.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

	@Test
	void helloHandshakeRound() throws Exception {
		byte[] hello = CommonUtil.composeDummyHello("srv-7");
		assertTrue(CommonUtil.checkForHello(hello));
		// EXT_JVM_ID_POS selects the field that composeDummyHello filled with the id it was given.
		assertEquals("srv-7", CommonUtil.getField(hello, CommonUtil.EXT_JVM_ID_POS));
		assertTrue(CommonUtil.checkForHelloReply("HELLO-ACCEPTED".getBytes()));
		// Only the accepting reply counts; a not-ready reply is rejected.
		assertFalse(CommonUtil.checkForHelloReply("MGR-NOT-READY-RESPONSE".getBytes()));
		assertTrue(CommonUtil.checkForHandshakeComplete(CommonUtil.composeHandshakeComplete("agent-1")));
		// shorter than a completion message with an empty agent id
		assertFalse(CommonUtil.checkForHandshakeComplete("HANDSHAKE-COMPLETE|".getBytes()));
		// long enough, but no delimiter after the field
		assertFalse(CommonUtil.checkForHello("JVM-no-delimiter".getBytes()));
	}

	@Test
	void listenAndGetInfoAreManagerMessagesNotHellos() {
		byte[] listen = CommonUtil.composeListenRequest();
		assertTrue(CommonUtil.checkForMgr(listen) && CommonUtil.checkForListen(listen));
		// A listen request passes the manager checks yet fails checkForHello, so the two message
		// kinds do not overlap.
		assertFalse(CommonUtil.checkForHello(listen));
		assertTrue(CommonUtil.checkForGetInfo(CommonUtil.composeGetInfoRequest()));
		assertFalse(CommonUtil.checkForGetInfo(listen));
	}
}

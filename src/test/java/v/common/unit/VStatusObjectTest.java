/*
 * Walks a VStatusObject subclass through its status steps and checks that each out-of-order step
 * returns false: initing, inited, starting, started, destroying and destroyed.
 */
package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;
import static v.common.unit.VStatusObject.*;

import org.junit.jupiter.api.Test;

class VStatusObjectTest{
	
	/*the caller's part*/
	static final class Status extends VStatusObject{}
	
	@Test
	void transitions() {
		Status obj = new Status();
		assertFalse(forceDestorying(obj));
		assertFalse(toInited(obj));
		assertTrue(toIniting(obj));
		assertFalse(toIniting(obj));
		assertTrue(toInited(obj));
		assertTrue(obj.isInit());
		assertTrue(toStarting(obj));
		assertFalse(toDestorying(obj));
		assertTrue(toStarted(obj));
		assertTrue(obj.isRunning());
		assertTrue(toDestorying(obj));
		assertTrue(obj.isDestory());
		assertTrue(toDestoryed(obj));
		assertFalse(forceDestorying(obj));
		assertEquals(STATUS_DESTORYED, obj.getStatus());
		
		// initingToStarted skips the inited step, and forceDestorying then succeeds from running,
		// leaving the status at destroying.
		Status running = new Status();
		assertTrue(toIniting(running));
		assertTrue(initingToStarted(running));
		assertTrue(forceDestorying(running));
		assertEquals(STATUS_DESTORYING, running.getStatus());
	}
	
}

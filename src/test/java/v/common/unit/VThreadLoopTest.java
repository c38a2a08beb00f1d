/*
 * Tests VThreadLoop from the test thread and from its own thread. It covers task order with
 * executeFirst and runAgain, Callable results, delayed, periodic and cancelled timers, graceful
 * and immediate shutdown, a race between queuing a task and the loop's wait, and how task
 * exceptions are routed. Each test starts its own loop through start().
 */
package v.common.unit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import v.VRunnable;

class VThreadLoopTest{
	
	static VThreadLoop start() {VThreadLoop loop = new VThreadLoop(true);loop.start();return loop;}
	
	@Test
	void tasks() throws Exception {
		VThreadLoop loop = start();
		List<String> log = new ArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		int[] runs = {0};
		loop.execute(() -> {
			log.add("in loop " + (VThreadLoop.curLoop() == loop));
			loop.execute(() -> {log.add("last");});
			loop.executeFirst(() -> {log.add("first");});
			loop.execute(() -> {
				log.add("again " + ++runs[0]);
				if(runs[0] < 2)VThreadLoop.runAgain();else done.countDown();
			});
		});
		assertTrue(done.await(10, SECONDS));
		// Inside the loop, executeFirst puts "first" ahead of the earlier-queued "last", and
		// runAgain runs the current task once more, giving again 1 and then again 2.
		assertEquals("[in loop true, first, last, again 1, again 2]", log.toString());
		assertEquals(42, loop.execute(() -> 42).get(10, SECONDS));
		assertNull(VThreadLoop.curLoop());
	}
	
	@Test
	void timers() throws Exception {
		VThreadLoop loop = start();
		List<String> log = new ArrayList<>();
		// Scheduled inside the loop, these are due in the same ms and keep their order.
		loop.execute(() -> {for(String name: new String[]{"a", "b", "c"})loop.schedule(() -> log.add(name), 0);}, null).get(10, SECONDS);
		CountDownLatch done = new CountDownLatch(2);
		loop.schedule(() -> {log.add("300");done.countDown();}, 300);
		loop.schedule(() -> log.add("100"), 100);
		// With a negative delay the task is due at once, so it runs after a, b and c, which were
		// queued before it.
		loop.schedule(() -> log.add("-5"), -5);
		assertTrue(loop.schedule(() -> log.add("cancelled"), 200).cancel());
		int[] ticks = {0};
		// The periodic task starts at 0 with a 10 ms period; cancelTask on its third run stops
		// further runs, so ticks stays at 3.
		loop.schedule(() -> {if(++ticks[0] == 3){VThreadLoop.cancelTask();done.countDown();}}, 0, 10);
		assertTrue(done.await(10, SECONDS));
		// Reading log on the loop thread avoids racing with the timer tasks that write it; the
		// cancelled 200 ms timer never appears.
		assertEquals("[a, b, c, -5, 100, 300] 3", loop.execute(() -> log + " " + ticks[0]).get(10, SECONDS));
		loop.destory();
		// Once destory has been called, schedule returns null.
		assertNull(loop.schedule(() -> {}, 0));
	}
	
	@Test
	void shutdown() throws Exception {
		VThreadLoop loop = start();
		StringBuilder log = new StringBuilder();
		CountDownLatch gate = new CountDownLatch(1);
		loop.execute(() -> gate.await(10, SECONDS));
		loop.execute(() -> {log.append("queued");});
		loop.destory();
		// Added after destory, this task is dropped, while the one queued before it still runs
		// once gate opens.
		loop.execute(() -> {log.append(" ignored");});
		gate.countDown();
		loop.join(10000);
		assertFalse(loop.isAlive());
		assertEquals("queued", log.toString());
		
		VThreadLoop now = start();
		// destoryNow, called from inside a task, drops the task queued just before it, so log is
		// unchanged.
		now.execute(() -> {now.execute(() -> {log.append(" unrun");});now.destoryNow();});
		now.join(10000);
		assertFalse(now.isAlive());
		assertEquals("queued", log.toString());
		
		// Idle until a far-off timer, the loop still ends at once.
		VThreadLoop idle = start();
		idle.execute(() -> idle.schedule(() -> {}, 3600000)).get(10, SECONDS);
		while(idle.getState() != Thread.State.TIMED_WAITING)Thread.yield();
		idle.destory();
		idle.join(10000);
		assertFalse(idle.isAlive());
	}
	
	@Test
	void taskAddedBeforeWait() throws Exception {
		VThreadLoop loop = start();
		CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1), done = new CountDownLatch(1);
		// The hour-long timer leaves the loop only a far deadline to wait for, so done firing
		// shows that the task queued under the lock woke it.
		loop.execute(() -> {loop.schedule(() -> {}, 3600000);started.countDown();return gate.await(10, SECONDS);});
		assertTrue(started.await(10, SECONDS));
		// Holding the lock stops the loop between finding the deque empty and its wait.
		synchronized(loop.tasks){
			gate.countDown();
			while(loop.getState() != Thread.State.BLOCKED)Thread.yield();
			loop.execute(done::countDown);
		}
		assertTrue(done.await(10, SECONDS));
	}
	
	@Test
	void failures() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		Throwable[] seen = new Throwable[2];
		// A VRunnable's exception goes to its cause method and a plain Runnable's goes to the
		// uncaught handler; the loop keeps running after both.
		loop.setUncaughtExceptionHandler((thread, e) -> seen[1] = e);
		loop.start();
		RuntimeException own = new RuntimeException("own"), plain = new RuntimeException("plain");
		loop.execute(new VRunnable(){
			@Override
			public void run() {throw own;}
			@Override
			public void cause(Throwable cause) {seen[0] = cause;}
		});
		loop.execute((Runnable) () -> {throw plain;});
		assertEquals("goes on", loop.execute(() -> "goes on").get(10, SECONDS));
		assertSame(own, seen[0]);
		assertSame(plain, seen[1]);
	}
	
}

/*
 * Tests an AbsExecutorService subclass that spreads tasks round-robin over two started
 * VThreadLoops, covering submit with callbacks, invokeAll, invokeAny on success, failure and
 * timeout, and then shutdown and termination. The subclass supplies the loop threads, an empty
 * remaining-task list and execute, and it stops the loops only when destory0() returns true.
 */
package v.common.unit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class AbsExecutorServiceTest{
	
	/*the caller's part: tasks go round two VThreadLoops*/
	static final class LoopService extends AbsExecutorService{
		final List<VThreadLoop> loops = Arrays.asList(new VThreadLoop(true), new VThreadLoop(true));
		/**
		 * Counts execute calls; next % 2 alternates tasks between the two loops.
		 */
		int next;
		LoopService() {for(VThreadLoop loop: loops)loop.start();}
		@Override
		@SuppressWarnings("unchecked")
		protected <T extends Thread> Collection<T> threads() {return (Collection<T>) loops;}
		@Override
		protected List<Runnable> remainTasks() {return new ArrayList<>();}
		@Override
		public void execute(Runnable task) {loops.get(next++ % loops.size()).execute(task);}
		@Override
		public void destory() {if(destory0())for(VThreadLoop loop: loops)loop.destory();}
		@Override
		public void destoryNow() {if(destory0())for(VThreadLoop loop: loops)loop.destoryNow();}
	}
	
	@Test
	void submitInvokeAndShutdown() throws Exception {
		LoopService service = new LoopService();
		CountDownLatch gate = new CountDownLatch(1), called = new CountDownLatch(2);
		// The task cannot finish before gate opens, so this callback is stored and run on
		// completion; the one added after get() returned runs at once, and both must count down
		// called.
		VFuture<Boolean> future = service.submit(() -> gate.await(10, SECONDS)).addCallback(res -> called.countDown());
		gate.countDown();
		assertTrue(future.get(10, SECONDS));
		future.addCallback(res -> called.countDown());
		assertTrue(called.await(10, SECONDS));
		
		List<Callable<String>> tasks = Arrays.asList(() -> "a", () -> "b");
		for(Future<String> done: service.invokeAll(tasks))assertTrue(done.isDone());
		assertTrue(Arrays.asList("a", "b").contains(service.invokeAny(tasks)));
		List<Callable<String>> failing = Collections.singletonList(() -> {throw new IllegalStateException();});
		assertThrows(ExecutionException.class, () -> service.invokeAny(failing));
		CountDownLatch held = new CountDownLatch(1);
		List<Callable<Boolean>> blocked = Collections.singletonList(() -> held.await(10, SECONDS));
		// held keeps the only task busy past 50 ms, so invokeAny times out; releasing held
		// afterwards frees that loop for shutdown.
		assertThrows(TimeoutException.class, () -> service.invokeAny(blocked, 50, MILLISECONDS));
		held.countDown();
		
		service.shutdown();
		assertTrue(service.isShutdown());
		assertTrue(service.awaitTermination(10, SECONDS));
		assertTrue(service.isTerminated());
	}
	
}

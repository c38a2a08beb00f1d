/*
 * Supplies shared ExecutorService behaviour for executors whose subclasses provide the worker
 * threads and the leftover tasks. Shutdown calls go to destory and destoryNow, and termination is
 * judged by whether every thread from threads() has died. submit wraps each task in a VFuture that
 * is both the Runnable given to execute and the returned future. invokeAll submits every task and
 * then waits on the futures under one millisecond budget. invokeAny stops submitting once a shared
 * callback has a result. A one-way destroyed flag, set through destory0, backs isInit, isDestory
 * and isShutdown.
 */
package v.common.unit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable;
import v.Shutdownable;
import v.VObject;
import v.VRunnable;

public abstract class AbsExecutorService implements VObject, ExecutorService, Shutdownable{
	
	private static int INC_ID = 0;
	/**
	 * Ids come from one static counter under the class lock, so the first executor gets 1 and the
	 * next gets 2.
	 */
	private static final synchronized int incId(){
		return ++INC_ID;
	}
	
	protected final int executorId = incId();
	
	protected Thread.UncaughtExceptionHandler exHandler;
	
	protected boolean isDestory = false;
	
	/**
	 * Checks the flag without the lock, then checks it again inside the lock, so at most one
	 * caller gets true and can run one-time shutdown work.
	 */
	protected final boolean destory0(){
		if(isDestory)return false;
		else{
			synchronized (this) {
				if(isDestory)return false;
				else{
					isDestory = true;
					return true;
				}
			}
		}
	}
	
	@Override
	public final boolean isInit() {
		return !isDestory;
	}

	@Override
	public final boolean isDestory() {
		return isDestory;
	}
	
	public final Thread.UncaughtExceptionHandler getExceptionHandler() {return exHandler;}
	
	public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {this.exHandler = exHandler;}
	
	/**
	 * A VRunnable takes its own failure. Otherwise the executor's handler is used, falling back to
	 * the thread's handler, which Java resolves to the thread group when none is set.
	 */
	protected final void handleException(Thread thread, Runnable runnable, Throwable cause){
		if(runnable instanceof VRunnable) {((VRunnable) runnable).cause(cause);}//VRunnable自带throwable接口
		else {//异常处理
			Thread.UncaughtExceptionHandler exHandler = this.exHandler;
			if(exHandler == null) {exHandler = thread.getUncaughtExceptionHandler();}//Thread自带的异常处理
			exHandler.uncaughtException(thread, cause);//默认获取ThreadGroup
		}
	}
	
	@Override
	public final boolean isTerminated() {
		// An empty thread collection counts as terminated.
		for (Thread thread : threads()){
			if(thread.isAlive())return false;
		}
		return true;
	}
	
	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// All joins share one budget. With 500 ms and a first join taking 300 ms, the next thread
		// gets 200 ms. A zero timeout returns true only when every thread has ended.
		long lm = unit.toMillis(timeout), st;
		int i = 0, len;
		Collection<? extends Thread> cs = threads();
		len = cs.size();
		Iterator<? extends Thread> it = cs.iterator();
		while(it.hasNext() && lm > 0l){//超时后不再等待
			Thread thread = it.next();
			if(thread.isAlive()){
				st = System.currentTimeMillis();
				thread.join(lm);
				lm -= System.currentTimeMillis() - st;
				// Fails as soon as one thread outlives its share of the budget.
				if(thread.isAlive())return false;//线程存活,(说明有线程执行了shutdown()方法后仍不死亡),等待结束失败
			}
			// Counts threads confirmed dead, so it equals len only when the loop reached the end.
			i++;
		}
		// When the budget ran out before every thread was checked, the rest are checked without waiting.
		return i == len || isTerminated();//所有线程都已确认死亡
	}
	
	/**
	 * Both size() and iteration are used by awaitTermination, so the collection should not change
	 * between them.
	 */
	protected abstract <T extends Thread> Collection<T> threads();
	
	@Override
	public final void shutdown() {
		destory();
	}
	
	@Override
	public final boolean isShutdown() {
		return isDestory();
	}
	
	@Override
	public final List<Runnable> shutdownNow() {
		destoryNow();
		// destoryNow runs before remainTasks is collected.
		return remainTasks();
	}
	
	protected abstract List<Runnable> remainTasks();
	
	@Override
	public final <T> VFuture<T> submit(Callable<T> task) {VFutureCallable<T> rs = new VFutureCallable<>(task);execute(rs);return rs;}
	
	@Override
	public final <T> VFuture<T> submit(Runnable task, T result) {VFutureRunner<T> rs = new VFutureRunner<>(task, result);execute(rs);return rs;}
	
	@Override
	public final Future<?> submit(Runnable task) {return submit(task, null);}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {return invokeAll(tasks, 0L);}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {return invokeAll(tasks, unit.toMillis(timeout));}
	
	private final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout) throws InterruptedException {
		boolean isInfinite = false;
		// Any timeout below 1 ms means no limit. It is set to 1 so the budget check below never
		// ends the loop early.
		if(timeout < 1){isInfinite = true;timeout = 1l;}
		List<Future<T>> res = new LinkedList<>();
		for(Callable<T> task: tasks){res.add(submit(task));}//添加全部任务
		VFuture<T> fut;
		long st;
		for(Future<T> future: res){
			// With a 100 ms budget and a first sync taking 120 ms, timeout becomes -20 and the
			// remaining futures are returned without waiting.
			if(timeout <= 0l){break;}
			fut = (VFuture<T>) future;
			if(isInfinite){
				fut.sync();
			}else {
				st = System.currentTimeMillis();
				fut.sync(timeout);
				timeout -= System.currentTimeMillis() - st;
			}
		}
		return res;
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		// Passing zero means no TimeoutException is thrown, so the catch only satisfies the
		// checked signature.
		try {return invokeAny(tasks, 0L);
		} catch (TimeoutException e) {return null;}//不会出现超时,输出触发到这里
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return invokeAny(tasks, unit.toMillis(timeout));
	}
	
	private final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout) throws InterruptedException, ExecutionException, TimeoutException {
		
		InvokeAnyCallback<T> callback = new InvokeAnyCallback<>();
		List<Future<T>> res = new LinkedList<>();
		VFuture<T> fut;
		for(Callable<T> task: tasks){
			if(callback.isFinish())break;//有一个任务执行完毕或者有抛出异常的任务都执行完毕后就跳出
			// Every submitted future reports to the same callback, so the first completion
			// recorded decides the answer.
			fut = submit(task).addCallback(callback);//添加任务的同时添加回调方法
			res.add(fut);
		}
		callback.sync(timeout);//等待超时,此时有一个任务执行完毕(或有抛出异常的任务都执行完毕)
		// No TimeoutException is thrown when timeout is zero, even if no task has finished.
		if(!callback.isFinish() && timeout > 0)throw new TimeoutException();//没有任务返回,且回调并未触发超时,意味着callback.sync(timeout)后前面并没有任何任务成功返回(也包括时间不够执行任务的可能)
		
		// hr gives the future stored by the callback, and its get returns that task's value or
		// raises its failure.
		return callback.hr().get();
	}
	
	private static final class InvokeAnyCallback<T> implements Promiseable.PromiseCallback<VFuture<T>>{
		
		/**
		 * Holds the completed future passed to onResult, which invokeAny later reads through hr.
		 */
		protected final SimplePromise<Future<T>> promise = new SimplePromise<>();

		@Override
		public void onResult(VFuture<T> res) {promise.succ(res);}
		
		public final boolean isFinish() {return promise.isFinish();}
		
		public final boolean sync(long timeout) throws InterruptedException{return promise.sync(timeout).isFinish();}
		
		public final Future<T> hr(){return promise.hr();}
		
	}
	
}

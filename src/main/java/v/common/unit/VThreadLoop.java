/*
 * Runs one worker thread that drains a deque of immediate tasks and a time-ordered queue of timer
 * tasks. Other threads add work through execute, executeFirst and schedule, which wake the worker
 * through _notify. Between rounds the worker sleeps in _wait on the deque's monitor. A timer
 * scheduled from another thread reaches the timer queue through an AddTaskRunner at the head of
 * the deque. destory stops new work and lets the loop exit once the deque is empty, while
 * destoryNow also ends the loop at its next check.
 */
package v.common.unit;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

public final class VThreadLoop extends VThread implements VObject, Shutdownable, Executor{
	
	/*执行器id分配*/
	
	private static int incNumId = 0;
	
	/**
	 * Post-increment, so default names start at VThreadLoop-0.
	 */
	static final synchronized int nextNumId(){return incNumId++;}
	
	/*线程执行器*/
	
	protected final ConcurrentLinkedDeque<Runnable> tasks = new ConcurrentLinkedDeque<>();
	
	/**
	 * Changed only on the worker thread, because schedule from other threads goes through
	 * AddTaskRunner.
	 */
	protected final TimerTaskQueue timerTasks = new TimerTaskQueue();
	
	//状态
	private boolean isInit, isRun, isLoop;
	//线程等待
	private volatile boolean isWait, waitable;
	
	//当前任务
	private Runnable curRun;
	
	//当前定时任务
	private TaskNode curNode;
	
	public interface VTimerTask{
		
		/*定时任务取消*/
		
		boolean cancel();
		
		/*判断是否已经被取消*/
		
		boolean isCancel();
		
		/*查看当前任务*/
		
		Runnable runnable();
	}
	
	/*
	 * 当前任务重复加入当前执行队列
	 * return false: 没有正在执行的任务
	 * */
	
	public static final boolean runAgain(){
		// Re-queues the running task at the tail. This returns false off a loop thread, between
		// tasks, or after destory.
		VThreadLoop loop = curLoop();
		if(loop == null)return false;
		Runnable tmpRun = loop.curRun;
		if(tmpRun == null)return false;
		return loop.addLast(tmpRun);
	}
	
	/*获取当前正在执行的定时任务*/
	
	public static final VTimerTask curTimerTask(){
		VThreadLoop loop = curLoop();
		return loop == null?null:loop.curNode;
	}

	/*
	 * 取消当前正在执行的定时任务
	 * return false: 没有正在执行的定时任务
	 * */
	
	public static final boolean cancelTask(){
		VThreadLoop loop = curLoop();
		if(loop == null)return false;
		VTimerTask _node = loop.curNode;
		if(_node == null)return false;
		else return _node.cancel();
	}
	
	/*获取当前线程执行器*/
	
	public static final VThreadLoop curLoop() {
		Thread thread = Thread.currentThread();
		return thread.getClass() == VThreadLoop.class ? (VThreadLoop) thread : null;
	}
	
	/*构造函数(执行器默认不为daemon的线程)*/
	
	public VThreadLoop(){this(false);}
	public VThreadLoop(boolean isDaemon) {this("VThreadLoop-" + nextNumId(), isDaemon);}
	public VThreadLoop(String name, boolean isDaemon) {super(name, isDaemon);}
	
	/*VThreadLoop启动*/
	
	@Override
	public final synchronized void start() {
		// All flags are set before super.start so the new thread enters the loop with isLoop and
		// isRun true.
		isLoop = isRun = isInit = true;
		isWait = false;
		waitable = true;
		super.start();
	}
	
	/*VObject*/
	
	@Override
	public boolean isInit() {return isRun;}

	/**
	 * False before start, because isInit only becomes true there.
	 */
	@Override
	public boolean isDestory() {return isInit && !isRun;}
	
	/*线程关闭方法*/

	@Override
	public final void destory() {isRun = false;_notify();}
	
	/*强行停止线程*/

	@Override
	public void destoryNow() {destory();isLoop = false;}
	
	/*执行任务(只有在执行器未被销毁的情况下才可以添加任务)*/
	
	@Override
	public final void execute(Runnable task) {if(addLast(task)){_notify();}}
	
	/*执行任务*/
	
	public final void executeFirst(Runnable task) {if(addFirst(task)){_notify();}}
	
	public final <T> VFuture<T> execute(Callable<T> call) {VFutureCallable<T> rs = new VFutureCallable<>(call);execute(rs);return rs;}
	
	public final <T> VFuture<T> executeFirst(Callable<T> call) {VFutureCallable<T> rs = new VFutureCallable<>(call);executeFirst(rs);return rs;}
	
	public final <T> VFuture<T> execute(Runnable task, T result) {VFutureRunner<T> rs = new VFutureRunner<>(task, result);execute(rs);return rs;}
	
	public final <T> VFuture<T> executeFirst(Runnable task, T result) {VFutureRunner<T> rs = new VFutureRunner<>(task, result);executeFirst(rs);return rs;}
	
	
	/*添加任务到队列末尾*/
	
	private final boolean addLast(Runnable task) {
		// Refuses work after destory, and execute then skips _notify.
		if(isRun){tasks.addLast(task);return true;}
		else return false;
	}
	
	/*添加任务到队列头部*/
	
	private final boolean addFirst(Runnable task) {
		if(isRun){tasks.addFirst(task);return true;}
		else return false;
	}
	
	/*定时任务*/
	
	public final VTimerTask schedule(Runnable task, long delay){return schedule(task, delay, 0L);}
	
	/*是否跟当前调用线程相等*/
	
	public final boolean isCurLoop(){return Thread.currentThread() == this;}
	
	public final VTimerTask schedule(Runnable task, long delay, long period){
		if(isRun){
			// A negative delay is clamped to zero. At time 1000 with delay -5, expireTime is 1000.
			TaskNode node = new TaskNode(task, period, System.currentTimeMillis() + (delay > 0?delay:0));//计算任务到期执行的时间
			if(this == Thread.currentThread()){timerTasks.add(node);}
			else{addFirst(new AddTaskRunner(timerTasks, node));_notify();}//当定时任务不为空时及时通知任务线程
			return node;
		}else{return null;}
	}
	
	/**
	 * If the worker isn't waiting yet, clearing waitable makes its next _wait return at once
	 * instead of sleeping past the new task.
	 */
	private final void _notify() {synchronized(tasks){if(isWait)tasks.notify();else waitable = false;}}
	
	/**
	 * Waits at least 1 ms, because Object.wait(0) would wait until notified. Interrupts are
	 * swallowed and the loop continues.
	 */
	private final void _wait(long time) {
		synchronized(tasks){
			// A false waitable means a notify came while the worker was busy. One wait is skipped
			// and the flag is re-armed.
			if(waitable){//线程可以等待
				isWait = true;
				try {tasks.wait(time > 1? time: 1);} catch (InterruptedException e) {}
				isWait = false;
			}else waitable = true;
		}
	}

	@Override
	public final void run0(){
		Runnable run;TaskNode node;long time;
		time = 25l;
		ConcurrentLinkedDeque<Runnable> tasks = this.tasks;
		TimerTaskQueue timerTasks = this.timerTasks;
		while(isLoop){
			if((run = tasks.pollFirst()) == null){
				// 25 ms is only the default sleep. The timer loop below may shorten it.
				time = 25L;//没有任何任务默认等待25ms
			}else{exeRun(run);}
			// Timers are checked after each immediate task, so a steady stream of tasks cannot
			// starve due timers.
			while(isRun && (node = timerTasks.first()) != null){
				if(node.isCancel()){timerTasks.pop();continue;}//取消的任务直接pop
				// time becomes the wait until the earliest timer. An expireTime of 1030 at time
				// 1000 gives a 30 ms sleep, and anything under 1 ms is due now.
				if((time = node.expireTime - System.currentTimeMillis()) >= 1l)break;//没有任务能执行
				timerTasks.pop();//执行前从定时队列移除,循环任务执行后重新加入
				exeRunTask(node);//执行任务
				// Repeating nodes advance from the previous expiry, not from when the run ended.
				// Expiry 1000 with period 100 becomes 1100 even if the task finished at 1050.
				if(node.newExpireTime())timerTasks.add(node);
			}
			// Sleeps only when no immediate task ran this round, so a busy deque is polled without
			// pause.
			if(run == null){//没有任务等待(采用休眠)
				if(isRun)_wait(time);
				else break;
			}
		}
	}
	
	private final void exeRun(Runnable run){
		// curRun is exposed so runAgain can find the running task, and it is cleared afterwards.
		curRun = run;
		try{run.run();
		}catch(Throwable cause){//run()执行异常
			handleException(run, cause);
		}
		curRun = null;
	}
	
	private final void exeRunTask(TaskNode node){
		// curNode lets curTimerTask and cancelTask see the running timer only while it executes.
		curNode = node;
		exeRun(node.runnable);
		curNode = null;
	}
	
	private final void handleException(Runnable run, Throwable cause) {
		if(run instanceof VRunnable)((VRunnable)run).cause(cause);
		else {//异常处理
			Thread.UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
			// Falls back to the thread group, which implements UncaughtExceptionHandler.
			if(handler == null)handler = getThreadGroup();
			handler.uncaughtException(this, cause);
		}
	}
	
	private static final class TimerTaskQueue extends SimpleNodeQueue<TaskNode>{
		
		/*查看第一个*/
		
		public final TaskNode first(){return firstNode();}
		
		/*移除第一个*/
		
		public final TaskNode pop(){return popFirstNode();}
		
		/*按顺序添加*/
		
		public final void add(TaskNode node){addNodeSort(node);}
		
	}
	
	/**
	 * Timer entry ordered by expireTime ascending, used both as the queued node and as the handle
	 * returned by schedule. A cancelled node is only dropped when it reaches the head of the
	 * queue.
	 */
	private static final class TaskNode extends VNode<TaskNode> implements VTimerTask{
		final Runnable runnable;
		final long period;//重复执行周期(单位ms,<=0表示只执行一次)
		long expireTime;
		volatile boolean isCancel;
		
		public TaskNode(Runnable runnable, long period, long expireTime) {
			super();
			this.runnable = runnable;
			this.period = period;
			this.expireTime = expireTime;
			isCancel = false;
		}

		@Override
		public final int compareTo(TaskNode node) {return expireTime < node.expireTime ? -1 : expireTime == node.expireTime ? 0 : 1;}
		
		@Override
		public final boolean cancel() {if(isCancel)return false;else{isCancel = true;return true;}}

		/*
		 * 设置该定时任务下次执行时间
		 * return true: 继续循环任务
		 * return false: 该任务到此结束(没有循环执行,自动取消)
		 * */
		
		public final boolean newExpireTime() {//当前是循环状态
			// A positive period means repeating. Zero or negative runs once.
			if(period > 0){
				if(isCancel)return false;//任务执行时已经是取消状态,就算是循环定时任务,因为已经是取消状态,那么这一次任务的循环就到此结束,不放入执行队列,以后永远都不会放入(不可能再被取消了)
				else{expireTime += period;return true;}
			}
			return false;//任务不是定时执行的(那么执行完毕后就会自动取消,无论取消标识位是否为true)
		}

		@Override
		public final Runnable runnable() {return runnable;}
		
		@Override
		public final boolean isCancel() {return isCancel;}
		
	}
	
	/**
	 * Defers a timer insertion to the worker thread as an ordinary task.
	 */
	private static final class AddTaskRunner implements Runnable{
		
		private final TimerTaskQueue timerTasks;
		private final TaskNode node;
		
		public AddTaskRunner(TimerTaskQueue timerTasks, TaskNode node) {
			this.timerTasks = timerTasks;this.node = node;
		}
		
		@Override
		public final void run() {timerTasks.add(node);}
		
	}
	
}

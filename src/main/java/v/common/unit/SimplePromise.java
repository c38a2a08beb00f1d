/*
 * A one-shot result holder guarded by its own monitor: succ stores the first value and wakes
 * threads blocked in sync, and hr reads that value.
 */
package v.common.unit;

/*只能设置一次结果的promise*/

public class SimplePromise<T>{
	
	private T res;
	
	private boolean isFinish;
	
	/*设置结果(第一次有效)并唤醒等待线程*/
	
	public final synchronized void succ(T res) {if(!isFinish){this.res = res;isFinish = true;notifyAll();}}
	
	public final synchronized boolean isFinish() {return isFinish;}
	
	/*等待结束,最多timeout毫秒(0表示不限时)*/
	
	public final synchronized SimplePromise<T> sync(long timeout) throws InterruptedException {
		// A timeout of 0 sets end to Long.MAX_VALUE; after each wake the time left is recomputed,
		// and waiting resumes if the result is still unset.
		long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout, left;
		while(!isFinish && (left = end - System.currentTimeMillis()) > 0)wait(left);
		return this;
	}
	
	public final synchronized T hr() {return res;}
	
}

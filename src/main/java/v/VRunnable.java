/*
 * A Runnable with a cause(Throwable) hook that receives its own failures.
 */
package v;

/*自己处理执行异常的任务*/

public interface VRunnable extends Runnable{
	
	void cause(Throwable cause);
	
}

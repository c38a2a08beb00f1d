/*
 * Wraps a Runnable as a future whose get returns the given result on success.
 */
package v.common.unit;

import java.util.concurrent.Executors;

/*执行Runnable,完成后返回result*/

public class VFutureRunner<T> extends VFutureCallable<T>{
	
	public VFutureRunner(Runnable task, T result) {super(Executors.callable(task, result));}
	
}

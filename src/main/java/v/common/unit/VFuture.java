/*
 * A Future that can be awaited without throwing on failure or cancel, and that reports completion
 * to callbacks.
 */
package v.common.unit;

import java.util.concurrent.Future;

import v.Promiseable;

public interface VFuture<T> extends Future<T>{
	
	/*等待任务结束(失败或取消也结束等待)*/
	
	VFuture<T> sync() throws InterruptedException;
	
	/*最多等待timeout毫秒*/
	
	VFuture<T> sync(long timeout) throws InterruptedException;
	
	/*任务结束(成功,失败或取消)时调用一次,已结束则立即调用*/
	
	VFuture<T> addCallback(Promiseable.PromiseCallback<VFuture<T>> callback);
	
}

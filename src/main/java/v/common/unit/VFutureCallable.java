package v.common.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable.PromiseCallback;

/**
 * FutureTask that runs the Callable and keeps its value or failure. Callbacks added before isDone()
 * are called by done(), which FutureTask calls once on success, failure or cancel; later ones at once.
 */
public class VFutureCallable<T> extends FutureTask<T> implements VFuture<T>{
	
	private final List<PromiseCallback<VFuture<T>>> callbacks = new ArrayList<>(1);
	
	public VFutureCallable(Callable<T> call) {super(call);}
	
	@Override
	public final VFuture<T> sync() throws InterruptedException {
		try {get();} catch (ExecutionException | CancellationException e) {}
		return this;
	}
	
	@Override
	public final VFuture<T> sync(long timeout) throws InterruptedException {
		try {get(timeout, TimeUnit.MILLISECONDS);} catch (ExecutionException | CancellationException | TimeoutException e) {}
		return this;
	}
	
	@Override
	public final VFuture<T> addCallback(PromiseCallback<VFuture<T>> callback) {
		synchronized(this){if(!isDone()){callbacks.add(callback);return this;}}
		callback.onResult(this);//已经结束
		return this;
	}
	
	@Override
	protected final void done() {
		synchronized(this){for(PromiseCallback<VFuture<T>> callback: callbacks)callback.onResult(this);}
	}
	
}

/*
 * Holds PromiseCallback, a one-method callback that receives a result value.
 */
package v;

public interface Promiseable{
	
	/*结果回调*/
	
	interface PromiseCallback<T>{
		
		void onResult(T res);
		
	}
	
}

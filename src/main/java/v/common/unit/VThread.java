/*
 * A Thread whose final run() calls run0, which subclasses implement; the daemon flag is set at
 * construction.
 */
package v.common.unit;

/*线程, run()执行run0()*/

public abstract class VThread extends Thread{
	
	public VThread(String name, boolean isDaemon) {super(name);setDaemon(isDaemon);}
	
	@Override
	public final void run() {run0();}
	
	public abstract void run0();
	
}

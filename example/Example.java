import java.util.concurrent.CountDownLatch;

import v.common.unit.VThreadLoop;
import v.common.util.AutoArray;

/*Runs tasks, a Callable and a periodic timer on one VThreadLoop and gathers what they produce.*/

public class Example{
	
	public static void main(String[] args) throws Exception {
		VThreadLoop loop = new VThreadLoop();
		loop.start();
		AutoArray<String> results = new AutoArray<>();
		loop.execute(() -> {results.add("task 1");});
		loop.execute(() -> {results.add("task 2");});
		System.out.println("callable: " + loop.execute(() -> 6 * 7).get());
		int[] runs = {0};
		CountDownLatch stopped = new CountDownLatch(1);
		loop.schedule(() -> {
			results.add("timer " + ++runs[0]);
			if(runs[0] == 3){VThreadLoop.cancelTask();stopped.countDown();}
		}, 10, 50);
		stopped.await();
		System.out.println("results: " + results);
		loop.destory();
		loop.join();
	}
	
}

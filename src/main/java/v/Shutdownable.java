package v;

/*可关闭的对象*/

public interface Shutdownable{
	
	/*关闭(已添加的任务仍会执行)*/
	
	void destory();
	
	/*立即关闭*/
	
	void destoryNow();
	
}

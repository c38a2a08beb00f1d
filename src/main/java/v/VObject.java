/*
 * Reports whether an object has been initialised or destroyed.
 */
package v;

/*带有初始化和销毁状态的对象*/

public interface VObject{
	
	boolean isInit();
	
	boolean isDestory();
	
}

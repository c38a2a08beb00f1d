/*
 * cell rounds up to a multiple of step: cell(9, 8) is floorDiv(16, 8) * 8 = 16.
 */
package v.common.helper;

public final class NumberHelper{
	
	/*向上取整到step的倍数(不小于value的最小step倍数)*/
	
	public static final int cell(int value, int step){return Math.floorDiv(value + step - 1, step) * step;}
	
}

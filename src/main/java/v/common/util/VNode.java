/*
 * Base for singly linked nodes ordered by compareTo; next points to the following node.
 */
package v.common.util;

/*链表节点*/

public abstract class VNode<N extends VNode<N>> implements Comparable<N>{
	
	N next;
	
}

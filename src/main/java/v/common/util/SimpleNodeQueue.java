package v.common.util;

/**
 * Singly linked queue of VNodes, not thread safe. addNodeSort keeps compareTo order and puts a node
 * after those equal to it.
 */
public class SimpleNodeQueue<N extends VNode<N>>{
	
	private N head;
	
	public final N firstNode(){return head;}
	
	public final N popFirstNode(){N node = head;if(node != null)head = node.next;return node;}
	
	public final void addNodeSort(N node){
		if(head == null || node.compareTo(head) < 0){node.next = head;head = node;return;}
		N prev = head;
		while(prev.next != null && node.compareTo(prev.next) >= 0)prev = prev.next;
		node.next = prev.next;
		prev.next = node;
	}
	
}

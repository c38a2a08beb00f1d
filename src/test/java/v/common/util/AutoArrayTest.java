/*
 * Tests AutoArray growth, index access, removal and traversal, including how null slots are
 * treated.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class AutoArrayTest{
	
	@Test
	void storageGrowsByStep() {
		AutoArray<String> array = new AutoArray<>();
		for(int i = 0; i < 9; i++)assertEquals(i + 1, array.add("v" + i));
		// Nine adds give a capacity of 16 and set(20) grows it to 24, so storage grows in steps of
		// 8; add returns the new length.
		assertEquals(16, array.capacity());
		assertEquals("v8", array.get(8));
		assertEquals("v0", array.set(0, "x"));
		assertNull(array.set(20, "y"));
		assertEquals(21, array.length());
		assertEquals(24, array.capacity());
		assertEquals("y", array.opt(20));
		assertNull(array.opt(21));
		assertNull(array.opt(-1));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(21));
	}
	
	@Test
	void removalAndTraversal() {
		AutoArray<String> array = new AutoArray<>();
		for(String value: new String[]{"a", "b", null, "c", null, null})array.add(value);
		// popLast returns the last non-null value, c, and trims the length to 3, dropping the
		// trailing nulls.
		assertEquals("c", array.popLast());
		assertEquals(3, array.length());
		Iterator<String> it = array.allIterator();
		assertEquals("a", it.next());
		it.remove();
		// Removing through allIterator nulls the slot without shifting, and enumeration skips
		// nulls, so only b comes out.
		assertEquals("[null,b,null]", array.toString());
		Enumeration<String> en = array.enumeration();
		assertEquals("b", en.nextElement());
		assertFalse(en.hasMoreElements());
		array.clear();
		assertEquals("[]", array.toString());
		array.setLength(2);
		// clear only resets the length, so setLength(2) shows the old slots again.
		assertEquals("[null,b]", array.toString());
	}
	
}

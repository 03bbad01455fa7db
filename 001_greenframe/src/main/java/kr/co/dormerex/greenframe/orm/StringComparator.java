/*
 * Comparator over strings whose direction is fixed at construction. Neither argument may be null,
 * since compareTo is called on one of them.
 */
package kr.co.dormerex.greenframe.orm;

import java.util.Comparator;

/**
 * Orders strings naturally, or in reverse when not ascending. Reverse order puts a name before
 * every name that is its prefix, so ":id2" is substituted before ":id".
 */
public class StringComparator implements Comparator<String> {
	private boolean ascending;

	public StringComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(String s1, String s2) {
		return ascending ? s1.compareTo(s2) : s2.compareTo(s1);
	}
}

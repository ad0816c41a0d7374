package org.renvivel.util.archive;

/**
 * Two values handed on together, such as a file id and its downloaded file.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	/**
	 * Either value may be null; nothing is checked.
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}

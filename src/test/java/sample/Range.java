package sample;

/**
 * A sample class whose methods carry specifications, for the test-time utility.
 */
public class Range {
	/**
	 * The tests compare Range.LIMIT with an unqualified LIMIT.
	 */
	public static final int LIMIT = 7;
	/**
	 * The tests rely on low being 2 and name being "range", five characters long.
	 */
	private int low = 2;
	private String name = "range";

	public int getLow() {
		return low;
	}

	public int twice(int value) {
		return 2 * value;
	}

	/*@ pre: x > 5 && x < 10; @*/
	public int m(int x) {
		return x;
	}

	/*@ pre: flag; @*/
	public boolean check(boolean flag) {
		return flag;
	}

	/*@ pre: s.length() > 3; @*/
	public int text(String s) {
		return s.length();
	}

	/*@ pre: a.length >= 2 && a[0] > low; @*/
	public int first(int[] a) {
		return a[0];
	}

	/*@ pre: r.low > 0; @*/
	public int other(Range r) {
		return r.low;
	}

	/*@ post: (forall int i; 0 <= i && i < 4; i * i >= 0); @*/
	public void square() {
	}
}

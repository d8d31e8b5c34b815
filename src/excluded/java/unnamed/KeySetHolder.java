/*
 * Holds the KeySource.DEFAULT keys as a set built once at class load, so duplicate keys collapse.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class KeySetHolder {
	public static final HashSet ALLOWED;

	static {
		ALLOWED = new HashSet(Arrays.asList(KeySource.DEFAULT.keys()));
	}

}

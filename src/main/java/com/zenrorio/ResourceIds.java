/*
 * Holds only the letterTextSize attribute id in a static int array.
 */
package com.zenrorio;

public abstract class ResourceIds {
	public static final int[] ids = {
		R.attr.letterTextSize
	};
}

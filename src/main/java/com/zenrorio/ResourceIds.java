package com.zenrorio;

/**
 * Holds exactly one resource id, at index 0.
 */
public abstract class ResourceIds {
	public static final int[] ids = {
		2130969232
	};
}

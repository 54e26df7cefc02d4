/* Stand-in for the com.eva utility library's MapNoHash: written from the app's calls. */
package com.eva.epc.common.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order.
 */
public class MapNoHash<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}

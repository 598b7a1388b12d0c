/*
 * Maps each enum constant's value() back to the constant; get returns null for an unknown key, and
 * when two constants share a value the later one is kept.
 */
package com.evvato.util;

import java.util.HashMap;
import java.util.Map;

public class EnumValueMap<T, V extends Enum<V> & EnumValue<T>>
{
	private Map<T, V> map = new HashMap<T, V>();

	public EnumValueMap(Class<V> valueType)
	{
		for (V v : valueType.getEnumConstants())
		{
			map.put(v.value(), v);
		}
	}

	public V get(T num)
	{
		return map.get(num);
	}
}

/*
 * Contract for enum constants that carry a lookup key of type T, which EnumValueMap reads.
 */
package com.evvato.util;

public interface EnumValue<T>
{
	public T value();
}

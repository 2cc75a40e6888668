/*
 * Holds a key and value string pair; only the key is readable.
 */
package com.lanteza.meter;

final class KeyValue
{
	private String key;
	private String value;

	KeyValue(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	String getKey()
	{
		return key;
	}
}

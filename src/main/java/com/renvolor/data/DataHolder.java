/*
 * Mutable holder of a public string list and one untyped value.
 */
package com.renvolor.data;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {
	public List<String> items = new ArrayList<String>();
	public Object value;
}

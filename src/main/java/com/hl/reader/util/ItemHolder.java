/*
 * One process-wide list of untyped objects that any class can read or change.
 */
package com.hl.reader.util;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
	 public static List<Object> items=new ArrayList<Object>();
}

/*
 * Pairs an object with a cell map; both are set once in the constructor and read through getters.
 */
package com.welrero.tags;

import java.util.HashMap;

class ObjectCellPair
{
	Object myObject;
	HashMap myCell;

	public ObjectCellPair(Object object, HashMap cell)
	{
		myObject = object;
		myCell = cell;
	}

	public HashMap getCell()
	{
		return myCell;
	}

	public Object getObject()
	{
		return myObject;
	}
}

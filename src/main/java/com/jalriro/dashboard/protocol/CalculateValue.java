/*
 * Abstract DatabaseValue subtype that requires subclasses to implement caclulate.
 */
package com.jalriro.dashboard.protocol;

public abstract class CalculateValue extends DatabaseValue{
	public abstract void caclulate();
}

/*
 * Checked exception that carries only a message and adds nothing beyond Exception.
 */
package ru.ellenor.caloriecounter.utils;

public class ObjectNotFoundException extends Exception
{
	private static final long serialVersionUID = -4129577479600793162L;

	public ObjectNotFoundException(String message)
	{
		super(message);
	}
}

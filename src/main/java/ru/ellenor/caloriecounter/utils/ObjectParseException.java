/*
 * Checked exception carrying only a message; the XmlHelper parse methods throw it when an
 * attribute can't be converted.
 */
package ru.ellenor.caloriecounter.utils;

public class ObjectParseException extends Exception
{
	private static final long serialVersionUID = -4129577479600793161L;

	public ObjectParseException(String message)
	{
		super(message);
	}
}

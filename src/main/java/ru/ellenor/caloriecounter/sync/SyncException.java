/*
 * Sync failure carrying an ERROR_* code or a server-sent code.
 */
package ru.ellenor.caloriecounter.sync;

public class SyncException extends Exception
{
	public int code;

	public SyncException(int errorCode, String description)
	{
		super(description);
		code = errorCode;
	}
}

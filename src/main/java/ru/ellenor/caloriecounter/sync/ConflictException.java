/*
 * Exception carrying the SyncAction involved in a conflict.
 */
package ru.ellenor.caloriecounter.sync;

public class ConflictException extends Exception {
	
	public SyncAction conflictingAction;
	
	public ConflictException(SyncAction conflictingAction) {
		super("Conflict");
		
		this.conflictingAction = conflictingAction;
	}

}

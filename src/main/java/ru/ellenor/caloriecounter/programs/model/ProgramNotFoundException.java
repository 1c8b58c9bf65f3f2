/*
 * A checked exception that carries only a text message and no cause.
 */
package ru.ellenor.caloriecounter.programs.model;

public class ProgramNotFoundException extends Exception {

	private static final long serialVersionUID = -4129577479600793162L;

	public ProgramNotFoundException(String text) {
		super(text);
	}
}

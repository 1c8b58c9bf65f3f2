/*
 * A checked exception holding only a message; XmlHelper throws it when a required attribute fails
 * to parse.
 */
package ru.ellenor.caloriecounter.programs.model;

public class ProgramParseException extends Exception {

	private static final long serialVersionUID = -4129577479600793161L;

	public ProgramParseException(String text) {
		super(text);
	}
}

/*
 * Static helpers that read one attribute of a DOM element as an int, long, float or yyyy-MM-dd
 * date. All four share one contract. A non-null exceptionIfFail names the field and turns any
 * failure into a ProgramParseException that carries the element's base URI. A null one yields a
 * fallback instead: zero for the numeric helpers and the current time for dates.
 */
package ru.ellenor.caloriecounter.programs.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class XmlHelper {
	protected static int tryParseInt(Element el, String attr, String exceptionIfFail) throws ProgramParseException {
		int result;
		try {
			String str = el.getAttribute(attr);
			result = Integer.parseInt(str);
		} catch (Exception e) {
			if (exceptionIfFail != null)
				throw new ProgramParseException("Failed to parse " + exceptionIfFail + ": " + el.getBaseURI());
			result = 0;
		}
		return result;
	}

	protected static long tryParseLong(Element el, String attr, String exceptionIfFail) throws ProgramParseException {
		long result;
		try {
			String str = el.getAttribute(attr);
			result = Long.parseLong(str);
		} catch (Exception e) {
			if (exceptionIfFail != null)
				throw new ProgramParseException("Failed to parse " + exceptionIfFail + ": " + el.getBaseURI());
			result = 0L;
		}
		return result;
	}

	protected static float tryParseFloat(Element el, String attr, String exceptionIfFail) throws ProgramParseException {
		float result;
		try {
			String str = el.getAttribute(attr);
			result = Float.parseFloat(str);
		} catch (Exception e) {
			if (exceptionIfFail != null)
				throw new ProgramParseException("Failed to parse " + exceptionIfFail + ": " + el.getBaseURI());
			result = 0f;
		}
		return result;
	}

	protected static Date tryParseDate(Element el, String attr, String exceptionIfFail) throws ProgramParseException {
		Date result;

		// A new format per call means no instance is shared between callers. parse uses the
		// default time zone and ignores any text after a valid leading date.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			result = format.parse(el.getAttribute(attr));
		} catch (Exception e) {
			if (exceptionIfFail != null)
				throw new ProgramParseException("Failed to parse " + exceptionIfFail + ": " + el.getBaseURI());
			result = new Date();
		}

		return result;
	}
}

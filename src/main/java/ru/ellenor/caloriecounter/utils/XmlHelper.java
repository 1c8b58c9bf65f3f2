/*
 * Static helpers that read a DOM element attribute as an int, long, float or yyyy-MM-dd date. On
 * any parse failure they throw ObjectParseException, naming objectName and the element's base URI,
 * when objectName is given. Otherwise they return 0 for numbers and the current time for dates.
 */
package ru.ellenor.caloriecounter.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class XmlHelper
{
	/**
	 * Example: the value "12x" returns 0 when objectName is null, and throws when objectName is
	 * "item".
	 */
	public static int tryParseInt(Element element, String attribute, String objectName) throws ObjectParseException
	{
		try
		{
			return Integer.parseInt(element.getAttribute(attribute));
		}
		catch(Exception e)
		{
			if(objectName != null)
			{
				throw new ObjectParseException("Failed to parse " + objectName + ": " + element.getBaseURI());
			}
		}
		return 0;
	}
	
	public static long tryParseLong(Element element, String attribute, String objectName) throws ObjectParseException
	{
		try
		{
			return Long.parseLong(element.getAttribute(attribute));
		}
		catch(Exception e)
		{
			if(objectName != null)
			{
				throw new ObjectParseException("Failed to parse " + objectName + ": " + element.getBaseURI());
			}
		}
		return 0;
	}
	
	public static float tryParseFloat(Element element, String attribute, String objectName) throws ObjectParseException
	{
		try
		{
			return Float.parseFloat(element.getAttribute(attribute));
		}
		catch(Exception e)
		{
			if(objectName != null)
			{
				throw new ObjectParseException("Failed to parse " + objectName + ": " + element.getBaseURI());
			}
		}
		return 0;
	}

	/**
	 * A new formatter is built on each call, so no format state is shared between calls.
	 */
	public static Date tryParseDate(Element element, String attribute, String objectName) throws ObjectParseException
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			return dateFormat.parse(element.getAttribute(attribute));
		}
		catch(Exception e)
		{
			if(objectName != null)
			{
				throw new ObjectParseException("Failed to parse " + objectName + ": " + element.getBaseURI());
			}
		}
		return new Date();
	}
}

package com.syrerio.xtela.stm.stmp.util;

import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

public class FormatterHelper
{
  /**
   * Delimiter is three characters long; the createString methods strip exactly three characters on
   * the assumption that this length holds.
   */
  private static final String LIST_DELIMITER = ",  ";
  private static final int ALIGN_LEFT       = 1;
	private static final int ALIGN_RIGHT      = 2;

	private static SimpleDateFormat logDateFormatter;

	
	/**
	 * Static helper only; never instantiated.
	 */
	private FormatterHelper(){}

	
	/**
	 * Convert Vector into a String array.
	 * @param vect Vector to be converted.
	 * @return String array.
	 */
  public static String[] toStringArray(Vector vect)
	{
		Enumeration e = vect.elements();
		String strArray[] = new String[vect.size()];
		int idx = 0;

		while (e.hasMoreElements())
		{
			// Every element must be a String or a ClassCastException is thrown.
			strArray[idx] = (String) e.nextElement();
			idx++;
	  }
		return strArray;
	}

	
	/**
	 * Used to convert a String array into a "flat" string for printing.
	 * @param strArray String array to be converted.
	 * @return Single String representing contents of entire array.
	 */
  public static String createString(String[] strArray)
	{
		StringBuffer buf = new StringBuffer();
		// A null array yields an empty string rather than an error.
		if (strArray != null)
		{
			if (strArray.length > 0)
			{
				buf.append(strArray[0]);
			}
			for(int i = 1; i < strArray.length; i++)
			{
				buf.append(LIST_DELIMITER + strArray[i]);
	    }
		}
		return buf.toString();
	}

	
	/**
	 * Used to condense a Vector into a String (String will be printer-friendly).
	 * @param vect Vector to convert
	 * @return Sting representation.
	 */
  public static String createString(Vector vect)
	{
		Enumeration e = vect.elements();
		StringBuffer strBuf = new StringBuffer();
		String str;

		while (e.hasMoreElements())
		{
			str = (String) e.nextElement();
			strBuf.append(str + LIST_DELIMITER);
		}

		if (strBuf.length() > 0)
		{
			// Drops the trailing three-character delimiter; an empty Vector returns null, unlike
			// the array form which returns "".
			return strBuf.toString().substring(0,(strBuf.length()  - 3)).trim();
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Used to convert an array of ints into a printer friendly String.
	 * @param ints Array of ints to convert.
	 * @return Printer friendly String.
	 */
  public static String createString(int[] ints)
	{
		StringBuffer strBuf = new StringBuffer();

		for(int i = 0; i < ints.length; i++)
		{
			strBuf.append(ints[i] + LIST_DELIMITER);
    }
		// An empty array gives an empty string.
		return strBuf.toString().substring(0,Math.max(0, strBuf.length()  - 3)).trim();
	}

	/**
	 * Used to get the current date/time string for use in formatted
	 * log entries.
	 * @return Date/time stamp (e.g. dd/MMM/yyyy:HH:mm:ss -0500)
	 *         where -0500 would be the GMT offset.
	 */
	public synchronized static String getDateStamp()
	{
		// The formatter is created once and reused; the method is synchronized because a
		// SimpleDateFormat cannot be shared across threads while formatting.
		if (logDateFormatter == null)
		{
         logDateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
         // The time is printed in the local zone, whose offset follows it.
         logDateFormatter.setTimeZone(TimeZone.getDefault());
		}

		Date javaDate = new Date();
		String logStamp = logDateFormatter.format(javaDate);
		
		//Add the time zone (sign followed by the offset in hours and minutes)
		Calendar cal = Calendar.getInstance();
		// Milliseconds divided by 60000 give minutes, written as hhmm, e.g. -18000000 ms (UTC-5)
		// becomes -500, printed as -0500, and UTC+5:30 gives +0530.
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
		offset = offset / 60 * 100 + offset % 60;
		// The sign is kept separately so the absolute value can be zero-padded to four digits.
		String timeZone = (offset < 0 ? "-" : "+") + Math.abs(offset);
		StringBuffer sb = new StringBuffer(logStamp);
		return sb.append(" ").append(timeZone.charAt(0))
		                     .append(pad(timeZone.substring(1), ALIGN_RIGHT, 4, '0')).toString();
	}

	/**
	 * Build the serialization file name for a transaction (taskID_NNN.ser).
	 * @param transaction Transaction whose task ID prefixes the name.
	 * @param index Index, zero-padded to three digits.
	 * @return File name.
	 */
	public static String getSerialFilename(STMAbstractTransaction transaction, int index)
	{
	  // Zero-pads to three digits, e.g. index 7 gives "007"; indexes of 1000 or more are left
	  // unpadded and longer.
	  String modifier = pad(String.valueOf(index), ALIGN_RIGHT, 3, '0');
		return String.valueOf(transaction.getTaskID()) + "_" + modifier + ".ser";
	}

	/**************************************************************************
	 * Get the IP address associated with the host running the platform.
	 * @return Host's IP.
	 ***************************************************************************/
	public static String getHostIP()
	{
	  String strHostIP = "";
	  try
	  {
	    // Get the host's InetAddress
	    strHostIP = InetAddress.getLocalHost().toString();
	  }
	  catch(UnknownHostException e){ /* ignore; the IP is then empty */ }
	  // The IP is the part following the '/' character.
		return strHostIP.substring(strHostIP.indexOf("/") + 1).trim();
	}
	
	
  /**
   * Returns str unchanged when it is already at least length long or when type is neither
   * alignment value.
   */
  private static String pad(String str, int type, int length, char padChar)
	{
	  int tmpPadLength = length - str.length();
		if (tmpPadLength > 0)
		{
			char[] padStr = new char[tmpPadLength];
			for (int i = 0; i < padStr.length; i++)
			{
				padStr[i] = padChar;
	    }
			if (type == ALIGN_LEFT)
			{
				return new StringBuffer(str).append(padStr).toString();
			}
			else if (type == ALIGN_RIGHT)
			{
				return new StringBuffer(String.valueOf(padStr)).append(str).toString();
			}
			else
			{
				return str;
			}
		}
		else
		{
			return str;
		}
	}

}

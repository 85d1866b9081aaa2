package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.TraceLogger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateConverter
{
  private static final String CLASS_NAME = "DateConverter";

  private String dateTimeFormat;
  private SimpleDateFormat dateFormatter;
  private TraceLogger trcLogger;
  
  /**************************************************************************
   * Instantiate object to convert between timestamps and a specified date
   * format (i.e. between "yyyy/MM/dd HH:mm:ss" and timestamp value).  This
   * object should be used with caution if the format contains a time zone
   * entry as it can dramatically affect the performance of converting a
   * string into a timestamp.
   * @param dateTimeFormat Date format to use when converting timestamps.
   * @param trcLogger Trace Logger.
   ***************************************************************************/
  public DateConverter(String dateTimeFormat, TraceLogger trcLogger)
  {
    this.trcLogger = trcLogger;
    this.dateTimeFormat = dateTimeFormat;
  }


  /**************************************************************************
   * Get a variable containing the date format.
   * @return Date format.
   ***************************************************************************/
  public String getDateTimeFormat()
  {
    // Returns a fresh copy, so callers never share the String instance held here.
    return new String(dateTimeFormat);
  }

  /**************************************************************************
   * Get handle to Date formatter being used with this DateConverter.
   * Use this function to be able to modify the time zone (i.e. to GMT)... but
   * be sure to reset the time zone back to the default after using this object.
   * @return Date formatter.
   ***************************************************************************/
  public synchronized SimpleDateFormat getDateFormatter()
  {
    // The shared formatter is built lazily on first use and then reused; synchronized so only one
    // instance is ever created.
    if (dateFormatter == null)
    {
      // The default time zone is captured here; later changes to the default do not reach this
      // instance.
      dateFormatter = new SimpleDateFormat(dateTimeFormat);
    }
    return dateFormatter;
  }
  
  
  /**************************************************************************
   * Get handle to a Date formatter (mainly used when concerned about MT issues).
   * To capitalize on having the object, the time zone can also be manipulated
   * at the discretion of the caller.
   * @param timeZoneID String representing a java.util.TimeZone ID.
   * @return Date formatter.
   ***************************************************************************/
  public synchronized SimpleDateFormat getDateFormatter(String timeZoneID)
  {
    // Each call builds a new formatter so a caller can set its own time zone without touching the
    // shared one used by timestampToString(long).
    SimpleDateFormat newFormatter = new SimpleDateFormat(dateTimeFormat);
    // An unrecognised ID falls back to GMT under TimeZone.getTimeZone rather than failing.
    newFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
    return newFormatter;
  }
  

  /**************************************************************************
   * Convert timestamp into a printer-friendly string (expected format is:  
   * "yyyy/MM/dd HH:mm:ss" or whatever dateTimeFormat has been set to).
   * @param timestamp Timestamp
   * @return String representing timestamp.
   ***************************************************************************/
  public String timestampToString(long timestamp)
  {
    Date date = new Date(timestamp);
    // The shared formatter is not guarded during format, so concurrent callers can interfere; use
    // getDateFormatter(String) for a private instance.
    return getDateFormatter().format(date);
  }
  
  
  /**************************************************************************
   * Convert timestamp into a printer-friendly string (expected format is:  
   * "yyyy/MM/dd HH:mm:ss" or whatever dateTimeFormat has been set to).  
   * Also specify which time zone should be associated with the output.
   * @param timestamp Timestamp.
   * @param timeZoneID String representing a java.util.TimeZone ID.
   * @return String representing timestamp.
   ***************************************************************************/
  public String timestampToString(long timestamp, String timeZoneID)
  {
    Date date = new Date(timestamp);
    // A new formatter per call keeps the time zone change local to this conversion.
    SimpleDateFormat newFormatter = new SimpleDateFormat(dateTimeFormat);
    newFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
    return newFormatter.format(date);
  }

  
  

  /**************************************************************************
   * Convert String to a timestamp.  String is expected to be in same format
   * as this object is set to... if it is not, the parser may process incorrectly.
   * Since this is CPU intensive, caller should exercise preudence... if almost
   * all the Strings are in GMT/UTC, then this can be a bottleneck.
   * @param str String to be converted to timestamp.
   * @return Timestamp (-1 if failure, 0 if given null/empty String).
   ***************************************************************************/
  public long stringToTimestamp(String str)
  {
    // Null or empty input maps to 0, which cannot be told apart from the epoch itself.
    if ((str == null) || (str.length() == 0))
    {
      return 0;
    }
    // Parsing with a ParsePosition returns null on failure instead of throwing, and trailing text
    // after a valid date is ignored.
    Date date = getDateFormatter().parse(str, new ParsePosition(0));
    if (date == null)
    {
      // -1 is also one millisecond before the epoch, so callers cannot tell that instant from a
      // failure.
      return -1;
    }
    else
    {
      return date.getTime();
    }
  }
}

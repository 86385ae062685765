package com.xk72.charles.export;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public abstract class AbstractSessionImporter implements SessionImporter
{
   
   /**
    * Parses an integer value.
    * @param str Integer string to parse
    * @return Integer value or -1 on NumberFormatException
    */
   protected static int parseInteger(final String str) 
   {
      // Returns -1 for null, empty or unparseable input, so a literal "-1" cannot be told apart
      // from a failure.
      if (str == null || str.length() == 0)
         return -1;
      try {
         return Integer.parseInt(str);
      }
      catch (NumberFormatException e) {
         return -1;
      }
   }
   
   /**
    * Parses a host address.
    * @param address IP address string
    * @return InetAddress 
    */
   protected static InetAddress parseAddress(final String address) 
   {
      // Returns null for null or empty input and for an address that cannot be resolved.
      if (address == null || address.length() == 0)
         return null;
      try {
         return com.xk72.proxy.net.AddressUtils.getByName(address);
      }
      catch (UnknownHostException e) {
         return null;
      }
   }
   
   /**
    * Parses a date.
    * @param date Date string
    * @return Date 
    */
   protected static Date parseDate(final String date) throws IOException
   {
      // A null date gives null. A badly formatted date throws IOException instead, unlike the
      // other parsers here. The text must carry an offset.
      if (date == null)
         return null;
      try {
         return Date.from(OffsetDateTime.parse(date).toInstant());
      } catch (DateTimeParseException e) {
         throw new IOException(e);
      }
   }
   
   /**
    * Parses a date.
    * @param millis Milliseconds
    * @return Date 
    */
   protected final Date parseDateMillis(final String millis)
   {
      // Empty or non-numeric input gives null rather than the epoch. For example, "1000" gives one
      // second after the epoch.
      final Long time = parseLong(millis);
      if (time == null)
         return null;
      return new Date(time.longValue());
   }
   
   /**
    * Parses a long value.
    * @param str Long string to parse
    * @return Long value or null if error occurs
    */
   protected static Long parseLong(final String str) 
   {
      // Returns null rather than -1, so callers can tell a missing value from a real negative one.
      if (str == null || str.length() == 0)
         return null;
      try {
         return Long.parseLong(str);
      }
      catch (NumberFormatException e) {
         return null;
      }
   }
}

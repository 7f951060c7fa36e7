/*
 * Static helpers that turn arrays of numbers into one separator-delimited string and back, check
 * whether a date lies within optional bounds, and format or parse UTC timestamps. The join methods
 * wrap values in separators on both sides, as in "#001#023#". splitElements drops the first and
 * last character before splitting, so the parse methods read what the join methods write. The
 * three date formats are shared static instances, and the ISO methods reset the zone of theirs to
 * GMT before each use.
 */
package com.sylerio.caminossobrarbe.api;

import com.sylerio.caminossobrarbe.api.model.entities.EntityBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ApiUtils {

  /**
   * The quoted 'Z' is literal text, so the zone comes only from the setTimeZone calls in
   * formatIsoUtcDate and parseIsoUtcDate.
   */
  public static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
  public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

  public static String joinIntegers(Integer[] elements, int digits) {

    String joined = "";
    for (Integer element : elements) {
      // Each value is zero-padded to at least digits characters: with digits 3, the value 7
      // becomes "#007", and wider values keep all their digits.
      joined = joined + EntityBase.ARRAY_SEPARATOR + String.format("%1$0" + digits + "d", element);
    }

    // The closing separator is added only when there was at least one element, so an empty array
    // gives "". For {1, 23} with 3 digits the result is "#001#023#".
    if (!joined.isEmpty()) {
      joined = joined + EntityBase.ARRAY_SEPARATOR;
    }

    return joined;
  }

  public static String joinIntegers(Integer[] elements) {
    return joinIntegers(elements, EntityBase.ENUM_DEFAULT_DIGITS);
  }

  public static String joinLongs(Long[] elements) {
    String joined = "";
    for (Long element : elements) {
      joined = joined + EntityBase.ARRAY_SEPARATOR + element;
    }

    if (!joined.isEmpty()) {
      joined = joined + EntityBase.ARRAY_SEPARATOR;
    }

    return joined;
  }

  public static String joinDoubles(Double[] elements, Integer digits) {

    String joined = "";

    if (digits != null) {
      for (Double element : elements) {
        // Locale.US keeps '.' as the decimal point whatever the default locale is. With digits 2,
        // the value 1.5 gives "#1.50".
        joined = joined + EntityBase.ARRAY_SEPARATOR + String.format(Locale.US, "%1$." + digits + "f", element);
      }

    } else {
      for (Double element : elements) {
        // Without a digit count each value uses Double's default text, e.g. "1.5".
        joined = joined + EntityBase.ARRAY_SEPARATOR + element;
      }
    }

    if (!joined.isEmpty()) {
      joined = joined + EntityBase.ARRAY_SEPARATOR;
    }

    return joined;
  }


  public static String joinDoubles(Double[] elements) {
    return joinDoubles(elements, null);
  }

  /**
   * A null or empty string gives an empty array, and an element that is not a number throws
   * NumberFormatException.
   */
  public static Double[] parseDoubles(String values) {

    String[] elements = splitElements(values);
    Double[] doubles = new Double[]{};

    if (elements.length > 0) {
      doubles = new Double[elements.length];

      for (int i = 0, size = elements.length; i < size; i++) {
        doubles[i] = Double.parseDouble(elements[i]);
      }
    }

    return doubles;
  }

  public static Integer[] parseIntegers(String values) {

    String[] elements = splitElements(values);
    Integer[] integers = new Integer[]{};

    if (elements.length > 0) {
      integers = new Integer[elements.length];

      for (int i = 0, size = elements.length; i < size; i++) {
        integers[i] = Integer.parseInt(elements[i]);
      }
    }

    return integers;
  }

  public static Long[] parseLongs(String values) {

    String[] elements = splitElements(values);
    Long[] longs = new Long[]{};

    if (elements.length > 0) {
      longs = new Long[elements.length];

      for (int i = 0, size = elements.length; i < size; i++) {
        longs[i] = Long.parseLong(elements[i]);
      }
    }

    return longs;
  }

  public static String[] splitElements(String values) {

    String[] elements = new String[]{};

    if (values != null && !values.isEmpty()) {
      // This assumes a leading and a trailing separator: "#001#023#" becomes "001#023", then
      // ["001", "023"], which parseIntegers reads as 1 and 23. The separator is passed to split as
      // a regular expression.
      values = values.substring(1, values.length() - 1);
      elements = values.split(EntityBase.ARRAY_SEPARATOR);
    }

    return elements;
  }

  public static boolean isDateInRange(Date date, Date startDate, Date endDate) {

    // An open range with both bounds null matches nothing, and a null date never matches.
    if (date == null || (startDate == null && endDate == null)) {
      return false;
    }

    // Both bounds are inclusive, since only strictly earlier or strictly later times are rejected.
    if (startDate != null && date.getTime() < startDate.getTime()) {
      return false;
    }

    if (endDate != null && date.getTime() > endDate.getTime()) {
      return false;
    }

    return true;
  }


  public static String formatIsoUtcDate(Date date) {

    // The shared format's zone is set on every call, so the output is always in GMT.
    isoUtcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    return isoUtcFormat.format(date);
  }

  public static Date parseIsoUtcDate(String dateString) {

    Date date;

    try {

      isoUtcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      date = isoUtcFormat.parse(dateString);

    } catch (ParseException ex) {

      // Text that cannot be parsed yields null instead of an exception.
      date = null;
    }

    return date;

  }

}

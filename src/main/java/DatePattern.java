/*
 * Formats, parses and edits date and time text through a pattern of tokens such as dd, MM, yyyy,
 * HH, mm, hh, aa, MONTHNAME and weekday names, with everything else kept as literal text.
 * nextToken and findToken cut a pattern into literal runs and token spans. Formatting, parsing,
 * range wrapping and field stepping all index the text by those spans, so the text must line up
 * character for character with its pattern. The stored value is dateText in a day.month.year
 * hour:minute:second layout, with timeMillis as fallback, and formatType 1 or 2 switches to a
 * date-only or time-only pattern. findToken leaves its result in the shared static tokenSpan,
 * which callers read right after each call.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DatePattern extends StyledElement {
   /**
    * Rounding unit for "__now" in getDate and multiplier for minute steps in incrementField; the
    * value 1 leaves both unchanged.
    */
   public int minuteStep = 1;
   public String label;
   /**
    * Can be assigned directly, but only setPattern also recomputes patternEnd.
    */
   public String pattern = "dd.MM.yyyy HH:mm";
   /**
    * End offset of the last token in pattern, set only by setPattern; adjustPosition stops forward
    * moves here, and it stays 0 if setPattern never ran.
    */
   public int patternEnd = 0;
   /**
    * Empty (getDate then gives null), "__now" for the current time, or text in the layout
    * formatDateTime writes.
    */
   private String dateText;
   private long timeMillis;
   private int formatType;
   private static final String[] tokens;
   public static String[] monthNames;
   private static String[] dayNames;
   // Start [0] and length [1] of the nearest token found by findToken.
   public static int[] tokenSpan;

   /**
    * Renders one token from the calendar. Numeric tokens only set value and reach the final loop,
    * which left-pads with zeros to the token's length: dd for day 5 gives "05", yyyy for year 987
    * gives "0987". d and M return unpadded, aa returns AM before hour 12, and name tokens come
    * from the name tables.
    */
   private static String getFieldValue(Calendar calendar, String token) {
      int value = 0;
      String text;
      if(token.equals("HH")) {
         value = calendar.get(Calendar.HOUR_OF_DAY);
      }

      if(token.equals("mm")) {
         value = calendar.get(Calendar.MINUTE);
      }

      if(token.equals("dd")) {
         value = calendar.get(Calendar.DAY_OF_MONTH);
      }

      if(token.equals("d")) {
         text = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
         return text;
      } else {
         if(token.equals("MM")) {
            value = calendar.get(Calendar.MONTH) + 1;
         }

         if(token.equals("M")) {
            text = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            return text;
         } else {
            if(token.equals("yyyy")) {
               value = calendar.get(Calendar.YEAR);
            }

            if(token.equals("hh")) {
               value = calendar.get(Calendar.HOUR_OF_DAY);
               // Converts 24-hour to 12-hour form: 0 becomes 12, 15 becomes 3, and 12 stays 12.
               if(value == 0) {
                  value = 12;
               } else if(value > 12) {
                  value -= 12;
               }
            }

            if(token.equals("aa")) {
               value = calendar.get(Calendar.HOUR_OF_DAY);
               if(value < 12) {
                  return "AM";
               } else {
                  return "PM";
               }
            } else if(token.equals("MONTHNAME")) {
               return getPaddedMonthName(calendar.get(Calendar.MONTH));
            } else if(token.equals("MMMM")) {
               return getMonthName(calendar.get(Calendar.MONTH), false);
            } else if(token.equals("MMM")) {
               return getMonthName(calendar.get(Calendar.MONTH), true);
            } else if(token.equals("EEEE")) {
               return getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK), false);
            } else if(token.equals("EEE")) {
               return getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK), true);
            } else {
               for(text = String.valueOf(value); text.length() < token.length(); text = "0" + text) {
                  ;
               }

               return text;
            }
         }
      }
   }

   /**
    * Writes one field's text into the calendar. For MONTHNAME the field text itself is searched as
    * if its pattern were "MONTHNAME", so the trimmed field is matched against monthNames, and no
    * match gives January. For aa the hour already in the calendar is adjusted, so the hour field
    * must be applied first, which nextToken's pattern order gives only when hh comes before aa: hh
    * "03" then aa "PM" gives hour 15.
    */
   private static void setFieldValue(Calendar calendar, String token, String text) {
      int value = 0;
      if(token.equals("aa")) {
         if(text.equals("PM")) {
            value = 1;
         } else {
            value = 0;
         }
      } else if(token.equals("MONTHNAME")) {
         value = findMonthIndex(text, "MONTHNAME") + 1;
      } else {
         // Text that is not an integer leaves value at 0, so "ab" for mm sets minute 0.
         try {
            value = Integer.parseInt(text);
         } catch (Exception e) {
            ;
         }
      }

      if(token.equals("HH")) {
         calendar.set(Calendar.HOUR_OF_DAY, value);
      }

      if(token.equals("mm")) {
         calendar.set(Calendar.MINUTE, value);
      }

      if(token.equals("dd")) {
         calendar.set(Calendar.DAY_OF_MONTH, value);
      }

      if(token.equals("MM")) {
         calendar.set(Calendar.MONTH, value - 1);
      }

      if(token.equals("yyyy")) {
         calendar.set(Calendar.YEAR, value);
      }

      if(token.equals("hh")) {
         calendar.set(Calendar.HOUR_OF_DAY, value);
      }

      if(token.equals("aa")) {
         int hour = calendar.get(Calendar.HOUR_OF_DAY);
         if(value == 0 && hour == 12) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
         }

         if(value == 1 && hour != 12) {
            calendar.set(Calendar.HOUR_OF_DAY, hour + 12);
         }
      }

      if(token.equals("MONTHNAME")) {
         calendar.set(Calendar.MONTH, value - 1);
      }

   }

   /**
    * Rewrites each out-of-range field of text via normalizeField. Replacements have the token's
    * width, so the offsets taken from pattern stay valid for later fields. Text shorter than a
    * token span makes substring throw.
    */
   public final String normalizeFields(String text, String pattern) {
      int[] span = new int[3];
      StringBuffer token = new StringBuffer();

      while(nextToken(span, token, pattern)) {
         if(span[0] == 1) {
            String field = text.substring(span[1], span[2]);
            String normalized = this.normalizeField(token.toString(), field);
            if(!field.equals(normalized)) {
               text = text.substring(0, span[1]) + normalized + text.substring(span[2]);
            }
         }
      }

      return text;
   }

   private String normalizeField(String token, String field) {
      if(token.equals("HH")) {
         return this.wrapField(token, field, 0, 23);
      } else if(token.equals("mm")) {
         return this.wrapField(token, field, 0, 59);
      } else if(token.equals("dd")) {
         return this.wrapField(token, field, 1, 31);
      } else if(token.equals("MM")) {
         return this.wrapField(token, field, 1, 12);
      } else if(token.equals("yyyy")) {
         return this.wrapField(token, field, 1970, 2100);
      } else if(token.equals("hh")) {
         return this.wrapField(token, field, 1, 12);
      } else {
         return field;
      }
   }

   /**
    * Folds an out-of-range value back into min..max by whole periods of max - min + 1, then fits
    * it to the token width. Example: mm 61 with 0..59 has period 60 and gives "01"; dd 0 with
    * 1..31 gives "31". A field that is not a number is returned unchanged.
    */
   private String wrapField(String token, String field, int min, int max) {
      try {
         int value = Integer.parseInt(field);
         if(value >= min && value <= max) {
            return field;
         } else {
            while(value < min) {
               value += max - min + 1;
            }

            while(value > max) {
               value -= max - min + 1;
            }

            String text = Integer.toString(value);
            if(text.length() > token.length()) {
               text = text.substring(0, token.length());
            }

            while(text.length() < token.length()) {
               text = "0" + text;
            }

            return text;
         }
      } catch (Exception e) {
         return field;
      }
   }

   /**
    * Steps one field and re-wraps the whole text. aa toggles whatever delta is, and MONTHNAME
    * moves modulo 12 from the month found at its position in text. Numeric fields wrap through
    * normalizeField, so mm "55" plus 10 gives 65 and then "05". Tokens without a range, such as M,
    * are not wrapped. A result wider than the token, such as M stepping from 9 to 10, leaves text
    * unchanged.
    */
   private String shiftField(String text, String pattern, String token, int start, int end, int delta) {
      int value = 0;
      String field = text.substring(start, end);
      String replacement;
      if(token.equals("aa")) {
         if(field.equals("PM")) {
            replacement = "AM";
         } else {
            replacement = "PM";
         }
      } else if(token.equals("MONTHNAME")) {
         value = findMonthIndex(text, pattern) + delta;

         while(value >= 12) {
            value -= 12;
         }

         while(value < 0) {
            value += 12;
         }

         replacement = getPaddedMonthName(value);
      } else {
         try {
            value = Integer.parseInt(field) + delta;
         } catch (Exception e) {
            ;
         }

         replacement = Integer.toString(value);
         replacement = this.normalizeField(token, replacement);
         if(replacement.length() > token.length()) {
            return text;
         }

         while(replacement.length() < token.length()) {
            replacement = "0" + replacement;
         }
      }

      text = text.substring(0, start) + replacement + text.substring(end);
      // Also wraps any other field of text that was already out of range.
      text = this.normalizeFields(text, pattern);
      return text;
   }

   /**
    * The reads must follow the stream layout: label, dateText, attributes, timeMillis, formatType,
    * style, command key, then the base data. Other formatType values keep the default pattern with
    * patternEnd 0.
    */
   public DatePattern(DataReader reader) {
      super(reader);
      this.label = reader.readString();
      this.dateText = reader.readString();
      super.readAttributes(reader);
      this.timeMillis = reader.readLong();
      this.formatType = reader.readByte();
      this.style = reader.readString();
      this.defaultCommandKey = reader.readString();
      super.load(reader);
      if(this.formatType == 1) {
         this.setPattern("dd.MM.yyyy");
      }

      if(this.formatType == 2) {
         this.setPattern("HH:mm");
      }

   }

   public final int getType() {
      return 20;
   }

   public final int getFormatType() {
      return this.formatType;
   }

   /**
    * Empty dateText gives null. "__now" gives the current time, and any other text is parsed,
    * falling back to timeMillis when parsing fails.
    */
   public final Date getDate() {
      Date date = null;
      if(this.dateText.length() > 0) {
         if(this.dateText.equals("__now")) {
            // Rounding works on epoch milliseconds: with minuteStep 15 the divisor is 900,000, so
            // a UTC time of 10:37:20 becomes 10:30:00.
            if(this.minuteStep > 1) {
               // Round the current time down to a multiple of minuteStep minutes.
               date = new Date(new Date().getTime() / (60000 * this.minuteStep) * 60000L * this.minuteStep);
            } else {
               date = new Date();
            }
         } else {
            date = parseDateTime(this.dateText);
            if(date == null) {
               date = new Date(this.timeMillis);
            }
         }
      }

      return date;
   }

   /**
    * Only for formatType 2; otherwise returns null. Keeps hours and minutes as read in GMT and
    * drops seconds: 14:35 gives 875 minutes, which is 52,500,000 ms. Also null where getDate is,
    * for an empty dateText.
    */
   public final Date getTimeOfDay() {
      Date result = null;
      if(this.formatType == 2) {
         Date date = this.getDate();
         if(date == null) {
            return null;
         }
         Calendar calendar;
         (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(date);
         long minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60L;
         minutes += calendar.get(Calendar.MINUTE);
         result = new Date(minutes * 60L * 1000L);
      }

      return result;
   }

   public final void setDate(Date date) {
      this.setDateAdjusted(date, false);
   }

   /**
    * Stores the date both as formatDateTime text and as milliseconds. With subtractOffset, the
    * default zone's raw offset, which ignores daylight saving, is subtracted first by setTime on
    * the caller's own Date object.
    */
   public final void setDateAdjusted(Date date, boolean subtractOffset) {
      if(subtractOffset) {
         date.setTime(date.getTime() - TimeZone.getDefault().getRawOffset());
      }

      this.dateText = formatDateTime(date);
      this.timeMillis = date.getTime();
   }

   public final TypedDataPacket createEntry(String key, Date date) {
      return new TypedDataPacket(key, name, date);
   }

   public static Calendar getCalendar() {
      return Calendar.getInstance(TimeZone.getDefault());
   }

   /**
    * Day and month stay unpadded while hour, minute and second get two digits: day 5 of month 3 at
    * 9:07:03 gives "5.3.", the year, then " 09:07:03". parseDateTime reads this layout back.
    */
   public static String formatDateTime(Date date) {
      Calendar calendar;
      (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(date);
      String datePart = calendar.get(Calendar.DAY_OF_MONTH) + "" + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
      String timePart = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
      if(timePart.length() == 1) {
         timePart = "0" + timePart;
      }

      int minute = calendar.get(Calendar.MINUTE);
      if(minute < 10) {
         timePart = timePart + ":" + "0" + minute;
      } else {
         timePart = timePart + ":" + minute;
      }

      int second = calendar.get(Calendar.SECOND);
      if(second < 10) {
         timePart = timePart + ":" + "0" + second;
      } else {
         timePart = timePart + ":" + second;
      }

      return datePart + " " + timePart;
   }

   /**
    * Scans for '.', '.', ' ', ':' and ':' in turn, each scan starting after the previous
    * separator, and parses the remainder as seconds. Fields whose separator is not found keep the
    * current time's values, and milliseconds are never set. Any exception is logged and gives
    * null.
    */
   public static Date parseDateTime(String text) {
      try {
         Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
         int pos = 0;
         int day = 1;

         while(pos < text.length()) {
            if(text.charAt(pos) == '.') {
               day = Integer.parseInt(text.substring(0, pos));
               break;
            }

            ++pos;
         }

         int start = pos + 1;

         for(++pos; pos < text.length(); ++pos) {
            if(text.charAt(pos) == '.') {
               calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(start, pos)) - 1);
               break;
            }
         }

         calendar.set(Calendar.DAY_OF_MONTH, day);
         start = pos + 1;

         for(++pos; pos < text.length(); ++pos) {
            if(text.charAt(pos) == ' ') {
               calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(start, pos)));
               break;
            }
         }

         start = pos + 1;

         for(++pos; pos < text.length(); ++pos) {
            if(text.charAt(pos) == ':') {
               calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(start, pos)));
               break;
            }
         }

         start = pos + 1;

         for(++pos; pos < text.length(); ++pos) {
            if(text.charAt(pos) == ':') {
               calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(start, pos)));
               break;
            }
         }

         calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(pos + 1, text.length())));
         return calendar.getTime();
      } catch (Exception e) {
         Log.printError("Could not parse date " + text, e);
         return null;
      }
   }

   /**
    * For "dd.MM.yyyy HH:mm" patternEnd becomes 16, the end of mm. Literal text after the last
    * token is not counted.
    */
   public final void setPattern(String pattern) {
      this.pattern = pattern;
      int[] span = new int[3];
      StringBuffer token = new StringBuffer();
      int end = 0;

      while(nextToken(span, token, pattern)) {
         if(span[0] == 1) {
            end = span[2];
         }
      }

      this.patternEnd = end;
   }

   public final String formatDate(Date date) {
      return formatWithPattern(date, this.pattern);
   }

   /**
    * Copies literal parts and replaces each token through getFieldValue, so "HH:mm" at 9:05 gives
    * "09:05". A null date returns the pattern itself.
    */
   public static String formatWithPattern(Date date, String pattern) {
      if(date == null) {
         return pattern;
      } else {
         Calendar calendar;
         (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(date);
         if(calendar == null) {
            return pattern;
         } else {
            StringBuffer result = new StringBuffer();
            int[] span = new int[3];
            StringBuffer part = new StringBuffer();

            while(nextToken(span, part, pattern)) {
               if(span[0] == 0) {
                  result.append((Object)part);
                  continue;
               }

               result.append(getFieldValue(calendar, part.toString()));
            }

            return result.toString();
         }
      }
   }

   // Splits the pattern into literal text (span[0] == 0) and tokens (span[0] == 1).
   private static boolean nextToken(int[] span, StringBuffer part, String pattern) {
      // An empty part starts a new walk, so each caller passes a fresh StringBuffer. After that,
      // the previous end in span[2] is the next start. Each returned part is non-empty, with its
      // offsets in span[1] and span[2].
      int start = part.length() == 0?0:span[2];
      part.setLength(0);
      if(start >= pattern.length()) {
         return false;
      } else {
         findToken(pattern, start);
         span[1] = start;
         int end;
         // A token starting exactly at start is returned alone; otherwise the literal run reaches
         // up to the nearest token, or to the end. For "dd.MM" the parts are dd (0-2), "." (2-3)
         // and MM (3-5).
         if(tokenSpan[0] == start) {
            span[0] = 1;
            end = start + tokenSpan[1];
         } else {
            span[0] = 0;
            if(tokenSpan[1] > 0) {
               end = tokenSpan[0];
            } else {
               end = pattern.length();
            }
         }

         span[2] = end;
         String text = pattern.substring(start, span[2]);
         part.append(text);
         return true;
      }
   }

   /**
    * Keeps the lowest start among all tokens found at or after from; on ties the earlier listed
    * token wins because the comparison is strict. 999999 with length 0 means no token was found,
    * and the length is what the return value tests.
    */
   private static boolean findToken(String pattern, int from) {
      tokenSpan[0] = 999999;
      tokenSpan[1] = 0;

      for(int i = 0; i < tokens.length; ++i) {
         int index = pattern.indexOf(tokens[i], from);
         if(index != -1 && index < tokenSpan[0]) {
            tokenSpan[0] = index;
            tokenSpan[1] = tokens[i].length();
         }
      }

      if(tokenSpan[1] > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each search resumes right after the previous token, so only token characters match: for
    * "HH:mm", position 2 (the colon) gives false and 3 gives true.
    */
   public static boolean isInToken(String pattern, int position) {
      for(int from = 0; findToken(pattern, from); from = tokenSpan[0] + tokenSpan[1]) {
         if(position >= tokenSpan[0] && position < tokenSpan[0] + tokenSpan[1]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Moves a cursor by delta so it lands inside a token. A target inside a token is kept.
    * Otherwise a forward move snaps to the start of the first token at or after position, and a
    * backward move to the last character of the token before it. With "HH:mm", position 1 plus 1
    * lands on the colon and returns 3, while position 3 minus 1 returns 1. If no token starts at
    * or after position, the end of the last token is returned.
    */
   public final int adjustPosition(int position, int delta) {
      int target = position + delta;
      if(delta > 0 && target >= this.patternEnd) {
         return this.patternEnd;
      } else if(target < 0) {
         return 0;
      } else {
         int from = 0;
         int lastEnd = 0;

         while(findToken(this.pattern, from)) {
            from = tokenSpan[0] + tokenSpan[1];
            if(target >= tokenSpan[0] && target < from) {
               return target;
            }

            if(tokenSpan[0] >= position) {
               if(delta > 0) {
                  return tokenSpan[0];
               }

               return lastEnd - 1;
            }

            lastEnd = from;
         }

         return lastEnd;
      }
   }

   /**
    * Starts from date and overwrites only the fields whose tokens occur in pattern, reading each
    * from text at the pattern's offsets. Fields without a token, such as seconds, keep date's
    * values, and tokens setFieldValue has no case for, such as d or EEE, are ignored. Any
    * exception gives null.
    */
   public static Date parseWithPattern(String text, String pattern, Date date) {
      try {
         Calendar calendar;
         (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(date);
         int[] span = new int[3];
         StringBuffer token = new StringBuffer();

         while(nextToken(span, token, pattern)) {
            if(span[0] == 1) {
               setFieldValue(calendar, token.toString(), text.substring(span[1], span[2]));
            }
         }

         return calendar.getTime();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Finds the token under position and steps it with shiftField. Minute steps are scaled, so
    * delta 1 with minuteStep 5 adds 5 minutes. A position outside text or in literal text returns
    * text unchanged.
    */
   public final String incrementField(String text, String pattern, int position, int delta) {
      if(position >= 0 && position < text.length()) {
         int[] span = new int[3];
         StringBuffer token = new StringBuffer();

         while(nextToken(span, token, pattern)) {
            if(span[0] == 1 && position >= span[1] && position < span[2]) {
               if(token.toString().equals("mm")) {
                  delta *= this.minuteStep;
               }

               return this.shiftField(text, pattern, token.toString(), span[1], span[2], delta);
            }
         }

         return text;
      } else {
         return text;
      }
   }

   /**
    * Reads the nine characters at the MONTHNAME offset of pattern, trims the padding from
    * getPaddedMonthName and needs an exact name match. No MONTHNAME token or no match gives 0,
    * January.
    */
   private static int findMonthIndex(String text, String pattern) {
      int index;
      if((index = pattern.indexOf("MONTHNAME")) == -1) {
         return 0;
      } else {
         String month = text.substring(index, index + "MONTHNAME".length()).trim();

         for(int i = 0; i < monthNames.length; ++i) {
            if(month.equals(monthNames[i])) {
               return i;
            }
         }

         return 0;
      }
   }

   private static String getMonthName(int month, boolean shortName) {
      if(month >= 0 && month < monthNames.length) {
         return shortName?monthNames[month].substring(0, 3):monthNames[month];
      } else {
         return "";
      }
   }

   private static String getWeekdayName(int day, boolean shortName) {
      // Calendar counts Sunday as 1; dayNames starts with Monday.
      if(day == Calendar.SUNDAY) {
         day = 8;
      }

      // The two decrements turn Monday (2) into index 0 and Sunday (moved to 8) into index 6.
      --day;
      --day;
      if(day >= 0 && day < dayNames.length) {
         return shortName?dayNames[day].substring(0, 3):dayNames[day];
      } else {
         return "";
      }
   }

   // Pads or cuts the month name to the width of the MONTHNAME token.
   private static String getPaddedMonthName(int month) {
      String name = getMonthName(month, false);
      if(name.length() > "MONTHNAME".length()) {
         return name.substring(0, "MONTHNAME".length());
      } else {
         // Padding alternates right then left, starting on the right: "May" becomes "   May   "
         // and "June" becomes "  June   ".
         int count = 0;

         while(name.length() < "MONTHNAME".length()) {
            if((count++ & 1) == 1) {
               name = " " + name;
            } else {
               name = name + " ";
            }
         }

         return name;
      }
   }

   static {
      // Order matters for findToken's tie rule: MONTHNAME, MMMM, MMM and MM come before M, and
      // EEEE before EEE, so the longest token starting at a position wins.
      tokens = new String[]{"HH", "mm", "dd", "MONTHNAME", "MMMM", "MMM", "MM", "M", "yyyy", "hh", "aa", "EEEE", "EEE"};
      monthNames = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
      dayNames = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
      tokenSpan = new int[2];
   }

}

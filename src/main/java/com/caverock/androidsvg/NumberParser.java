/*
 * Parses an unsigned hex number, or a decimal number with an optional sign, from the slice
 * startPos..endPos of a string. Each parse returns the value and the index of the first character
 * not used, so callers can keep scanning from getEndIndex. It returns null when no digit is read
 * or when the value leaves its range.
 */
package com.caverock.androidsvg;

class NumberParser
{
   private long  value;
   private int   endIndex;


   /**
    * Stops at the first non-hex character or at endPos; for "1aG" over 0..3 the value is 26 and
    * endIndex is 2.
    */
   static NumberParser parseHex(String s, int startPos, int endPos)
   {
      if (startPos >= endPos)
         return null;
      long value = 0;
      int  i = startPos;
      while (i < endPos) {
         int ch = (int)s.charAt(i);
         if (ch >= '0' && ch <= '9') {
            value = (value * 16) + (ch - '0');
         } else if (ch >= 'A' && ch <= 'F') {
            value = (value * 16) + (ch - 'A') + 10;
         } else if (ch >= 'a' && ch <= 'f') {
            value = (value * 16) + (ch - 'a') + 10;
         } else {
            break;
         }
         // Reject values that no longer fit in 32 bits
         if (value > (long)0xffffffffL)
            return null;
         i++;
      }
      if (i == startPos)
         return null;
      
      return new NumberParser(value, i);
   }


   /**
    * A sign is taken only when negativesAllowed, and a sign alone gives null because no digit
    * follows it; results stay within -2147483648..2147483647.
    */
   static NumberParser parseDecimal(String s, int startPos, int endPos, boolean negativesAllowed)
   {
      if (startPos >= endPos)
         return null;
      boolean negative = false;
      if (negativesAllowed) {
         char ch = s.charAt(startPos);
         if (ch == '+') {
            startPos++;
         } else if (ch == '-') {
            negative = true;
            startPos++;
         }
      }
      long value = 0;
      int  i = startPos;
      while (i < endPos) {
         int ch = (int)s.charAt(i);
         if (ch < '0' || ch > '9')
            break;
         if (negative) {
            // Accumulate downwards so the value stays negative
            value = (value * 10) - (ch - '0');
            if (value < (long)0xffffffff80000000L)
               return null;
         } else {
            value = (value * 10) + (ch - '0');
            if (value > (long)0x7fffffffL)
               return null;
         }
         i++;
      }
      if (i == startPos)
         return null;
      
      return new NumberParser(value, i);
   }


   int getEndIndex()
   {
      return endIndex;
   }


   /**
    * The long is narrowed to int, so hex results above 0x7fffffff wrap around: "ffffffff" gives
    * -1.
    */
   public int getValue()
   {
      return (int) value;
   }


   NumberParser(long value, int endIndex)
   {
      this.value = value;
      this.endIndex = endIndex;
   }

}

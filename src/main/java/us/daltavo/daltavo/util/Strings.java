/*
 * Turns a Unicode code point into a String of one or two chars.
 */
package us.daltavo.daltavo.util;

public class Strings
{
    public static String codePointToString(int codePoint)
    {
        return new String(Character.toChars(codePoint));
    }
}

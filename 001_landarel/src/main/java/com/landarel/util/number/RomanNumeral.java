/*
 * Converts between positive integers and Roman numeral text and carries both forms as a Number.
 * Text is read by summing character values, subtracting where a smaller numeral stands before a
 * larger one. Integers are written greedily from M down to I, trying subtractive pairs where a
 * numeral doesn't fit whole. Both directions share the static value tables, and the writer depends
 * on their insertion order. Text given to the public constructors is first reduced to its integer
 * and then rewritten, so the stored text is the one written for that number.
 */
package com.landarel.util.number;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RomanNumeral
        extends Number
{
    /**
     * Numeral values in ascending order. The writer walks it smallest first to pick the low half
     * of a subtractive pair, and the reader uses it as a plain lookup.
     */
    private static final Map<Character, Integer> characterValueMapping = new LinkedHashMap<Character, Integer>();
    /**
     * The same values in descending order, so the writer consumes the largest numerals first.
     */
    private static final Map<Character, Integer> reverseCharacterValueMapping = new LinkedHashMap<Character, Integer>();
    /**
     * Shared instances for 1 to 10 and for the single-letter values, which valueOf returns instead
     * of creating new objects.
     */
    private static final Map<Integer, RomanNumeral> romanNumeralCache = new HashMap<Integer, RomanNumeral>();

    static
    {
        characterValueMapping.put('I', 1);
        characterValueMapping.put('V', 5);
        characterValueMapping.put('X', 10);
        characterValueMapping.put('L', 50);
        characterValueMapping.put('C', 100);
        characterValueMapping.put('D', 500);
        characterValueMapping.put('M', 1000);

        reverseCharacterValueMapping.put('M', 1000);
        reverseCharacterValueMapping.put('D', 500);
        reverseCharacterValueMapping.put('C', 100);
        reverseCharacterValueMapping.put('L', 50);
        reverseCharacterValueMapping.put('X', 10);
        reverseCharacterValueMapping.put('V', 5);
        reverseCharacterValueMapping.put('I', 1);
        
        romanNumeralCache.put(1, new RomanNumeral('I', 1));
        romanNumeralCache.put(2, new RomanNumeral("II", 2));
        romanNumeralCache.put(3, new RomanNumeral("III", 3));
        romanNumeralCache.put(4, new RomanNumeral("IV", 4));
        romanNumeralCache.put(5, new RomanNumeral('V', 5));
        romanNumeralCache.put(6, new RomanNumeral("VI", 6));
        romanNumeralCache.put(7, new RomanNumeral("VII", 7));
        romanNumeralCache.put(8, new RomanNumeral("VIII", 8));
        romanNumeralCache.put(9, new RomanNumeral("IX", 9));
        romanNumeralCache.put(10, new RomanNumeral('X', 10));
        
        romanNumeralCache.put(50, new RomanNumeral('L', 50));
        romanNumeralCache.put(100, new RomanNumeral('C', 100));
        romanNumeralCache.put(500, new RomanNumeral('D', 500));
        romanNumeralCache.put(1000, new RomanNumeral('M', 1000));
    }

    private final int numeric;
    private final String roman;

    RomanNumeral(char roman, int num)
    {
        this(String.valueOf(roman), num);
    }

    /**
     * Takes the text as given, without checking it against the number; the cache is filled through
     * it.
     */
    RomanNumeral(String roman, int num)
    {
        this.numeric = num;
        this.roman = roman;
    }

    /**
     * Writes the text from the number. Zero or negative numbers leave the text null, and 4000 or
     * more throws.
     */
    public RomanNumeral(int num)
            throws NumberFormatException
    {
        this.numeric = num;
        this.roman = parseRomanNumeral(num);
    }

    public RomanNumeral(char roman)
            throws NumberFormatException
    {
        this(String.valueOf(roman));
    }

    /**
     * Reads the text to a number and then rewrites it, so "IIII" is stored as "IV".
     */
    public RomanNumeral(String roman)
            throws NumberFormatException
    {
        this(parseRomanNumeral(roman));
    }

    /**
     * Returns null rather than throwing for zero or negative values.
     */
    public static RomanNumeral valueOf(int value)
            throws NumberFormatException
    {
        if(value <= 0)
        {
            return null;
        }

        RomanNumeral cached = romanNumeralCache.get(value);

        if(cached != null)
        {
            return cached;
        }                                  

        return new RomanNumeral(value);
    }

    private static String parseRomanNumeral(int value)
            throws NumberFormatException
    {
        if(value <= 0)
        {
            return null;
        }

        Map.Entry<Character, Integer> lastEntry = null;
        Map.Entry<Character, Integer> entry = null;
        Iterator<Map.Entry<Character, Integer>> iterator;
        int number = value;
        int lastNumber = number;
        StringBuilder builder = new StringBuilder();
        for(iterator = reverseCharacterValueMapping.entrySet().iterator(); number > 0 && iterator.hasNext();)
        {
            entry = iterator.next();

            final char key = entry.getKey();
            final int val = entry.getValue();
            final int num = number / val;
            final int sum = val * num;

            // Five or more copies can't be written, and four M's have no larger numeral to pair
            // with, so any value of 4000 or more fails here at M.
            if(num > 4 || (num == 4 && lastEntry == null))
            {
                throw new NumberFormatException(value + " is too large to create using Roman Numerals, given " + reverseCharacterValueMapping);
            }

            // Four copies are replaced by a pair: a smaller numeral followed by the previously
            // visited one, chosen so that their difference equals the value of the four copies.
            // Reaching a numeral not smaller than the previous one throws.
            if(num == 4)
            {
                for(Iterator<Map.Entry<Character, Integer>> valueIterator = characterValueMapping.entrySet().iterator(); valueIterator.hasNext();)
                {
                    final Map.Entry<Character, Integer> valueEntry = valueIterator.next();
                    final int diff = lastEntry.getValue() - valueEntry.getValue();

                    if(diff > 0)
                    {
                        if(diff == sum)
                        {
                            builder.append(valueEntry.getKey()).append(lastEntry.getKey());
                            number -= sum;

                            break;
                        }
                    }
                    else
                    {
                        throw new NumberFormatException("Unable to subtract to form correct Roman Numeral for" + number);
                    }
                }
            }
            else if(num <= 0)
            {
                for(Iterator<Map.Entry<Character, Integer>> valueIterator = characterValueMapping.entrySet().iterator(); valueIterator.hasNext();)
                {
                    final Map.Entry<Character, Integer> valueEntry = valueIterator.next();

                    if(canSubtract(valueEntry.getKey(), entry.getKey()))
                    {
                        final int diff = entry.getValue() - valueEntry.getValue();

                        if(diff > 0 && valueEntry.getValue() <= number)
                        {
                            if(diff <= number)
                            {
                                builder.append(valueEntry.getKey()).append(entry.getKey());
                                number -= diff;

                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                // Here num is 1 to 3, so that many copies are appended and their value removed.
                for(int c = 0; c < num; ++c)
                {
                    builder.append(key);
                }

                number -= sum;
            }

            // start again from the largest numeral whenever something was consumed
            if(lastNumber != number)
            {
                iterator = reverseCharacterValueMapping.entrySet().iterator();
            }

            lastNumber = number;
            // Kept so that a four-copy case can pair with the larger numeral visited just before.
            lastEntry = entry;
        }

        return builder.toString();
    }

    private static boolean canSubtract(char low, char high)
    {
        if(high == 'M')
        {
            return low != 'I' && low != 'V' && low != 'X' && low != 'L' && low != 'D';
        }
        else if(high == 'C')
        {
            return low != 'I' && low != 'V' && low != 'L';
        }
        else if(high == 'D')
        {
            return low != 'I' && low != 'V' && low != 'X' && low != 'L';
        }
        else if(high == 'L')
        {
            return low != 'I' && low != 'V';
        }
        else if(high == 'X')
        {
            return low != 'V';
        }

        return true;
    }

    /**
     * Sums the character values, subtracting twice the previous value when it is smaller than the
     * current one, since it was already added. XIV gives 10, then 11, then 11 − 2 + 5 = 14. Case
     * is ignored, an empty string gives 0, and null throws NullPointerException.
     */
    private static int parseRomanNumeral(String string)
            throws NumberFormatException
    {
        if(string == null)
        {
            throw new NullPointerException();
        }

        string = string.toUpperCase();

        int sum = 0;
        int lastValue = -1;
        int currentCharCount = 0;
        Character lastChar = null;
        char[] charArray = string.toCharArray();

        for(int index = 0; index < charArray.length; ++index)
        {
            char c = charArray[index];

            if(lastChar != null && c == lastChar)
            {
                ++currentCharCount;
            }
            else
            {
                currentCharCount = 1;
            }

            // More than four of the same character in a row is rejected, so IIII passes but IIIII
            // fails.
            if(currentCharCount > 4)
            {
                throw new NumberFormatException("Excessive repeating character, " + c + ".");
            }

            // Any character other than the seven numerals fails here.
            Integer value = characterValueMapping.get(c);

            if(value == null)
            {
                throw new NumberFormatException("Unknown roman numeral for " + c + ".");
            }

            // A repeated numeral may not stand before a larger one, so IIX is rejected.
            if(lastValue != -1 && lastValue == value && index + 1 < charArray.length)
            {
                Integer proceedingValue = characterValueMapping.get(charArray[index + 1]);

                if(proceedingValue != null && proceedingValue > lastValue)
                {
                    throw new NumberFormatException("Excessive leading character, " + c + ".");
                }
            }

            if(lastValue != -1 && lastValue < value)
            {
                sum -= lastValue * 2;
            }

            lastValue = value;
            lastChar = c;
            sum += value;
        }

        return sum;
    }

    /**
     * Text that reads as 0, such as the empty string, yields null through valueOf(int).
     */
    public static RomanNumeral valueOf(String string)
            throws NumberFormatException
    {
        return valueOf(parseRomanNumeral(string));
    }

    public static RomanNumeral parseString(String string)
            throws NumberFormatException
    {
        return valueOf(string);
    }

    @Override
    public int intValue()
    {
        return numeric;
    }

    @Override
    public long longValue()
    {
        return numeric;
    }

    @Override
    public float floatValue()
    {
        return numeric;
    }

    @Override
    public double doubleValue()
    {
        return numeric;
    }

    public String romanValue()
    {
        return roman;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof RomanNumeral && ((RomanNumeral) o).numeric == numeric);
    }

    @Override
    public int hashCode()
    {
        // Hashes the text while equals compares the number; the two agree as long as the text was
        // written from the number.
        return roman.hashCode();
    }

    @Override
    public String toString()
    {
        return String.format("%s[roman=\"%s\", numeric=%s]", getClass().getCanonicalName(), roman, numeric);
    }
}

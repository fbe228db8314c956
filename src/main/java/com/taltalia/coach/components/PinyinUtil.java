/*
 * Converts a name to toneless pinyin through one shared format, then takes the index letter used
 * to group names from that pinyin, so both methods always spell a name the same way.
 */
package com.taltalia.coach.components;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names through pinyin4j: lowercase, without tones, other characters kept as they are.
 */
public class PinyinUtil {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so those syllables stay plain ASCII.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static String toPinyin(String name) {
        try {
            return PinyinHelper.toHanYuPinyinString(name, FORMAT, "", true);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // If the format combination is rejected, the unconverted name is returned, and
            // getFirstLetter then reads that name as it is.
            return name;
        }
    }

    /**
     * The uppercase first letter of the name's pinyin, or "#" when it is not A–Z or the name is empty.
     */
    public static String getFirstLetter(String name) {
        String pinyin = toPinyin(name);
        char letter = pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        // For example, 张三 becomes zhangsan and yields "Z", while 1号 starts with a digit and yields
        // "#".
        return letter >= 'A' && letter <= 'Z' ? String.valueOf(letter) : "#";
    }
}

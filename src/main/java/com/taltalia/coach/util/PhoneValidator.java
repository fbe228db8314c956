/*
 * Accepts a phone string only when it is exactly eleven digits 0 to 9 and the first is 1.
 */
package com.taltalia.coach.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneValidator {

    public static boolean isValidPhone(String phone) {
        Pattern phonePattern = Pattern.compile("^1\\d{10}$");
        Matcher mat = phonePattern.matcher(phone);
        return mat.matches();
    }
}

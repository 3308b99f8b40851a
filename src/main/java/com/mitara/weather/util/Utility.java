/*
 * Static helpers: a check for an active network, a Celsius-to-Fahrenheit conversion rounded to one
 * decimal, and two digit-pattern checks that back an int parse falling back to 0.
 */
package com.mitara.weather.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    private static Pattern digitalPattern;

    public static boolean isNetWorkEnable(Context ctx) {
        ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so this only tests
        // whether one exists.
        return networkInfo != null;
    }

    public static float TempC2TempF(float temp){
        DecimalFormat dec = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // The result is rounded to one decimal, e.g. 21.5 °C gives 70.7 °F. The decimal point is
        // a dot in every locale, so Float.valueOf can read the text back.
        String o = dec.format(32.0F + 1.8F * temp);
        return  Float.valueOf(o).floatValue();
    }

    public static boolean isNumeric(String str){
        if(TextUtils.isEmpty(str)){
            return false;
        }
        // Compiled on each call; allows no sign, and the empty string was already rejected above.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean isDigitalOnly(String text) {
        // Compiled once on first use; allows one leading minus sign. A null text would fail in
        // matcher, so callers must screen null first.
        if (digitalPattern == null) {
            digitalPattern = Pattern.compile("^-?\\d+$");
        }

        Matcher matcher = digitalPattern.matcher(text);
        return matcher.matches();
    }

    public static int parseInt(String str) {
        // For example, "-12" gives -12, while "1.5", "" or null give 0.
        if (TextUtils.isEmpty(str) || !isDigitalOnly(str)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // digits only, but out of int range
                return 0;
            }
        }
    }
}

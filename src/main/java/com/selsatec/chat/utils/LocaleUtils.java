/*
 * Reports whether the default locale's country code equals "cn", ignoring case, after printing
 * that code to standard output.
 */
package com.selsatec.chat.utils;

import java.util.Locale;

/**
 * 语言环境工具类。
 */
public abstract class LocaleUtils
{

    /**
     * 标明中国地区的国家缩写。
     */
    private static final String CHINA_REGION = "cn";

   public static boolean isChinaRegion() {
    String country = Locale.getDefault().getCountry();
    System.out.println("[DEBUG] 此设备的国家是(getCountry)：" + country);
    return country != null && CHINA_REGION.equalsIgnoreCase(country);
    }
}

/*
 * Returns the given object when it is non-null and the fallback otherwise; a null fallback then
 * throws NullPointerException with the message "defaultObj".
 */
package com.selsatec.chat.utils;

import java.util.Objects;

public abstract class ObjectUtils
{
    /**
     * 类对象（值）为空判断工具。如果此提供对象不为<code>null</code>则返回它自己，否则返回<code>defaultObj</code>.
     * @param originObj 要判断的对象
     * @param defaultObj 默认值
     * @return 如果此提供对象不为<code>null</code>则返回它自己，否则返回<code>defaultObj</code>
     */
    public static Object orDefault(Object originObj, Object defaultObj)
    {
        return originObj != null ? originObj : Objects.requireNonNull(defaultObj, "defaultObj");
    }
}

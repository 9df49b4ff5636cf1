/*
 * A minimal ParameterizedType that pairs a raw class with its type arguments and has no owner, so
 * Gson can build adapters for types such as ResultData<T>.
 */
package com.jalvetec.laihuabase.http.convert

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 泛型的实际type
 */
class TypeImpl constructor(
    private val raw: Class<*>,
    private val args: Array<Type>
) : ParameterizedType {
    override fun getRawType(): Type = raw

    override fun getOwnerType(): Type? = null

    override fun getActualTypeArguments(): Array<out Type> = args
}

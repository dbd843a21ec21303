package com.melnetra.app.reflect

import java.lang.reflect.ParameterizedType

object ReflectUtils {
    /**
     * The class given as the type argument where clazz directly implements the generic
     * interfaceClass, such as Boolean for an anonymous ResultCallback<Boolean>; else null.
     */
    @JvmStatic
    fun getInterfaceTypeArgument(clazz: Class<*>, interfaceClass: Class<*>): Class<*>? {
        for (type in clazz.genericInterfaces) {
            if (type is ParameterizedType && type.rawType == interfaceClass) {
                // A parameterized or wildcard argument such as List<String> is not a Class, so it
                // gives null.
                return type.actualTypeArguments[0] as? Class<*>
            }
        }
        return null
    }
}

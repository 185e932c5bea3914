/*
 * Maps true to 1 and false to 0 as an Int extension.
 */
package com.vallezo.maximo.notify.util

fun Boolean.toInt() : Int{
    return if (this) 1 else 0
}

package com.vallezo.maximo.notify.sqlite

/**
 * Data types used when mapping attributes to sqlite.
 */
enum class DataTypes {
    /**
     * Any unrecognised Maximo attribute type is mapped to STRING.
     */
    STRING,YORN, DATE, INTEGER, DECIMAL, BLOB
}

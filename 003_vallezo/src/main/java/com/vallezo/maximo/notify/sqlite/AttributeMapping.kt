package com.vallezo.maximo.notify.sqlite

/**
 * Maps a Maximo attribute to a column in a sqlite database.
 */
class AttributeMapping(
    val columnName: String,
    val maxColumnName: String,
    val dataType: DataTypes,
    val required: Boolean,
    val static: Boolean,
    var columnIndex: Int=0)

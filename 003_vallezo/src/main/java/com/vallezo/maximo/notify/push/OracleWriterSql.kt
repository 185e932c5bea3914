/*
 * Declares the Oracle writer SQL with the inherited bulk writer behaviour unchanged.
 */
package com.vallezo.maximo.notify.push

internal class OracleWriterSql : BulkByJvmPushWriterSql()

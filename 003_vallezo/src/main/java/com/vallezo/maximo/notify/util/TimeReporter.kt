/*
 * Collects labelled durations in milliseconds and renders them as an indented text report. A
 * duration is recorded either by a `Timer`, when `finish` follows `start`, or by `measured`, which
 * times a block. Both add to one shared list, which `report` totals overall, per group and per
 * entry.
 */
package com.vallezo.maximo.notify.util

class TimeReporter(val name: String) {
    private data class Operation(
        val group: String,
        val label: String,
        val duration: Long)

    private var operations: MutableList<Operation> = mutableListOf()

    inner class Timer(
        val group: String,
        val label: String) {
        private var mark: Long = 0
        fun start() {
            mark = System.currentTimeMillis()
        }

        fun finish() {
            // Each `finish` call adds its own entry, measured from the most recent `start`.
            val duration = System.currentTimeMillis() - mark
            operations.add(Operation(group, label, duration))
        }
    }

    fun timer(group: String, label: String) = Timer(group, label)

    fun <R> measured(group: String, label: String, block: () -> R): R {
        val mark = System.currentTimeMillis()
        // If `block` throws, nothing is recorded and the exception propagates to the caller.
        val value = block()
        val duration = System.currentTimeMillis() - mark
        operations.add(Operation(group, label, duration))
        return value
    }


    fun report(margin: String? = null, eachIndent: String = "\t"): String {
        val sb = StringBuilder()
        val totalDuration = operations.fold(0L) { runningTotal: Long, operation -> runningTotal + operation.duration }
        // The top line carries the grand total; for example, entries of 5ms and 7ms give "name --
        // Total Duration: 12ms".
        sb.newLine(margin, 0, eachIndent).append(name)
            .append(" -- Total Duration: ")
            .append(totalDuration)
            .append("ms")
        // `groupBy` keeps groups in first-seen order and keeps entries within each group in
        // recording order, so the report follows the recording sequence.
        val groups = operations.groupBy({ it.group })
        groups.forEach { entry ->
            val (group, groupOperations) = entry
            val groupTotalDuration = groupOperations.fold(0L) { runningTotal: Long, operation -> runningTotal + operation.duration }
            sb.newLine(margin, 1, eachIndent).append(group)
                .append(": ")
                .append(groupTotalDuration)
                .append("ms")
            groupOperations.forEach { operation ->
                sb.newLine(margin, 2, eachIndent).append(operation.label)
                    .append(": ")
                    .append(operation.duration)
                    .append("ms")
            }
        }
        return sb.toString()
    }
}

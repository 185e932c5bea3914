package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Connection
import java.sql.SQLWarning

class ScriptRunner(
    private val connection: Connection,
    private val dbServerType: DbServerType,
    private val logger: GenericLogger? = null,
    private val throwWarnings: Boolean = false
) {

    data class SqlWarnings(
        private val sqlStatement: String,
        val warningMsgs: List<String>
    )

    private val capturedWarningsList = mutableListOf<SqlWarnings>()
    val capturedWarnings: List<SqlWarnings>
        get() = capturedWarningsList

    fun runScript(reader: Reader) {

        var successful = false
        try {
            val statement = connection.createStatement()
            StatementCloseableWrapper(statement).use {

                reader.buffered().use { bufferedReader ->

                    // Lazily split the script into cleaned sql statements.
                    val sqlStatements = sequence {

                        var delimiter = ";"

                        var character       = readChar(bufferedReader)
                        var previousChar: Char?               = null
                        var stringBuilder   = StringBuilder()
                        var inPotentialEOS  = false
                        var inComment       = false

                        while (character != null) {
                            // skipping CR makes it easier to handle both Linux and Windows line endings
                            if (character == '\r') {
                                character = readChar(bufferedReader)
                                continue
                            }

                            // if inComment is true, then we're in a comment.
                            if (inComment) {
                                if (previousChar == '*' && character =='/') {
                                    inComment = false
                                }

                                stringBuilder.append(character)
                            }
                            else if (previousChar == '/' && character == '*') {
                                // if we were not in the comment before but ARE in the comment now,
                                // we need to append the /*
                                inComment = true
                                stringBuilder.append(character)
                                // we don't check for the delimiter if we're in a comment
                            }
                            else if (character == '-') {
                                // Need "lookahead" here for a comment.
                                // If the next char is also a '-', then we're in a comment.

                                bufferedReader.mark(1)
                                val isMySQLesqueComment = readChar(bufferedReader)?.let { it == '-' } ?: false

                                if (isMySQLesqueComment) {
                                    // The rest of the comment line is consumed and not appended.
                                    val restOfTheCommentLine = bufferedReader.readLine()
                                    if (restOfTheCommentLine != null) {
                                        // see if the comment merely contains a MySQL dialect delimiter.
                                        // TODO add more robust delimiter config / detection.
                                        if (restOfTheCommentLine.startsWith(" DELIMITER ")) {
                                            delimiter = restOfTheCommentLine.substringAfter(" DELIMITER ").trim()
                                        }
                                    }

                                    // the consumed line end becomes the current char
                                    character = '\n'
                                }
                                else {
                                    // So the next char wasn't also an '-', so we'll just append the '-'
                                    // and reset the reader. Easier than trying to keep track of two chars.
                                    stringBuilder.append(character)
                                    bufferedReader.reset()
                                }
                            }
                            else if (character == delimiter[0]) {
                                if (delimiter.length == 1) {
                                    inPotentialEOS = true
                                }
                                else {
                                    // If the MySQL dialect DELIMITER is a multi-char delimiter,
                                    // examine the next chars to see if its a full match

                                    bufferedReader.mark(delimiter.length)

                                    // make this char array big enough to capture the rest of the delim
                                    // note that we've already matched one char, so add it to beginning of array.
                                    val tmpCharBuf = CharArray(delimiter.length)
                                    tmpCharBuf[0] = delimiter[0]

                                    // start writing into the array at the 1th element, and only read len-1 chars
                                    val readCount = bufferedReader.read(tmpCharBuf, 1, tmpCharBuf.size - 1)

                                    inPotentialEOS = false
                                    if (readCount == delimiter.length - 1) {
                                        // we were able to read enough to compare again the delim string
                                        if (String(tmpCharBuf) == delimiter) {
                                            inPotentialEOS = true
                                        }
                                    }

                                    // If that wasn't a potential EOS, reset and append the *matched* character
                                    if (!inPotentialEOS) {
                                        stringBuilder.append(character)
                                        bufferedReader.reset()
                                    }
                                }
                            }
                            else {
                                stringBuilder.append(character)
                            }

                            // We only wanna terminate the statement if we're NOT in a comment.
                            if (inPotentialEOS) {
                                val cleanedStatement = cleanStatement(stringBuilder.toString())

                                if (cleanedStatement != null) {
                                    yield(cleanedStatement)
                                }
                                stringBuilder.clear()
                                inPotentialEOS = false
                            }
                            previousChar = character
                            character = readChar(bufferedReader)
                        }

                        // Get the "remainder string", which has no delimiter at the end of it.
                        val finalLine = cleanStatement(stringBuilder.toString())

                        stringBuilder.clear()
                        if (finalLine != null) {
                            yield(finalLine)
                        }
                    }
                    // Now filter out any null sql statements
                    .filterNotNull()

                    // now run each statement, and capture warnings
                    for (sqlStatement in sqlStatements) {
                        logger?.debug("\n$sqlStatement\n")

                        try {
                            statement.execute(sqlStatement)
                        }
                        catch (e: Exception) {
                            logger?.error("Error executing >>>\n$sqlStatement\n<<<")
                            throw e
                        }

                        // grab ALL the warnings!
                        val warnings = statement.warnings
                        if (warnings != null) {
                            val warningMsgs: MutableList<String> = mutableListOf()
                            // iterate through the warnings
                            var warning: SQLWarning? = warnings
                            while (warning != null) {
                                warningMsgs.add(
                                    "Warning(class=${warning.javaClass.name}, sqlState=${warning.sqlState}, errorCode=${warning.errorCode}): ${warning.message}"
                                )
                                warning = warning.nextWarning
                            }
                            val warningsSql = SqlWarnings(sqlStatement, warningMsgs)
                            logger?.warn(
                                "Warning(s) encountered when executing >>>\n$sqlStatement\n<<<\n" +
                                        warningsSql.warningMsgs.joinToString(separator = "\n")
                            )

                            capturedWarningsList.add(warningsSql)

                            // throw exception if we should
                            if (throwWarnings) throw warnings
                        }
                    }
                }
            }

            if (this.connection.autoCommit.not()) {
                connection.commit()
            }
            successful = true
        }
        finally {
            // if autoCommit is false, then rollback if a problem occurred.
            if (!successful) {
                if (this.connection.autoCommit.not()) {
                    connection.rollback()
                }
            }
        }
    }

    // Reads one character, or null at the end of the stream.
    private fun readChar(reader: Reader): Char? {
        val rawCharVal = reader.read()
        return when(rawCharVal) {
            -1 -> null
            else -> rawCharVal.toChar()
        }
    }

    // Strips leading and trailing comments from a statement.
    // Returns null if nothing but comments and whitespace remains.
    private fun cleanStatement(statement: String): String? {
        var remainder = statement.trim()
        var statementDone = false
        while (!statementDone) {
            when {
                remainder.startsWith("/*") -> {
                    remainder = remainder.substringAfter("*/", "").trim()
                    continue
                }
                remainder.startsWith("--") -> {
                    // The first line is thrown away.
                    remainder = remainder.substringAfter("\n", "").trim()
                    continue
                }
                remainder.endsWith("*/") -> {
                    // The remainder is going to be completely before the beginning of the block comment,
                    // so the remainder will be "" if there was no actual SQL statement.
                    remainder = remainder.substringBeforeLast("/*", "").trim()
                    continue
                }
            }

            // If no cases got toggled, this is our "complete pass" out of the loop
            statementDone = true
        }

        return if (remainder.isBlank()) null else remainder
    }
}

package com.vallezo.maximo.notify.util

import java.text.ParseException

/**
 * Parses and compares Semantic Versions (https://semver.org).
 */
class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val preRelease: String?,
    val metaData: String?
): Comparable<SemanticVersion> {

    override fun toString(): String {
        return if (preRelease != null && metaData != null) {
            "$major.$minor.$patch-$preRelease+$metaData"
        }
        else if (preRelease != null) {
            "$major.$minor.$patch-$preRelease"
        }
        else if (metaData != null) {
            "$major.$minor.$patch+$metaData"
        }
        else {
            "$major.$minor.$patch"
        }
    }

    companion object {
        /**
         * Anchored at both ends, so the whole string must match. Groups 1-3 are numbers without
         * leading zeros, group 4 is the pre-release and group 5 is the build metadata.
         */
        private val semverRegex = "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?(?:\\+([0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))?$".toRegex()
        fun parse(versionStr: String): SemanticVersion {
            // Optional groups that did not match come back as "", which takeIf turns into null.
            // Digits beyond the Int range make toInt throw NumberFormatException, not
            // ParseException.
            return semverRegex.find(versionStr)?.groupValues?.let { values ->
                SemanticVersion(
                    major = values[1].toInt(),
                    minor = values[2].toInt(),
                    patch = values[3].toInt(),
                    preRelease = values[4].takeIf { it.isNotBlank() },
                    metaData = values[5].takeIf { it.isNotBlank() }
                )
            } ?: throw ParseException("The semantic version \"$versionStr\" could not be parsed based on Semantic Versioning 2.0.0 (https://semver.org)", 0)
        }


        /**
         * Always returns exactly -1, 0 or 1.
         */
        private fun intCompare(thisOne: Int, thatOne: Int): Int {
            return if (thisOne < thatOne) {
                -1
            } else if (thisOne == thatOne) {
                0
            }
            else {
                1
            }
        }
    }

    /**
     * Compares major, minor and patch in turn. On a tie, a pre-release version is lower than
     * a release version, and two pre-release versions compare by their pre-release strings.
     */
    override fun compareTo(o: SemanticVersion): Int {
        // Build metadata is never compared, so 1.0.0+a and 1.0.0+b order as equal.
        var value: Int = intCompare(major, o.major)
        if (value == 0) {
            value = intCompare(minor, o.minor)
            if (value == 0) {
                value = intCompare(patch, o.patch)
                if (value == 0) {
                    val thisIsPreRelease = !this.preRelease.isNullOrEmpty()
                    val thatIsPreRelease = !o.preRelease.isNullOrEmpty()

                    // When both are pre-releases, the result is String.compareTo on the whole
                    // pre-release text.
                    value = if (thisIsPreRelease && !thatIsPreRelease) {
                        // This is a pre-release, so it takes lower precedence than the release version.
                        -1
                    }
                    else if (!thisIsPreRelease && thatIsPreRelease) {
                        // Ditto for above, but the 'other' is the pre-release version.
                        1
                    }
                    else if (!thisIsPreRelease && !thatIsPreRelease) {
                        // Both are release versions.
                        0
                    }
                    else {
                        // Both are pre-release versions.
                        preRelease!!.compareTo(o.preRelease!!)
                    }
                }
            }
        }

        return value
    }

}

/**
 * Lets a version be compared to a string, e.g. version >= "1.2.0". An unparsable string throws
 * ParseException.
 */
@Throws(ParseException::class)
operator fun SemanticVersion.compareTo(other: String): Int = this.compareTo(SemanticVersion.parse(other))

/*
 * Builds a readable reference shaped prefix-ORG-date-suffix, where the suffix holds a counter in
 * base 36 and fills any remaining room with caller-supplied random characters.
 */
package com.galriren.momoassistant.core.ussd

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DisplayReferenceFormatter(
    private val prefix: String = DEFAULT_PREFIX,
    private val organizationCode: String = DEFAULT_ORG,
    private val datePattern: String = DEFAULT_DATE_PATTERN,
    private val suffixLength: Int = DEFAULT_SUFFIX_LENGTH
) {

    fun format(
        orgCode: String = this.organizationCode,
        now: Date = Date(),
        counterSequence: Int,
        randomPart: String
    ): String {
        // Trimmed and uppercased; a blank code falls back to DEFAULT_ORG.
        val org = orgCode.trim().uppercase(Locale.US).ifBlank { DEFAULT_ORG }
        val datePart = SimpleDateFormat(datePattern, Locale.US).format(now)
        // Keeping the low 20 bits turns negative or wrapped counters into values from 0 to
        // 1048575.
        val safeCounter = counterSequence and 0xFFFFF
        // Counter in base 36, padded with random characters up to suffixLength
        val encodedCounter = buildString {
            var temp = safeCounter
            while (temp > 0 && length < suffixLength) {
                append(BASE36_CHARS[temp % BASE36_CHARS.length])
                temp /= BASE36_CHARS.length
            }
            var randomIndex = 0
            // Example with length 4: counter 37 gives the digits "11", random "XYZW" adds "XY",
            // and reversal yields "YX11". A randomPart that is too short pads with '0'.
            while (length < suffixLength) {
                append(randomPart.getOrElse(randomIndex++) { BASE36_CHARS[0] })
            }
        }.reversed()
            .take(suffixLength)

        return "$prefix-$org-$datePart-$encodedCounter"
    }

    companion object {
        const val DEFAULT_PREFIX = "MA"
        const val DEFAULT_ORG = "TGA"
        const val DEFAULT_DATE_PATTERN = "ddMMyy"
        const val DEFAULT_SUFFIX_LENGTH = 4
        private const val BASE36_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}

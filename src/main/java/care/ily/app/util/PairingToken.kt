package care.ily.app.util

import android.net.Uri

/**
 * Pull the pairing token out of whatever the caregiver gives us.
 *
 * Accepts a trimmed raw string, a full pairing URL carrying `?t=<token>`, or
 * text that contains a token-shaped hex run.
 */
fun parsePairingToken(raw: String): String {
    val s = raw.trim()
    // Blank input comes back as an empty string, never null.
    if (s.isEmpty()) return s

    // 1) A URL carrying ?t=<token>; parse failures fall through to the regex path.
    runCatching {
        val extracted = Uri.parse(s).getQueryParameter("t")
        // Returning here exits parsePairingToken itself, since runCatching is inline; a missing or
        // empty t falls through.
        if (!extracted.isNullOrEmpty()) return extracted
    }

    // 2) Text around the token: grab the LONGEST run of 16+ hex chars, not the
    //    first. Falls back to the trimmed string when no such run exists.
    val id = Regex("[0-9a-fA-F]{16,}").findAll(s)
        .maxByOrNull { it.value.length }
        ?.value
    return id ?: s
}

/*
 * Rewrites display text into a form a speech engine reads as Estonian. prepare runs a fixed chain
 * of steps: it drops a few emoji, turns ellipses and dashes into pauses, swaps some English words,
 * spells out letters and small numbers, and respells names after a greeting. Name respelling goes
 * through speakableName, which looks up a fixed table and otherwise falls back to phoneticName,
 * whose letter substitutions are followed by hyphenateEt to split syllables. The object holds only
 * read-only tables, so calls share no changing state.
 */
package com.alvitor.kontroll

import java.util.Locale

/**
 * Normalise letters, digits and names in text before it is spoken.
 */
object EstonianSpeechText {
    /** Spoken Estonian names of letters, used after "täht" and "häälik". */
    private val LETTER_NAMES = listOf(
        'A' to "aa", 'B' to "bee", 'D' to "dee", 'E' to "ee", 'F' to "eff", 'G' to "gee",
        'H' to "haa", 'I' to "ii", 'J' to "jott", 'K' to "kaa", 'L' to "ell", 'M' to "emm",
        'N' to "enn", 'O' to "oo", 'P' to "pee", 'R' to "err", 'S' to "ess", 'Š' to "shaa",
        'Z' to "zett", 'Ž' to "žee", 'T' to "tee", 'U' to "uu", 'V' to "vee", 'Õ' to "õõ",
        'Ä' to "ää", 'Ö' to "öö", 'Ü' to "üü",
    )

    /**
     * Keys are lowercase and are looked up with the lowercased input, so "MIA" and "Mia" both give
     * "miia". Values are returned as they stand, without the phonetic pass.
     */
    private val KNOWN_NAMES = mapOf(
        "mia" to "miia",
        "mila" to "miila",
        "emma" to "em-ma",
        "noah" to "noo-a",
        "noa" to "noo-a",
        "liam" to "lii-am",
        "leo" to "lee-o",
        "oliver" to "o-li-ver",
        "olivia" to "o-lii-via",
        "sofia" to "so-fii-a",
        "sophia" to "so-fii-a",
        "sophie" to "so-fii",
        "maria" to "ma-rii-a",
        "marie" to "ma-rii",
        "mari" to "ma-ri",
        "anna" to "an-na",
        "anne" to "an-ne",
        "eva" to "ee-va",
        "ava" to "aa-va",
        "ella" to "el-la",
        "hannah" to "han-na",
        "hanna" to "han-na",
        "hugo" to "hu-go",
        "karl" to "kaarl",
        "markus" to "mar-kus",
        "marcus" to "mar-kus",
        "martin" to "mar-tin",
        "kevin" to "ke-vin",
        "robin" to "ro-bin",
        "robert" to "roo-bert",
        "daniel" to "da-ni-el",
        "david" to "daa-vid",
        "samuel" to "sa-mu-el",
        "lukas" to "luu-kas",
        "lucas" to "luu-kas",
        "luca" to "luu-ka",
        "luka" to "luu-ka",
        "nico" to "nii-ko",
        "niko" to "nii-ko",
        "niklas" to "nik-las",
        "alexander" to "a-leks-san-der",
        "alexandra" to "a-leks-san-dra",
        "alex" to "a-leks",
        "max" to "maks",
        "ben" to "benn",
        "tom" to "tomm",
        "tim" to "timm",
        "sam" to "samm",
        "jack" to "džäkk",
        "james" to "džeims",
        "john" to "džon",
        "michael" to "mai-kel",
        "mike" to "maik",
        "chris" to "kris",
        "christian" to "krist-jan",
        "william" to "vil-jam",
        "henry" to "hen-ri",
        "emily" to "e-mi-li",
        "amelia" to "a-mee-lia",
        "isabelle" to "i-sa-bel",
        "isabel" to "i-sa-bel",
        "charlotte" to "šar-lott",
        "chloe" to "kloo-e",
        "zoe" to "zoo-e",
        "maya" to "maa-ja",
        "maia" to "maa-ja",
        "luna" to "luu-na",
        "nora" to "noo-ra",
        "lina" to "lii-na",
        "victoria" to "vik-too-ria",
        "viktoria" to "vik-too-ria",
        "oscar" to "os-kar",
        "elias" to "e-lii-as",
        "elizabeth" to "e-lii-sa-bet",
        "elisabeth" to "e-lii-sa-bet",
        "johanna" to "jo-han-na",
        "jonas" to "joo-nas",
        "jacob" to "jaa-kob",
        "benjamin" to "ben-ja-min",
        "mattias" to "mat-ti-as",
        "matthias" to "mat-ti-as",
        "thomas" to "too-mas",
        "sebastian" to "se-bas-tian",
        "julian" to "juu-lian",
        "felix" to "fee-liks",
        "leon" to "lee-on",
        "arthur" to "ar-tur",
        "artur" to "ar-tur",
        "liisa" to "lii-sa",
        "kaisa" to "kai-sa",
        "kadri" to "kad-ri",
        "kati" to "ka-ti",
        "grete" to "gre-te",
        "marta" to "mar-ta",
        "kristiina" to "kris-tii-na",
        "kristjan" to "krist-jan",
        "sander" to "san-der",
        "rasmus" to "ras-mus",
        "kaspar" to "kas-par",
        "mihkel" to "mih-kel",
        "lauri" to "lau-ri",
        "maarja" to "maar-ja",
        "helena" to "he-le-na",
        "linda" to "lin-da",
    )

    /**
     * Lowercase words that the greeting pattern can capture as a name, because its
     * case-insensitive flags let a lowercase word after "tere" match. A match whose word is listed
     * here is left unchanged.
     */
    private val NOT_A_NAME = setOf(
        "alusta", "tubli", "tule", "joonista", "mina", "see", "kogu", "valmis",
        "proovi", "nüüd", "väga", "super", "poodi", "sina", "meie", "kõigepealt",
        "toomas",
    )

    fun prepare(text: String): String {
        // Blank input returns the empty string before any rewriting.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return trimmed
        // "…" is replaced before "...", and both become one full stop. The long dash, short dash,
        // arrow and middle dot become a comma pause. Removing emoji can leave doubled or edge
        // spaces, which the last step collapses.
        var s = trimmed
            .replace("🌟", "")
            .replace("⭐", "")
            .replace("🎉", "")
            .replace("🐶", "")
            .replace("🎈", "")
            .replace("…", ".")
            .replace("...", ".")
            .replace("—", ", ")
            .replace("–", ", ")
            .replace("→", ", ")
            .replace("·", ", ")

        // Word boundaries keep these from firing inside longer words, so "nothing" stays as it is
        // while "No" becomes "ei".
        s = Regex("""\bOK\b""", RegexOption.IGNORE_CASE).replace(s, "okei")
        s = Regex("""\bwow\b""", RegexOption.IGNORE_CASE).replace(s, "ohoo")
        s = Regex("""\byes\b""", RegexOption.IGNORE_CASE).replace(s, "jah")
        s = Regex("""\bno\b""", RegexOption.IGNORE_CASE).replace(s, "ei")

        // Only the listed letters are rewritten: for example, "täht b" becomes "täht bee" and
        // "häälik k" becomes "häälik kaa".
        for ((ch, name) in LETTER_NAMES) {
            s = Regex("""(?i)täht\s+$ch\b""").replace(s, "täht $name")
            s = Regex("""(?i)häälik\s+$ch\b""").replace(s, "häälik $name")
        }

        // "a a a" -> "aaa"
        s = Regex("""\b([aeiouõäöü]) \1 \1\b""", RegexOption.IGNORE_CASE).replace(s) { m ->
            m.groupValues[1].repeat(3)
        }

        // Digits are spelled out before greeting names are handled. The name group must start with
        // a letter, so a spelled-out number is never taken as a name.
        s = replaceDigits(s)
        s = rewriteGreetingNames(s)
        // Folds runs of whitespace left by the earlier removals and replacements into single
        // spaces, then trims the ends.
        s = Regex("""\s+""").replace(s, " ").trim()
        return s
    }

    /** Pronounceable form of a first name; multi-part names are joined with hyphens. */
    fun speakableName(raw: String): String {
        // Surrounding whitespace and then the listed punctuation are cut from the ends, so "Mia!"
        // gives "Mia". An input made only of those marks returns empty.
        val clean = raw.trim().trim(',', '!', '.', '?', '—', '-')
        if (clean.isEmpty()) return clean
        // Each part is respelled on its own and the results are joined with hyphens. For example,
        // "Anna Maria" gives "an-na" and "ma-rii-a", which are joined as "an-na-ma-rii-a".
        if (clean.contains(' ') || clean.contains('-')) {
            return clean.split(Regex("""[\s\-]+"""))
                .filter { it.isNotBlank() }
                .joinToString("-") { speakableName(it) }
        }

        // Locale.ROOT keeps the lowercase key independent of the device locale.
        val key = clean.lowercase(Locale.ROOT)
        KNOWN_NAMES[key]?.let { return it }
        return phoneticName(clean)
    }

    /**
     * The name group starts with a letter from the capital class, but the case-insensitive flags
     * let lowercase words match too. The separator before the name may hold "!" or ",", and one
     * "!" or "," right after the name is captured as punct.
     */
    private fun rewriteGreetingNames(text: String): String = Regex(
        """(?iu)(tere(?:\s+(?:hommikust|päevast|õhtust))?)([!,]?\s+)([A-ZÕÄÖÜŠŽÁÉÍÓÚ][\p{L}'’-]+)([!,]?)""",
    ).replace(text) { m ->
        val (greet, sep, nameRaw, punct) = m.destructured
        val key = nameRaw.lowercase(Locale.ROOT)
        val explicitGreet = greet.contains("hommikust", ignoreCase = true) ||
            greet.contains("päevast", ignoreCase = true) ||
            greet.contains("õhtust", ignoreCase = true)
        val commaAfterName = sep.contains(',')
        val knownName = KNOWN_NAMES.containsKey(key)

        // A plain "tere" before an unknown word is kept, so "tere Kalle" stays, while "tere,
        // Kalle" or "tere õhtust Kalle" go on to be rewritten.
        if (!explicitGreet && !commaAfterName && !knownName) {
            return@replace m.value
        }
        // This check runs after the gate, so "Tere, tubli" stays as written even though it has a
        // comma.
        if (key in NOT_A_NAME) {
            return@replace m.value
        }

        // nameRaw may hold apostrophes and hyphens, and a hyphen makes speakableName treat it as
        // several parts, so "tere, Anna-Liisa" gives "an-na-lii-sa". A captured comma is kept:
        // "Tere Mia, tule" becomes "Tere, miia, tule".
        val spoken = speakableName(nameRaw)
        // Example: "tere, Mia" becomes "tere, miia!". A comma is always put after the greeting,
        // and "!" is used when no punctuation was captured and nothing follows the name.
        val tail = punct.ifBlank { if (text.substring(m.range.last + 1).isBlank()) "!" else "" }
        "$greet, $spoken$tail"
    }

    /** Simple Estonian-ish phonetic fallback for unknown first names. */
    private fun phoneticName(name: String): String {
        // The replacements run in order, so "sch" becomes "š" before "ch" is seen, and "ch", "ck"
        // and "qu" are handled before the lone "c" and "q" rules. For example, "Mathilda" becomes
        // "matilda", which hyphenateEt turns into "ma-tilda".
        var s = name.lowercase(Locale.ROOT)
            .replace("sch", "š")
            .replace("ch", "tš")
            .replace("ck", "k")
            .replace("ph", "f")
            .replace("th", "t")
            .replace("qu", "kv")
            .replace("x", "ks")
            .replace("w", "v")
            .replace("q", "k")
            .replace("y", "i")
            .replace("c", "k")

        // These are whole-string matches, so only three-letter names made of one consonant plus
        // "ia" or "ea" get the vowel doubled: "Pia" becomes "piia" and "Lea" becomes "leea".
        if (s.matches(Regex("[bcdfghjklmnpqrstvzšž]ia"))) s = s[0] + "iia"
        if (s.matches(Regex("[bcdfghjklmnpqrstvzšž]ea"))) s = s[0] + "eea"
        s = hyphenateEt(s)
        return s
    }

    /** Inserts a hyphen after a vowel that is followed by a single consonant and a vowel. */
    private fun hyphenateEt(word: String): String {
        val vowels = "aeiouõäöü"
        return buildString {
            for (i in word.indices) {
                append(word[i])
                // Any character outside the vowel list counts as a consonant, including an
                // apostrophe. "sara" becomes "sa-ra", while "linda" gets no hyphen because "nd"
                // holds two consonants.
                if (word[i] in vowels && i + 2 < word.length &&
                    word[i + 1] !in vowels && word[i + 2] in vowels
                ) {
                    append('-')
                }
            }
        }
    }

    /**
     * Only standalone runs of one or two digits match, so "5" becomes "viis" and "07" becomes
     * "seitse". "123" is left whole because no word boundary falls inside it.
     */
    private fun replaceDigits(text: String): String = Regex("""\b(\d{1,2})\b""").replace(text) { m ->
        m.groupValues[1].toIntOrNull()?.let { numberWord(it) } ?: m.value
    }

    /**
     * Numbers above fifteen fall back to their decimal digits, so "42" is still read as digits.
     */
    private fun numberWord(n: Int): String = when (n) {
        0 -> "null"
        1 -> "üks"
        2 -> "kaks"
        3 -> "kolm"
        4 -> "neli"
        5 -> "viis"
        6 -> "kuus"
        7 -> "seitse"
        8 -> "kaheksa"
        9 -> "üheksa"
        10 -> "kümme"
        11 -> "üksteist"
        12 -> "kaksteist"
        13 -> "kolmteist"
        14 -> "neliteist"
        15 -> "viisteist"
        else -> n.toString()
    }
}

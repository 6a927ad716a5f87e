/*
 * Tracks one child profile's learning progress in a shared SharedPreferences file, and namespaces
 * every key by profile. Points, stickers, bonus stars, cosmetics and section purchases form the
 * reward economy. A Leitner box per skill schedules reviews. Sections unlock in a fixed chain:
 * colors, then shapes (bought), numbers (bought), letters (bought), then math. Each mark*Completed
 * call sets a done flag once, awards points and may record a pending door offer, then advances the
 * skill's box. The is*Unlocked, hint and nextPracticeItem queries read that state back to decide
 * what the child may open or practise next.
 */
package com.alvitor.kontroll

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * All state lives in SharedPreferences, so separate instances with the same profileId see the same
 * data, and an instance keeps no cached copy.
 */
class LearningProgressManager(
    context: Context,
    private val profileId: String
) {
    /**
     * Point rewards, section prices, the daily compare cap and Leitner box limits, plus the
     * builders for the skill ids used in box, due and sticker keys.
     */
    companion object {
        const val POINTS_PER_LESSON = 10
        const val POINTS_PER_FIND = 5
        const val SHAPES_UNLOCK_COLORS = 6
        const val SHAPES_UNLOCK_POINTS = 20
        const val NUMBERS_UNLOCK_SHAPES = 5
        const val NUMBERS_UNLOCK_POINTS = 25
        const val LETTERS_UNLOCK_NUMBERS = 10
        const val LETTERS_UNLOCK_POINTS = 30

        /** Mitu numbrit peab olema joonistatud enne tähti */
        const val LETTERS_NEED_NUMBERS = 10

        /**
         * One bonus star unlocks a bonus game; COST_BONUS_POINTS is the fallback price when no
         * star is left.
         */
        const val COST_BONUS = 1
        const val COST_BONUS_POINTS = 15   // bonusmängu hind punktides
        const val COST_SHAPES = 20
        const val COST_NUMBERS = 25
        const val COST_LETTERS = 30

        const val COMPARE_DAILY_CAP = 10

        /**
         * Boxes run 0..MAX_BOX; reaching STICKER_BOX for the first time on a skill earns its
         * sticker.
         */
        const val MAX_BOX = 5
        const val STICKER_BOX = 3

        /**
         * Skill ids have the form "kind:id", which keeps the box, due and sticker keys of
         * different sections apart.
         */
        fun skillColor(id: String): String = "color:$id"

        fun skillShape(id: String): String = "shape:$id"

        fun skillNum(digit: Int): String = "num:$digit"

        /**
         * The letter is uppercased, so 'a' and 'A' share one skill and one box.
         */
        fun skillLetter(letter: Char): String = "letter:${letter.uppercaseChar()}"

        fun skillMath(problemKey: String): String = "math:$problemKey"

        /** Leitnerboksi vahemik enne järgmist kordust */
        fun intervalForBox(box: Int): Long = when (box) {
            // Box 1 waits 10 minutes, box 2 one day, box 3 three days, box 4 seven days; box 5
            // (and any other value) waits 21 days.
            1 -> 10 * 60 * 1000L
            2 -> 24 * 60 * 60 * 1000L
            3 -> 3 * 24 * 60 * 60 * 1000L
            4 -> 7 * 24 * 60 * 60 * 1000L
            else -> 21 * 24 * 60 * 60 * 1000L
        }
    }

    /**
     * The file is shared, so profile isolation rests entirely on the key() prefix.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)

    /**
     * Guards the read-modify-write of the points counter; it is per instance, so it only orders
     * calls made through the same manager.
     */
    private val pointsLock = Any()

    fun getPoints(): Int = prefs.getInt(key("points"), 0)

    /**
     * A zero amount returns early and writes nothing; negative amounts are not rejected and lower
     * the total.
     */
    fun addPoints(amount: Int) {
        if (amount == 0) return
        synchronized(pointsLock) {
            // commit() writes synchronously inside the lock, so the next locked read sees the new
            // total.
            prefs.edit().putInt(key("points"), getPoints() + amount).commit()
        }
    }

    /**
     * Returns false without changing anything when the balance is too low, otherwise the result of
     * the synchronous commit.
     */
    private fun spendPoints(amount: Int): Boolean {
        synchronized(pointsLock) {
            val p = getPoints()
            if (p < amount) return false
            return prefs.edit().putInt(key("points"), p - amount).commit()
        }
    }

    // --- Leitner: korduste ajastatud meeldetuletus ---

    fun skillBox(skillId: String): Int = prefs.getInt(key("box_$skillId"), 0)

    fun skillDueAt(skillId: String): Long = prefs.getLong(key("due_$skillId"), 0L)

    /**
     * A skill in box 0 is always due; otherwise it is due once now reaches its stored due time
     * (default 0).
     */
    fun isSkillDue(skillId: String, now: Long = System.currentTimeMillis()): Boolean {
        val box = skillBox(skillId)
        if (box <= 0) return true
        return now >= skillDueAt(skillId)
    }

    /**
     * Moves the skill one box up, capped at MAX_BOX, and schedules the next review from the new
     * box. Example: box 2 goes to box 3, due in three days, and a sticker is awarded because 3 >=
     * STICKER_BOX.
     */
    fun recordSkillSuccess(skillId: String) {
        val newBox = (skillBox(skillId) + 1).coerceAtMost(MAX_BOX)
        val due = System.currentTimeMillis() + intervalForBox(newBox)
        prefs.edit()
            .putInt(key("box_$skillId"), newBox)
            .putLong(key("due_$skillId"), due)
            .apply()
        // Runs on every success at box 3 or higher; maybeAwardSticker makes repeat awards a no-op.
        if (newBox >= STICKER_BOX) maybeAwardSticker(skillId)
    }

    // --- Kleebised ---

    fun hasSticker(skillId: String): Boolean = prefs.getBoolean(key("sticker_$skillId"), false)

    /**
     * Counts true sticker flags by scanning every stored key for this profile's sticker prefix.
     */
    fun stickerCount(): Int = prefs.all.count { (k, _) ->
        k.startsWith(key("sticker_")) && prefs.getBoolean(k, false)
    }

    /**
     * Returns the skill ids behind the sticker keys, for example "color:red", sorted as plain
     * strings.
     */
    fun getStickers(): List<String> {
        val prefix = key("sticker_")
        return prefs.all.keys
            .filter { it.startsWith(prefix) && prefs.getBoolean(it, false) }
            .map { it.removePrefix(prefix) }
            .sorted()
    }

    /**
     * A new sticker also grants one bonus star in the same edit, so the two never get out of step.
     */
    private fun maybeAwardSticker(skillId: String) {
        if (hasSticker(skillId)) return
        prefs.edit()
            .putBoolean(key("sticker_$skillId"), true)
            .putInt(key("bonus_stars"), getBonusStars() + 1)
            .apply()
        AppLog.event("sticker_earn", skillId)
    }

    // --- Loendamise tutvustus ja kostüümid ---

    fun hasDoneCountIntro(): Boolean = prefs.getBoolean(key("count_intro"), false)
    fun markCountIntroDone() = prefs.edit().putBoolean(key("count_intro"), true).apply()

    fun ownsCosmetic(id: String): Boolean = prefs.getBoolean(key("cosmetic_$id"), false)

    /** Kas kostüüm on ostetud JA seljas (vaikimisi sees) */
    fun isCosmeticEquipped(id: String): Boolean {
        // Only owned cosmetics can count as equipped; an owned item with no stored equip flag
        // counts as worn.
        if (!ownsCosmetic(id)) return false
        val eqKey = key("cosmetic_eq_$id")
        if (!prefs.contains(eqKey)) return true
        return prefs.getBoolean(eqKey, true)
    }

    /**
     * Calls for items that are not owned are ignored. Equipping the scarf unequips an owned collar
     * in the same edit, and the reverse, so at most one of the two is stored as worn.
     */
    fun setCosmeticEquipped(id: String, equipped: Boolean) {
        if (!ownsCosmetic(id)) return
        val edit = prefs.edit().putBoolean(key("cosmetic_eq_$id"), equipped)
        if (equipped) {
            if (id == "scarf" && ownsCosmetic("collar")) {
                edit.putBoolean(key("cosmetic_eq_collar"), false)
            } else if (id == "collar" && ownsCosmetic("scarf")) {
                edit.putBoolean(key("cosmetic_eq_scarf"), false)
            }
        }
        edit.apply()
        AppLog.event("cosmetic_equip", "id=$id on=$equipped")
    }

    /**
     * Flips the current effective state, including the worn-by-default case, and returns the new
     * state; it returns false for items that are not owned.
     */
    fun toggleCosmetic(id: String): Boolean {
        if (!ownsCosmetic(id)) return false
        val next = !isCosmeticEquipped(id)
        setCosmeticEquipped(id, next)
        return next
    }

    /**
     * Buying an item already owned returns true and charges nothing. A new purchase is marked as
     * both owned and worn, with the same scarf/collar exclusion as setCosmeticEquipped.
     */
    fun buyCosmetic(id: String, cost: Int): Boolean {
        if (ownsCosmetic(id)) return true
        if (getPoints() < cost) return false
        // spendPoints checks the balance again under the lock, so a balance that dropped after the
        // check above still fails here.
        if (!spendPoints(cost)) return false
        val edit = prefs.edit()
            .putBoolean(key("cosmetic_$id"), true)
            .putBoolean(key("cosmetic_eq_$id"), true)
        if (id == "scarf") {
            if (ownsCosmetic("collar")) edit.putBoolean(key("cosmetic_eq_collar"), false)
        } else if (id == "collar") {
            if (ownsCosmetic("scarf")) edit.putBoolean(key("cosmetic_eq_scarf"), false)
        }
        edit.apply()
        AppLog.event("cosmetic_buy", "id=$id cost=$cost left=${getPoints()}")
        return true
    }

    /**
     * If both scarf and collar read as worn (for example, the collar kept its default), the stored
     * scarf flag is cleared. The returned value also hides the scarf whenever the collar is worn,
     * so the collar wins.
     */
    fun equippedCosmetics(): ToomasCosmetics {
        if (isCosmeticEquipped("scarf") && isCosmeticEquipped("collar")) {
            prefs.edit().putBoolean(key("cosmetic_eq_scarf"), false).apply()
        }
        return ToomasCosmetics(
            hat = isCosmeticEquipped("hat"),
            scarf = isCosmeticEquipped("scarf") && !isCosmeticEquipped("collar"),
            bow = isCosmeticEquipped("bow"),
            shades = isCosmeticEquipped("shades"),
            fancyCollar = isCosmeticEquipped("collar")
        )
    }

    fun ownedCosmeticCount(): Int = ToomasShopItems.all.count { ownsCosmetic(it.id) }

    fun getBonusStars(): Int = prefs.getInt(key("bonus_stars"), 0)

    /**
     * Fails without change when fewer stars are stored; the write is asynchronous apply(), unlike
     * the points writes.
     */
    fun spendBonusStars(amount: Int): Boolean {
        val s = getBonusStars()
        if (s < amount) return false
        prefs.edit().putInt(key("bonus_stars"), s - amount).apply()
        AppLog.event("bonus_spend", "amount=$amount left=${s - amount}")
        return true
    }

    /**
     * True if either payment route is possible: one bonus star or COST_BONUS_POINTS points.
     */
    fun canPlayBonus(): Boolean = getBonusStars() >= COST_BONUS || getPoints() >= COST_BONUS_POINTS

    /**
     * Spends a star first; only when that fails does it charge 15 points. Returns false if neither
     * can be paid.
     */
    fun unlockBonusPlay(): Boolean {
        if (spendBonusStars(COST_BONUS)) return true
        return getPoints() >= COST_BONUS_POINTS && spendPoints(COST_BONUS_POINTS)
    }

    /** Maja krundi kivid (0–10) — üks iga lõpetatud numbrile */
    fun houseStones(): Int = completedNumberCount().coerceAtMost(10)

    // --- Öörežiim ---

    fun isNightMode(): Boolean = prefs.getBoolean(key("night_mode"), false)

    fun setNightMode(on: Boolean) {
        prefs.edit().putBoolean(key("night_mode"), on).apply()
        AppLog.event("night_mode", on.toString())
    }

    // --- Mänguviisi demo ---

    fun hasSeenTopicDemo(topic: String): Boolean =
        prefs.getBoolean(key("demo_$topic"), false)

    fun markTopicDemoSeen(topic: String) {
        prefs.edit().putBoolean(key("demo_$topic"), true).apply()
    }

    fun hasSeenToomasIntro(): Boolean = prefs.getBoolean(key("toomas_intro"), false)

    fun markToomasIntroSeen() {
        prefs.edit().putBoolean(key("toomas_intro"), true).apply()
        AppLog.event("toomas_intro_seen")
    }

    /**
     * A failure drops the box by one, never below 0, and makes the skill due at once. The done
     * flags are untouched, so a completed item stays completed.
     */
    fun recordSkillFail(skillId: String) {
        val newBox = (skillBox(skillId) - 1).coerceAtLeast(0)
        prefs.edit()
            .putInt(key("box_$skillId"), newBox)
            .putLong(key("due_$skillId"), System.currentTimeMillis())
            .apply()
    }

    /** Mitu segavat valikut — mida kõrgem kast, seda rohkem */
    fun distractorCountFor(skillId: String): Int = when (skillBox(skillId)) {
        // Box 0 gets one distractor, box 1 gets two and every higher box gets three.
        0 -> 1
        1 -> 2
        else -> 3
    }

    /**
     * Counts only unlocked skills that have been learned at least once (box > 0) and whose due
     * time has passed; never-seen box-0 skills are left out.
     */
    fun dueReviewCount(now: Long = System.currentTimeMillis()): Int =
        allUnlockedSkillIds().count { id -> isSkillDue(id, now) && skillBox(id) > 0 }

    /**
     * An item counts as done if its flag is set or its skill ever reached box 1 or more. Each of
     * the other sections follows the same rule.
     */
    fun isColorCompleted(id: String): Boolean =
        prefs.getBoolean(key("color_done_$id"), false) ||
            skillBox(skillColor(id)) >= 1

    /**
     * Points and the stage check run only on the first completion; the box advances on every call.
     */
    fun markColorCompleted(id: String) {
        if (!prefs.getBoolean(key("color_done_$id"), false)) {
            prefs.edit().putBoolean(key("color_done_$id"), true).apply()
            addPoints(POINTS_PER_FIND)
            // When the last color is finished and shapes are not yet bought, a "shapes" door offer
            // is stored.
            if (allColorsCompleted() && !isShapesPurchased()) {
                notifyStageComplete("colors")
            }
        }
        recordSkillSuccess(skillColor(id))
    }

    fun completedColorCount(): Int =
        ColorLearningContent.all().count { isColorCompleted(it.id) }

    fun totalColors(): Int = ColorLearningContent.all().size

    /**
     * Uses >=, so an empty content list counts as completed.
     */
    fun allColorsCompleted(): Boolean = completedColorCount() >= totalColors()

    fun setPendingUnlockOffer(doorId: String) {
        prefs.edit().putString(key("pending_unlock"), doorId).apply()
        AppLog.event("pending_unlock", doorId)
    }

    /**
     * A blank stored value reads as no offer.
     */
    fun getPendingUnlockOffer(): String? =
        prefs.getString(key("pending_unlock"), null)?.takeIf { it.isNotBlank() }

    fun clearPendingUnlockOffer() {
        prefs.edit().remove(key("pending_unlock")).apply()
    }

    /**
     * Checks the stages in chain order and returns the first door whose previous section is
     * finished and whose door is still closed. The math door costs 0 and is always affordable.
     */
    fun nextDoorOffer(): NextDoorOffer? = when {
        allColorsCompleted() && !isShapesPurchased() ->
            NextDoorOffer("shapes", "Kujundid", "Värvid on tehtud! Ava kujundite uks.", COST_SHAPES, getPoints(), canBuyShapes())
        isShapesPurchased() && allShapesCompleted() && !isNumbersPurchased() ->
            NextDoorOffer("numbers", "Numbrid", "Kujundid on tehtud! Ava numbrite värav.", COST_NUMBERS, getPoints(), canBuyNumbers())
        // Reads the raw letters flag, so isLettersPurchased's repair step does not run here.
        isNumbersPurchased() && allNumbersDrawn() && !prefs.getBoolean(key("buy_letters"), false) ->
            NextDoorOffer("letters", "Tähed", "Numbrid on tehtud! Ava tähtede salaüks.", COST_LETTERS, getPoints(), canBuyLetters())
        isLettersSectionUnlocked() && allLettersCompleted() && !hasSeenMathUnlock() ->
            NextDoorOffer("math", "Liida ja lahuta", "Tähed on tehtud! Nüüd saad õunu liita ja lahutada.", 0, getPoints(), true)
        else -> null
    }

    /** Pakub järgmist ust ainult siis, kui lõpetatud osa on tõesti valmis ja uks veel avamata. */
    fun notifyStageComplete(finishedSection: String) {
        // Checks the section's condition again before storing an offer, so a call for an
        // unfinished section or an unknown name stores nothing.
        val offer = when (finishedSection) {
            "colors" -> if (allColorsCompleted() && !isShapesPurchased()) "shapes" else null
            "shapes" -> if (allShapesCompleted() && !isNumbersPurchased()) "numbers" else null
            "numbers" -> if (allNumbersDrawn() && !prefs.getBoolean(key("buy_letters"), false)) "letters" else null
            "letters" -> if (allLettersCompleted() && !hasSeenMathUnlock()) "math" else null
            else -> null
        }
        // Only one offer is stored at a time; a new one replaces the old.
        if (offer != null) setPendingUnlockOffer(offer)
    }

    /** Järgmine värv avaneb vaid pärast eelmist */
    fun isColorUnlocked(id: String): Boolean {
        // An id not found (index -1) and the first color (index 0) are both unlocked; every later
        // color needs the one before it completed.
        val list = ColorLearningContent.all()
        val index = list.indexOfFirst { it.id == id }
        if (index <= 0) return true
        return isColorCompleted(list[index - 1].id)
    }

    /** Kas kujundite uks on ostetud */
    fun isShapesPurchased(): Boolean = prefs.getBoolean(key("buy_shapes"), false)

    /** Kujundid on avatud pärast ostu, kui kõik värvid on tehtud */
    fun isShapesSectionUnlocked(): Boolean = isShapesPurchased() && allColorsCompleted()

    /**
     * Needs all colors done, no earlier purchase and at least 20 points.
     */
    fun canBuyShapes(): Boolean =
        allColorsCompleted() && !isShapesPurchased() && getPoints() >= COST_SHAPES

    /**
     * The pending offer is cleared only if it was for this door, so an offer for another door
     * survives.
     */
    fun buyShapes(): Boolean {
        if (!canBuyShapes()) return false
        if (!spendPoints(COST_SHAPES)) return false
        prefs.edit().putBoolean(key("buy_shapes"), true).apply()
        if (getPendingUnlockOffer() == "shapes") clearPendingUnlockOffer()
        AppLog.event("buy_shapes", "pts_left=${getPoints()}")
        return true
    }

    /**
     * Empty once the section is open; otherwise it reports the first missing requirement, in the
     * same order canBuyShapes checks them.
     */
    fun shapesLockHint(): String = when {
        isShapesSectionUnlocked() -> ""
        !allColorsCompleted() ->
            "Kõigepealt tee värvid selgeks! (${completedColorCount()}/${totalColors()})"
        getPoints() < COST_SHAPES ->
            "Kujundid avanevad $COST_SHAPES punktiga. Sul on ${getPoints()}."
        else -> "Puuduta kujundeid, et osta uks $COST_SHAPES punktiga!"
    }

    fun isShapeCompleted(id: String): Boolean =
        prefs.getBoolean(key("shape_done_$id"), false) ||
            skillBox(skillShape(id)) >= 1

    /**
     * Same flow as markColorCompleted: 5 points and a possible "numbers" offer on the first
     * completion only.
     */
    fun markShapeCompleted(id: String) {
        if (!prefs.getBoolean(key("shape_done_$id"), false)) {
            prefs.edit().putBoolean(key("shape_done_$id"), true).apply()
            addPoints(POINTS_PER_FIND)
            if (allShapesCompleted() && !isNumbersPurchased()) {
                notifyStageComplete("shapes")
            }
        }
        recordSkillSuccess(skillShape(id))
    }

    fun completedShapeCount(): Int =
        ShapeLearningContent.all().count { isShapeCompleted(it.id) }

    fun totalShapes(): Int = ShapeLearningContent.all().size

    fun allShapesCompleted(): Boolean = completedShapeCount() >= totalShapes()

    /**
     * The gate depends on the whole section first, then on the previous shape, so even the first
     * shape stays locked until shapes are bought.
     */
    fun isShapeUnlocked(id: String): Boolean {
        if (!isShapesSectionUnlocked()) return false
        val list = ShapeLearningContent.all()
        val index = list.indexOfFirst { it.id == id }
        if (index <= 0) return true
        return isShapeCompleted(list[index - 1].id)
    }

    /** Kas numbrite värav on ostetud */
    fun isNumbersPurchased(): Boolean = prefs.getBoolean(key("buy_numbers"), false)

    /**
     * Also requires all colors and shapes, so buying numbers alone does not open the section.
     */
    fun isNumbersSectionUnlocked(): Boolean =
        isNumbersPurchased() && allShapesCompleted() && allColorsCompleted()

    /**
     * Unlike canBuyShapes, this does not check that the previous section was bought; it needs
     * finished shapes, no earlier purchase and 25 points.
     */
    fun canBuyNumbers(): Boolean =
        allShapesCompleted() && !isNumbersPurchased() && getPoints() >= COST_NUMBERS

    /**
     * Same purchase steps as buyShapes, with a 25-point price and the "numbers" offer.
     */
    fun buyNumbers(): Boolean {
        if (!canBuyNumbers()) return false
        if (!spendPoints(COST_NUMBERS)) return false
        prefs.edit().putBoolean(key("buy_numbers"), true).apply()
        if (getPendingUnlockOffer() == "numbers") clearPendingUnlockOffer()
        AppLog.event("buy_numbers", "pts_left=${getPoints()}")
        return true
    }

    fun numbersLockHint(): String = when {
        isNumbersSectionUnlocked() -> ""
        !allColorsCompleted() -> "Kõigepealt värvid!"
        !isShapesSectionUnlocked() || !allShapesCompleted() ->
            "Kõigepealt kujundid! (${completedShapeCount()}/${totalShapes()})"
        getPoints() < COST_NUMBERS ->
            "Numbrid avanevad $COST_NUMBERS punktiga. Sul on ${getPoints()}."
        else -> "Puuduta numbreid, et osta värav $COST_NUMBERS punktiga!"
    }

    /**
     * Completed includes a skill box of 1 or more, while drawn (below) needs the stored flag
     * alone. Unlocking the next digit and the letters use drawn.
     */
    fun isNumberCompleted(digit: Int): Boolean =
        prefs.getBoolean(key("num_done_$digit"), false) ||
            skillBox(skillNum(digit)) >= 1

    /** Kas number on joonistatud — vajalik tähtede avamiseks */
    fun isNumberDrawn(digit: Int): Boolean =
        prefs.getBoolean(key("num_done_$digit"), false)

    /**
     * The first drawing of a digit earns 10 points, not 5, and may store a "letters" offer.
     */
    fun markNumberCompleted(digit: Int) {
        if (!prefs.getBoolean(key("num_done_$digit"), false)) {
            prefs.edit().putBoolean(key("num_done_$digit"), true).apply()
            addPoints(POINTS_PER_LESSON)
            if (allNumbersDrawn() && !prefs.getBoolean(key("buy_letters"), false)) {
                notifyStageComplete("numbers")
            }
        }
        recordSkillSuccess(skillNum(digit))
    }

    /**
     * Digits are fixed at 0..9, so this count is at most 10.
     */
    fun completedNumberCount(): Int = (0..9).count { isNumberCompleted(it) }

    fun drawnNumberCount(): Int = (0..9).count { isNumberDrawn(it) }

    fun allNumbersDrawn(): Boolean = drawnNumberCount() >= 10

    /** Järgmine number avaneb pärast eelmise joonistamist; 0 pärast kõiki teisi */
    fun isNumberUnlocked(digit: Int): Boolean {
        // Digit 1 opens first, each digit from 2 to 9 needs the one before it drawn, and 0 comes
        // last, after all of 1..9.
        if (!isNumbersSectionUnlocked()) return false
        return when (digit) {
            0 -> (1..9).all { isNumberDrawn(it) }
            1 -> true
            else -> isNumberDrawn(digit - 1)
        }
    }

    /**
     * Every read may first clear a stored purchase that no longer meets its requirements, so this
     * query can write.
     */
    fun isLettersPurchased(): Boolean {
        repairLetterPurchaseIfInvalid()
        return prefs.getBoolean(key("buy_letters"), false)
    }

    fun isLettersSectionUnlocked(): Boolean =
        isLettersPurchased() && isNumbersSectionUnlocked() && allNumbersDrawn()

    /**
     * Reads the raw letters flag instead of isLettersPurchased, so checking eligibility does not
     * trigger the repair.
     */
    fun canBuyLetters(): Boolean =
        isNumbersSectionUnlocked() && allNumbersDrawn() &&
            !prefs.getBoolean(key("buy_letters"), false) &&
            getPoints() >= COST_LETTERS

    /**
     * Same purchase steps as the other sections, with a 30-point price and the "letters" offer.
     */
    fun buyLetters(): Boolean {
        if (!canBuyLetters()) return false
        if (!spendPoints(COST_LETTERS)) return false
        prefs.edit().putBoolean(key("buy_letters"), true).apply()
        if (getPendingUnlockOffer() == "letters") clearPendingUnlockOffer()
        AppLog.event("buy_letters", "pts_left=${getPoints()}")
        return true
    }

    /** Tühistab tähtede ostu, kui numbrid pole ostetud või kõik 10 numbrit pole joonistatud */
    private fun repairLetterPurchaseIfInvalid() {
        // Keeps the purchase only when numbers are bought and at least LETTERS_NEED_NUMBERS (10)
        // digits are drawn; otherwise it clears the flag and logs the counts.
        if (!prefs.getBoolean(key("buy_letters"), false)) return
        val numbersOk = prefs.getBoolean(key("buy_numbers"), false)
        val drawn = drawnNumberCount()
        if (numbersOk && drawn >= LETTERS_NEED_NUMBERS) return
        prefs.edit().putBoolean(key("buy_letters"), false).apply()
        AppLog.event("repair_buy_letters", "cleared numbersOk=$numbersOk drawn=$drawn")
    }

    /**
     * Reports the first missing requirement in order: numbers section, all ten digits drawn, then
     * points.
     */
    fun lettersLockHint(): String = when {
        isLettersSectionUnlocked() -> ""
        !isNumbersSectionUnlocked() ->
            "Kõigepealt osta ja tee numbrid!"
        !allNumbersDrawn() ->
            "Joonista kõik numbrid! (${drawnNumberCount()}/10)"
        getPoints() < COST_LETTERS ->
            "Tähed avanevad $COST_LETTERS punktiga. Sul on ${getPoints()}."
        else ->
            "Puuduta tähti, et osta salaüks $COST_LETTERS punktiga!"
    }

    /**
     * Mixed practice opens once any color is done or any learned skill is due for review.
     */
    fun canOpenMix(): Boolean = completedColorCount() > 0 || dueReviewCount() > 0

    /**
     * The letter is uppercased before the flag and box are read, matching markLetterCompleted and
     * skillLetter.
     */
    fun isLetterCompleted(letter: Char): Boolean {
        val c = letter.uppercaseChar()
        return prefs.getBoolean(key("letter_done_$c"), false) ||
            skillBox(skillLetter(c)) >= 1
    }

    fun markLetterCompleted(letter: Char) {
        val c = letter.uppercaseChar()
        if (!prefs.getBoolean(key("letter_done_$c"), false)) {
            prefs.edit().putBoolean(key("letter_done_$c"), true).apply()
            addPoints(POINTS_PER_LESSON)
            if (allLettersCompleted()) notifyStageComplete("letters")
        }
        recordSkillSuccess(skillLetter(c))
    }

    fun completedLetterCount(): Int =
        LetterDrawingTemplates.allLetters().count { isLetterCompleted(it) }

    fun totalLetters(): Int = LetterDrawingTemplates.allLetters().size

    fun allLettersCompleted(): Boolean = completedLetterCount() >= totalLetters()

    /**
     * Letters not in the template list are never unlocked; the first letter opens with the
     * section, and each later one needs the one before it completed.
     */
    fun isLetterUnlocked(letter: Char): Boolean {
        if (!isLettersSectionUnlocked()) return false
        val list = LetterDrawingTemplates.allLetters()
        val c = letter.uppercaseChar()
        val index = list.indexOf(c)
        if (index < 0) return false
        if (index == 0) return true
        return isLetterCompleted(list[index - 1])
    }

    /**
     * Math needs no purchase, only an open letters section with every letter completed.
     */
    fun isMathSectionUnlocked(): Boolean =
        isLettersSectionUnlocked() && allLettersCompleted()

    fun hasSeenMathUnlock(): Boolean = prefs.getBoolean(key("math_unlock_seen"), false)

    /**
     * Marking the unlock screen as seen is what stops nextDoorOffer and notifyStageComplete from
     * offering "math" again.
     */
    fun markMathUnlockSeen() {
        prefs.edit().putBoolean(key("math_unlock_seen"), true).apply()
        if (getPendingUnlockOffer() == "math") clearPendingUnlockOffer()
        AppLog.event("math_unlock_seen")
    }

    /**
     * Both branches name letters; only the second shows the progress count.
     */
    fun mathLockHint(): String = when {
        isMathSectionUnlocked() -> ""
        !isLettersSectionUnlocked() -> "Tee tähed enne ära!"
        else -> "Tee tähed enne ära! (${completedLetterCount()}/${totalLetters()})"
    }

    /** Kas matemaatika ülesanne on juba tehtud */
    fun isMathExerciseDone(problemKey: String): Boolean =
        prefs.getBoolean(key("math_done_$problemKey"), false) ||
            skillBox(skillMath(problemKey)) >= 1

    /** Tagastab saadud punktid (esimesel lahendamisel 5 esimese katsega, muidu 1; hiljem 0). */
    fun markMathExerciseDone(problemKey: String, firstTry: Boolean): Int {
        // Points depend on whether the stored flag was already set: first solve on the first try
        // gives 5, first solve after a miss gives 1, and any later solve gives 0.
        val sk = key("math_done_$problemKey")
        val first = !prefs.getBoolean(sk, false)
        var pts = 0
        if (first) pts = if (firstTry) POINTS_PER_FIND else 1
        if (first) {
            prefs.edit().putBoolean(key("math_done_$problemKey"), true).apply()
            addPoints(pts)
        }
        // The skill box advances on every correct solve, repeats included.
        recordSkillSuccess(skillMath(problemKey))
        return pts
    }

    /** Võrdlusmängu punktid: esimese katsega 2, muidu 1 (kuni 10 p. päevas). */
    fun awardComparePoints(firstTry: Boolean): Int {
        // The running total resets when the stored day stamp differs from today's, so the cap
        // counts per calendar day.
        val day = todayStamp()
        val dayKey = key("compare_day")
        val ptsKey = key("compare_day_pts")
        // Example: 9 points already today and a first-try answer ask for 2, but the cap leaves
        // only 1, so 1 is awarded and the total reaches 10. After that every call returns 0.
        val already = if (prefs.getString(dayKey, "") == day) prefs.getInt(ptsKey, 0) else 0
        if (already >= COMPARE_DAILY_CAP) return 0
        val want = if (firstTry) 2 else 1
        val pts = want.coerceAtMost(COMPARE_DAILY_CAP - already)
        addPoints(pts)
        // The day and the total are stored together, after the points are granted.
        prefs.edit().putString(dayKey, day).putInt(ptsKey, already + pts).apply()
        return pts
    }

    /**
     * Builds a yyyy-MM-dd stamp from the device's local calendar; Calendar.MONTH starts at 0,
     * hence the +1.
     */
    private fun todayStamp(): String {
        val c = Calendar.getInstance()
        return String.format(
            "%04d-%02d-%02d",
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Counts only the stored math flags; a problem known only through its skill box is not
     * counted.
     */
    fun completedMathCount(): Int {
        val prefix = key("math_done_")
        return prefs.all.count { (k, _) ->
            k.startsWith(prefix) && prefs.getBoolean(k, false)
        }
    }

    /**
     * Walks the chain in order and returns the hint for the first unmet step; after math it
     * suggests due reviews, otherwise it says everything is open.
     */
    fun nextUnlockHint(): String = when {
        !allColorsCompleted() ->
            "Tee kõik värvid selgeks! (${completedColorCount()}/${totalColors()})"
        !isShapesSectionUnlocked() -> shapesLockHint()
        !allShapesCompleted() ->
            "Tee kõik kujundid selgeks! (${completedShapeCount()}/${totalShapes()})"
        !isNumbersSectionUnlocked() -> numbersLockHint()
        !allNumbersDrawn() ->
            "Joonista kõik numbrid! (${drawnNumberCount()}/10)"
        !isLettersSectionUnlocked() -> lettersLockHint()
        !allLettersCompleted() ->
            "Tee kõik tähed selgeks! (${completedLetterCount()}/${totalLetters()})"
        !isMathSectionUnlocked() -> mathLockHint()
        dueReviewCount() > 0 ->
            "Korda ${dueReviewCount()} asja — siis jääb meelde!"
        else -> "Harjutasid tubli! Kõik mängud on lahti!"
    }

    /** Järgmine harjutatav ese: eelistab kordamist uutele, madalaim kast enne */
    fun nextPracticeItem(avoidKind: PracticeKind? = null): PracticeItem? {
        // One timestamp is used for every due check, so all items are judged at the same moment.
        val now = System.currentTimeMillis()
        val due = mutableListOf<PracticeItem>()
        val fresh = mutableListOf<PracticeItem>()

        ColorLearningContent.all().filter { isColorUnlocked(it.id) }.forEach { lesson ->
            val item = PracticeItem(PracticeKind.Color, lesson.id, skillColor(lesson.id))
            // Each unlocked item lands in at most one list. A learned, due skill goes to due; an
            // unfinished item goes to fresh; a completed item whose box fell back to 0 is also
            // due, because box 0 is always due.
            when {
                isSkillDue(item.skillId, now) && skillBox(item.skillId) > 0 -> due += item
                !isColorCompleted(lesson.id) -> fresh += item
                isSkillDue(item.skillId, now) -> due += item
            }
        }
        if (isShapesSectionUnlocked()) {
            ShapeLearningContent.all().filter { isShapeUnlocked(it.id) }.forEach { lesson ->
                val item = PracticeItem(PracticeKind.Shape, lesson.id, skillShape(lesson.id))
                when {
                    isSkillDue(item.skillId, now) && skillBox(item.skillId) > 0 -> due += item
                    !isShapeCompleted(lesson.id) -> fresh += item
                    isSkillDue(item.skillId, now) -> due += item
                }
            }
        }
        if (isNumbersSectionUnlocked()) {
            // Digits are listed 1..9 then 0, which matches the unlock order and decides ties in
            // pick().
            listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0).filter { isNumberUnlocked(it) }.forEach { digit ->
                val item = PracticeItem(PracticeKind.Number, digit.toString(), skillNum(digit))
                when {
                    isSkillDue(item.skillId, now) && skillBox(item.skillId) > 0 -> due += item
                    !isNumberCompleted(digit) -> fresh += item
                    isSkillDue(item.skillId, now) -> due += item
                }
            }
        }
        if (isLettersSectionUnlocked()) {
            LetterDrawingTemplates.allLetters().filter { isLetterUnlocked(it) }.forEach { letter ->
                val item = PracticeItem(PracticeKind.Letter, letter.toString(), skillLetter(letter))
                when {
                    isSkillDue(item.skillId, now) && skillBox(item.skillId) > 0 -> due += item
                    !isLetterCompleted(letter) -> fresh += item
                    isSkillDue(item.skillId, now) -> due += item
                }
            }
        }

        // Skips items of avoidKind unless that would leave nothing. minByOrNull then takes the
        // lowest box, and on a tie the earliest item (colors, shapes, numbers, letters) wins.
        fun pick(list: List<PracticeItem>): PracticeItem? {
            if (list.isEmpty()) return null
            val filtered = if (avoidKind != null) {
                list.filter { it.kind != avoidKind }.ifEmpty { list }
            } else list
            return filtered.minByOrNull { skillBox(it.skillId) } ?: filtered.random()
        }

        // A due review always beats new material; null means nothing is unlocked or pending.
        return pick(due) ?: pick(fresh)
    }

    /**
     * Collects the skill ids of every unlocked item, gated the same way as nextPracticeItem;
     * digits are listed 0..9 here, which does not matter for counting.
     */
    private fun allUnlockedSkillIds(): List<String> {
        val ids = mutableListOf<String>()
        ColorLearningContent.all().filter { isColorUnlocked(it.id) }.forEach { ids += skillColor(it.id) }
        if (isShapesSectionUnlocked()) {
            ShapeLearningContent.all().filter { isShapeUnlocked(it.id) }.forEach { ids += skillShape(it.id) }
        }
        if (isNumbersSectionUnlocked()) {
            (0..9).filter { isNumberUnlocked(it) }.forEach { ids += skillNum(it) }
        }
        if (isLettersSectionUnlocked()) {
            LetterDrawingTemplates.allLetters().filter { isLetterUnlocked(it) }.forEach { ids += skillLetter(it) }
        }
        return ids
    }

    /**
     * Produces "learn_<profileId>_<suffix>", so prefix scans such as stickerCount stay within one
     * profile's keys.
     */
    private fun key(suffix: String): String = "learn_${profileId}_$suffix"
}

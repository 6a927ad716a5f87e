/*
 * Chooses the single next quest for the child by testing the chapters in a fixed order: colors,
 * buying shapes, shapes, buying numbers, numbers, buying letters, letters, math, and finally
 * reviews or free play. The first step that is not yet met is returned. The code only reads the
 * progress manager and never changes it. bubbleLine and ctaButtonLabel turn the chosen quest into
 * the bubble text and the short button label. ctaButtonLabel matches the ctaLabel strings written
 * here by prefix, so a changed label also needs a matching prefix there.
 */
package com.alvitor.kontroll

/**
 * The one next thing this child should do, computed from the learning progress.
 * A locked section becomes a points goal; this only points the way and changes
 * nothing.
 */
fun LearningProgressManager.currentAdventure(): AdventureQuest = when {
    // The when branches are tested from top to bottom, so an unfinished earlier chapter hides
    // every later one, even one that is already done.
    !allColorsCompleted() -> AdventureQuest(
        storyTitle = "Värviseiklus",
        storyLine = "Toomas otsib oma värve. Alusta värvidest!",
        progress = completedColorCount(),
        goal = totalColors(),
        ctaLabel = "Leia värvid ▶",
        destination = QuestDestination.Colors,
        chapterIndex = 0
    )

    // With at least 20 points the quest leads to BuyShapes; otherwise it sends the child back to
    // Colors to earn more. For example, 13 points gives 13/20. Progress is capped at the goal, so
    // 27 points shows 20/20.
    !isShapesPurchased() -> if (getPoints() >= 20) AdventureQuest(
        storyTitle = "Uus uks!",
        storyLine = "Sul on punkte! Ava kujundite uks.",
        progress = getPoints().coerceAtMost(20),
        goal = 20,
        ctaLabel = "Ava uks ▶",
        destination = QuestDestination.BuyShapes,
        chapterIndex = 1
    ) else AdventureQuest(
        storyTitle = "Uus uks!",
        storyLine = "Kogu 20 punkti, et avada kujundid. Sul on ${getPoints()}.",
        progress = getPoints().coerceAtMost(20),
        goal = 20,
        ctaLabel = "Tagasi värvide juurde ▶",
        destination = QuestDestination.Colors,
        chapterIndex = 1
    )

    // This branch is reached only once shapes are bought, so completedShapeCount() is counted
    // against the full shape set.
    !allShapesCompleted() -> AdventureQuest(
        storyTitle = "Kujundimaja",
        storyLine = "Ehita Toomasele maja kujunditest!",
        progress = completedShapeCount(),
        goal = totalShapes(),
        ctaLabel = "Ehita maja ▶",
        destination = QuestDestination.Shapes,
        chapterIndex = 1
    )

    // This uses the same buy-or-practise split as shapes, with a 25-point threshold. Lacking
    // points sends the child to Shapes, the chapter just finished.
    !isNumbersPurchased() -> if (getPoints() >= 25) AdventureQuest(
        storyTitle = "Numbrite värav",
        storyLine = "Sul on punkte! Ava numbrite värav.",
        progress = getPoints().coerceAtMost(25),
        goal = 25,
        ctaLabel = "Ava värav ▶",
        destination = QuestDestination.BuyNumbers,
        chapterIndex = 2
    ) else AdventureQuest(
        storyTitle = "Numbrite värav",
        storyLine = "Kogu 25 punkti. Sul on ${getPoints()}.",
        progress = getPoints().coerceAtMost(25),
        goal = 25,
        ctaLabel = "Harjuta kujundeid ▶",
        destination = QuestDestination.Shapes,
        chapterIndex = 2
    )

    // The goal here is a fixed 10, not a count read from the manager like the other chapters.
    !allNumbersDrawn() -> AdventureQuest(
        storyTitle = "Majake numbritest",
        storyLine = "Joonista kõik numbrid — siis avaneb tähtede salaüks!",
        progress = drawnNumberCount(),
        goal = 10,
        ctaLabel = "Joonista number ▶",
        destination = QuestDestination.Numbers,
        chapterIndex = 2
    )

    // The letters purchase needs 30 points; below that, the child practises Numbers.
    !isLettersPurchased() -> if (getPoints() >= 30) AdventureQuest(
        storyTitle = "Tähtede salaüks",
        storyLine = "Sul on punkte! Ava tähtede salaüks.",
        progress = getPoints().coerceAtMost(30),
        goal = 30,
        ctaLabel = "Ava salaüks ▶",
        destination = QuestDestination.BuyLetters,
        chapterIndex = 3
    ) else AdventureQuest(
        storyTitle = "Tähtede salaüks",
        storyLine = "Kogu 30 punkti. Sul on ${getPoints()}.",
        progress = getPoints().coerceAtMost(30),
        goal = 30,
        ctaLabel = "Harjuta numbreid ▶",
        destination = QuestDestination.Numbers,
        chapterIndex = 3
    )

    !allLettersCompleted() -> AdventureQuest(
        storyTitle = "Tähetee",
        storyLine = "Joonista kõik tähed — siis saab õunu liita!",
        progress = completedLetterCount(),
        goal = totalLetters(),
        ctaLabel = "Joonista täht ▶",
        destination = QuestDestination.Letters,
        chapterIndex = 3
    )

    // Math counts as done after 5 completed tasks; until then this branch keeps the child in
    // chapter index 4.
    completedMathCount() < 5 -> AdventureQuest(
        storyTitle = "Õunamatemaatika",
        storyLine = "Liida ja lahuta õunu Toomasega!",
        progress = completedMathCount().coerceAtMost(5),
        goal = 5,
        ctaLabel = "Liida ja lahuta ▶",
        destination = QuestDestination.Math,
        chapterIndex = 4
    )

    else -> {
        // The else branch runs only after every chapter above is complete, so only review or free
        // play is left.
        val due = dueReviewCount()
        if (due > 0) {
            // The review goal is capped at 5: 8 due items give a goal of 5 and the line "Aita tal
            // 5 asja meelde tuletada", with progress starting at 0.
            val goal = due.coerceAtMost(5)
            AdventureQuest(
                storyTitle = "Toomas mäletab!",
                storyLine = "Aita tal $goal asja meelde tuletada.",
                progress = 0,
                goal = goal,
                ctaLabel = "Aita Toomast ▶",
                destination = QuestDestination.Mix,
                chapterIndex = 4
            )
        } else AdventureQuest(
            storyTitle = "Vaba seiklus!",
            storyLine = "Kõik uksed on lahti. Mängi Toomasega!",
            progress = 1,
            goal = 1,
            ctaLabel = "Mängi ▶",
            destination = QuestDestination.Mix,
            chapterIndex = 4
        )
    }
}

/** Toomas' current line, plus a plain progress count when there is one. */
fun AdventureQuest.bubbleLine(): String =
    if (goal > 1) "$storyLine ($progress/$goal)" else storyLine

/** The big button's short label: the stored ctaLabel without its trailing
 *  arrow (▶), reduced to its leading word. */
fun AdventureQuest.ctaButtonLabel(): String {
    // Strip the arrow suffix first, so the prefix checks see plain words. For example, "Tagasi
    // värvide juurde ▶" becomes "Tagasi värvide juurde".
    val clean = ctaLabel.removeSuffix(" ▶").trim()
    // Prefixes map to short labels. "Leia" shows "Alusta", and "Tagasi" shows "Värvid" because
    // that quest leads to Colors. Any unmatched label, such as "Mängi", falls through unchanged.
    return when {
        clean.startsWith("Joonista") -> "Joonista"
        clean.startsWith("Leia") -> "Alusta"
        clean.startsWith("Tagasi") -> "Värvid"
        // The two "Harjuta" labels differ only after their first word, so longer prefixes are
        // needed to tell Shapes from Numbers.
        clean.startsWith("Harjuta kujund") -> "Kujundid"
        clean.startsWith("Harjuta numb") -> "Numbrid"
        clean.startsWith("Liida") -> "Liida"
        // All three purchase labels ("Ava uks", "Ava värav", "Ava salaüks") shorten to the same
        // "Ava".
        clean.startsWith("Ava") -> "Ava"
        clean.startsWith("Ehita") -> "Ehita"
        clean.startsWith("Aita") -> "Aita"
        else -> clean
    }
}

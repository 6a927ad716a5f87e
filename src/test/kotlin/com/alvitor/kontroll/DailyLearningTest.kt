package com.alvitor.kontroll

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyLearningTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun learnLogIsReadBackAsTheParentsLinesOfTodayPerChild() {
        AppLog.learn(context, "mari", "letter", "A", "success")
        AppLog.learn(context, "mari", "rocket", "7", "fail")
        AppLog.learn(context, "jaan", "maze", "2", "win")

        val lines = DailyLearningStore(context, "mari").todayEntries().map { it.parentLine() }
        assertEquals(listOf("Täht: A (häälik) — selge", "Rakett: 7 tähte — proovis"), lines)
        assertEquals(1, DailyLearningStore(context, "jaan").todayEntries().size)
    }

    @Test
    fun theDayKeepsOnlyItsNewestEightyEntries() {
        val store = DailyLearningStore(context, "p")
        repeat(85) { store.add("count", "$it", "ok") }
        val entries = store.todayEntries()
        assertEquals(80, entries.size)
        assertEquals("5", entries.first().id)
    }
}

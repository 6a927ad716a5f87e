/*
 * Launches MainActivity through createAndroidComposeRule, with KontrollApp applied first, and
 * waits for the UI to settle. It then prints every text in the semantics tree and writes a PNG of
 * the activity's content view to the working directory.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host: Robolectric starts MainActivity, and this prints the texts on screen
 * and saves a picture of it as target/kontroll-start.png. Run it with
 * `mvn -B test -Dtest=StartExample` (the test command leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // A node's own texts come before its children's, so the output follows tree order. Nodes
        // without a Text property contribute nothing.
        fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        texts(compose.onNode(isRoot()).fetchSemanticsNode()).forEach { println(it) }
        // This is the view the activity placed in its content frame, the one holding the Compose
        // UI.
        val view = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        File("target/kontroll-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/kontroll-start.png")
    }
}

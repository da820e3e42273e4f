package net.alraro.toma

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun muestraElInicio() {
        regla.onNodeWithText("Tu toma").assertExists()
        regla.onNodeWithText("Conectar").assertExists()
        regla.onNodeWithText("app 0.5").assertExists()
    }
}

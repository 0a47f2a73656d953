package com.elnoto.petphotodiarywithpetcare

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): launches the launcher activity from the launch intent under
 * Robolectric, starts each activity the app starts, and prints the screen it lands on.
 * Surefire's default patterns skip it; run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println(AppHost.screen(AppHost.follow(AppHost.launch())))
    }
}

/*
 * Runs BookInfoActivity end to end for the ISBN given in the isbn system property. It prints the
 * four text views, the toast after loading, the toast after Save and the Documents CSV. It asserts
 * nothing, so it fails only when a step throws, for example when no CSV exists.
 */
package com.example.barcodebookinfo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: Robolectric hosts BookInfoActivity for the ISBN given as -Disbn, and this prints what the screen
 * shows, presses Save and prints the saved file. The README says how to run it against stubs/books_api.py.
 */
@RunWith(RobolectricTestRunner::class)
class BookInfoLauncher {
    @Test
    fun run() {
        val activity = launchBookInfo(System.getProperty("isbn"))
        listOf(R.id.titleTextView, R.id.authorsTextView, R.id.isbnTextView, R.id.yearTextView)
            .forEach { println(activity.text(it)) }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        activity.pressSave()
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        print(documentsCsv.readText())
    }
}

/*
 * Helpers that let the tests and the launcher drive BookInfoActivity under Robolectric: launching
 * it and waiting for its lookup, reading a view's text, clicking Save and finding the Documents
 * CSV.
 */
package com.example.barcodebookinfo

import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts BookInfoActivity as Android would for [isbn], and waits until the lookup shows its result or a toast. */
fun launchBookInfo(isbn: String): BookInfoActivity {
    // Counting toasts first means a toast left by an earlier launch is not taken as this launch's
    // result.
    val toasts = ShadowToast.shownToastCount()
    val intent = BookInfoActivity.newIntent(RuntimeEnvironment.getApplication(), isbn)
    val activity = Robolectric.buildActivity(BookInfoActivity::class.java, intent).setup().get()
    // Polls up to 200 times, 50 ms apart, which is about 10 seconds. Idling the main looper runs
    // whatever work has been posted, and a non-empty year view or a new toast ends the wait.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.text(R.id.yearTextView).isNotEmpty() || ShadowToast.shownToastCount() > toasts) return activity
        Thread.sleep(50)
    }
    // Returns even after a timeout, so callers then fail on their own assertions.
    return activity
}

/** The file that Save appends to from Android 11 on. */
val documentsCsv: File
    get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "book_info.csv")

fun BookInfoActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun BookInfoActivity.pressSave() {
    findViewById<Button>(R.id.saveButton).performClick()
}

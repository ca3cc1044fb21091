/*
 * Runs BookInfoActivity under Robolectric against a MockWebServer, whose URL reaches the app
 * through the books.api.url system property. Each test queues one JSON answer through
 * launchAnswering and launches for the fixed ISBN. It then checks the text views, the latest toast
 * or the saved CSV. The property is set before every launch and cleared afterwards, so each test
 * talks only to its own server. The SDK test changes the static Build.VERSION.SDK_INT and restores
 * it in finally, so later tests in the same run see the real value.
 */
package com.example.barcodebookinfo

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BookInfoActivityTest {
    private val server = MockWebServer()
    private val isbn = "9780441013593"
    private val dune = """{"items": [{"volumeInfo": {"title": "Dune", "authors": ["Frank Herbert", "Brian Herbert"],
        "publishedDate": "2005-08-02"}}]}"""
    /**
     * The exact CSV line that Save is expected to write for the dune answer: a quoted title, the
     * authors joined by a comma and space, then the ISBN and Year labels as shown on screen,
     * ending in a newline.
     */
    private val row = "\"Dune\",\"Frank Herbert, Brian Herbert\",\"ISBN: $isbn\",\"Year: 2005-08-02\"\n"

    @Before
    fun startServer() {
        server.start()
        System.setProperty("books.api.url", server.url("/books/v1/volumes").toString())
    }

    @After
    fun stopServer() {
        // Clearing the property before shutting down means a later launch cannot be pointed at
        // this server's closed port.
        System.clearProperty("books.api.url")
        server.shutdown()
    }

    private fun launchAnswering(body: String): BookInfoActivity {
        server.enqueue(MockResponse().setBody(body))
        return launchBookInfo(isbn)
    }

    @Test
    fun showsTheFirstVolumeFoundForTheIsbn() {
        val activity = launchAnswering(dune)

        // The first recorded request must carry the ISBN as the query q=isbn:<isbn> on the volumes
        // path.
        assertEquals("/books/v1/volumes?q=isbn:$isbn", server.takeRequest().path)
        assertEquals("ISBN: $isbn", activity.text(R.id.isbnTextView))
        assertEquals("Dune", activity.text(R.id.titleTextView))
        assertEquals("Frank Herbert, Brian Herbert", activity.text(R.id.authorsTextView))
        assertEquals("Year: 2005-08-02", activity.text(R.id.yearTextView))
    }

    @Test
    fun showsFallbacksForAVolumeWithoutAuthorsOrDate() {
        // The volume lacks authors and publishedDate, so the views should show the fallback text,
        // with the Year label still in front.
        val activity = launchAnswering("""{"items": [{"volumeInfo": {"title": "Beowulf"}}]}""")

        assertEquals("Unknown Authors", activity.text(R.id.authorsTextView))
        assertEquals("Year: Unknown Year", activity.text(R.id.yearTextView))
    }

    @Test
    fun toastsWhenTheAnswerHasNoItems() {
        // A reply without an items array must end in the fetch-failure toast, which differs from
        // the display-error toast expected below for a volume without a title.
        launchAnswering("""{"kind": "books#volumes", "totalItems": 0}""")

        assertEquals("Failed to fetch book information", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toastsWhenTheVolumeHasNoTitle() {
        launchAnswering("""{"items": [{"volumeInfo": {"authors": ["Anonymous"]}}]}""")

        assertEquals("Error displaying book information", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveAppendsTheShownBookToDocuments() {
        val activity = launchAnswering(dune)
        activity.pressSave()
        // Saving twice appends rather than overwrites, so the file should hold the row twice.
        activity.pressSave()

        assertEquals(row + row, documentsCsv.readText())
        assertEquals("Book info saved to Documents folder: ${documentsCsv.absolutePath}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveToastsWhyTheDocumentsFileCannotBeWritten() {
        val activity = launchAnswering(dune)
        // Creating a directory at the CSV path makes opening it for writing fail, and the toast
        // should carry the exception message, here "(Is a directory)".
        documentsCsv.mkdirs()
        activity.pressSave()

        assertEquals(
            "Failed to save to Documents folder: ${documentsCsv.absolutePath} (Is a directory)",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun belowAndroid11SaveAsksForStorageFirst() {
        val sdk = Build.VERSION.SDK_INT
        // Forces API level Q, which is below Android 11, so Save goes through the runtime storage
        // permission path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val activity = launchAnswering(dune)
            // Each press must request only WRITE_EXTERNAL_STORAGE. It is answered first with a
            // denial and then with a grant, and after both answers the app-specific directory
            // should hold exactly one row.
            for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
                activity.pressSave()
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            }
            assertEquals(row, File(activity.getExternalFilesDir(null), "book_info.csv").readText())
            assertEquals("Book info saved to app directory", ShadowToast.getTextOfLatestToast())

            // Once the permission is really held by the application, a press should write straight
            // to Documents without asking.
            shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            activity.pressSave()
            assertEquals(row, documentsCsv.readText())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

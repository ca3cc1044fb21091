package com.example.barcodebookinfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.opencsv.CSVWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class BookInfoActivity : AppCompatActivity() {
    // Declare UI elements using lateinit
    private lateinit var titleTextView: TextView
    private lateinit var authorsTextView: TextView
    private lateinit var isbnTextView: TextView
    private lateinit var yearTextView: TextView
    private lateinit var saveButton: Button

    // Companion object containing constants and static methods
    companion object {
        private const val ISBN_EXTRA = "isbn_extra"

        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        /**
         * ISBN_EXTRA is private, so callers pass the ISBN through this factory.
         */
        fun newIntent(context: Context, isbn: String): Intent {
            return Intent(context, BookInfoActivity::class.java).apply {
                putExtra(ISBN_EXTRA, isbn)
            }
        }
    }

    /**
     * Requests permission for storage access.
     * - If granted, save the book information to the app directory
     * - If denied, show a message
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The file path is from getExternalFilesDir, so this save can succeed even where the
            // public Documents folder cannot be used.
            saveBookInfoToCSV()
        } else {
            Toast.makeText(
                this,
                "Storage permission is required to save book information",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout for the activity
        setContentView(R.layout.activity_book_info)

        // Initialize UI components
        titleTextView = findViewById(R.id.titleTextView)
        authorsTextView = findViewById(R.id.authorsTextView)
        isbnTextView = findViewById(R.id.isbnTextView)
        yearTextView = findViewById(R.id.yearTextView)
        saveButton = findViewById(R.id.saveButton)

        // Extract ISBN from the intent
        val isbn = intent.getStringExtra(ISBN_EXTRA).orEmpty()
        isbnTextView.text = "ISBN: $isbn"

        // Fetch book information using the ISBN
        fetchBookInfo(isbn)

        // Set up the "Save" button
        saveButton.setOnClickListener {
            // From Android 11 (R) on, the public Documents folder is written without any runtime
            // permission check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Save to Documents folder for Android 11 and above
                saveBookInfoToDocumentsFolder()
            } else {
                // For Android versions below 11, check permissions
                if (allPermissionsGranted()) {
                    saveBookInfoToDocumentsFolder()
                } else {
                    // When granted, this callback calls saveBookInfoToCSV, which writes to the
                    // app-specific directory rather than the public Documents folder used by the
                    // other branches.
                    requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    /**
     * Fetches book information from Google Books API based on the provided ISBN.
     */
    private fun fetchBookInfo(isbn: String) {
        // This runs on the main dispatcher so that the view updates and toasts happen on the UI
        // thread, and is cancelled when the activity is destroyed. The network call moves to IO
        // inside getBookInfoFromAPI.
        lifecycleScope.launch {
            try {
                // Fetch book data using a coroutine
                val volumeInfo = getBookInfoFromAPI(isbn)
                displayBookInfo(volumeInfo)
            } catch (e: CancellationException) {
                throw e // the activity was destroyed: nothing to show
            } catch (e: Exception) {
                Log.e("BookInfoActivity", "Error fetching book info", e)
                Toast.makeText(this@BookInfoActivity, "Failed to fetch book information", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fetches book information from Google Books API using OkHttp and coroutines.
     *
     * @param isbn The ISBN of the book.
     * @return A JSONObject containing the volume information.
     */
    private suspend fun getBookInfoFromAPI(isbn: String): JSONObject {
        val client = OkHttpClient()
        val url = System.getProperty("books.api.url", "https://www.googleapis.com/books/v1/volumes") + "?q=isbn:$isbn"

        val request = Request.Builder().url(url).build()

        // execute() blocks until the response arrives, so it runs on the IO dispatcher rather than
        // the main thread.
        return withContext(Dispatchers.IO) {
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            // A null body and an empty body are both treated as a failure before any JSON parsing.
            if (responseBody.isNullOrEmpty()) {
                throw IOException("Empty response from API")
            }

            val json = JSONObject(responseBody)
            // getJSONArray throws JSONException when "items" is absent, so a response without it
            // fails here, before the length check. fetchBookInfo catches both cases and shows a
            // toast.
            val items = json.getJSONArray("items")

            if (items.length() == 0) {
                throw IOException("No books found for this ISBN")
            }

            // Return the first item's volumeInfo
            items.getJSONObject(0).getJSONObject("volumeInfo")
        }
    }

    /**
     * Displays book information in the UI.
     *
     * @param volumeInfo The volume information in JSON format.
     */
    private fun displayBookInfo(volumeInfo: JSONObject) {
        try {
            // Extract and display the title
            val title = volumeInfo.getString("title")
            titleTextView.text = title

            // Extract and display author(s)
            val authors = if (volumeInfo.has("authors")) {
                val authorsJson = volumeInfo.getJSONArray("authors")
                (0 until authorsJson.length())
                    .map { authorsJson.getString(it) }
                    .joinToString(", ")
            } else "Unknown Authors"
            authorsTextView.text = authors

            // Extract and display publication year
            val publishedDate = if (volumeInfo.has("publishedDate")) {
                // The whole publishedDate string is shown and saved as is; it is not parsed down
                // to a year.
                volumeInfo.getString("publishedDate")
            } else "Unknown Year"
            yearTextView.text = "Year: $publishedDate"

        } catch (e: Exception) {
            Log.e("BookInfoActivity", "Error displaying book info", e)
            Toast.makeText(this, "Error displaying book information", Toast.LENGTH_SHORT).show()
        }
    }

    // Saves the displayed book information to the public Documents folder
    private fun saveBookInfoToDocumentsFolder() {
        // The values are read back from the views, so the labels are saved too. A row looks like
        // "Title","A, B","ISBN: 123","Year: 2001".
        val title = titleTextView.text.toString()
        val authors = authorsTextView.text.toString()
        val isbn = isbnTextView.text.toString()
        val year = yearTextView.text.toString()

        try {
            // Get the Documents folder of the phone
            val documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

            // Check if the directory exists, create it if it doesn't
            if (!documentsDirectory.exists()) {
                documentsDirectory.mkdirs() // Create the Documents folder if it doesn't exist
            }

            // Create the CSV file inside the Documents folder
            val csvFile = File(documentsDirectory, "book_info.csv")

            // Write data to the CSV file
            val writer = CSVWriter(FileWriter(csvFile, true))
            // CSVWriter quotes each field, so a comma in the joined author list stays inside one
            // column.
            val data = arrayOf(title, authors, isbn, year)
            writer.writeNext(data)
            writer.close()

            // Get the location of the saved file
            val fileLocation = csvFile.absolutePath

            // Show a message with the location of the saved file
            Toast.makeText(this, "Book info saved to Documents folder: $fileLocation", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("BookInfoActivity", "Error saving to Documents folder", e)
            Toast.makeText(this, "Failed to save to Documents folder: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Saves the displayed book information to a CSV file.
     */
    private fun saveBookInfoToCSV() {
        // Retrieve book information from UI elements
        val title = titleTextView.text.toString()
        val authors = authorsTextView.text.toString()
        val isbn = isbnTextView.text.toString()
        val year = yearTextView.text.toString()

        // Prepare the data to write into the CSV file
        val data = arrayOf(title, authors, isbn, year)

        try {
            // Create a CSV file in the app's external files directory
            val csvFile = File(getExternalFilesDir(null), "book_info.csv")
            val writer = CSVWriter(FileWriter(csvFile, true)) // Use FileWriter
            writer.writeNext(data)
            writer.close()

            Toast.makeText(this, "Book info saved to app directory", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("BookInfoActivity", "Error saving to CSV", e)
            Toast.makeText(this, "Failed to save book info", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Checks if all required permissions are granted.
     */
    private fun allPermissionsGranted(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(baseContext, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }
}

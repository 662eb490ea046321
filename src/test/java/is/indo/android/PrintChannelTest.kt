/*
 * Tests PDF printing two ways. Through the print channel, htmlToPdf answers with a file path, and
 * a failing subresource gives a single error reply. Directly against PdfPrinter, a hand-written
 * adapter either fails layout or writes fixed bytes.
 */
package `is`.indo.android

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import host.ShadowPrintWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pdf.PdfPrinter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrintChannelTest {

    @Test
    fun htmlToPdfAnswersThePathOfAPdfOfTheHtml() {
        val app = startApp().get()
        val html = "<html><body><h1>Kvittun</h1><p>Samtals (ISK) 1200</p></body></html>"
        val reply = app.call("indo.is/print_pdf", "htmlToPdf", mapOf("html" to html, "baseUri" to "https://indo.is/"))

        // ISO-8859-1 maps each byte to one character, so the binary PDF reads as a string without
        // decoding errors.
        val pdf = File(reply.value as String).readText(Charsets.ISO_8859_1)
        // The heading and paragraph appear in one PDF literal string, whose parentheses are
        // escaped as \( and \). The whole file is the failure message, so a failed check shows it.
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(Kvittun Samtals \\(ISK\\) 1200)"))

        ShadowPrintWebView.failingSubresource = "https://indo.is/logo.png"
        // With a subresource set to fail, the call answers WEBVIEW_ERROR, and answers confirms
        // that no second answer follows it.
        val withoutLogo = app.call("indo.is/print_pdf", "htmlToPdf", mapOf("html" to "<img src=\"logo.png\">$html"))
        assertEquals("WEBVIEW_ERROR", withoutLogo.errorCode)
        assertEquals(1, withoutLogo.answers)
    }

    /** An adapter whose layout fails, or that writes [text] to the destination. */
    private class Adapter(private val layoutError: String?, private val text: String = "") : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            // Layout fails before print returns, so the reply is already set when the test reads
            // it.
            if (layoutError != null) return callback.onLayoutFailed(layoutError)
            callback.onLayoutFinished(PrintDocumentInfo.Builder("doc").build(), true)
        }

        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal,
                             callback: WriteResultCallback) {
            // Writes straight into the descriptor that PdfPrinter opened; PdfPrinter closes it in
            // finish.
            ParcelFileDescriptor.AutoCloseOutputStream(destination).write(text.toByteArray())
            callback.onWriteFinished(pages)
        }
    }

    @Test
    fun pdfPrinterAnswersPrintErrorWhenLayoutOrWritingFails() {
        val file = File.createTempFile("document_", "_print.pdf")
        // The same file is reused below; a failed layout never opens it.
        val layoutFailed = Reply().also { PdfPrinter(file).print(Adapter("no pages"), it) }
        assertEquals("PRINT_ERROR", layoutFailed.errorCode)

        // A path inside a regular file cannot be opened, so the failure comes from
        // ParcelFileDescriptor.open, before onWrite runs.
        val unwritable = Reply().also { PdfPrinter(File(file, "inside-a-file.pdf")).print(Adapter(null), it) }
        assertEquals("PRINT_ERROR", unwritable.errorCode)

        val written = Reply().also { PdfPrinter(file).print(Adapter(null, "%PDF-1.4"), it) }
        assertEquals(file.absolutePath, written.value)
        // The file holds exactly the adapter's bytes.
        assertEquals("%PDF-1.4", file.readText())
    }
}

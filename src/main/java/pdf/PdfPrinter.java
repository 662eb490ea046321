/*
 * Renders a PrintDocumentAdapter to a PDF file by calling the adapter's layout and write steps
 * directly. print runs layout, whose success callback calls write; write's callbacks call finish,
 * which closes the file and answers. Every path answers the result once, and nothing answers it if
 * the adapter never calls back.
 */
package pdf;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

import io.flutter.plugin.common.MethodChannel;

/**
 * Lays a print document out on A4, writes all its pages to the output file, then answers the
 * result with the file's path, or with PRINT_ERROR when layout or writing fails.
 */
public final class PdfPrinter {

    private final File outputFile;

    public PdfPrinter(File outputFile) {
        this.outputFile = outputFile;
    }

    public void print(PrintDocumentAdapter adapter, MethodChannel.Result result) {
        // Fixed page setup: A4 at 600 by 600 dpi with no minimum margins.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // No previous attributes and no extras are passed; the new CancellationSignal is never
        // cancelled here, so layout runs until it finishes or fails.
        adapter.onLayout(null, attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        // The document info and the changed flag are not used; any successful
                        // layout goes on to write all pages.
                        write(adapter, result);
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        result.error("PRINT_ERROR", String.valueOf(error), null);
                    }
                }, null);
    }

    private void write(PrintDocumentAdapter adapter, MethodChannel.Result result) {
        final ParcelFileDescriptor destination;
        try {
            // CREATE and TRUNCATE make the adapter's bytes the whole file, even when outputFile
            // already holds a longer document.
            destination = ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            // Opening fails when, for example, outputFile's parent is a regular file. onWrite is
            // then never called and there is no descriptor to close.
            result.error("PRINT_ERROR", e.getMessage(), null);
            return;
        }
        // From here destination belongs to this method: both write callbacks pass it to finish,
        // which closes it.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finish(destination, result, null);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        finish(destination, result, String.valueOf(error));
                    }
                });
    }

    private void finish(ParcelFileDescriptor destination, MethodChannel.Result result, String error) {
        try {
            destination.close();
        } catch (IOException e) {
            // A failed close takes over the message, whether the write succeeded or failed with a
            // message of its own.
            error = e.getMessage();
        }
        // A null error means both writing and closing went well, and the answer is then the
        // absolute path as a string.
        if (error == null) {
            result.success(outputFile.getAbsolutePath());
        } else {
            result.error("PRINT_ERROR", error, null);
        }
    }
}

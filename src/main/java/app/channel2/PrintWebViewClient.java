package app.channel2;

import android.print.PrintDocumentAdapter;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import io.flutter.plugin.common.MethodChannel;
import pdf.PdfPrinter;

/**
 * WebViewClient 子类，页面加载完成后：
 * 1. 获取 PrintDocumentAdapter
 * 2. 创建临时 PDF 文件
 * 3. 交给 PdfPrinter 打印，并传入 result
 */
public final class PrintWebViewClient extends WebViewClient {

    final MethodChannel.Result result;
    // The result takes one answer: later errors or finished loads leave it alone.
    private boolean answered;

    PrintWebViewClient(MethodChannel.Result result) {
        this.result = result;
    }

    /**
     * Builds the PDF only after loading ends, because the print adapter needs the rendered page.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (answered) {
            return;
        }
        answered = true;
        try {
            PrintDocumentAdapter printDocumentAdapter =
                    view.createPrintDocumentAdapter("printing");
            // The finished load creates a new temp file in the default temp directory.
            File outputFile = File.createTempFile("document_", "_print.pdf");
            PdfPrinter pdfPrinter = new PdfPrinter(
                    outputFile
            );
            pdfPrinter.print(printDocumentAdapter, result);
        } catch (Exception e) {
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (answered) {
            return;
        }
        answered = true;
        // A missing description is sent as the text "null".
        result.error("WEBVIEW_ERROR", String.valueOf(error != null ? error.getDescription() : null), null);
    }
}

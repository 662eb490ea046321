/*
 * Answers the Flutter htmlToPdf call by loading the given HTML into a new off-screen WebView whose
 * PrintWebViewClient owns the pending result. handleCall returns Unit.INSTANCE at once, and the
 * result is answered later from the page-load callbacks. A missing html or baseUri argument is
 * replaced with an empty string.
 */
package app.channel2;

import android.app.Activity;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * 处理 Flutter 端调用的 htmlToPdf，流程：
 *   1. 创建不显示的 WebView 加载 HTML
 *   2. WebViewClient.onPageFinished 中获取 PrintDocumentAdapter
 *   3. 创建临时文件，交给 PdfPrinter 打印，并传入 result
 */
public final class PrintHandler implements MethodHandler {

    private final Activity mainActivity;
    private final String channelName = "indo.is/print_pdf";

    public PrintHandler(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public Object handleCall(MethodCall call, MethodChannel.Result result,
                             Continuation<? super Unit> continuation) {
        // Any other method name is answered with result.notImplemented().
        if ("htmlToPdf".equals(call.method)) {
            String htmlString = "";
            String baseUrl = "";
            // The argument is read twice, first to test it for null and then to assign it, so the
            // empty default remains when the key is absent.
            if (call.argument("html") != null) {
                htmlString = call.argument("html");
            }
            if (call.argument("baseUri") != null) {
                baseUrl = call.argument("baseUri");
            }
            loadHtmlAndPrint(htmlString, baseUrl, result);
        } else {
            result.notImplemented();
        }
        // For htmlToPdf the result is still unanswered at this point; the WebView client answers
        // it after loading.
        return Unit.INSTANCE;
    }

    private void loadHtmlAndPrint(String htmlString, String baseUrl, MethodChannel.Result result) {
        // The WebView uses the application context and is never attached to a layout, so it
        // renders off-screen.
        WebView myWebView = new WebView(mainActivity.getApplicationContext());
        myWebView.setWebViewClient(new PrintWebViewClient(result));
        String mimeType = "text/HTML";
        String encoding = "UTF-8";
        // The base URL resolves relative links and resources in the HTML; the null last argument
        // is the history URL.
        myWebView.loadDataWithBaseURL(baseUrl, htmlString, mimeType, encoding, null);
    }
}

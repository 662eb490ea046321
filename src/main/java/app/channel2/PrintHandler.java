package app.channel2;

import android.app.Activity;
import android.webkit.WebView;

import l9.w_2;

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
    public Object handleCall(y8.j_2 call, y8.k_2.d_2 result,
                             o9.d_2<? super w_2> continuation) {
        // Any other method name is answered with result.c().
        if ("htmlToPdf".equals(call.a)) {
            // A missing html or baseUri is replaced by an empty string. A value that is not a
            // String throws ClassCastException.
            String htmlString = "";
            String baseUrl = "";
            if (call.a("html") != null) {
                htmlString = (String) call.a("html");
            }
            if (call.a("baseUri") != null) {
                baseUrl = (String) call.a("baseUri");
            }
            // The result is answered later by PrintWebViewClient, after this call has returned.
            loadHtmlAndPrint(htmlString, baseUrl, result);
        } else {
            result.c();
        }
        return w_2.a;
    }

    private void loadHtmlAndPrint(String htmlString, String baseUrl, y8.k_2.d_2 result) {
        // Uses the application context. The WebView is never attached to a window.
        WebView myWebView = new WebView(mainActivity.getApplicationContext());
        myWebView.setWebViewClient(new PrintWebViewClient(result));
        String mimeType = "text/HTML";
        String encoding = "UTF-8";
        myWebView.loadDataWithBaseURL(baseUrl, htmlString, mimeType, encoding, null);
    }
}

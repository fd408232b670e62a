package lorroro.yemoney;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page of its "url" extra, such as a receipt to print. */
public class WebActivity1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient of its own, links open inside this view rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The "url" extra must be set.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

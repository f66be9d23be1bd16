/*
 * Hosts the app's main WebView in a retained fragment, sets it up, and decides which links it
 * loads itself. Login and logout build their URLs from the endpoint kept in the "auth" shared
 * preferences, and login also appends the stored token. The inner WebViewClient remembers the last
 * URL containing "http" in the url field and replaces failed loads with an inline error page,
 * setting showingError. While that flag is set, a tap on the page or a pull-to-refresh goes
 * through reload(). onSaveInstanceState fills webViewState and onActivityCreated restores it; with
 * neither saved state nor a known URL, it starts a login.
 */
package net.quavirio.android.frontend;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import net.quavirio.android.R;
import net.quavirio.android.api.QuavirioClient;
import net.quavirio.android.api.MobileClientJsInterface;

public class MainFragment extends Fragment {
    /**
     * Pull-to-refresh container assigned in onViewCreated; the page callbacks switch its spinner
     * on when a page starts and off when it finishes.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Last URL containing "http" seen by onPageStarted, onPageFinished or onReceivedError. reload
     * and navigateTo fall back to it when the WebView currently shows an inline page instead of a
     * network one.
     */
    protected String url;
    /**
     * Root view from onCreateView; getWebView, logout and navigateTo find the WebView through it,
     * so they depend on onCreateView having run.
     */
    protected View view;
    /**
     * Set when an inline error page is loaded and cleared when a page with an "http" URL starts;
     * the touch listener retries only while it is true.
     */
    protected boolean showingError = false;
    /**
     * WebView state captured in onSaveInstanceState and kept in the retained instance rather than
     * in the bundle; onActivityCreated restores from it.
     */
    protected Bundle webViewState = null;




    /**
     * Retaining the instance keeps url and webViewState alive when the activity is recreated, for
     * example on rotation.
     */
    public MainFragment(){
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }

    /**
     * Looks the WebView up in the inflated layout on every call instead of caching it.
     */
    public WebView getWebView(){
        return this.view.findViewById(R.id.webView);
    }


    /**
     * Returns early when detached, because both the preferences and the cookie store step need a
     * live activity context for the preferences.
     */
    public void logout() {
        if (getActivity() == null) {
            return;
        }
        // Reads the same "auth" preferences file and "endpoint" key that login uses.
        SharedPreferences p = getActivity().getSharedPreferences("auth", Context.MODE_PRIVATE);
        QuavirioClient quavirio = new QuavirioClient(p.getString("endpoint", null));

        ((WebView)view.findViewById(R.id.webView)).loadUrl(quavirio.getEndpoint()+"logout");
        // The logout page is requested before the cookies are removed; loadUrl only starts the
        // request.
        CookieManager.getInstance().removeAllCookie();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_main, container, false);
        return this.view;
    }

    /**
     * Returns without doing anything while nothing has been loaded yet, since getUrl is then null.
     */
    public void reload(){
        if (getWebView() == null)
            return;
        if (getWebView().getUrl() == null)
            return;
        if (!getWebView().getUrl().startsWith("http") && this.url != null && this.url.startsWith("http")){
            getWebView().loadUrl(this.url);
        } else {
            getWebView().reload();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // Configures the WebView found in the view passed to this callback; the same view is also
        // kept in the view field.
        WebView webView=view.findViewById(R.id.webView);
        WebSettings webViewSettings=webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setBuiltInZoomControls(false);
        // Replaces the default user agent entirely, so every request carries this fixed string
        // instead of the browser's own.
        webViewSettings.setUserAgentString("AbiappClient/Android/18");
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // setWebContentsDebuggingEnabled exists only from KitKat on. It is switched on only for
        // builds whose application info carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(getActivity() != null && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true);

        }
        // Exposes a MobileClientJsInterface object to page scripts as the global "mobileclient".
        // The cast means the hosting activity must be a MainActivity.
        webView.addJavascriptInterface(new MobileClientJsInterface((MainActivity)getActivity()), "mobileclient");
        // A tap on an error page retries only once loading has reached 100 percent, so taps during
        // a load do not restart it. Returning false lets the WebView still handle the touch
        // normally.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (showingError) {
                    if (getWebView().getProgress() == 100) {
                        reload();
                    }
                }
                return false;
            }
        });

        // Pull-to-refresh goes through the same reload path as a tap on an error page.
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        swipeLayout.setColorSchemeResources(R.color.brand_green);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fresh Bundle replaces any earlier state each time. The WebView state goes into the
        // retained field rather than outState, so it survives only as long as this instance does.
        outState.putString("url", getWebView().getUrl());
        webViewState = new Bundle();
        getWebView().saveState(webViewState);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

   public void login() {
       if (getActivity() != null) {
           QuavirioClient quavirio = new QuavirioClient(getActivity().getSharedPreferences("auth", Context.MODE_PRIVATE).getString("endpoint", null));
           if (getActivity().getSharedPreferences("auth", Context.MODE_PRIVATE).contains("token")) {

               navigateTo(quavirio.getEndpoint() + "api/auth/login?token=" + getActivity().getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", ""));
           }
       }
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the WebView is already configured when its state is
        // restored or login navigates.
        super.onActivityCreated(savedInstanceState);
        // Restore the retained page, otherwise log in on first start
        if (webViewState != null) {
            getWebView().restoreState(webViewState);
        } else if (url == null) {
            login();
        }
    }


    /**
     * Declares no overrides, so it behaves like a plain WebChromeClient.
     */
    private class MyWebChromeClient extends WebChromeClient {


    }

    /**
     * Keeps the fragment's url and showingError up to date, drives the refresh spinner, shows
     * inline error pages, hands links for other apps to them, and highlights the matching drawer
     * entry.
     */
    private class MyWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only URLs containing "http" are remembered, so reload can go back to the last
            // network page.
            if (url.contains("http"))
                MainFragment.this.url = url;
            if (url.matches("https?://([^/]+)/login$")) {
                login();
            }
            swipeLayout.setRefreshing(false);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            // A detached fragment has no activity to start the login screen from.
            if (getActivity() == null) {
                return;
            }

            // Any HTTP authentication challenge sends the user to LoginActivity. The current
            // activity is finished so that Back does not return to it.
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            MainFragment.this.getActivity().startActivity(loginIntent);
            MainFragment.this.getActivity().finish();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

            // Cancelling aborts the load of the page whose certificate failed before the inline
            // warning replaces it.
            handler.cancel();
            // Set before the inline page loads, so that a tap on the warning counts as a retry.
            showingError = true;
            view.stopLoading();
            // Self-contained page with inline styling and an embedded image. It tells the user in
            // German that no secure connection could be made and asks them to tap to retry.
            String html = "<html><head><style>"
                    + "body { font-family: sans-serif; padding: 10px; text-align: center; }"
                    + "img { display: block; margin: auto; text-align: center; }"
                    + "</style></head><body>\n"
                    + "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAA+SQAAPkkBNSCv2QAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAABAVSURBVHic7Z191B1VdYefSCKoLR8SUhpaA4JAQKCsTQr0I5BKhdAACWuBUYSWpo2SIpaKVCBEKi2FgoClpIuKpLrEBeiCIB9JEFC0Vj7yg0JQIZBCU0AQEgIpkQgk/WOfN9y83rl35s6Zj/veeda6ayXvnTn7zMzvnnPmnL33GbVx40YaGnrlHVVXoKG/aQTUkItGQA25aATUkItGQA25aATUkItGQA25aATUkItGQA25aATUkItGQA25aATUkIvRVVegaCS9HxhXkfnnzezpimyXwogXEPBp4LSKbF8MnFmR7VIYhC7spQptr6rQdik0AiqWRkAjgEZABdL3YyBJ44A/BA4BRpvZnGGHVPkQf8W2pPnAm8A9wA/M7Oel1yoifScgSb8FTMYFMxnYs+Xre9qcUrcWaC+87p8CkPQY8H287t83s2fKq15+ai8gSbuyuWB2yVhElQJKY3vP8JkNIOkpNhfUiuKql5/aCUjSlsD08JkMjM9ZZJVd2OoeztklfP4UQNJzuKAWAgvNbH286uWnNgKSNAk4GZgJbBerXDNbL2kt8OuxykzJq2b2RoRyxuP3ZCbwsqTrgAVm9kCEsnNTqYAk/QbwcVw4exdoahXlC6iIlm874BTgFEk/BhYAXzezFwqwlYrSBSRpDDANF83UkurwErBzCXZaKbrr3Bu4BLhQ0iJcTLdGavVSU5qAJO2Hi+YEYGxZdgNVDKTLGnuNBo4Kn5ckXYt3cQ+XZbwwJI0G/gyYA+xfpK0ujGQBtTIWX/v7tKSHgPnAv5vZm0UZLGQmWtIoSccDPwG+TLXigWoeZtWz0Pvj9/7Hko6TNKoII9EFJOlwYClwPfCB2OX3SBUtUJXzT63sDtwA3C/psNiFR+vCJB0IXAgcGqvMiAxKF9aJA4DvSLoTOMvMlsYoNLeAJO0F/AM+8VdXGgG9zWHAhyR9C5hrZsvzFNZzFyZpgqQFwDLqLR5oBDScUcBx+PjoKkk9z/ZnboEk7QCcA3wS2LJXwyUziIPoNIzG1+BOlHQFcKGZvZylgEwtkKQ5wAr8VbFfxANNC9SNd+Gut/8taVaWE1O1QMHn5hrgT7LXrRY0LVA6tgWulnQkMNvMul5D1xYoFPYI/SsezOyXwKslmlxvZv9Xor3YHAs8IumPux2Y2AJJ2gqPKjg1YsWqZBWwdYm2+p3xwBJJl+Ov/W3dSNq2QGHdaikjRzxQ7jhoJAgI/G3tdHwS8oPtDtisBQrT3acDF9Bfg+Q0NALqnX2BByR9DvhnM9uU2ndTCxTmApYAX2TkiQcaAeVlK+ByYJGk3xz64zsAJE3HB8pdB001Z0OH7+oioE517AcOxwfY0wFGS/oX4K+qrVMungIWAbcD3+1wXJmtQidb04ApwJG4Q13WIIE6MBa4SdKVo4EHq65NRtbjTuaLgNvN7PGU55XZAiXaMrN1wG3hg6Q9eFtMk+mv4cODo83sGkn74rPLdWUlfsMXAXeb2Ws9lFGXLmwzwg/gceAySe8B/ggX0zTgt4upXhS+ZGbXDL2FfQb3sY3uL5KDDXi3NB9YYmZ5xw61FFAr4YdxC3CLpFOBI3BvzqnUKwz9TlwzjBrabEXSdsD9wG7V1QuAF4GvAFfFzK0jaW/g0VjldeH3zOxHsQqTtDO+eD2L8v3Jh/Mk8LtDi66jWnfrkTQRuJfyZmxb+SHwr8A3w9JDaiSNxZdadjKzCxKO2RH4We5apmOPJD8bSWcDzwK3mVmmVjEEXR6Pt0oH5a5ldl4FDjKznw79YdTw7Z4kTQNuppwm8zXg68B8M3sky4nBkW0oGuFgvL73mNmhCcePATIJMwdjkxYiJX0PD9PeAPyI0GWZ2U+yGJC0Py6kE/DV9KLZABxjZre2/vFXBBQq97e4e2pRvIWv7s8zs+fTnBAiPCbztmh2bXNYooBCGWuAbTLXNhsbgDFJY7YWAQ1nBUFMeEx8qkiKMAF8Ph79UuSP/nNmdtHwP7YVUKjYtcDHCqjIEuAMM0s1HpE0Af+lzQK273J4NwE9SXvhxWS1mSXWs4OAWlmFjwPnm9n/pDEqaR988fvwlPXMwjfM7IR2X3RS7Cx8QTUWjwJHmNkRacQjaYqkG/Ff5pl0F08ayphMjPG2tz1+zSsk3ShpSrcTzGyZmR0BfBhfVYjFUlwLbUkUkJm9jvs6p+piOvA87jb5O2a2pNOBkt4tabakZcDdwAxgi5z2WynjVT6mSLfA78HdkpaFe/PuTieY2XfwmLA/xwfreXgemB600JaOfaaZPYtfQC8pRdbhffMHzOzLZvZW0oGS3ifpYuAZ4CqgretABPpNQK18EL83z0i6WNL7kg40sw1mtgCPCTsXWNuDvfXAjKCBRLoOuszsXuATGY3fD+xrZvM6eeZJ2lrSRcBy4AwipnVJoJ8FNMR2+L1aLukiSYlTLma2zsz+HtgHnybJwifCs+9IqlG7mX0VuDTFoRuAfwT+oFNmLUlbSJoNPIH39WWt/4wEAQ2xJX7vnghdW2JXHwbihwB/h78Bd+PS8My7kuW170z8DSqJZ4HDzOzsTilGJH0IeAhvjsvOIF/Gwy3bF2gcfi8fCve2LWb2lpmdh3sCrOxQ3hIyJEdPLaAwhpmJdzfDuQnvshLdKSTtLunb+DrKPmntRmYktUDD2Qe4U9K3Je2edJCZ/QDYD/hWm6+XAzM7jVeHk2niyczWAEcDr4Q/rcP7ymPNrG0+QEnvknQp/hp/VBZ7BVCGgKpOqnAU8KikSyW1naE2szVmdhzwl/gzBH+mR4dnnJrMM5fB/WAmIP+v/VvSscFNRLif9ZistgpgJLdArYzB77nCM2iLmV0NGP6MZmbwrdpET1PfZrYYmGRmjyUdI+k0/G1sYi82CmJQBDTERDyiInGzmfAMJ4Vnmpmes3O0eua3EqJYF+BednVjNbARD1cpijoJCPxt7Ushb9PJ7TLjJz3LNERdfJP0YeBh6ikewgLlK10PzEfdBDTEkcDD4RlFI4qAJL1T0iXAYmDHGGUWSJHd2Gt1SwQ+jB2BxZIukfTOGAXGaoF2xWeri+waYlGkgOra+rQyCn9WUbwSoggoeKidiI8v6k6RD7kfBLQROLHVqzAP0cZAZrYQmBervAIpsgWqeg4oDfPCs4pC1EF0WLi7IWaZBTDIXdgN4RlFowgXyJPxta66MqgCegh/NlGJLqAQeXkMUNkGIF0YRAG9gDvEr+t6ZEYKccI2s//Fs1yVFQUBPkl4e4rjqh5E305v+4j1yi+BY8MziU5hXvxm9p94MFyRbATuAj4KjDezf0pxTqUtUKjjeLzOd1H8m+snw7MohMSojFhIugz468jFrsFDnq82s6cy1mcivodHEUzNuqYkaRfgL/DIk20j1+dyMzs9cpmbUUbw4BnAHZHKWgXMBSaY2TlZxROo1Wu8mT1lZucAE/Bri9XF3oHf+0IpvAUCkLQtcB/u5N0LL+Kbq83Pm/00uH6+QTGz5u/vUdSbkPRreGt0BrBDj8UsBw7M6tvTC6UICDblwbmPbJGhb+C+2Of3mNIlqS6rKcaBfxszi5JOOKR6ORf4G7L5Ur2Ciyezb08vlCYgAElTgVtJ13V+D5iTZso9JAc9Bvh9M/tsiuOXE38rqjfMrOsCZQhf+iFwcxo3ijBmm0+6XZA2ANPMbFGKY6NQas6ZcGHdHLZfAD5uZlO6iUfSaEkn4e6yNwGTUlaliHFQ2lfzSXhdH5V0Uoj5T8TMfmpmU/DNibvNrZ1ZpniggqRFZvZF4GsJXy8EJprZtZ3KCH7Wp+K5ar4K7JWxGkUIKOvgdy+87k9KOjXJf3mIcE8m4veoHV8L97ZUqsp6NRvPQzTEeuA0M5thHXaLkbSNpLOAp4Er8DeXXihiMrHXMifg1/K0pLMkJY4RzexlM5sBnMbm0cL34ve0dCoRUHC6moHHkj0BHGxmV3Q6J+wUtBJPgp43nqyIFihvmePwa1sZrjWRcK8Oxu/ds3gIciWObJXl3Qt5gQ7zf1ri4quk8ZIWA1cSL3NaHbqwJLYGrpS0uNNGcOGeGR7MmTcBRs+Utm98OzpFdQBI+gj+BvLeyKbrLKAhDgeWSZpjZte3O8DM1gId72HRVCqgJELCz/l4/FkR9IOAwH8414Ws8HM6jQ+rok6pY4FNkR3LKE48UK9BdBpm4q1R1IiKGNRKQJLm4pEdOxVsql9aoFZ2wiMq5hZsJxO1EhA+Sx3d6akN/Sgg8Htza9ejSqRWAjKz/wJOongfmdXE3zWnaAFtBE4K96g21G4QbWY3Svo88IUCbWyQdBdxE6oX7cL7eTO7sWAbmamdgADM7PywNcFHCrRRuwFpB643s/OrrkQ7atWFDeNk4qYZ7leWUkA0RSxqKyAz+wWeZris/S3qyM/wNLu/qLoiSdRWQLApzfB0IDFP8QjmdVw8eXM9F0qtBQRgZvfTIVP6CGZWuPZaU3sBAZjZN/CV6kHhgnDNtacvBBSYS7Iz1UhiIX6tfUHfCCj4D59I3I1E6sYjeOqVfkiTA/SRgABCSM/ReJjPSONFPM1urrClsukrAcGmtP1lx90XzVD8eqq9wepE3wkIwMz+Azil6npE5JRwTX1HXwoIwMyuAS6ruh4RuCxcS1/StwIKfBb3HyoESe+VFNudtpXF+DX0LbVcTE2Lmb0laSYe1rInvj1mT0jaHpiK7zVxAJ6CZavw3evAc/i61C3AIkvYlTkFK/Ctlx4j48YmdaTU0OaikLQbvuA4L+sDCfvJn4fPdqf9Qb2Jb4p7XtaIiJDc4QvAAjN7Msu5dWRECKhXJH0G34TtPT0W8Rouokvi1aq/GEgBhY1rFwDHRyrym/g+FNEyiPQLAycgSVsB3wUOilz0fcCh1mGH45FIv7+F9cJXiC8egAOBvn0d75WBElDI6PGxAk18VNKnCiy/dgxMFxbS7K0gfpj0cFYDu9UxirQIBqkFOpvixUOwcXYJdmrBQLRAIQvYC5QjIICXgXFhg7sRzaC0QJMpTzzgCTwPKdFeZQyKgKrYbrzqLc5LYVAE1Gt+6jzsUYHN0hkUARWd7aMdidnFRhKDIqAqNgKu++bDURgUARWe8r8NRW8vXgsGRUDPVWCz1hGlsRgUAa0cEJulMygCunNAbJbOoAjoNtyLsCzepGap6IpiIAQUFjaXlGjyjmYxdeRxLsXnXiTYOLcEO7VgYAQUtgYoI+PFdWb2YAl2asHACChwOsW+Ha0k/gbDtWagBGRmL+I7GxaRi3odnlHs5wWUXVsGSkCwKRf1dOLOTq/BxZO469BIZSAcytohaXfgZjyiNQ+P42lZluevVf8xcC3QEOGBHwDMA9b2UMTacK4NqnhggFugViTtgO/VPgPYr8vhD+Np6K4MY6qBphHQMCTtjO+sPJ63/YiewxdHHzCzp6upWT1pBNSQi4EdAzXEoRFQQy4aATXkohFQQy4aATXkohFQQy4aATXkohFQQy4aATXkohFQQy7+H3RQXTiOqFKUAAAAAElFTkSuQmCC\"/>\n"
                    + "<h1>Verbindungsfehler</h1>"
                    + "<p>Es konnte keine sichere Verbindung hergestellt werden.</p>"
                    + "<p>Wenn du dich in einem &ouml;ffentlichen WLAN-Netzwerk befindest, versucht vielleicht jemand, die Verbindung abzuh&ouml;ren.</p>"
                    + "<p>Tippe auf die Seite, um es erneut zu versuchen.</p>"
                    + "</body></html>";
            // Shows the warning in place of the failed page; its URL is not an http one, which is
            // why reload returns to the remembered url.
            view.loadData(html,"text/html", "utf-8");
        }

        @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Remembering the failing URL makes the retry reload the page that failed, not the
                // one shown before it.
                if (failingUrl != null && failingUrl.contains("http"))
                    MainFragment.this.url = failingUrl;

                Log.i("Error on URL", String.valueOf(failingUrl));
                // Same flow as the certificate case: mark the error, stop loading, then show the
                // inline page.
                showingError = true;
                view.stopLoading();
                // German message asking whether the internet connection works, followed by the
                // numeric WebView error code so it can be reported.
                String html = "<html><head><style>"
                        + "body { font-family: sans-serif; padding: 10px; text-align: center; }"
                        + "img { display: block; margin: auto; text-align: center; }"
                        + "</style></head><body>\n"
                        + "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAA+SQAAPkkBNSCv2QAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAABAVSURBVHic7Z191B1VdYefSCKoLR8SUhpaA4JAQKCsTQr0I5BKhdAACWuBUYSWpo2SIpaKVCBEKi2FgoClpIuKpLrEBeiCIB9JEFC0Vj7yg0JQIZBCU0AQEgIpkQgk/WOfN9y83rl35s6Zj/veeda6ayXvnTn7zMzvnnPmnL33GbVx40YaGnrlHVVXoKG/aQTUkItGQA25aATUkItGQA25aATUkItGQA25aATUkItGQA25aATUkItGQA25aATUkIvRVVegaCS9HxhXkfnnzezpimyXwogXEPBp4LSKbF8MnFmR7VIYhC7spQptr6rQdik0AiqWRkAjgEZABdL3YyBJ44A/BA4BRpvZnGGHVPkQf8W2pPnAm8A9wA/M7Oel1yoifScgSb8FTMYFMxnYs+Xre9qcUrcWaC+87p8CkPQY8H287t83s2fKq15+ai8gSbuyuWB2yVhElQJKY3vP8JkNIOkpNhfUiuKql5/aCUjSlsD08JkMjM9ZZJVd2OoeztklfP4UQNJzuKAWAgvNbH286uWnNgKSNAk4GZgJbBerXDNbL2kt8OuxykzJq2b2RoRyxuP3ZCbwsqTrgAVm9kCEsnNTqYAk/QbwcVw4exdoahXlC6iIlm874BTgFEk/BhYAXzezFwqwlYrSBSRpDDANF83UkurwErBzCXZaKbrr3Bu4BLhQ0iJcTLdGavVSU5qAJO2Hi+YEYGxZdgNVDKTLGnuNBo4Kn5ckXYt3cQ+XZbwwJI0G/gyYA+xfpK0ujGQBtTIWX/v7tKSHgPnAv5vZm0UZLGQmWtIoSccDPwG+TLXigWoeZtWz0Pvj9/7Hko6TNKoII9EFJOlwYClwPfCB2OX3SBUtUJXzT63sDtwA3C/psNiFR+vCJB0IXAgcGqvMiAxKF9aJA4DvSLoTOMvMlsYoNLeAJO0F/AM+8VdXGgG9zWHAhyR9C5hrZsvzFNZzFyZpgqQFwDLqLR5oBDScUcBx+PjoKkk9z/ZnboEk7QCcA3wS2LJXwyUziIPoNIzG1+BOlHQFcKGZvZylgEwtkKQ5wAr8VbFfxANNC9SNd+Gut/8taVaWE1O1QMHn5hrgT7LXrRY0LVA6tgWulnQkMNvMul5D1xYoFPYI/SsezOyXwKslmlxvZv9Xor3YHAs8IumPux2Y2AJJ2gqPKjg1YsWqZBWwdYm2+p3xwBJJl+Ov/W3dSNq2QGHdaikjRzxQ7jhoJAgI/G3tdHwS8oPtDtisBQrT3acDF9Bfg+Q0NALqnX2BByR9DvhnM9uU2ndTCxTmApYAX2TkiQcaAeVlK+ByYJGk3xz64zsAJE3HB8pdB001Z0OH7+oioE517AcOxwfY0wFGS/oX4K+qrVMungIWAbcD3+1wXJmtQidb04ApwJG4Q13WIIE6MBa4SdKVo4EHq65NRtbjTuaLgNvN7PGU55XZAiXaMrN1wG3hg6Q9eFtMk+mv4cODo83sGkn74rPLdWUlfsMXAXeb2Ws9lFGXLmwzwg/gceAySe8B/ggX0zTgt4upXhS+ZGbXDL2FfQb3sY3uL5KDDXi3NB9YYmZ5xw61FFAr4YdxC3CLpFOBI3BvzqnUKwz9TlwzjBrabEXSdsD9wG7V1QuAF4GvAFfFzK0jaW/g0VjldeH3zOxHsQqTtDO+eD2L8v3Jh/Mk8LtDi66jWnfrkTQRuJfyZmxb+SHwr8A3w9JDaiSNxZdadjKzCxKO2RH4We5apmOPJD8bSWcDzwK3mVmmVjEEXR6Pt0oH5a5ldl4FDjKznw79YdTw7Z4kTQNuppwm8zXg68B8M3sky4nBkW0oGuFgvL73mNmhCcePATIJMwdjkxYiJX0PD9PeAPyI0GWZ2U+yGJC0Py6kE/DV9KLZABxjZre2/vFXBBQq97e4e2pRvIWv7s8zs+fTnBAiPCbztmh2bXNYooBCGWuAbTLXNhsbgDFJY7YWAQ1nBUFMeEx8qkiKMAF8Ph79UuSP/nNmdtHwP7YVUKjYtcDHCqjIEuAMM0s1HpE0Af+lzQK273J4NwE9SXvhxWS1mSXWs4OAWlmFjwPnm9n/pDEqaR988fvwlPXMwjfM7IR2X3RS7Cx8QTUWjwJHmNkRacQjaYqkG/Ff5pl0F08ayphMjPG2tz1+zSsk3ShpSrcTzGyZmR0BfBhfVYjFUlwLbUkUkJm9jvs6p+piOvA87jb5O2a2pNOBkt4tabakZcDdwAxgi5z2WynjVT6mSLfA78HdkpaFe/PuTieY2XfwmLA/xwfreXgemB600JaOfaaZPYtfQC8pRdbhffMHzOzLZvZW0oGS3ifpYuAZ4CqgretABPpNQK18EL83z0i6WNL7kg40sw1mtgCPCTsXWNuDvfXAjKCBRLoOuszsXuATGY3fD+xrZvM6eeZJ2lrSRcBy4AwipnVJoJ8FNMR2+L1aLukiSYlTLma2zsz+HtgHnybJwifCs+9IqlG7mX0VuDTFoRuAfwT+oFNmLUlbSJoNPIH39WWt/4wEAQ2xJX7vnghdW2JXHwbihwB/h78Bd+PS8My7kuW170z8DSqJZ4HDzOzsTilGJH0IeAhvjsvOIF/Gwy3bF2gcfi8fCve2LWb2lpmdh3sCrOxQ3hIyJEdPLaAwhpmJdzfDuQnvshLdKSTtLunb+DrKPmntRmYktUDD2Qe4U9K3Je2edJCZ/QDYD/hWm6+XAzM7jVeHk2niyczWAEcDr4Q/rcP7ymPNrG0+QEnvknQp/hp/VBZ7BVCGgKpOqnAU8KikSyW1naE2szVmdhzwl/gzBH+mR4dnnJrMM5fB/WAmIP+v/VvSscFNRLif9ZistgpgJLdArYzB77nCM2iLmV0NGP6MZmbwrdpET1PfZrYYmGRmjyUdI+k0/G1sYi82CmJQBDTERDyiInGzmfAMJ4Vnmpmes3O0eua3EqJYF+BednVjNbARD1cpijoJCPxt7Ushb9PJ7TLjJz3LNERdfJP0YeBh6ikewgLlK10PzEfdBDTEkcDD4RlFI4qAJL1T0iXAYmDHGGUWSJHd2Gt1SwQ+jB2BxZIukfTOGAXGaoF2xWeri+waYlGkgOra+rQyCn9WUbwSoggoeKidiI8v6k6RD7kfBLQROLHVqzAP0cZAZrYQmBervAIpsgWqeg4oDfPCs4pC1EF0WLi7IWaZBTDIXdgN4RlFowgXyJPxta66MqgCegh/NlGJLqAQeXkMUNkGIF0YRAG9gDvEr+t6ZEYKccI2s//Fs1yVFQUBPkl4e4rjqh5E305v+4j1yi+BY8MziU5hXvxm9p94MFyRbATuAj4KjDezf0pxTqUtUKjjeLzOd1H8m+snw7MohMSojFhIugz468jFrsFDnq82s6cy1mcivodHEUzNuqYkaRfgL/DIk20j1+dyMzs9cpmbUUbw4BnAHZHKWgXMBSaY2TlZxROo1Wu8mT1lZucAE/Bri9XF3oHf+0IpvAUCkLQtcB/u5N0LL+Kbq83Pm/00uH6+QTGz5u/vUdSbkPRreGt0BrBDj8UsBw7M6tvTC6UICDblwbmPbJGhb+C+2Of3mNIlqS6rKcaBfxszi5JOOKR6ORf4G7L5Ur2Ciyezb08vlCYgAElTgVtJ13V+D5iTZso9JAc9Bvh9M/tsiuOXE38rqjfMrOsCZQhf+iFwcxo3ijBmm0+6XZA2ANPMbFGKY6NQas6ZcGHdHLZfAD5uZlO6iUfSaEkn4e6yNwGTUlaliHFQ2lfzSXhdH5V0Uoj5T8TMfmpmU/DNibvNrZ1ZpniggqRFZvZF4GsJXy8EJprZtZ3KCH7Wp+K5ar4K7JWxGkUIKOvgdy+87k9KOjXJf3mIcE8m4veoHV8L97ZUqsp6NRvPQzTEeuA0M5thHXaLkbSNpLOAp4Er8DeXXihiMrHXMifg1/K0pLMkJY4RzexlM5sBnMbm0cL34ve0dCoRUHC6moHHkj0BHGxmV3Q6J+wUtBJPgp43nqyIFihvmePwa1sZrjWRcK8Oxu/ds3gIciWObJXl3Qt5gQ7zf1ri4quk8ZIWA1cSL3NaHbqwJLYGrpS0uNNGcOGeGR7MmTcBRs+Utm98OzpFdQBI+gj+BvLeyKbrLKAhDgeWSZpjZte3O8DM1gId72HRVCqgJELCz/l4/FkR9IOAwH8414Ws8HM6jQ+rok6pY4FNkR3LKE48UK9BdBpm4q1R1IiKGNRKQJLm4pEdOxVsql9aoFZ2wiMq5hZsJxO1EhA+Sx3d6akN/Sgg8Htza9ejSqRWAjKz/wJOongfmdXE3zWnaAFtBE4K96g21G4QbWY3Svo88IUCbWyQdBdxE6oX7cL7eTO7sWAbmamdgADM7PywNcFHCrRRuwFpB643s/OrrkQ7atWFDeNk4qYZ7leWUkA0RSxqKyAz+wWeZris/S3qyM/wNLu/qLoiSdRWQLApzfB0IDFP8QjmdVw8eXM9F0qtBQRgZvfTIVP6CGZWuPZaU3sBAZjZN/CV6kHhgnDNtacvBBSYS7Iz1UhiIX6tfUHfCCj4D59I3I1E6sYjeOqVfkiTA/SRgABCSM/ReJjPSONFPM1urrClsukrAcGmtP1lx90XzVD8eqq9wepE3wkIwMz+Azil6npE5JRwTX1HXwoIwMyuAS6ruh4RuCxcS1/StwIKfBb3HyoESe+VFNudtpXF+DX0LbVcTE2Lmb0laSYe1rInvj1mT0jaHpiK7zVxAJ6CZavw3evAc/i61C3AIkvYlTkFK/Ctlx4j48YmdaTU0OaikLQbvuA4L+sDCfvJn4fPdqf9Qb2Jb4p7XtaIiJDc4QvAAjN7Msu5dWRECKhXJH0G34TtPT0W8Rouokvi1aq/GEgBhY1rFwDHRyrym/g+FNEyiPQLAycgSVsB3wUOilz0fcCh1mGH45FIv7+F9cJXiC8egAOBvn0d75WBElDI6PGxAk18VNKnCiy/dgxMFxbS7K0gfpj0cFYDu9UxirQIBqkFOpvixUOwcXYJdmrBQLRAIQvYC5QjIICXgXFhg7sRzaC0QJMpTzzgCTwPKdFeZQyKgKrYbrzqLc5LYVAE1Gt+6jzsUYHN0hkUARWd7aMdidnFRhKDIqAqNgKu++bDURgUARWe8r8NRW8vXgsGRUDPVWCz1hGlsRgUAa0cEJulMygCunNAbJbOoAjoNtyLsCzepGap6IpiIAQUFjaXlGjyjmYxdeRxLsXnXiTYOLcEO7VgYAQUtgYoI+PFdWb2YAl2asHACChwOsW+Ha0k/gbDtWagBGRmL+I7GxaRi3odnlHs5wWUXVsGSkCwKRf1dOLOTq/BxZO469BIZSAcytohaXfgZjyiNQ+P42lZluevVf8xcC3QEOGBHwDMA9b2UMTacK4NqnhggFugViTtgO/VPgPYr8vhD+Np6K4MY6qBphHQMCTtjO+sPJ63/YiewxdHHzCzp6upWT1pBNSQi4EdAzXEoRFQQy4aATXkohFQQy4aATXkohFQQy4aATXkohFQQy4aATXkohFQQy7+H3RQXTiOqFKUAAAAAElFTkSuQmCC\"/>\n"
                        + "<h1>Verbindungsfehler</h1>"
                        + "<p>Die Verbindung mit gradportal.example ist fehlgeschlagen. Verf&uuml;gst du &uuml;ber eine intakte Internetverbindung?</p>"
                        + "<p>Tippe auf die Seite, um es erneut zu versuchen.</p>"
                        + "<p>Fehlercode: " + errorCode + "</p>"
                        + "</body></html>";
                view.loadData(html,"text/html", "utf-8");
            }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getActivity() == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // A mailto link becomes a send intent carrying the parsed recipient, body, subject
            // and, if present, CC. The type "message/rfc822" asks for e-mail apps, and the chooser
            // lets the user pick one. If no app can take it, a German toast says no e-mail app is
            // installed.
            if ("mailto".equals(uri.getScheme())) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                if (mt.getCc() != null)
                    i.putExtra(Intent.EXTRA_CC, new String[]{ mt.getCc() });
                i.setType("message/rfc822");
                try {
                    startActivity(Intent.createChooser(i, ""));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Keine E-Mail-App installiert.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (uri.getHost() != null && !isHostInDomain(uri.getHost(), "gradportal.example") && !isHostInDomain(uri.getHost(), "gradportal-dev.example")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Keine passende App installiert.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else
                return false;
        }

        private boolean isHostInDomain(String host, String domain) {
            String h = host.toLowerCase(Locale.ROOT);
            if (h.endsWith(".")) {
                h = h.substring(0, h.length() - 1);
            }
            return h.equals(domain) || h.endsWith("." + domain);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner also starts for inline error pages; onPageFinished turns it off again.
            swipeLayout.setRefreshing(true);
            // Only pages with an "http" URL clear the error flag, so loading the inline error page
            // leaves it set.
            if (url.contains("http")) {
                MainFragment.this.url = url;
                showingError = false;
            }
            // The drawer highlighting below needs the hosting MainActivity and its drawer
            // fragment, so it is skipped when either is missing.
            if (getActivity() == null) {
                return;
            }
            NavigationDrawerFragment mNavigationDrawerFragment = ((MainActivity)getActivity()).mNavigationDrawerFragment;
            if (mNavigationDrawerFragment == null)
                return;
            for (int i = 0; i < mNavigationDrawerFragment.mDrawerListView.getAdapter().getCount(); i++) {
                Object o = mNavigationDrawerFragment.mDrawerListView.getAdapter().getItem(i);

                if (o instanceof NavigationAdapter.NavLink) {
                    mNavigationDrawerFragment.mDrawerListView.setItemChecked(i, false);
                    NavigationAdapter.NavLink link = (NavigationAdapter.NavLink) o;
                    if (url.contains("gradportal.example" + link.url)) {
                        if ((!link.url.equals("/")) || url.matches(".*gradportal\\.example/?$")) {
                            mNavigationDrawerFragment.mDrawerListView.setSelection(i);
                            mNavigationDrawerFragment.mDrawerListView.setItemChecked(i, true);

                        }
                    }

                }
            }

        }
    }
    public void navigateTo(String url) {
        WebView webView = view.findViewById(R.id.webView);
        URL targetURL = null;

        try {
            if (webView != null && webView.getUrl() != null) {
                URL currentURL;
                if (!webView.getUrl().contains("http") && this.url.contains("http"))
                    currentURL = new URL(this.url);
                else
                    currentURL = new URL(webView.getUrl());
                targetURL = new URL(currentURL, url);
            } else {
                targetURL = new URL(url);
            }
            // Stops any load still in progress before the new one starts.
            webView.stopLoading();
            webView.loadUrl(targetURL.toString());
        }  catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

}

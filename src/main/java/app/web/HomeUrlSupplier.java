/*
 * Builds the home page URL from MainActivity.HOME_URI with source=android_app appended, creating a
 * new string on each call; INSTANCE is a shared instance with no state.
 */
package app.web;

import com.fenronix.webview.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HomeUrlSupplier extends Lambda<String> implements Function0<String> {
    public static final HomeUrlSupplier INSTANCE = new HomeUrlSupplier(0);

    @Override
    public final String invoke() {
        // appendQueryParameter adds a parameter and does not replace one, so a source parameter
        // already in HOME_URI would appear twice.
        String url = MainActivity.HOME_URI.buildUpon().appendQueryParameter("source", "android_app").build().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        return url;
    }

    public HomeUrlSupplier(int arity) {
        super(arity);
    }
}

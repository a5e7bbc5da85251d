package app.web;

import android.net.Uri;

public final class HomeUrlSupplier extends U0.h_2 implements T0.a_2 {
    public static final HomeUrlSupplier INSTANCE = new HomeUrlSupplier(0);

    @Override // T0.a_2
    public final Object c() {
        String string = Uri.parse("https://www.sample-store.example").buildUpon().appendQueryParameter("source", "android_app").build().toString();
        I0.p_2.y(string, "toString(...)");
        return string;
    }

    public HomeUrlSupplier(int arity) {
        super(arity);
    }
}

/*
 * Returns the given activity's default ViewModelProvider factory each time it is invoked, as a
 * zero-argument function for view model lookup.
 */
package app.web;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ValueSupplier extends Lambda implements Function0 {
    public final ComponentActivity source;

    public ValueSupplier(ComponentActivity provider) {
        super(0);
        this.source = provider;
    }

    @Override
    public final Object invoke() {
        return this.source.getDefaultViewModelProviderFactory();
    }
}

package app.web;

public final class ValueSupplier extends U0.h_2 implements T0.a_2 {
    public final a.r_2 source;

    public ValueSupplier(a.r_2 provider) {
        super(0);
        this.source = provider;
    }

    @Override
    public final Object c() {
        return this.source.a();
    }
}

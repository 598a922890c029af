package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.bbh;

@bbh
public class f {
    private View a;
    protected View e;
    protected boolean c;
    /**
     * d starts as an empty Bundle, so c() returns non-null until a(Bundle) stores another
     * reference, which may be null.
     */
    protected Bundle d = new Bundle();
    protected boolean b;
    private com.google.android.gms.ads.j f;
    private boolean g;

    public final void a(com.google.android.gms.ads.j value) {
        f = value;
    }

    public final void a(Bundle bundle) {
        d = bundle;
    }

    public final void a(boolean bool) {
        b = bool;
    }

    public final boolean a() {
        return b;
    }

    public final void b(boolean bool) {
        c = bool;
    }

    public final boolean b() {
        return c;
    }

    public final Bundle c() {
        return d;
    }

    public void c(boolean bool) {
        g = bool;
    }

    public View d() {
        return e;
    }

    /**
     * This sets the field returned by f(), not the one returned by d().
     */
    public void d(View view) {
        a = view;
    }

    /**
     * a(View), e(), b(View) and c(View) do nothing here; only overriding gives them behavior.
     */
    public void a(View view) {}

    public void e() {}

    public void b(View view) {}

    public void c(View view) {}

    public final View f() {
        return a;
    }

    public final com.google.android.gms.ads.j g() {
        return f;
    }

    public boolean h() {
        return g;
    }
}

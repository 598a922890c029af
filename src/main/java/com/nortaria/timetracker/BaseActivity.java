package com.nortaria.timetracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that routes action bar, menu, title and content-view calls through the
 * delegate instead of its own implementation.
 */
public  abstract class BaseActivity extends PreferenceActivity {
    private g delegate;

    /**
     * The delegate is created on first use, so any override may run first without seeing null.
     */
    private g getDelegate() {
        if (this.delegate == null) {
            this.delegate = g.a(this, null);
        }
        return this.delegate;
    }

    public android.support.v7.app.a_2 getSupportActionBar() {
        return this.getDelegate().a();
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().b(view, params);
    }

    public MenuInflater getMenuInflater() {
        return this.getDelegate().b();
    }

    public void invalidateOptionsMenu() {
        this.getDelegate().f();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().a(newConfig);
    }

    /**
     * The delegate is set up before super.onCreate. The other lifecycle hooks call super first and
     * the delegate after.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.getDelegate().i();
        this.getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().g();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().b(savedInstanceState);
    }

    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().e();
    }

    protected void onStop() {
        super.onStop();
        this.getDelegate().d();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().a(title);
    }

    /**
     * All three setContentView forms must go through the delegate, or content would bypass it.
     */
    public void setContentView(int layoutResID) {
        this.getDelegate().b(layoutResID);
    }

    public void setContentView(View view) {
        this.getDelegate().a(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().a(view, params);
    }
}

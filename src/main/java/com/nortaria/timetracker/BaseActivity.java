/*
 * Gives a PreferenceActivity-based screen an AppCompat action bar and AppCompat view inflation by
 * routing content-view, menu and title calls and the lifecycle callbacks to one AppCompatDelegate.
 * The delegate is created on first use and then reused, so every override talks to the same
 * instance. Subclasses call setContentView and getSupportActionBar as usual, and the overrides
 * send those calls to the delegate instead of the framework.
 */
package com.nortaria.timetracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public  abstract class BaseActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Lazily creates the delegate with no callback; every other method goes through this getter,
     * so none of them may read the field directly, since it is null until the first call.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    public android.support.v7.app.ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * installViewFactory has to run before any layout is inflated, so both delegate calls come
     * ahead of super.onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Teardown goes the other way round: the framework callback runs first, then the delegate's.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    /**
     * Keeps the delegate's action-bar title in step with the activity title each time the title
     * changes.
     */
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }

    public void setContentView(int layoutResID) {
        this.getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
}

/*
 * Toolbar that redirects title, subtitle, colours, icons and click handling to child views bound
 * by id in onFinishInflate. While those views are absent, it falls back to the stock Toolbar
 * behaviour. customIconMode chooses between two icon paths: the stock logo and navigation icon
 * with the loading icon hidden, or images shown on the LoadingCircleImageView, which then also
 * takes the navigation click listener. Separately, registerSpinnerAdapter stores spinner adapters
 * and listeners per integer index in two SparseArrays, and setSpinnerForIndex installs one on
 * toolbarSpinner, opens it and reports selections.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class ToolbarCustom extends Toolbar {
    private LoadingCircleImageView loadingIcon;
    private TextView iconTextView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * This field reads false while the Toolbar superclass constructor runs, since Java applies
     * field initializers only after super() returns. Any overridden setter invoked then takes the
     * non-custom branch, where loadingIcon is still null and the NullPointerException catches stop
     * it from failing.
     */
    private boolean customIconMode = true;
    private View clickableArea;
    private SpinnerCustom toolbarSpinner;
    /**
     * Keyed by spinner index; created on the first registerSpinnerAdapter call, together with
     * listenerMap.
     */
    private SparseArray adapterMap;
    private SparseArray listenerMap;

    /**
     * The catch makes this a no-op before onFinishInflate binds the
     * icon.
     */
    private void hideLoadingIcon() {
        try {
            this.loadingIcon.setVisibility(View.GONE);
        } catch (NullPointerException unused) {
        }
    }

    private void bindViews() {
        this.loadingIcon = (LoadingCircleImageView) findViewById(R.id.toolbarIcon);
        this.iconTextView = (TextView) findViewById(R.id.toolbarIconTxt);
        this.titleView = (TextView) findViewById(R.id.toolbarTitle);
        this.subtitleView = (TextView) findViewById(R.id.toolbarSubtitle);
        this.clickableArea = findViewById(R.id.toolbarCliccabile);
        this.toolbarSpinner = (SpinnerCustom) findViewById(R.id.spinnerToolbar);
        // The layout must contain toolbarIcon, because this call is unguarded, unlike the later
        // icon setters.
        this.loadingIcon.setDefaultBorder(0);
    }

    /**
     * Callers pass exactly one of the two arguments; if both were given, the drawable, applied
     * last, would win. The catch makes this a no-op before bindViews.
     */
    private void showIcon(Integer resId, Drawable drawable) {
        try {
            this.loadingIcon.setVisibility(View.VISIBLE);
            if (resId != null) {
                this.loadingIcon.setImageResource(resId);
            }
            if (drawable != null) {
                this.loadingIcon.setImageDrawable(drawable);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Needs registerSpinnerAdapter to have run at least once, since adapterMap is dereferenced
     * without a null check; an index with no adapter does nothing.
     */
    public void setSpinnerForIndex(int index) {
        BaseAdapter baseAdapter = (BaseAdapter) this.adapterMap.get(index);
        IntPairListener intPairListener = (IntPairListener) this.listenerMap.get(index);
        if (baseAdapter != null) {
            this.toolbarSpinner.setAdapter(baseAdapter);
            // The dropdown opens right away, and the reselect-aware listener then reports each
            // pick, including a repeat of the current item, through SpinnerCustom.setSelection.
            this.toolbarSpinner.performClick();
            this.toolbarSpinner.setOnItemSelectedOrReselectedListener(new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                    IntPairListener intPairListener2 = intPairListener;
                    if (intPairListener2 != null) {
                        // The listener receives the spinner index and the adapter's item id
                        // narrowed to int, not the list position; a null registered listener
                        // ignores the pick.
                        intPairListener2.onChange(index, (int) baseAdapter.getItemId(position));
                    }
                }

                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onNothingSelected(AdapterView adapterView) {
                }
            });
        }
    }

    public void setCustomIconMode(boolean useLoadingIcon) {
        // The flag is inverted: setCustomIconMode(true) sets customIconMode to false, which sends
        // later setLogo and setNavigationIcon calls to the loading icon.
        this.customIconMode = !useLoadingIcon;
    }

    public void registerSpinnerAdapter(int index, BaseAdapter baseAdapter, IntPairListener intPairListener) {
        if (this.adapterMap == null) {
            this.adapterMap = new SparseArray();
        }
        if (this.listenerMap == null) {
            this.listenerMap = new SparseArray();
        }
        this.adapterMap.put(index, baseAdapter);
        this.listenerMap.put(index, intPairListener);
    }

    @Override
    public void setLogo(int resId) {
        // Stock mode hides the loading icon before delegating; otherwise the resource goes to the
        // loading icon and the stock logo is left untouched.
        if (this.customIconMode) {
            hideLoadingIcon();
            super.setLogo(resId);
            return;
        }
        showIcon(resId, null);
    }

    @Override
    public void setNavigationIcon(int resId) {
        if (this.customIconMode) {
            hideLoadingIcon();
            super.setNavigationIcon(resId);
            return;
        }
        showIcon(resId, null);
    }

    @Override
    public void setSubtitle(int resId) {
        if (this.subtitleView == null) {
            super.setSubtitle(resId);
        } else {
            // With the custom subtitle view bound, the resource is resolved to text here, so it
            // follows the same visibility rule as setSubtitle(CharSequence).
            setSubtitleText(getContext().getString(resId));
        }
    }

    @Override
    public void setTitle(int resId) {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(resId);
            // The view is hidden when the resolved string is empty, so a title resource of ""
            // collapses the title line.
            this.titleView.setVisibility(!getContext().getString(resId).equals("") ? View.VISIBLE : View.GONE);
            return;
        }
        super.setTitle(resId);
    }

    @Override
    public void setLogo(Drawable drawable) {
        if (this.customIconMode) {
            hideLoadingIcon();
            super.setLogo(drawable);
            return;
        }
        showIcon(null, drawable);
    }

    @Override
    public void setNavigationIcon(Drawable drawable) {
        if (this.customIconMode) {
            hideLoadingIcon();
            super.setNavigationIcon(drawable);
            return;
        }
        showIcon(null, drawable);
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
        if (this.subtitleView == null) {
            super.setSubtitle(charSequence);
        } else {
            setSubtitleText(charSequence == null ? "" : charSequence.toString());
        }
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        if (this.titleView != null) {
            this.titleView.setText(charSequence);
            // equals("") holds only for an empty String, so an empty CharSequence of another
            // class, such as a SpannableString, leaves the title visible.
            this.titleView.setVisibility(charSequence != null && !charSequence.equals("") ? View.VISIBLE : View.GONE);
            return;
        }
        super.setTitle(charSequence);
    }

    public ToolbarCustom(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void setSubtitleText(String str) {
        try {
            this.subtitleView.setText(str);
            // Selecting the TextView lets a marquee ellipsize, if the layout sets one, scroll long
            // subtitles.
            this.subtitleView.setSelected(true);
            this.subtitleView.setVisibility(AppUtils.hasNonBlankText(str) ? View.VISIBLE : View.GONE);
        } catch (NullPointerException unused) {
        }
    }

    public TextView getToolbarIconTxt() {
        return this.iconTextView;
    }

    public LoadingCircleImageView getToolbarLoadingIcon() {
        return this.loadingIcon;
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setAreaClickListener(View.OnClickListener onClickListener) {
        View view = this.clickableArea;
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override // androidx.appcompat.widget.Toolbar
    public void setNavigationOnClickListener(View.OnClickListener onClickListener) {
        // In loading-icon mode the click goes on the loading icon; before that icon is bound, it
        // falls back to the stock navigation button.
        if (this.customIconMode) {
            super.setNavigationOnClickListener(onClickListener);
            return;
        }
        LoadingCircleImageView loadingCircleImageView = this.loadingIcon;
        if (loadingCircleImageView != null) {
            loadingCircleImageView.setOnClickListener(onClickListener);
        } else {
            super.setNavigationOnClickListener(onClickListener);
        }
    }

    @Override
    public void setSubtitleTextColor(int color) {
        TextView textView = this.subtitleView;
        if (textView != null) {
            textView.setTextColor(color);
        } else {
            super.setSubtitleTextColor(color);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setTextColor(color);
        } else {
            super.setTitleTextColor(color);
        }
    }

    public void settaTrasparenzaIcona(boolean transparent) {
        if (this.loadingIcon != null) {
            // true dims the loading icon to 70 percent opacity, and false restores full opacity.
            this.loadingIcon.setAlpha(transparent ? 0.7f : 1.0f);
        }
    }
}

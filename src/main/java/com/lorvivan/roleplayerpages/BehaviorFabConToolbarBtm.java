/*
 * Shifts its child vertically so it follows a bottom toolbar, a Material snackbar and a
 * SnackbarEchoLayout. Each dependency type writes its own offset into a field, and
 * applyTranslation combines them into one translationY: the toolbar's translation is the base, and
 * the more negative of the snackbar and echo offsets is added to it. Listeners registered from
 * layoutDependsOn clear the snackbar offset when that snackbar detaches, and recompute the echo
 * offset once the echo view stops being visible. The accessibility check runs once, in the
 * constructor.
 */
package com.lorvivan.roleplayerpages;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class BehaviorFabConToolbarBtm extends CoordinatorLayout.Behavior {

    /**
     * Offsets from the snackbar and the echo view; zero means that view adds no lift, and a
     * negative value raises the child.
     */
    private float snackbarTranslation = 0.0f;
    private float echoTranslation = 0.0f;
    /**
     * Copy of the toolbar's translationY; the extra offset is 0.75 of it and is used only while
     * both other offsets are zero.
     */
    private float toolbarBaseY = 0;
    private float toolbarExtraOffset = 0;
    /**
     * True only when the enabled-service list is non-null and empty; a null list counts as having
     * services.
     */
    private boolean noAccessibilityServices;
    /**
     * The snackbar that already carries a detach listener, so repeated layoutDependsOn calls don't
     * stack listeners on it.
     */
    private Snackbar.SnackbarLayout watchedSnackbar;

    public BehaviorFabConToolbarBtm(Context type, AttributeSet attrs) {
        super(type, attrs);
        this.noAccessibilityServices = hasNoAccessibilityServices(type);
    }

    private void watchSnackbarDetach(final View child, final Snackbar.SnackbarLayout dependency) {
        if (this.watchedSnackbar == dependency) {
            return;
        }
        this.watchedSnackbar = dependency;
        dependency.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (BehaviorFabConToolbarBtm.this.watchedSnackbar == dependency) {
                        BehaviorFabConToolbarBtm.this.watchedSnackbar = null;
                    }
                    // Resetting to zero and reapplying keeps the child from staying raised after
                    // the snackbar leaves.
                    BehaviorFabConToolbarBtm.this.snackbarTranslation = 0.0f;
                    BehaviorFabConToolbarBtm.this.applyTranslation(child);
                    // The listener removes itself, so it fires at most once per snackbar.
                    dependency.removeOnAttachStateChangeListener(this);
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Waits for a layout pass in which the echo view is no longer visible. It
     * then recomputes the offset once and stops listening.
     */
    private void awaitEchoLayout(final View child, final View dependency) {
        dependency.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dependency.getVisibility() != View.VISIBLE) {
                    BehaviorFabConToolbarBtm.this.updateFromEchoLayout(child, dependency);
                    dependency.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Example: base 40, snackbar -125, echo 0 gives min -125 and translationY -85; with both
     * offsets zero it gives 40 plus the extra 30, so 70.
     */
    private void applyTranslation(View child) {
        float minTranslation = Math.min(this.snackbarTranslation, this.echoTranslation);
        float translationY = this.toolbarBaseY + minTranslation;
        // With no snackbar offset, the extra toolbar offset is added too
        if (minTranslation == 0.0f) {
            translationY += this.toolbarExtraOffset;
        }
        child.setTranslationY(translationY);
    }

    private boolean hasNoAccessibilityServices(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService("accessibility");
        List<AccessibilityServiceInfo> services = manager.getEnabledAccessibilityServiceList(1);
        return services != null && services.isEmpty();
    }

    private void updateFromToolbar(View child, View dependency) {
        this.toolbarBaseY = dependency.getTranslationY();
        // Example: a toolbar translated down by 40 gives an extra offset of 30.
        this.toolbarExtraOffset = 0.75f * this.toolbarBaseY;
        applyTranslation(child);
    }

    private void updateFromSnackbar(View child, View dependency) {
        float dependencyTranslation = dependency.getTranslationY();
        int dependencyHeight = dependency.getHeight();
        int snackbarTranslationDistance = dependencyHeight / 4;
        // With no accessibility services and the snackbar at rest (translation 0), the stored
        // offset is left unchanged.
        if (this.noAccessibilityServices && dependencyTranslation == 0.0d) {
            return;
        }
        // Lifts by the visible part of the snackbar plus a quarter of its height scaled by how
        // much is visible. Example: height 100, translation 0 gives -(100 + 25) = -125;
        // translation 100 (fully off) gives 0.
        this.snackbarTranslation = -((((float) dependencyHeight) - dependencyTranslation) + (((float) snackbarTranslationDistance) * ((((float) dependencyHeight) - dependencyTranslation) / ((float) dependencyHeight))));
        applyTranslation(child);
    }

    private void updateFromEchoLayout(View child, View dependency) {
        float echoBarY = 0.0f;
        if (dependency.getVisibility() == View.VISIBLE) {
            float dependencyTranslation = dependency.getTranslationY();
            int dependencyHeight = dependency.getHeight();
            // Same shape as the snackbar formula but with a fifth of the height. Example: height
            // 100, translation 0 gives -120; a view that isn't visible gives 0.
            echoBarY = -(((float) dependencyHeight) - dependencyTranslation + (((float) (dependencyHeight / 5)) * ((((float) dependencyHeight) - dependencyTranslation) / ((float) dependencyHeight))));
        }
        this.echoTranslation = echoBarY;
        applyTranslation(child);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Both checks register listeners as a side effect of the dependency query.
        if (dependency instanceof Snackbar.SnackbarLayout)
            watchSnackbarDetach(child, (Snackbar.SnackbarLayout) dependency);
        if (dependency instanceof SnackbarEchoLayout && dependency.getVisibility() == View.VISIBLE)
            awaitEchoLayout(child, dependency);
        // Only these three dependency types return true. The snackbar listener is registered once
        // per snackbar; the echo listener on every call.
        return dependency instanceof ToolbarBottomLayout || dependency instanceof Snackbar.SnackbarLayout || dependency instanceof SnackbarEchoLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof ToolbarBottomLayout)
            updateFromToolbar(child, dependency);
        if (dependency instanceof Snackbar.SnackbarLayout)
            updateFromSnackbar(child, dependency);
        if (dependency instanceof SnackbarEchoLayout)
            updateFromEchoLayout(child, dependency);
        // Returns true for every dependency, including ones that matched none of the branches
        // above.
        return true;
    }
}

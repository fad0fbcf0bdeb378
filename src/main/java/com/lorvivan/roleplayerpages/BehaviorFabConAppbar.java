/*
 * Drives a floating button from three kinds of sibling: as the app bar scrolls it slides the
 * button sideways and rotates it out, and as a snackbar or echo layout rises it lifts the button
 * above them. The two lifts are stored separately, and the applied vertical translation is the
 * smaller, so the deeper lift wins. A detach listener zeroes the snackbar lift and a layout
 * listener zeroes the echo lift once it hides. The constructor reads whether any spoken-feedback
 * accessibility service is enabled, and snackbar updates at rest are skipped when none is.
 */
package com.lorvivan.roleplayerpages;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class BehaviorFabConAppbar extends CoordinatorLayout.Behavior {

    /**
     * Extra horizontal gap in raw pixels added to the slide-out distance.
     */
    private int offsetMargin=13;
    private int referenceSize;
    private boolean accessibilityDisabled;
    /**
     * Rotation in degrees reached when the app bar has moved a full action bar height.
     */
    private int rotationAngle=140;
    /**
     * Both offsets are zero or negative, meaning upward lift.
     */
    private float snackbarOffset=0;
    private float echoOffset=0;

    /**
     * Called on every dependency check for the snackbar, so several listeners can be added; each
     * removes itself after its first detach.
     */
    private void attachDismissListener(final View child,final Snackbar.SnackbarLayout snackbar)
    {
        snackbar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                try {
                    snackbarOffset=0;
                    applyTranslationY(child);
                    snackbar.removeOnAttachStateChangeListener(this);
                }catch(Exception e){}

            }
        });
    }

    /**
     * Re-checks on each global layout until the echo layout is no longer visible, then clears its
     * lift once and unregisters.
     */
    private void waitForLayout(final View child, final View dependency)
    {
        dependency.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(dependency.getVisibility()!=View.VISIBLE)
                {
                    updateFromEcho(child,dependency);
                    dependency.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
    }

    private void applyTranslationY(final View child)
    {
        // Example: snackbar lift -60 and echo lift 0 give -60, so the button clears the taller of
        // the two.
        child.setTranslationY(Math.min(snackbarOffset,echoOffset));
    }


    private boolean hasNoAccessibilityServices(Context context)
    {

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        // True only when the list is non-null and empty, that is no spoken-feedback service is
        // enabled.
        return runningServices != null && runningServices.isEmpty();
    }



    private void applyAppBarTransform(final View child, final View dependency)
    {
        int margin=((CoordinatorLayout.LayoutParams)child.getLayoutParams()).rightMargin;
        int spent=child.getWidth()+margin+offsetMargin;
        float totalHeight=referenceSize;//altezza totale sorgente da spostare per evitare sfuoriuscita; es.:appbarlayout
        float occupied=dependency.getY();
        float percentageAwayFromEnd=(occupied/totalHeight);
        // Example: 56 px wide, 16 px right margin, offset 13 gives 85; app bar y -28 over 56 gives
        // -0.5, so translationX +42.5 and rotation +70 degrees.
        float outOfEdge=-(spent)*percentageAwayFromEnd;

        child.setTranslationX(outOfEdge);
        child.setRotation(-rotationAngle*percentageAwayFromEnd);
    }

    private void updateFromSnackbar(final View child, final View dependency)
    {
        float outsideOther=dependency.getTranslationY();

        int height=dependency.getHeight();

        // A quarter of the snackbar height, scaled by how far it has risen, becomes extra gap.
        int paddatura=(height/4);

        float inSpazio=height-outsideOther;
        float frazioneSpostamentoSnackbar=inSpazio/height;
        float spaziatura=paddatura*frazioneSpostamentoSnackbar;
        // Example: height 48 at translation 0 gives 48 + 12 = -60; halfway in at translation 24
        // gives 24 + 6 = -30.
        float distaccoSnackbar=-(inSpazio+spaziatura);

        // With no spoken-feedback service, a snackbar resting at translation 0 leaves the previous
        // lift and the button untouched.
        if(accessibilityDisabled && outsideOther==0)
        {
            return;
        }
        else
        {
            snackbarOffset=distaccoSnackbar;
        }

        applyTranslationY(child);

    }

    private void updateFromEcho(final View child, final View dependency)
    {
        float distaccoSnackbar;

        // A hidden echo layout contributes no lift.
        if(dependency.getVisibility()!=View.VISIBLE)
        {
            distaccoSnackbar=0;
        }
        else
        {
            float outsideOther=dependency.getTranslationY();

            int height=dependency.getHeight();

            // Gap is a fifth of the height here; example: height 50 at translation 0 gives -(50 +
            // 10) = -60.
            int paddatura=(height/5);

            float inSpazio=height-outsideOther;
            float frazioneSpostamentoSnackbar=inSpazio/height;
            float spaziatura=paddatura*frazioneSpostamentoSnackbar;
            distaccoSnackbar=-(inSpazio+spaziatura);
        }



        echoOffset=distaccoSnackbar;
        applyTranslationY(child);

    }

    public BehaviorFabConAppbar(Context context, AttributeSet attrs) {
        super(context,attrs);

        referenceSize= AppUtils.getActionBarHeight(context);

        // Read once; enabling a service later does not change it for this instance.
        accessibilityDisabled = hasNoAccessibilityServices(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        boolean snackbar=false;
        boolean echo=false;

        if(dependency instanceof Snackbar.SnackbarLayout)
        {
            attachDismissListener(child,(Snackbar.SnackbarLayout)dependency);

            snackbar=true;
        }
        else if(dependency instanceof SnackbarEchoLayout)
        {
            //Se la snackbar è visibile aspettiamo che sparisca, e poi aggiorniamo
            if(dependency.getVisibility()==View.VISIBLE)
            {
                // Only a layout visible at check time gets a watcher; one already hidden adds
                // none.
                waitForLayout(child,dependency);
            }

            echo=true;
        }

        // All three kinds are declared, so each one's changes reach onDependentViewChanged.
        return ((dependency instanceof AppBarLayout) || snackbar || echo);
    }


    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if(dependency instanceof AppBarLayout)
        {
            applyAppBarTransform(child,dependency);
        }
        else if(dependency instanceof Snackbar.SnackbarLayout)
        {
            updateFromSnackbar(child,dependency);
        }
        else if(dependency instanceof SnackbarEchoLayout)
        {
            updateFromEcho(child,dependency);
        }

        return true;
    }
}

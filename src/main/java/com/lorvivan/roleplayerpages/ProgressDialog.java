/*
 * Shows a non-cancelable loading dialog whose box, two guide lines and four puzzle pieces move in
 * timed, partly looping animation chains. Both showAnimated and showQuick first call initViews,
 * which inflates the layout, shows the dialog and fills the view fields; every other method
 * depends on those fields. showAnimated drops the box in, fades the lines in and then keeps a line
 * sweep and a periodic box shake restarting while isShowing() is true. dismissAnimated stops those
 * two loops, opens the box and chains the puzzle fly-in and group exit, which keep alternating
 * while the dialog is showing. updateProgress can be called in between to fill the progress bar
 * and an optional message line.
 */
package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ProgressDialog extends NumberPickerDialog {
    private TextView titleText;
    private TextView subtitleText;
    private TextView extraText;
    private ProgressBar progressBar;

    private View lineHoriView;
    private View lineVertView;

    private View puzzle1View;
    private View puzzle2View;
    private View puzzle3View;
    private View puzzle4View;

    /**
     * Parent of the four pieces; the exit animation moves this group as a whole, and its end
     * listener puts the group back.
     */
    private View puzzleLayout;
    private View boxLayout;

    private ImageView boxImage;
    /**
     * Two layers, closed box first and open box second; kept as a field so the delayed runnable in
     * startBoxAnimation can start its cross-fade.
     */
    TransitionDrawable boxTransition;
    private View deviceView;

    /**
     * Pixels per dp, read once in the constructor and used to turn the dp offsets of the intro and
     * the shake into pixels.
     */
    private float density;

    /**
     * Fields so dismissAnimated can strip their restart listeners and stop them; both stay null
     * until showAnimated runs.
     */
    AnimatorSet lineAnimSet;
    AnimatorSet shakeAnimSet;

    /**
     * Builds, without starting, a set that waits startDelay and then fades puzzleLayout out, tilts
     * it, moves it up and left in raw pixels and shrinks it to 80% over durationMillis. With
     * dismissAnimated's arguments (400, 250) the set ends 650 ms after it starts.
     */
    private AnimatorSet createLayoutExitAnimator(int durationMillis, int startDelay) {
        //Sequenza
        ObjectAnimator opacity = ObjectAnimator.ofFloat(puzzleLayout, "alpha", 1.f, 0.f).setDuration(durationMillis);
        ObjectAnimator rotazione = ObjectAnimator.ofFloat(puzzleLayout, "rotation", 0.f, 10.f, -15.f).setDuration(durationMillis);
        ObjectAnimator ux = ObjectAnimator.ofFloat(puzzleLayout, "translationX", 0, -81).setDuration(durationMillis);
        ObjectAnimator uy = ObjectAnimator.ofFloat(puzzleLayout, "translationY", 0, -35, -20).setDuration(durationMillis);
        ObjectAnimator scx = ObjectAnimator.ofFloat(puzzleLayout, "scaleX",1.f,.8f).setDuration(durationMillis);
        ObjectAnimator scy = ObjectAnimator.ofFloat(puzzleLayout, "scaleY",1.f,.8f).setDuration(durationMillis);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(opacity,rotazione,ux,uy,scx,scy);
        set.setStartDelay(startDelay);

        // After the exit, the pieces are hidden again and every layout transform is reset, so the
        // next puzzle pass starts from invisible pieces in an unmoved, full-size group.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                getPuzzle1(ProgressDialog.this).setAlpha(0.f);;
                getPuzzle2(ProgressDialog.this).setAlpha(0.f);;
                getPuzzle3(ProgressDialog.this).setAlpha(0.f);;
                getPuzzle4(ProgressDialog.this).setAlpha(0.f);;

                getPuzzleLayout(ProgressDialog.this).setAlpha(1.f);;
                getPuzzleLayout(ProgressDialog.this).setRotation(0.f);
                getPuzzleLayout(ProgressDialog.this).setTranslationX(0);
                getPuzzleLayout(ProgressDialog.this).setTranslationY(0);
                getPuzzleLayout(ProgressDialog.this).setScaleX(1.f);
                getPuzzleLayout(ProgressDialog.this).setScaleY(1.f);
            }
        });

        return set;
    }

    /**
     * Builds, without starting, four per-piece sets, each fading its piece to 0.6 alpha while
     * rotating and sliding it from an offset into place. Piece n waits (n-1) times startDelay, so
     * with (150, 500, 170) the pieces start at 0, 170, 340 and 510 ms, and the whole set lasts 510
     * + 500 = 1010 ms, because the movement outlasts the fade.
     */
    private AnimatorSet createPuzzleAnimator(int durationOpacity, int durationMovement, int startDelay) {
        //Prima di tutto, opacita'
        Animator op1 = ObjectAnimator.ofFloat(puzzle1View, "alpha", 0.f, .6f).setDuration(durationOpacity);
        Animator op2 = ObjectAnimator.ofFloat(puzzle2View, "alpha", 0.f, .6f).setDuration(durationOpacity);
        Animator op3 = ObjectAnimator.ofFloat(puzzle3View, "alpha", 0.f, .6f).setDuration(durationOpacity);
        Animator op4 = ObjectAnimator.ofFloat(puzzle4View, "alpha", 0.f, .6f).setDuration(durationOpacity);

        op1.setInterpolator(new AccelerateInterpolator());
        op2.setInterpolator(new AccelerateInterpolator());
        op3.setInterpolator(new AccelerateInterpolator());
        op4.setInterpolator(new AccelerateInterpolator());

        // Every rotation and translation keyframe list ends at 0, so each piece comes to rest at
        // its layout position; the offsets are raw pixels, not scaled by density.
        ObjectAnimator rot1 = ObjectAnimator.ofFloat(puzzle1View, "rotation", -15, 10, 0).setDuration(durationMovement);
        ObjectAnimator rot2 = ObjectAnimator.ofFloat(puzzle2View, "rotation", -30, 0).setDuration(durationMovement);
        ObjectAnimator rot3 = ObjectAnimator.ofFloat(puzzle3View, "rotation", 40, 15,0).setDuration(durationMovement);
        ObjectAnimator rot4 = ObjectAnimator.ofFloat(puzzle4View, "rotation", 60, 0).setDuration(durationMovement);

        ObjectAnimator tx1 = ObjectAnimator.ofFloat(puzzle1View, "translationX", 86f, 0).setDuration(durationMovement);
        ObjectAnimator ty1 = ObjectAnimator.ofFloat(puzzle1View, "translationY", -40.f,-55.f, 0).setDuration(durationMovement);

        ObjectAnimator tx2 = ObjectAnimator.ofFloat(puzzle2View, "translationX", 66f, 0).setDuration(durationMovement);
        ObjectAnimator ty2 = ObjectAnimator.ofFloat(puzzle2View, "translationY", -40, -55, 0).setDuration(durationMovement);

        ObjectAnimator tx3 = ObjectAnimator.ofFloat(puzzle3View, "translationX", 86f, 0).setDuration(durationMovement);
        ObjectAnimator ty3 = ObjectAnimator.ofFloat(puzzle3View, "translationY", -60, -80, 0).setDuration(durationMovement);

        ObjectAnimator tx4 = ObjectAnimator.ofFloat(puzzle4View, "translationX", 66f, 0).setDuration(durationMovement);
        ObjectAnimator ty4 = ObjectAnimator.ofFloat(puzzle4View, "translationY", -60f, -80, 0).setDuration(durationMovement);

        AnimatorSet p1set = new AnimatorSet();
        AnimatorSet p2set = new AnimatorSet();
        AnimatorSet p3set = new AnimatorSet();
        AnimatorSet p4set = new AnimatorSet();

        p1set.playTogether(op1, rot1, tx1, ty1);
        p2set.playTogether(op2, rot2, tx2, ty2);
        p2set.setStartDelay(startDelay);
        p3set.playTogether(op3, rot3, tx3, ty3);
        p3set.setStartDelay(startDelay * 2);
        p4set.playTogether(op4, rot4, tx4, ty4);
        p4set.setStartDelay(startDelay * 3);

        AnimatorSet all = new AnimatorSet();
        all.playTogether(p1set, p2set, p3set, p4set);

        return all;
    }


    /**
     * With both flags off, neither a back press nor a touch outside closes the dialog, so it only
     * goes away when code dismisses it.
     */
    private void configureDialog() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * The dialog is shown before the views are looked up; the isShowing() checks in the animation
     * loops depend on this shown state.
     */
    private void initViews() {
        setContentView(R.layout.popup_import_loader);
        show();

        boxImage = findViewById(R.id.imgBox);
        deviceView = findViewById(R.id.imgDevice);

        lineHoriView = findViewById(R.id.imgLineHori);
        lineVertView = findViewById(R.id.imgLineVert);

        puzzle1View = findViewById(R.id.imgPz1);
        puzzle2View = findViewById(R.id.imgPz2);
        puzzle3View = findViewById(R.id.imgPz3);
        puzzle4View = findViewById(R.id.imgPz4);
        puzzleLayout = findViewById(R.id.layImportPuzzle);

        boxLayout = findViewById(R.id.layImportBox);

        titleText = findViewById(R.id.txt1);
        subtitleText = findViewById(R.id.txt2);
        extraText = findViewById(R.id.txt3);

        progressBar = findViewById(R.id.progress_horizontal);

        // The theme picks the white or the black icon pair; layer 0 is the closed box and layer 1
        // the open one, so startTransition opens the box.
        if (AppUtils.applyDarkTheme(getContext())) {
            boxTransition = new TransitionDrawable(new Drawable[]{
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_package_variant_closed_white_48dp),
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_package_variant_white_48dp)
            });
        } else {
            boxTransition = new TransitionDrawable(new Drawable[]{
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_package_variant_closed_black_48dp),
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_package_variant_black_48dp)
            });
        }

        // With cross-fade on, the closed icon fades out while the open one fades in, instead of
        // staying drawn underneath it.
        boxTransition.setCrossFadeEnabled(true);
        boxImage.setImageDrawable(boxTransition);

        configureDialog();
    }

    /**
     * Opens the box: after startDelay the drawable cross-fades to the open icon while the image
     * shrinks to 90% and grows back, each half taking transitionDuration / 2, and then boxLayout
     * slides 85 px right over transitionDelay. The returned set is already running, and
     * dismissAnimated attaches its end listener afterwards. With (500, 200, 200) the cross-fade
     * and scaling run from 500 to 700 ms and the slide from 700 to 900 ms.
     */
    private AnimatorSet startBoxAnimation(final int startDelay, int transitionDuration, int transitionDelay) {

        //MOMENTO CAMBIO DI STATO
        Handler h = new Handler();
        // The drawable change is posted separately, timed to the same startDelay as the scaling
        // set.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                boxTransition.startTransition(transitionDuration);

            }
        }, startDelay);

        //MOMENTO FADE-IN DEVICE
        final int deviceVisibilityDelay = startDelay + transitionDuration + transitionDelay;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                getDeviceView(ProgressDialog.this).setVisibility(View.VISIBLE);
                AppUtils.animateView(getContext(), getDeviceView(ProgressDialog.this), R.anim.enter_pulse_half);

            }
        }, deviceVisibilityDelay);

        Animator s1 = ObjectAnimator.ofFloat(boxImage, "scaleX", 1.f, .9f).setDuration(transitionDuration / 2);
        Animator s2 = ObjectAnimator.ofFloat(boxImage, "scaleY", 1.f, .9f).setDuration(transitionDuration / 2);

        Animator s3 = ObjectAnimator.ofFloat(boxImage, "scaleX", .9f, 1.0f).setDuration(transitionDuration / 2);
        Animator s4 = ObjectAnimator.ofFloat(boxImage, "scaleY", .9f, 1.0f).setDuration(transitionDuration / 2);

        s1.setInterpolator(new DecelerateInterpolator());
        s2.setInterpolator(new DecelerateInterpolator());
        s3.setInterpolator(new AccelerateInterpolator());
        s4.setInterpolator(new AccelerateInterpolator());

        Animator a1 = ObjectAnimator.ofFloat(boxLayout, "translationX", 0.f, 85).setDuration(transitionDelay);

        AnimatorSet start = new AnimatorSet();
        AnimatorSet rest = new AnimatorSet();

        start.playTogether(s1, s2);
        rest.playTogether(s3, s4);

        AnimatorSet all = new AnimatorSet();

        // Shrink, regrow, then slide; the whole chain waits startDelay so it lines up with the
        // posted cross-fade.
        all.playSequentially(start, rest, a1);
        all.setStartDelay(startDelay);
        all.start();

        return all;
    }

    /**
     * Only the density is read here; the layout is inflated later, by initViews.
     */
    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        density = AppUtils.getDensity(context);
    }

    /**
     * Shows the dialog, starts the intro and both idle loops, and returns this dialog.
     */
    public Dialog showAnimated() {
        // Attribuisci la vista XML
        initViews();

        // Travel distances in pixels: hV moves the vertical line sideways, and hH moves the
        // horizontal line down and sets how far above its place the box starts.
        float hV = 48.f * density;
        float hH = 47.f * density;

        //FASE 1: Fade in e upMove scatola + effetto atterraggio
        AnimatorSet set1 = new AnimatorSet();

        Animator op01 = ObjectAnimator.ofFloat(boxImage, "alpha", 0.f, 0.6f).setDuration(400);

        Animator tr01 = ObjectAnimator.ofFloat(boxImage, "translationY", -hH, 0.f).setDuration(600);
        // After the 600 ms drop, the box hops 7 dp up and back over 200 ms, so phase 1 ends at 800
        // ms.
        Animator land = ObjectAnimator.ofFloat(boxImage, "translationY", 0.f, 7 * -density, 0.f).setDuration(200);

        tr01.setInterpolator(new AccelerateInterpolator());
        set1.playTogether(op01, tr01);
        set1.play(land).after(tr01);

        //FASE 2: Fade in e movimenti linee
        ObjectAnimator lineHoriOpacity = ObjectAnimator.ofFloat(lineHoriView, "alpha", 0.f, 0.6f).setDuration(500);
        ObjectAnimator lineVertOpacity = ObjectAnimator.ofFloat(lineVertView, "alpha", 0.f, 0.6f).setDuration(500);

        ObjectAnimator lineHoriStart = ObjectAnimator.ofFloat(lineHoriView, "translationY", 0, hH).setDuration(500);
        ObjectAnimator lineHoriPart2 = ObjectAnimator.ofFloat(lineHoriView, "translationY", 0, hH).setDuration(500);
        ObjectAnimator lineHoriReposition = ObjectAnimator.ofFloat(lineHoriView, "translationY", hH, 0).setDuration(500);

        ObjectAnimator lineVertStart = ObjectAnimator.ofFloat(lineVertView, "translationX", 0, hV).setDuration(500);
        ObjectAnimator lineVertPart2 = ObjectAnimator.ofFloat(lineVertView, "translationX", 0, hV).setDuration(500);
        ObjectAnimator lineVertReposition = ObjectAnimator.ofFloat(lineVertView, "translationX", hV, 0).setDuration(500);

        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(lineHoriStart, lineVertStart, lineHoriOpacity, lineVertOpacity);
        // The 800 ms delay starts the lines once the box has landed; they fade in and slide out
        // over 500 ms, finishing at 1300 ms.
        set2.setStartDelay(800);

        //FASE 3: loop infinito delle due linee in moto
        lineAnimSet = new AnimatorSet();
        // Each pass snaps both lines from their offset back to 0 and then sweeps them out again,
        // 1000 ms per pass; the first pass waits until phase 2 has left the lines at their offset.
        lineAnimSet.playTogether(lineHoriReposition, lineVertReposition);
        lineAnimSet.play(lineVertPart2).after(lineVertReposition);
        lineAnimSet.play(lineHoriPart2).after(lineHoriReposition);

        lineAnimSet.setStartDelay(1300);

        //FASE 4: scuotimento scatola in loop, ogni 5 secondi
        ObjectAnimator shakeLeft = ObjectAnimator.ofFloat(boxImage, "translationX", 0, -5 * density, 5 * density, -10 * density, 10 * density, -5 * density, 5 * density, 0).setDuration(400);
        ObjectAnimator shakeTop = ObjectAnimator.ofFloat(boxImage, "translationY", 0, -5 * density, 0, -10 * density, 0).setDuration(400);
        // The rotation amplitude is 10 degrees multiplied by density, so it grows on denser
        // screens.
        ObjectAnimator shake = ObjectAnimator.ofFloat(boxImage, "rotation", 0, -10 * density, 10 * density, -10 * density, 0).setDuration(400);
        // Holds rotation at 0 for 5000 ms, which serves as the wait before each shake; one loop
        // pass takes 5000 + 400 = 5400 ms.
        ObjectAnimator initialMovement = ObjectAnimator.ofFloat(boxImage, "rotation", 0, 0).setDuration(5000);

        shakeAnimSet = new AnimatorSet();
        shakeAnimSet.playTogether(shake, shakeLeft, shakeTop);
        shakeAnimSet.play(initialMovement).before(shake);

        lineAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The 1300 ms delay is only for the first pass. Restarts begin at once, so the
                // loop has no gap, and stop once the dialog is dismissed.
                lineAnimSet.setStartDelay(0);
                if (isShowing())
                    lineAnimSet.start();
            }
        });

        // The shake restarts after each pass while the dialog is showing; dismissAnimated removes
        // this listener before ending the set.
        shakeAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isShowing())
                    shakeAnimSet.start();
            }
        });

        // All four sets start at once; the start delays set above decide their order.
        set1.start();
        set2.start();
        lineAnimSet.start();
        shakeAnimSet.start();

        return this;
    }

    /**
     * Shows the dialog without the intro and goes straight to the exit chain, with the box opening
     * after 500 ms; lineAnimSet stays null, so dismissAnimated skips stopping the loops.
     */
    public Dialog showQuick() {
        this.initViews();
        this.dismissAnimated(500);
        return this;
    }

    /**
     * Needs initViews to have run. Max is set before progress so the new value is clamped against
     * the new range; a null msg makes the extra line invisible while keeping its space in the
     * layout.
     */
    public void updateProgress(int current, int max, String msg) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(max);
        progressBar.setProgress(current);
        if (msg != null) {
            extraText.setVisibility(View.VISIBLE);
            extraText.setText(msg);
        } else {
            extraText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the exit chain: the box opens after durationMillis, then the puzzle pieces fly in,
     * then the group leaves. The puzzle and exit sets restart each other on end, so that pair
     * keeps cycling until the dialog is dismissed.
     */
    public Dialog dismissAnimated(int durationMillis) {

        // Switches the texts to the writing stage before the exit animations begin.
        titleText.setText(getContext().getString(R.string.writing_data));
        subtitleText.setText(getContext().getString(R.string.import_progress_text));

        // Null when showAnimated never ran. Listeners are removed first so that stopping does not
        // restart either loop, and end() snaps the shake to its final values, all 0, which leaves
        // the box upright and unshifted.
        if (lineAnimSet != null) {
            lineAnimSet.removeAllListeners();
            lineAnimSet.cancel();

            shakeAnimSet.removeAllListeners();
            shakeAnimSet.end();
        }

        // fillAfter keeps both lines in the animation's end state rather than letting them return
        // to how they looked before it.
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.exit_alpha);
        a.setFillAfter(true);

        lineHoriView.startAnimation(a);
        lineVertView.startAnimation(a);

        //MOMENTO FADE-OUT CAMBIO SCATOLA
        AnimatorSet boxField = startBoxAnimation(durationMillis, 200, 200);
        AnimatorSet puzzleField = createPuzzleAnimator(150, 500, 170);
        AnimatorSet layoutExit = createLayoutExitAnimator(400, 250);

        // boxField is already running when this listener is added, and its end still triggers the
        // puzzle pass.
        boxField.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                puzzleField.start();
            }
        });

        puzzleField.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutExit.start();
            }
        });

        layoutExit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isShowing())
                    puzzleField.start();
            }
        });

        boxField.start();

        return this;
    }

    /**
     * Static accessors through which the anonymous listeners above reach this instance's views.
     */
    static View getDeviceView(ProgressDialog instance)
    {
        return instance.deviceView;
    }

    static View getPuzzle1(ProgressDialog instance)
    {
        return instance.puzzle1View;
    }

    static View getPuzzle2(ProgressDialog instance)
    {
        return instance.puzzle2View;
    }

    static View getPuzzle3(ProgressDialog instance)
    {
        return instance.puzzle3View;
    }

    static View getPuzzle4(ProgressDialog instance)
    {
        return instance.puzzle4View;
    }

    static View getPuzzleLayout(ProgressDialog instance)
    {
        return instance.puzzleLayout;
    }
}

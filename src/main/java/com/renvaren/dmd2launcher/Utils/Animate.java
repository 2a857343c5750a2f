/*
 * Runs short view animations through the YoYo library and ties view visibility to animation start
 * and end. Each method returns at once while the animation runs asynchronously, and follow-up work
 * happens only inside YoYo.AnimatorCallback instances passed to onStart or onEnd. Two-step effects
 * are chained by starting the second animation from the first one's onEnd, and methods taking an
 * animationEnd call it from the last step's onEnd. Entry animations set the view VISIBLE in
 * onStart, and exit animations set it INVISIBLE or GONE in onEnd. Every method does nothing for a
 * null view, so a supplied animationEnd is then never called.
 */
package com.renvaren.dmd2launcher.Utils;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Animate {
    /**
     * Completion hook for the methods that take one; complete() runs from a YoYo onEnd callback
     * after the final animation step, not when the starting method returns.
     */
    public interface animationEnd {
        void complete();
    }

    /**
     * Shrinks the view with a 60 ms ZoomOut, then restores it with a 60 ms ZoomIn, and calls
     * callback.complete() only after that second step ends, so the caller's action follows roughly
     * 120 ms of press feedback; a null callback with a non-null view throws when the chain reaches
     * complete().
     */
    public static void buttonPressCallback(animationEnd callback, View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    callback.complete();
                }
            };
            // Declared after callback2 because it hands callback2 to the ZoomIn it starts; this is
            // what makes the two steps run one after the other instead of together.
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.ZoomIn)
                            .duration(60)
                            .repeat(0)
                            .onEnd(callback2)
                            .playOn(view);
                }
            };
            // Only this first step is started here; the rest of the chain is driven by callback1
            // when ZoomOut ends.
            YoYo.with(Techniques.ZoomOut)
                    .duration(60)
                    .repeat(0)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }


    /**
     * Same ZoomOut-then-ZoomIn press effect of 60 ms per step as buttonPressCallback, but with no
     * end notification, so callers cannot wait for it.
     */
    public static void buttonPressAnimate(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.ZoomIn)
                            .duration(60)
                            .repeat(0)
                            .playOn(view);
                }
            };
            YoYo.with(Techniques.ZoomOut)
                    .duration(60)
                    .repeat(0)
                    .onEnd(callback2)
                    .playOn(view);
        }
    }


    /**
     * Slides the view in from the right over 100 ms; setting VISIBLE in onStart lets a view hidden
     * with INVISIBLE or GONE appear as the slide begins rather than before it.
     */
    public static void viewSlideInRight(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInRight)
                    .duration(100)
                    .repeat(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Slides the view up and out over 100 ms, forcing it VISIBLE at the start so the exit is seen
     * even if it was hidden, then leaving it INVISIBLE, which keeps its layout space, before
     * notifying the caller.
     */
    public static void viewSlideOutUpCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    // Hidden before complete() so the caller already sees the final INVISIBLE
                    // state, for example when it shows another view from the callback.
                    view.setVisibility(View.INVISIBLE);
                    callback.complete();
                }
            };
            YoYo.with(Techniques.SlideOutUp)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }


    /**
     * Entry counterpart of viewSlideOutUpCallback: a 100 ms SlideInUp that shows the view as it
     * starts, with no end notification.
     */
    public static void viewSlideInUp(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInUp)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Same show, slide, hide-INVISIBLE, then notify sequence as viewSlideOutUpCallback, moving
     * downward over 100 ms.
     */
    public static void viewSlideOutDownCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                    callback.complete();
                }
            };
            YoYo.with(Techniques.SlideOutDown)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * 100 ms SlideInDown that makes the view visible as it starts and leaves it visible
     * afterwards.
     */
    public static void viewSlideInDown(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInDown)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Exit to the left over 100 ms with the same visibility handling and callback order as the
     * other slide-out methods: VISIBLE at start, INVISIBLE at end, then complete().
     */
    public static void viewSlideOutLeftCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                    callback.complete();
                }
            };
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * 100 ms SlideInLeft showing the view at start; a shorter alternative to the 150 ms and 250 ms
     * left slide-ins below.
     */
    public static void viewSlideInLeft2(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInLeft)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Right-hand exit that runs 150 ms, longer than the 100 ms used by the other callback
     * slide-outs, then hides the view INVISIBLE and notifies the caller.
     */
    public static void viewSlideOutRightCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                    callback.complete();
                }
            };
            YoYo.with(Techniques.SlideOutRight)
                    .duration(150)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * Plays a 150 ms SlideInLeft entry, making the view visible as it starts; unlike the
     * two-argument overload it neither hides the view nor notifies anyone.
     */
    public static void viewSlideOutLeftCallback(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    if (view!=null){
                        view.setVisibility(View.VISIBLE);
                    }
                }
            };
            YoYo.with(Techniques.SlideInLeft)
                    .duration(150)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Slower 250 ms SlideInRight that shows the view at start; it takes no callback and reports
     * nothing on completion.
     */
    public static void viewSlideInRightCallback(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInRight)
                    .duration(250)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * 250 ms left-side counterpart of viewSlideInRightCallback, with the same show-on-start
     * behaviour and no completion report.
     */
    public static void viewSlideInLeftCallback(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInLeft)
                    .duration(250)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }

    /**
     * Slides the view out to the left over 250 ms and sets it GONE when done, so the surrounding
     * layout closes the gap; visibility is not touched at the start, so a view that is already
     * hidden animates unseen.
     */
    public static void viewSlideAwayLeftCallback(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.GONE);
                }
            };
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(250)
                    .repeat(0)
                    .delay(0)
                    .onEnd(callback2)
                    .playOn(view);
        }
    }

    /**
     * 100 ms SlideOutRight that shows the view at start and leaves it INVISIBLE, keeping its
     * layout space, with no completion notification.
     */
    public static void viewSlideOut(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                }
            };
            YoYo.with(Techniques.SlideOutRight)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * Behaves like viewSlideInRight, a 100 ms SlideInRight showing the view at start; the only
     * difference is the explicit zero delay.
     */
    public static void viewSlideInRight2(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.SlideInRight)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }


    /**
     * 100 ms FadeIn that makes the view VISIBLE as the fade begins, so a view hidden with
     * INVISIBLE or GONE takes part in the fade.
     */
    public static void viewFadeIn(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.FadeIn)
                    .duration(100)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .playOn(view);
        }
    }


    /**
     * Single 150 ms pulse; it changes no visibility, so a hidden view stays hidden.
     */
    public static void viewPulse(View view){
        if (view!=null){
            YoYo.with(Techniques.Pulse)
                    .duration(150)
                    .repeat(0)
                    .delay(0)
                    .playOn(view);
        }
    }

    /**
     * Slower form of the press effect: ZoomOut then ZoomIn at 250 ms each, chained through onEnd,
     * with no notification.
     */
    public static void viewPulse2(View view){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.ZoomIn)
                            .duration(250)
                            .repeat(0)
                            .playOn(view);
                }
            };
            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .onEnd(callback2)
                    .playOn(view);
        }
    }

    /**
     * Rotates the view out and back in, 500 ms per step, then calls complete(), about one second
     * in total; the method runs this pair once, with repeat(0) on both steps.
     */
    public static void viewPulseRepeat(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    callback.complete();
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.RotateIn)
                            .duration(500)
                            .repeat(0)
                            .onEnd(callback2)
                            .playOn(view);
                }
            };
            YoYo.with(Techniques.RotateOut)
                    .duration(500)
                    .repeat(0)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * Slow 650 ms FlipOutY exit that shows the view at start, hides it INVISIBLE at the end and
     * then calls complete().
     */
    public static void viewFlipOutYSlowCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                    callback.complete();
                }
            };
            YoYo.with(Techniques.FlipOutY)
                    .duration(650)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * 650 ms FlipInY entry that shows the view as it starts and calls complete() when it ends,
     * leaving it visible.
     */
    public static void viewFlipInYSlowCallback(View view, animationEnd callback){
        if (view!=null){
            YoYo.AnimatorCallback callback2 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    callback.complete();
                }
            };
            YoYo.with(Techniques.FlipInY)
                    .duration(650)
                    .repeat(0)
                    .delay(0)
                    .onStart(callback2)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * Shows the view at once, flashes it with a 1500 ms Flash repeated through repeat(5), then
     * sets it GONE so it leaves the layout.
     */
    public static void blinkViewAndHide(View view){
        if (view!=null){
            // Visibility is set before the animation is started rather than in onStart, so the
            // view appears immediately.
            view.setVisibility(View.VISIBLE);
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    view.setVisibility(View.GONE);
                }
            };
            YoYo.with(Techniques.Flash)
                    .duration(1500)
                    .repeat(5)
                    .delay(0)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }

    /**
     * Same immediate show and 1500 ms Flash as blinkViewAndHide, but with repeat(3), and the view
     * ends visible instead of gone.
     */
    public static void blinkView(View view){
        if (view!=null){
            view.setVisibility(View.VISIBLE);
            YoYo.AnimatorCallback callback1 = new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    // Sets VISIBLE again after the last flash so the view is left shown once
                    // blinking stops.
                    view.setVisibility(View.VISIBLE);
                }
            };
            YoYo.with(Techniques.Flash)
                    .duration(1500)
                    .repeat(3)
                    .delay(0)
                    .onEnd(callback1)
                    .playOn(view);
        }
    }
}

/*
 * Plays short view animations through the YoYo library and ties view visibility to their start and
 * end. Entrance methods make the view VISIBLE when the animation starts. Exit methods set it
 * INVISIBLE when the animation ends and then call the caller's animationEnd, so code waiting on
 * complete() runs after the view is hidden. Two-phase effects start a second animation from the
 * first one's onEnd, and only the chained one reports completion. Every method returns at once on
 * a null view, and then no callback is ever called.
 */
package com.renvaren.dmd2_utils;

import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Animate {
    /**
     * complete must be non-null, since it is called without a check when the chain ends.
     */
    public static void buttonPressCallback (final animationEnd complete, final View view)
    {
        if(view == null)
            return;

        // Last stage of the chain, defined first because the ZoomIn stage refers to it.
        YoYo.AnimatorCallback callback = animator -> complete.complete();

        // Second stage, started from ZoomOut's onEnd on the same view.
        YoYo.AnimatorCallback getSmall = animator -> YoYo.with(Techniques.ZoomIn)
                .duration(60)
                .repeat(0)
                .onEnd(callback)
                .playOn(view);



        // Starts the chain; complete() fires after two 60 ms phases, about 120 ms in all.
        YoYo.with(Techniques.ZoomOut)
                .duration(60)
                .repeat(0)
                .onEnd(getSmall)
                .playOn(view);


    }

    /**
     * Same ZoomOut-then-ZoomIn press effect as buttonPressCallback, with no completion callback.
     */
    public static void buttonPressAnimate(final View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback = animator -> YoYo.with(Techniques.ZoomIn)
                .duration(60)
                .repeat(0)
                .playOn(view);


        YoYo.with(Techniques.ZoomOut)
                .duration(60)
                .repeat(0)
                .onEnd(callback)
                .playOn(view);


    }

    public static void  viewSlideInRight(View view)
    {
        if(view == null)
            return;

        // Visibility is set in onStart, so a hidden view appears only when the slide actually
        // begins.
        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInRight)
                .duration(100)
                .repeat(0)
                .onStart(callback_on_start)
                .playOn(view);
    }

    public static void  viewSlideInLeft(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        // Waits 100 ms before starting, so the view keeps its current visibility until then and
        // the whole slide takes about 200 ms; viewSlideInLeft2 is the same slide with no delay.
        YoYo.with(Techniques.SlideInLeft)
                .duration(100)
                .repeat(0)
                .delay(100)
                .onStart(callback_on_start)
                .playOn(view);
    }
    /**
     * A 10 ms slide with no delay, close to an instant show.
     */
    public static void  viewSlideInLeftUltraFast(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInLeft)
                .duration(10)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }
    /**
     * Keeps the view visible while it slides out, hides it once done, then calls complete, which
     * must be non-null.
     */
    public static void viewSlideOutUpCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);

        // Hiding comes before complete(), so a caller that checks visibility from the callback
        // already sees INVISIBLE.
        YoYo.AnimatorCallback callback_on_end = animator -> {
            view.setVisibility(View.INVISIBLE);
            complete.complete();
        };


        YoYo.with(Techniques.SlideOutUp)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }
    /**
     * Entrance counterpart of viewSlideOutUpCallback: 100 ms, visible from onStart.
     */
    public static void viewSlideInUp(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInUp)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }

    /**
     * Same visible, slide, hide, complete sequence as viewSlideOutUpCallback, moving downward.
     */
    public static void viewSlideOutDownCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);

        YoYo.AnimatorCallback callback_on_end = animator -> {
            view.setVisibility(View.INVISIBLE);
            complete.complete();
        };


        YoYo.with(Techniques.SlideOutDown)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }

    /**
     * Entrance counterpart of viewSlideOutDownCallback.
     */
    public static void viewSlideInDown(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInDown)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }

    /**
     * Slides out to the left, then hides the view before calling complete.
     */
    public static void viewSlideOutLeftCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);

        YoYo.AnimatorCallback callback_on_end = animator -> {
            view.setVisibility(View.INVISIBLE);
            complete.complete();
        };


        YoYo.with(Techniques.SlideOutLeft)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }

    public static void viewSlideInLeft2(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInLeft)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }

    /**
     * Slides out to the right, then hides the view before calling complete.
     */
    public static void viewSlideOutRightCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);

        YoYo.AnimatorCallback callback_on_end = animator -> {
            view.setVisibility(View.INVISIBLE);
            complete.complete();

        };


        YoYo.with(Techniques.SlideOutRight)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }
    /**
     * Slides right and hides the view like viewSlideOutRightCallback, but reports nothing on
     * completion.
     */
    public static void viewSlideOut(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);

        YoYo.AnimatorCallback callback_on_end = animator -> view.setVisibility(View.INVISIBLE);


        YoYo.with(Techniques.SlideOutRight)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }
    /**
     * The same 100 ms SlideInRight as viewSlideInRight, with the delay set explicitly to 0.
     */
    public static void viewSlideInRight2(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.SlideInRight)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }

    /**
     * A 100 ms fade in, with the view made visible as the fade starts.
     */
    public static void viewFadeIn(View view)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);


        YoYo.with(Techniques.FadeIn)
                .duration(100)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .playOn(view);
    }
    /**
     * Pulses once for 150 ms and leaves visibility untouched, so a hidden view shows nothing.
     */
    public static void viewPulse(View view)
    {
        if(view == null)
            return;

        YoYo.with(Techniques.Pulse)
                .duration(150)
                .repeat(0)
                .delay(0)
                .playOn(view);
    }

    public static void viewPulseRepeat (final View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback = animator -> complete.complete();

        YoYo.AnimatorCallback getSmall = animator -> YoYo.with(Techniques.RotateIn)
                .duration(500)
                .repeat(0)
                .onEnd(callback)
                .playOn(view);



        // Runs one RotateOut then RotateIn pair, 500 ms each, and calls complete after about 1000
        // ms; with repeat(0) the pair is not looped here.
        YoYo.with(Techniques.RotateOut)
                .duration(500)
                .repeat(0)
                .onEnd(getSmall)
                .playOn(view);


    }


    /**
     * Slower exit: a 650 ms FlipOutY, then INVISIBLE, then complete.
     */
    public static void viewFlipOutYSlowCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);
        YoYo.AnimatorCallback callback_on_end = animator -> {
            view.setVisibility(View.INVISIBLE);
            complete.complete();
        };

        YoYo.with(Techniques.FlipOutY)
                .duration(650)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }

    /**
     * A 650 ms FlipInY; unlike the exit methods it leaves the view visible at the end and only
     * calls complete.
     */
    public static void viewFlipInYSlowCallback(View view, final animationEnd complete)
    {
        if(view == null)
            return;

        YoYo.AnimatorCallback callback_on_start = animator -> view.setVisibility(View.VISIBLE);
        YoYo.AnimatorCallback callback_on_end = animator -> complete.complete();


        YoYo.with(Techniques.FlipInY)
                .duration(650)
                .repeat(0)
                .delay(0)
                .onStart(callback_on_start)
                .onEnd(callback_on_end)
                .playOn(view);
    }

    public static void blinkView(View view)
    {
        if(view != null)
        {

            // The view is made VISIBLE at once, before the animation is queued, rather than from
            // onStart.
            view.setVisibility(View.VISIBLE);

            // Ends with GONE, which also removes the view from layout, not INVISIBLE as the other
            // exit animations use.
            YoYo.AnimatorCallback callback_on_end = animator -> view.setVisibility(View.GONE);


            // A 500 ms Flash with a repeat count of 2, so the view blinks more than once before it
            // is removed.
            YoYo.with(Techniques.Flash)
                    .duration(500)
                    .repeat(2)
                    .delay(0)
                    .onEnd(callback_on_end)
                    .playOn(view);
        }

    }

    /**
     * Single-method listener that the callback variants invoke after their final animation phase
     * ends; it is never called when the view passed in was null.
     */
    public interface animationEnd {
        void complete();
    }
}

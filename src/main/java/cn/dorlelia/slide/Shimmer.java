/*
 * Animates the light band of ShimmerTextViews. Each start() builds an endless 0-to-1 ValueAnimator
 * that takes 1500 ms per sweep, and its updates move the view's band. It also turns the view's
 * shimmering on and keeps the animator in a list. cancel() stops every kept animator, and their
 * cancel listener turns shimmering off again. setStartDelay only affects animators started after
 * it.
 */
package cn.dorlelia.slide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Sweeps the light band of ShimmerTextViews again and again until cancel().
 */
public class Shimmer {

	private static final long DURATION = 1500;

	private long mStartDelay;
	private final List<ValueAnimator> mAnimators = new ArrayList<ValueAnimator>();

	public void setStartDelay(long startDelay) {
		mStartDelay = startDelay;
	}

	public void start(final ShimmerTextView view) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setStartDelay(mStartDelay);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setGradientX((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				view.setShimmering(false);
			}
		});
		// Set before the animator starts so the shader is already used on the first update.
		view.setShimmering(true);
		animator.start();
		mAnimators.add(animator);
	}

	/**
	 * Stops every sweep this Shimmer started; the texts are drawn plain again.
	 */
	public void cancel() {
		for (ValueAnimator animator : mAnimators) {
			animator.cancel();
		}
		mAnimators.clear();
	}
}

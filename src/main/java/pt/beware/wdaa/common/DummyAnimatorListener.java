package pt.beware.wdaa.common;

import com.renleren.common.utils.AnimationUtils;

/**
 * Listener for android.animation animators with every callback doing nothing. The same adapter as
 * AnimationUtils.SimpleAnimatorListener, under the app's name.
 */
public abstract class DummyAnimatorListener extends AnimationUtils.SimpleAnimatorListener {
}

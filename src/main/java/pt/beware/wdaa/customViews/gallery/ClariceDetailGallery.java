/*
 * Shows the image file names passed in the launching intent in a full-screen gallery. When the
 * activity resumes, the backdrop fades in and the gallery slides toward the vertical middle. A
 * back press, a tap on the back shadow or a swipe on the root layout each start the same exit: the
 * gallery slides back to translationY 0, then the container fades out, then the activity finishes
 * with no window transition. The shared animating flag lets only the first of these triggers run
 * that exit.
 */
package pt.beware.wdaa.customViews.gallery;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.DummyAnimatorListener;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.customViews.SwipeRelativeLayout;

public class ClariceDetailGallery extends FragmentActivity {

    private static final String TAG = "ClariceDetailGallery";
    private ClariceGallery gallery;
    private View parent;
    private boolean animating = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);
        final ArrayList<String> filenames = getIntent().getStringArrayListExtra(Constants.FILENAMES_LIST);
        Log.d(TAG, "Images we have: " + filenames.size());
        gallery = (ClariceGallery) findViewById(R.id.gallery);
        gallery.setFiles(filenames);
        final View backShadow = findViewById(R.id.backShadow);
        // The container starts fully transparent so the fade to alpha 1 in onResume begins from
        // invisible.
        parent = (View) backShadow.getParent();
        parent.setAlpha(0);
        backShadow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                animateOut();
            }
        });

        // The arrows are dimmed and the gallery's own shadow is hidden, since the back shadow is
        // the backdrop here.
        gallery.setArrowsAlpha(0.65f);
        gallery.setShadowVisibility(View.GONE);

        SwipeRelativeLayout swipeRelativeLayout = (SwipeRelativeLayout) findViewById(R.id.root);
        swipeRelativeLayout.setOnSwipeListener(new SwipeRelativeLayout.OnSwipeListener() {
            @Override public void onSwipe() {
                animateOut();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        parent.animate().alpha(1).setDuration(100).start();
        // This runs on every resume, so the fade and slide replay each time the activity returns
        // to the foreground.
        slideToMiddle();
    }

    private void slideToMiddle() {
        final int screenH = Utils.getScreenHeight(this);
        final int galleryH = getResources().getDimensionPixelSize(R.dimen.gallery_height);
        // Offset of half the screen minus half the gallery, from the gallery's laid-out position;
        // for a 1920 px screen and a 600 px gallery, 960 - 300 = 660.
        final int middle = screenH / 2 - galleryH / 2;
        gallery.animate().translationY(middle).setDuration(300).setStartDelay(80).setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override public void onBackPressed() {
        animateOut();
    }

    private void animateOut() {
        // The flag is set once and never cleared, so repeated taps, swipes or back presses during
        // the exit are ignored.
        if (!animating) {
            animating = true;

            gallery.animate().translationY(0).setDuration(200).setListener(new AnimationUtils.SimpleAnimatorListener() {
                @Override public void onAnimationEnd(final Animator animation) {
                    // The fade starts only when the slide has ended, so the two steps play one
                    // after the other.
                    parent.animate().setDuration(300).setListener(new DummyAnimatorListener() {
                        @Override public void onAnimationEnd(final Animator animator) {
                            finish();
                            // Called right after finish so the default exit animation does not
                            // play over the fade that has already run.
                            overridePendingTransition(0, 0);
                        }
                    }).alpha(0).start();
                }
            });
        }
    }
}

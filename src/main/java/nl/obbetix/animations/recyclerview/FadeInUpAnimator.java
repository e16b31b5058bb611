/*
 * Runs its own add animations alongside those of DefaultItemAnimator. animateAdd puts a holder in
 * its start pose and queues it. runPendingAnimations does the base class's work, then starts the
 * queued adds and moves them to the running list, and finishAdd resets the view and reports it
 * done. endAnimation, endAnimations and isRunning take both lists into account as well as the base
 * class.
 */
package nl.obbetix.animations.recyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator for RecyclerView: added items fade in while moving up from a quarter of their
 * height below their place. Removals, moves and changes animate as in DefaultItemAnimator.
 */
public class FadeInUpAnimator extends DefaultItemAnimator {

    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningAdditions = new ArrayList<>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Ends any animation still on this holder before the start pose is set.
        endAnimation(holder);
        View view = holder.itemView;
        // Uses the current height, so a view whose height is 0 only fades in.
        view.setTranslationY(view.getHeight() * .25f);
        view.setAlpha(0);
        pendingAdditions.add(holder);
        // Returning true asks RecyclerView to call runPendingAnimations.
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        List<RecyclerView.ViewHolder> additions = new ArrayList<>(pendingAdditions);
        pendingAdditions.clear();
        for (final RecyclerView.ViewHolder holder : additions) {
            final View view = holder.itemView;
            runningAdditions.add(holder);
            dispatchAddStarting(holder);
            view.animate().translationY(0).alpha(1).setDuration(getAddDuration())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view's animator keeps its listener, so it is cleared here.
                            // Otherwise a later animation of the recycled view would call
                            // finishAdd for this holder again.
                            view.animate().setListener(null);
                            finishAdd(holder);
                        }
                    }).start();
        }
    }

    private void finishAdd(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        view.setTranslationY(0);
        view.setAlpha(1);
        // remove answers true only for a tracked holder, so each add is reported finished once,
        // even if both a cancel and an end reach here.
        if (runningAdditions.remove(holder) || pendingAdditions.remove(holder)) {
            dispatchAddFinished(holder);
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        if (runningAdditions.contains(item)) {
            // Cancelling runs the end listener, which calls finishAdd.
            item.itemView.animate().cancel();
        }
        if (pendingAdditions.contains(item)) {
            finishAdd(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdditions)) {
            finishAdd(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdditions)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdditions.isEmpty() || !runningAdditions.isEmpty() || super.isRunning();
    }
}

package androidx.fragment.app;

import android.view.View;

class FragmentManagerImpl$c$a implements Runnable {
    final FragmentManagerImpl$c this$1;

    FragmentManagerImpl$c$a(FragmentManagerImpl$c outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Does nothing unless val$b.getAnimatingAway() is still non-null. It clears it with setAnimatingAway(null) before
        // handing the fragment back to the manager.
        if (this.this$1.val$b.getAnimatingAway() != null) {
            this.this$1.val$b.setAnimatingAway((View) null);
            FragmentManagerImpl$c outer = this.this$1;
            FragmentManagerImpl fragmentManagerImpl = outer.this$0;
            Fragment fragment = outer.val$b;
            fragmentManagerImpl.moveToState(fragment, fragment.getStateAfterAnimating(), 0, 0, false);
        }
    }
}

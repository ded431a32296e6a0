package androidx.fragment.app;

import android.view.View;

class FragmentManagerImpl$c$a implements Runnable {
    final FragmentManagerImpl$c this$1;

    FragmentManagerImpl$c$a(FragmentManagerImpl$c outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Does nothing unless val$b.e() is still non-null. It clears it with b(null) before
        // handing the fragment back to the manager.
        if (this.this$1.val$b.e() != null) {
            this.this$1.val$b.b((View) null);
            FragmentManagerImpl$c outer = this.this$1;
            FragmentManagerImpl fragmentManagerImpl = outer.this$0;
            Fragment fragment = outer.val$b;
            fragmentManagerImpl.a(fragment, fragment.B(), 0, 0, false);
        }
    }
}

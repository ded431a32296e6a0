package androidx.fragment.app;

/**
 * Stand-in: fragment 1.1.0 has no class by this name. It holds the two fields that the tree's
 * FragmentManagerImpl$c$a reads: the manager and the fragment whose animation ended.
 */
class FragmentManagerImpl$c {
    final FragmentManagerImpl this$0;
    final Fragment val$b;

    FragmentManagerImpl$c(FragmentManagerImpl manager, Fragment fragment) {
        this.this$0 = manager;
        this.val$b = fragment;
    }
}

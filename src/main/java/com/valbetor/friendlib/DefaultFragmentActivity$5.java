package com.valbetor.friendlib;

class DefaultFragmentActivity$5 {
    /**
     * Holds one slot per RootApp constant, sized by RootApp.values().
     */
    static final int[] $SwitchMap$com$valbetor$friendlib$DefaultFragmentActivity$RootApp = new int[DefaultFragmentActivity.RootApp.values().length];
}

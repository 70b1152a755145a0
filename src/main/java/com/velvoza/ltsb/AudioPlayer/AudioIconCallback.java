package com.velvoza.ltsb.AudioPlayer;

/**
 * <b>This interface will be used by the AudioIcon, it will query the callbacks on user interactions.</b>
 */
public interface AudioIconCallback {

    /**
     * The callback to check if the icon can be switched to the on state.
     * @return returns true if the user can switch the icon to the on state
     */
    boolean canEnable();

    /**
     * The callback to check if the icon can be switched to the off state.
     * @return returns true if the user can switch the icon to the off state
     */
    boolean canDisable();
}

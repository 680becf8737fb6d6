/*
 * Lists the actions a volume key press can be mapped to, each with a fixed integer value that is
 * stored in preferences as a string and turned back into a constant with fromValue. The icons and
 * labels arrays run parallel to those values, so an action's value is its index into both.
 */
package com.velterix.bluetoothearphone;

import com.velterix.bluetooth.earphone.R;

public enum VolumeKeyAction{
    NOP(0),
    DEFAULT(1),
    NEXT_TRACK(2),
    PREVIOUS_TRACK(3),
    STOP(4),
    PAUSE(5),
    PLAY_PAUSE(6),
    SHOW_WIDGET(7);

    /**
     * Indexed by getValue(), so the entry order must follow the constants' values 0 to 7; for
     * example, NEXT_TRACK (2) uses the skip-next icon.
     */
    public static int icons[] = {
            R.drawable.ic_not_interested_grey_600_36dp,
            R.drawable.ic_remove_grey_600_36dp,
            R.drawable.ic_skip_next_grey_600_36dp,
            R.drawable.ic_skip_previous_grey_600_36dp,
            R.drawable.ic_stop_grey_600_36dp,
            R.drawable.ic_pause_grey_600_36dp,
            R.drawable.ic_play_arrow_grey_600_36dp,
            R.drawable.ic_battery_unknown_grey_600_36dp
    };

    /**
     * Indexed by getValue() like icons; the settings screen reads a stored value such as 5 and
     * shows labels[5], the pause label.
     */
    public static int labels[] = {
            R.string.action_no,
            R.string.action_system_default,
            R.string.action_media_next,
            R.string.action_media_previous,
            R.string.action_media_stop,
            R.string.action_media_pause,
            R.string.action_media_play,
            R.string.action_show_widget
    };

    private final int value;

    VolumeKeyAction(int value) {
        this.value = value;
    }

    /**
     * Any value outside 0 to 7, for example 9 or -1, falls through to NOP.
     */
    public static VolumeKeyAction fromValue(int value) {
        switch(value) {
            case 1:
                return DEFAULT;
            case 2:
                return NEXT_TRACK;
            case 3:
                return PREVIOUS_TRACK;
            case 4:
                return STOP;
            case 5:
                return PAUSE;
            case 6:
                return PLAY_PAUSE;
            case 7:
                return SHOW_WIDGET;
            case 0:
            default:
                return NOP;
        }
    }

    public int getValue() {
        return value;
    }
}

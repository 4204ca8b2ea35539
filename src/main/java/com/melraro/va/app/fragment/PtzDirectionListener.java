package com.melraro.va.app.fragment;

/**
 * Receives joystick direction codes: -2 left, 2 right, -1 up, 1 down.
 */
interface PtzDirectionListener {
    /**
     * 当转动方向改变时，调用此方法
     *
     * @return 接收或丢弃此 direction
     */
    boolean onDirection(byte direction);
}

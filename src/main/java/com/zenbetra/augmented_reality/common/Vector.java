package com.zenbetra.augmented_reality.common;

/**
 * A plain three-float vector. Markers keep their position relative to the user in one (metres east,
 * north and up) and their place on the screen in another (pixels x and y, depth in z).
 */
public class Vector {

    private float x = 0;
    private float y = 0;
    private float z = 0;

    public synchronized void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public synchronized float getX() {
        return x;
    }

    public synchronized float getY() {
        return y;
    }

    public synchronized void setY(float y) {
        this.y = y;
    }

    public synchronized float getZ() {
        return z;
    }
}

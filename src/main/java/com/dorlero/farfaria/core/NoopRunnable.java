/*
 * Runnable whose run does nothing, for wherever an action is optional.
 */
package com.dorlero.farfaria.core;

class NoopRunnable implements Runnable {
    @Override
    public void run() {

    }
}

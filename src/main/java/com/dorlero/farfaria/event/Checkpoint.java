/*
 * Enum of three constants; their ordinals follow the declared order.
 */
package com.dorlero.farfaria.event;

public enum Checkpoint {
    OPEN,
    MIDPOINT,
    EXIT_STORY
}

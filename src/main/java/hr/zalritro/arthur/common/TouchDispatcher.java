/*
 * Packs a MotionEvent into fixed arrays for up to five pointers and passes them to native code in
 * one call.
 */
package hr.zalritro.arthur.common;

import android.view.MotionEvent;

public final class TouchDispatcher {
    //array[5]
    final long[] pointerIds = new long[5];
    final int[] pointerX = new int[5];
    final int[] pointerY = new int[5];

    public final boolean dispatchTouch(final long screenId, final MotionEvent sourceEvent) {
        int i = 0;
        final int eventAction = sourceEvent.getActionMasked();
        final int pointerUpIndex;

        switch (eventAction) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                pointerUpIndex = sourceEvent.getActionIndex();
                break;

            default:
                pointerUpIndex = -1;
        }

        // Pointers beyond the fifth are dropped; array entries past pointerCount keep values from
        // earlier events.
        final int pointerCount = Math.min(sourceEvent.getPointerCount(), 5);

        int downMask = 0;
        for (; i < pointerCount; i++) {
            pointerIds[i] = sourceEvent.getPointerId(i);
            // Coordinates are sent in fixed point with 8 fractional bits. Example: x 10.5 becomes
            // 2688.
            pointerX[i] = (int) (sourceEvent.getX(i) * 256.0f);
            pointerY[i] = (int) (sourceEvent.getY(i) * 256.0f);

            // Bit i is set for each pointer still down, and the lifting pointer's bit stays clear.
            // Example: three pointers with index 1 lifting give mask 0b101, that is 5.
            if (i != pointerUpIndex)
                downMask |= (1 << i);
        }

        Natives.touchEvent(screenId, pointerCount, pointerIds, pointerX, pointerY, downMask);
        return true;
    }
}

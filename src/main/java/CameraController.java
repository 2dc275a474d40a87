/**
 * The match camera: follows its target, faster while settling. Its look-at point stays within
 * limitX along the pitch and limitY across it, so the view's edges stay within offsetX and
 * offsetY (1/1024 units, half a view from the limits).
 */
public final class CameraController extends Viewport {
    Layer target;
    int offsetX, offsetY, limitX, limitY;
    /** Written by the match; the view keeps one scale (Layer.SCALE) and one way of following. */
    int zoom, zoomStep, mode;

    final void apply(Layer target) {
        this.target = target;
    }

    /** One extra easing step toward the target. */
    final void settle() {
        follow(2);
    }

    /** Snaps to the target and publishes the scroll at once. */
    final void resetView() {
        follow(0);
        publish();
    }

    public final void onUpdate() {
        follow(3);
        publish();
    }

    /** Moves the look-at point by 1/2^shift of the way to the target, then clamps it. */
    private void follow(int shift) {
        if (target != null) {
            posX += target.posX - posX >> shift;
            posZ += target.posZ - posZ >> shift;
        }
        posZ = Math.max(-limitX, Math.min(posZ, limitX));
        posX = Math.max(-limitY, Math.min(posX, limitY));
    }
}

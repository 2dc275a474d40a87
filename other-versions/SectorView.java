/**
 * Abstract half-circle sector sprite whose constructor splits 180 degrees into equal steps, one
 * per segment, and keeps that step and its double. setAngle stores the wrapped angle. drawArc sets
 * the pen's position and colour and updates it, then for a mirrored arc sets dy to minus dx; every
 * instance starts with the same Pen.shared.
 */
public abstract class SectorView extends BaseSprite implements Updatable {
    int pivotCount;

    // delta ang
    float stepAngle;

    // ang
    float angle;

    float arcStart;

    float arcEnd;

    float radius;

    float innerRadius;
    Pen strokePen;

    // steps
    int segments;

    // ang*2
    float doubleStep;

    {
        strokePen = Pen.shared;
    }

    public SectorView(int steps, float radius, float innerRadius) {
        this.segments = steps;
        this.radius = radius;
        this.innerRadius = innerRadius;

        this.stepAngle = 180.0F / this.segments;
        this.doubleStep = stepAngle + stepAngle;
    }

    public final void setAngle(float ang) {
        angle = wrapAngle(ang);
    }

    protected final void drawArc(int cx, int cy, int rgbColor, boolean mirror) {
        strokePen.set(cx, cy, Pen.color(rgbColor));
        strokePen.update();
        if (mirror) {
            strokePen.dy = -strokePen.dx;
        }
    }
}

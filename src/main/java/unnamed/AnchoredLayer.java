package unnamed;

import org.oscim.renderer.GLMatrix;

/**
 * Layer positioned on screen by an anchor point plus offsets, scaled by a UI scale.
 */
public class AnchoredLayer extends Canvas2 {
    /**
     * Specifies the point on a layer to which its location or relative location will be anchored.
     */
    public enum Anchor {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        CENTER_LEFT,
        CENTER,
        CENTER_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
    }

    /**
     * Holds the same matrix object as the inherited field at construction, not a copy.
     */
    public final GLMatrix projMatrix = viewProjection;

    public final GLMatrix screenMatrix = screenProjection;

    public final GLMatrix mapMatrix = mapProjection;

    public final float[] coords = new float[8];
    public final GLMatrix matrix = new GLMatrix();
    public final Bounds bounds = layerBounds;
    public boolean visible;

    /**
     * Whether the layer is (currently) visible or not.
     */
    public boolean isVisible() {
        return visible;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public void update(MapView mapView) {
        // visible reflects only the viewport test from the most recent update call.
        visible = mapView.getViewport().contains(this);
        computeCorners(coords, 0f);
    }

    /**
     * Place this layer relative to viewport.
     *
     * @param width  width of the view
     * @param height height of the view
     * @param anchor which anchor point this layer should be anchored to
     * @param offsetX x-offset from anchor point
     * @param offsetY y-offset from anchor point
     * @param scale UI scale
     */
    public void layout(int width, int height, Anchor anchor, float offsetX, float offsetY, float scale) {
        // The width and height parameters shadow the fields: unqualified names mean the view,
        // while this.width and this.height mean the layer.
        float x = 0;
        float y = 0;
        // A UI scale of 2 gives a zoom of 0.5.
        float zoom = 1 / scale;
        // A null anchor throws NullPointerException here.
        switch (anchor) {
            case TOP_LEFT: {
                x = (-this.width / 2 + offsetX);
                y = (-this.height / 2 + offsetY);
                break;
            }
            case TOP_CENTER: {
                x = (-width / 2f + offsetX);
                y = (-this.height / 2 + offsetY);
                break;
            }
            case TOP_RIGHT: {
                // Right and bottom anchors subtract the offset, so a positive offset moves the
                // layer inward from that edge.
                x = (this.width / 2 - width - offsetX);
                y = (-this.height / 2 + offsetY);
                break;
            }
            case CENTER_LEFT: {
                x = (-this.width / 2 + offsetX);
                y = (-height / 2f + offsetY);
                break;
            }
            case CENTER: {
                // Example: an 800 by 600 view with zero offsets gives x = -400 and y = -300.
                x = (-width / 2f + offsetX);
                y = (-height / 2f + offsetY);
                break;
            }
            case CENTER_RIGHT: {
                x = (this.width / 2 - width - offsetX);
                y = (-height / 2f + offsetY);
                break;
            }
            case BOTTOM_LEFT: {
                x = (-this.width / 2 + offsetX);
                y = (this.height / 2 - height - offsetY);
                break;
            }
            case BOTTOM_CENTER: {
                x = (-width / 2f + offsetX);
                y = (this.height / 2 - height - offsetY);
                break;
            }
            case BOTTOM_RIGHT: {
                x = (this.width / 2 - width - offsetX);
                y = (this.height / 2 - height - offsetY);
                break;
            }
        }

        this.matrix.q(x, y, zoom);
        this.matrix.f(this.screenMatrix);
    }
}

/*
 * Floating-point rectangle stored as a top-left origin plus width and height, with edge getters
 * and setters and methods to shrink, grow and intersect it.
 */
package com.melretor.idre;

public final class CFloatRect implements java.io.Serializable {

    float x, y, width, height;

    /**
     * Normalizes any two corners; for example, (10, 5, 2, 8) gives x 2, y 5, width 8 and height 3.
     */
    public CFloatRect(float x1, float y1, float x2, float y2) {
        x = Math.min(x1, x2);
        y = Math.min(y1, y2);
        width = Math.abs(x2 - x1);
        height = Math.abs(y2 - y1);
    }

    public CFloatRect(CFloatRect Src) {
        x = Src.x;
        y = Src.y;
        width = Src.width;
        height = Src.height;
    }

    public float left() {
        return x;
    }

    public float top() {
        return y;
    }

    public float right() {
        return x + width;
    }

    public float bottom() {
        return y + height;
    }

    public void setLeft(float newVal) {
        x = newVal;
    }

    public void setTop(float newVal) {
        y = newVal;
    }

    /**
     * Changes the width and keeps the left edge fixed, so when both edges move, setLeft must come
     * first.
     */
    public void setRight(float newVal) {
        width = newVal - x;
    }

    public void setBottom(float newVal) {
        height = newVal - y;
    }

    public void setWidth(float newVal) {
        width = newVal;
    }

    public void setHeight(float newVal) {
        height = newVal;
    }

    /**
     * True only when all four values are exactly zero.
     */
    public boolean IsRectNull() {
        return (x == 0) && (y == 0) && (width == 0) && (height == 0);
    }

    public void Deflate(float d) {
        Deflate(d, d, d, d);
    }

    public void Deflate(float w, float h) {
        Deflate(w, h, w, h);
    }

    /**
     * The parameter order is top, left, bottom, right; each margin moves its edge inward.
     */
    public void Deflate(float t, float l, float b, float r) {
        x += l;
        y += t;
        width -= (l + r);
        height -= (b + t);
    }

    public void Inflate(float d) {
        Inflate(d, d, d, d);
    }

    public void Inflate(float w, float h) {
        Inflate(w, h, w, h);
    }

    public void Inflate(float t, float l, float b, float r) {
        x -= l;
        y -= t;
        width += (l + r);
        height += (b + t);
    }

    /**
     * When the rectangles do not overlap, the width or height comes out negative.
     */
    public void Intersect(CRect R1, CRect R2) {
        x = Math.max(R1.left(), R2.left());
        y = Math.max(R1.top(), R2.top());
        setRight(Math.min(R1.left() + R1.width, R2.left() + R2.width));
        setBottom(Math.min(R1.top() + R1.height, R2.top() + R2.height));
    }

    @Override
    public String toString() {
        return "X=" + x + ", Y=" + y + ", W=" + width + ", H=" + height;
    }
}

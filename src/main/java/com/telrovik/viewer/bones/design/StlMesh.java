/*
 * Holds an STL triangle soup as one flat float array; both counts divide its length, so any
 * incomplete trailing vertex or triangle is dropped from the count.
 */
package com.telrovik.viewer.bones.design;

/**
 * A triangle soup as read from an STL file: nine floats per triangle, three per vertex, in patient
 * (LPS) millimetres.
 */
public record StlMesh(float[] xyz) {

    public int vertexCount() {
        return xyz.length / 3;
    }

    public int triangleCount() {
        return xyz.length / 9;
    }
}

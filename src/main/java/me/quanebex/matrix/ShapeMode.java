package me.quanebex.matrix;

/**
 * Which of a block's shapes to read: SHAPES the collision shape, OUTLINE the outline.
 */
public enum ShapeMode {
    SHAPES,
    OUTLINE
}

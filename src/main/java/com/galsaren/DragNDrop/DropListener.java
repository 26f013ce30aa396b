package com.galsaren.DragNDrop;

/** Told when a dragged row is let go: it moved from one position to another. */
public interface DropListener {
    void onDrop(int from, int to);
}

package com.hw.photomovie.segment;

import com.hw.photomovie.opengl.GLESCanvas;

/**
 * Stand-in for the PhotoMovie library's segment between two photo segments of a movie.
 */
public abstract class TransitionSegment<PRE extends MovieSegment<GLESCanvas>, NEXT extends MovieSegment<GLESCanvas>>
        extends MovieSegment<GLESCanvas> {
    protected PRE mPreSegment;
    protected NEXT mNextSegment;

    public void setPreNextSegment(PRE preSegment, NEXT nextSegment) {
        mPreSegment = preSegment;
        mNextSegment = nextSegment;
        mViewportRect = preSegment.mViewportRect;
    }
}

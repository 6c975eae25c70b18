/*
 * Extends the Unity player so that each GL frame first gives the shared TextBuffer an update on
 * the render thread, and so that invalidateAll is called after the base player handles surface
 * creation or a resize.
 */
package com.galnenia.avabel;

import android.content.Context;
import android.content.ContextWrapper;
import android.opengl.GLSurfaceView;

import com.galnenia.avabel.plugin.TextBuffer;
import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ExtendedUnityPlayer extends UnityPlayer
                          implements GLSurfaceView.Renderer {

	public ExtendedUnityPlayer(Context context, TextBuffer textBuffer) {
		super((ContextWrapper)context);
		mTextBuffer = textBuffer;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The buffer is updated before the base player's frame, so its work comes before Unity's
		// drawing in each frame.
		mTextBuffer.update(gl);
		super.onDrawFrame(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		super.onSurfaceChanged(gl, w, h);
		mTextBuffer.invalidateAll();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		mTextBuffer.invalidateAll();
	}

	private TextBuffer mTextBuffer;

}

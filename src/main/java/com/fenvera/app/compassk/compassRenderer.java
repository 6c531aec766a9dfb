/*
 * Draws a compass face with OpenGL ES 2.0 and turns it with the device attitude read from an
 * AttitudeListener. onSurfaceCreated builds the shader program and the meshes once, and
 * onSurfaceChanged sets an orthographic projection for the surface's shape. Before drawing the
 * parts, onDrawFrame rebuilds the view matrix from the listener's pitch, roll and azimuth. Each
 * part is drawn in the same steps: a position helper writes modelViewProjectionMatrix from the
 * current viewProjectionMatrix, the color program gets that matrix and an RGB color, and the mesh
 * binds its data and draws. setListener must be called before the first frame, since onDrawFrame
 * reads the declination without a null check.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.fenvera.app.compassk.objects.ObjectBuilder;
import com.fenvera.app.compassk.objects.drawSimple;
import com.fenvera.app.compassk.objects.oCircle;
import com.fenvera.app.compassk.objects.oCircleLine;
import com.fenvera.app.compassk.programs.ColorShaderProgram;
import com.fenvera.app.compassk.util.Geometry;
import com.fenvera.sensor.AttitudeListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class compassRenderer implements GLSurfaceView.Renderer, AttitudeListener.EventAttitude {
	private static final String TAG = "compassRenderer";
	
	/**
	 * Radius passed to both circle meshes; the outer disk is drawn at this size and the inner one
	 * at 0.92 of it.
	 */
	static final float fGyroSize = 1.0f;
	 
	private final Context context;
	 
	private ColorShaderProgram colorProgram;
	
	/**
	 * Source of pitch, roll, azimuth, declination and the bottom-up flag, read each frame on the
	 * GL thread.
	 */
	public AttitudeListener mListener;
	 
	/**
	 * Column-major 4x4 matrices as android.opengl.Matrix expects, reused every frame rather than
	 * allocated anew.
	 */
	private final float[] projectionMatrix = new float[16];
	private final float[] modelMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] viewProjectionMatrix = new float[16];
	private final float[] invertedViewProjectionMatrix = new float[16];
	/**
	 * Rewritten by each position helper just before that object's setUniforms call, so it holds
	 * only the latest object's transform.
	 */
	private final float[] modelViewProjectionMatrix = new float[16];
		
	private oCircle circle;
	private oCircleLine circleLine;
	private drawSimple oSimple;
	 
	private drawSimple gyroscopeAxis;
	private drawSimple compassNorth;
	private drawSimple compassSouth;
	private drawSimple compassEastWest;
	private drawSimple compass45;
	private drawSimple oSphere;
	
	public compassRenderer(Context context) {
		this.context = context;
	}
	
	public void setListener(AttitudeListener listener) {
		mListener = listener;
		// Registers this renderer for attitude events; the angles themselves are read in
		// setViewMatrix.
		mListener.addListener(this);
	}
	
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		// Set the background clear color to black.
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		
		// Created here because shader programs need the GL context, which exists only once the
		// surface has been created.
		colorProgram = new ColorShaderProgram(context);
		
        // Circle
        circle = new oCircle(fGyroSize, 60);
        circleLine = new oCircleLine(fGyroSize, 60);
        
        //// drawSimple polygon
        float[] VERTEX_DATA = {
        	0.0f, 0.0f, -1.0f,
        	1.0f, 0.0f, 0.0f,
        	0.0f, 0.0f, 1.0f,
        	-1.0f, 0.0f, 0.0f
        };
        int nVertexCount = VERTEX_DATA.length / 3;

        // Four points forming a diamond in the y=0 plane, appended both as points and as lines, so
        // the builder is sized for twice the vertex count.
        ObjectBuilder builder = new ObjectBuilder(nVertexCount * 2);        
        builder.appendPoints(VERTEX_DATA, 0, nVertexCount);
        builder.appendLines(VERTEX_DATA, 0, nVertexCount, true);
        oSimple = new drawSimple(builder.build());

        // gyroscopeAxis
        float[] VERTEX_DATA1 = {
        	0.0f, 1.0f, 0.0f,
        	0.0f, -1.0f, 0.0f
        };
        // A vertical segment from y=1 to y=-1 through the centre, the axis that the three small
        // spheres mark.
        nVertexCount = VERTEX_DATA1.length / 3;
        ObjectBuilder builder1 = new ObjectBuilder(nVertexCount);        
        builder1.appendLines(VERTEX_DATA1, 0, nVertexCount, false);
        gyroscopeAxis = new drawSimple(builder1.build());
        
        // compass
        float[] VERTEX_DATA2 = {
        	-0.08f, 0.0f, 0.0f,
        	0.08f, 0.0f, 0.0f,
        	0.0f, 0.0f, 0.92f
        };
        // Triangle in the y=0 plane whose tip lies 0.92 along +z, the needle's north half;
        // compassSouth below mirrors it toward -z.
        nVertexCount = VERTEX_DATA2.length / 3;
        ObjectBuilder builder2 = new ObjectBuilder(nVertexCount);        
        builder2.appendVertexStrip(VERTEX_DATA2, 0, nVertexCount);
        compassNorth = new drawSimple(builder2.build());

        // compass
        float[] VERTEX_DATA3 = {
        	0.08f, 0.0f, 0.0f,
        	-0.08f, 0.0f, 0.0f,
        	0.0f, 0.0f, -0.92f
        };
        nVertexCount = VERTEX_DATA3.length / 3;
        ObjectBuilder builder3 = new ObjectBuilder(nVertexCount);        
        builder3.appendVertexStrip(VERTEX_DATA3, 0, nVertexCount);
        compassSouth = new drawSimple(builder3.build());
        
        // compassEastWest
        float[] VERTEX_DATA4 = {
        	0.92f, 0.0f, 0.0f,
        	0.0f, 0.0f, 0.08f,
        	0.0f, 0.0f, -0.08f,
        	-0.92f, 0.0f, 0.0f
        };
        // Thin diamond spanning x from -0.92 to 0.92 with half-width 0.08 in z; compass45 uses the
        // same shape at twice the width.
        nVertexCount = VERTEX_DATA4.length / 3;
        ObjectBuilder builder4 = new ObjectBuilder(nVertexCount);        
        builder4.appendVertexStrip(VERTEX_DATA4, 0, nVertexCount);
        compassEastWest = new drawSimple(builder4.build());
        
        // compass45
        float[] VERTEX_DATA5 = {
        	0.92f, 0.0f, 0.0f,
        	0.0f, 0.0f, 0.16f,
        	0.0f, 0.0f, -0.16f,
        	-0.92f, 0.0f, 0.0f
        };
        nVertexCount = VERTEX_DATA5.length / 3;
        ObjectBuilder builder5 = new ObjectBuilder(nVertexCount);        
        builder5.appendVertexStrip(VERTEX_DATA5, 0, nVertexCount);
        compass45 = new drawSimple(builder5.build());
        
        // sphere
        oSphere = new drawSimple(ObjectBuilder.createSphere(Geometry.Point.pointZero, 1.0f, 10, 10));
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		// Set the OpenGL viewport to fill the entire surface.
		GLES20.glViewport(0, 0, width, height);
		
		float aspectRatio;
		
		// The longer side gets the stretched range: a 1080x1920 portrait surface gives aspect
		// 1920/1080 ≈ 1.78, so x spans -1.1..1.1 and y about -1.96..1.96; the 1.1 leaves a margin
		// around unit-radius geometry.
		if (width > height) {
			// Landscape
			aspectRatio = (float) width / (float) height;
		} else {
			// Portrait or square
			aspectRatio = (float) height / (float) width;
		}
		
		// When in landscape mode, we increased the width, and when in portrait mode, we will
		// increase the height, hence multiply with aspectRatio.
		if (width > height) {
			Matrix.orthoM(projectionMatrix, 0, -aspectRatio*1.1f, aspectRatio*1.1f, -1.1f, 1.1f, -1.1f, 1.1f);
		} else {
			Matrix.orthoM(projectionMatrix, 0, -1.1f, 1.1f, -aspectRatio*1.1f, aspectRatio*1.1f, -1.1f, 1.1f);
		}
		
		// Set the camera position (View matrix)
		Matrix.setIdentityM(viewMatrix, 0);
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		// Must run first, because viewProjectionMatrix below is rebuilt from the view matrix set
		// here.
		setViewMatrix();
		
		// Clear the rendering surface.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        // Multiply the view and projection matrices together.
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.invertM(invertedViewProjectionMatrix, 0, viewProjectionMatrix, 0);
        
        // Parts are painted in order over each other: the light full-size disk first, then the
        // dark disk at 0.92 of its size, which leaves a light rim 0.08 wide.
        positionScaleObjectInScene(1f, 0, 0, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 0.850f, 0.920f, 0.975f);
        circle.bindData(colorProgram);
        circle.draw();

        // Circle
        positionScaleObjectInScene(0.92f, 0, 0, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 0.0f, 0.1f, 0.26f);
        circle.bindData(colorProgram);
        circle.draw();
        
        // circleLine
        // draw a horizon
        positionCircleLineInScene(false);
        // The horizon ring takes the Z-axis branch of positionCircleLineInScene, which turns the
        // circle outline 90 degrees about Z.
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        circleLine.bindData(colorProgram);
        circleLine.draw();
        
        // compass
        positionScaleObjectInScene(1.0f, 0, 0, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        compassEastWest.bindData(colorProgram);
        compassEastWest.draw();

        // compass
        positionScaleRotateObjectInScene(0.7f, 0, 0, 0, 0, 45, 0);
        // Both diagonal markers reuse one mesh; the helper scales it to 0.7 and turns it +45
        // degrees about the vertical Y axis here and -45 below.
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 0.740f, 0.384f);
        compass45.bindData(colorProgram);
        compass45.draw();
        
        // compass
        positionScaleRotateObjectInScene(0.7f, 0, 0, 0, 0, -45, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 0.740f, 0.384f);
        compass45.bindData(colorProgram);
        compass45.draw();
        
        // north
        if (mListener.getDeclination() != 0) {
	        // Declination needle, drawn in dark red and turned about Y by the listener's
	        // declination, is skipped when that value is exactly 0; it is drawn before the main
	        // needle, so the main needle paints over it.
	        positionScaleRotateObjectInScene(1.0f, 0, 0, 0, 0, mListener.getDeclination(), 0);
	        colorProgram.useProgram();
	        colorProgram.setUniforms(modelViewProjectionMatrix, 0.5f, 0.0f, 0.0f);
	        compassNorth.bindData(colorProgram);
	        compassNorth.draw();
        }
        
        // compass
        positionObjectInScene(0, 0, 0);
        // The main needle halves use a plain translate by zero, so they turn only with the view
        // matrix.
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 0.1f, 0.0f);
        compassNorth.bindData(colorProgram);
        compassNorth.draw();

        // compass
        positionObjectInScene(0, 0, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 0.25f, 0.39f, 1.0f);
        compassSouth.bindData(colorProgram);
        compassSouth.draw();
        
        // axis
        positionGyroAxisInScene();
        // The axis and the three dots at y=0, 1 and -1 mark the centre and both ends of the
        // vertical gyro axis.
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        gyroscopeAxis.bindData(colorProgram);
        gyroscopeAxis.draw();

        // sphere
        positionScaleObjectInScene(0.02f, 0, 0, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        oSphere.bindData(colorProgram);
        oSphere.draw();
        
        // sphere
        positionScaleObjectInScene(0.02f, 0, 1, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        oSphere.bindData(colorProgram);
        oSphere.draw();
        
        // sphere
        positionScaleObjectInScene(0.02f, 0, -1, 0);
        colorProgram.useProgram();
        colorProgram.setUniforms(modelViewProjectionMatrix, 1.0f, 1.0f, 1.0f);
        oSphere.bindData(colorProgram);
        oSphere.draw();
        
	}
	
	/**
	 * Identity model transform, so the object takes only the view and projection.
	 */
	private void positionCircleInScene() {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}

	private void positionCircleLineInScene(boolean bX) {
		// Rotate 90 degrees around the X axis, or else around the Z axis.
		Matrix.setIdentityM(modelMatrix, 0);		
		if (bX) {
			Matrix.rotateM(modelMatrix, 0, 90f, 1f, 0f, 0f);
		} else {
			Matrix.rotateM(modelMatrix, 0, 90f, 0f, 0f, 1f);
		}
		
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}

	private void positionObjectInScene(float x, float y, float z) {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x,  y, z);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}
	
	/**
	 * Scale is applied to a vertex before translation, so the offset is not scaled: scale 0.02 at
	 * y=1 gives a small dot centred at y=1.
	 */
	private void positionScaleObjectInScene(float scale, float x, float y, float z) {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x,  y, z);
		Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}

	/**
	 * rotateM post-multiplies, so a vertex is rotated about Z, then Y, then X, then scaled and
	 * finally translated; an angle of zero skips its rotation.
	 */
	private void positionScaleRotateObjectInScene(float scale, float x, float y, float z, float rx, float ry, float rz) {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, x,  y, z);
		Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
		
		if (rx != 0) {
			Matrix.rotateM(modelMatrix, 0, rx, 1, 0, 0);
		}
		
		if (ry != 0) {
			Matrix.rotateM(modelMatrix, 0, ry, 0, 1, 0);
		}
		
		if (rz != 0) {
			Matrix.rotateM(modelMatrix, 0, rz, 0, 0, 1);
		}

		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}

	private void positionGyroAxisInScene() {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
	}
	
	 
	 // Helper functions
	 
	 private void setViewMatrix()
	 {
		 
		 // Starts from identity each frame. With a listener it tips the view -90 degrees about X
		 // when the bottom-up flag is set, then applies -pitch about X, roll about Z and -azimuth
		 // about Y, all in degrees; without a listener the view stays identity.
		 Matrix.setIdentityM(viewMatrix, 0);
		 
		 if (mListener != null) {
			 if (mListener.getDirectionBottomUp()) { 
				 // right the "bottom-up" direction
				 Matrix.rotateM(viewMatrix, 0, -90, 1, 0, 0);
			 }
			 Matrix.rotateM(viewMatrix, 0, -mListener.getPitch(), 1, 0, 0);
			 Matrix.rotateM(viewMatrix, 0, mListener.getRoll(), 0, 0, 1);
			 Matrix.rotateM(viewMatrix, 0, -mListener.getAzimuth(), 0, 1, 0);
		 }
	 }
	
	/**
	 * Nothing is done on status updates; the renderer reads the listener's angles in setViewMatrix
	 * on every frame.
	 */
	@Override
	public void onAttitudeUpdate(int status) {
		
	}
}

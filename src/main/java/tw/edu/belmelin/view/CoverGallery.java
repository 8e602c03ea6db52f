/*
 * Renders a cover-flow gallery: each child turns about its vertical axis in proportion to its
 * distance from the gallery's center, moves along the z axis, and can be faded or raised. Turning
 * on static transformations in each constructor makes the framework ask
 * getChildStaticTransformation for a matrix per child. That method works out the angle, and
 * transformImageBitmap turns the angle into a camera matrix. The center it compares against is
 * cached by onSizeChanged, and every child must be an ImageView because it is cast.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public class CoverGallery extends Gallery {
	/**
	 * Upper bound, in degrees, for a child's turn in either direction.
	 */
	private int mMaxRotationAngle = 60;
	/**
	 * Base z offset for the camera; each degree of turn adds 1.5 to it in transformImageBitmap.
	 */
	private int mMaxZoom = -250;
	private boolean isCircleMode = false;// 翻轉後中間圖片是否以圓形顯示
	private boolean isAlphaMode = true;// 是否在翻轉後改變alpha值
	private Camera mCamera = new Camera();
	private int mCoverFlowCenter;

	public CoverGallery(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	/**
	 * 翻轉後的最大角度
	 * 
	 * @return
	 */
	public int getmMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * 設定翻轉後的最大角度
	 * 
	 * @param mMaxRotationAngle
	 */
	public void setmMaxRotationAngle(int mMaxRotationAngle) {
		this.mMaxRotationAngle = mMaxRotationAngle;
	}

	/**
	 * 沒翻轉圖片縮放倍率
	 * 
	 * @return
	 */
	public int getmMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * 沒翻轉圖片縮放倍率
	 * 
	 * @param mMaxZoom
	 */
	public void setmMaxZoom(int mMaxZoom) {
		this.mMaxZoom = mMaxZoom;
	}

	/**
	 * 圖片翻轉後是否要變圓形圖示
	 * 
	 * @return
	 */
	public boolean isCircleMode() {
		return isCircleMode;
	}

	/**
	 * 圖片翻轉後是否要變圓形圖示
	 * 
	 * @param isCircleMode
	 */
	public void setCircleMode(boolean isCircleMode) {
		this.isCircleMode = isCircleMode;
	}

	/**
	 * 是否要翻轉後改變alpha值
	 * 
	 * @return
	 */
	public boolean isAlphaMode() {
		return isAlphaMode;
	}

	/**
	 * 是否要翻轉後改變alpha值
	 * 
	 * @param isAlphaMode
	 */
	public void setAlphaMode(boolean isAlphaMode) {
		this.isAlphaMode = isAlphaMode;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter == mCoverFlowCenter) {
			transformImageBitmap((ImageView) child, t, 0);
		} else {
			// The angle grows with the offset measured in child widths. With center 240, child
			// center 140 and width 100, (240 - 140) / 100 * 60 = 60; a child two widths away would
			// get 120 and is clamped below.
			rotationAngle = (int) (((float) (mCoverFlowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle
						: mMaxRotationAngle;
			}
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		return true;
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	private void transformImageBitmap(ImageView child, Transformation t,
			int rotationAngle) {
		mCamera.save();

		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);
		// Every child first moves 100 units along z, then the zoom offset is added: at 0 degrees
		// the total is 100 - 250 = -150, and at 60 degrees it is 100 - 250 + 90 = -60.
		mCamera.translate(0.0f, 0.0f, 100.0f);

		// As the angle of the view gets less, zoom in
		if (rotation <= mMaxRotationAngle) {
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);

			if (isCircleMode) {
				// Circle mode raises a child by 155 units below 40 degrees and by 255 - 2.5 *
				// angle from 40 up, which gives 105 at 60 degrees.
				if (rotation < 40) {
					mCamera.translate(0.0f, 155.0f, 0.0f);
				} else {
					mCamera.translate(0.0f, 255.0f - rotation * 2.5f, 0.0f);
				}
			}
			if (isAlphaMode) {
				// Alpha drops by 2.5 per degree, from 255 at the center to 105 at 60 degrees.
				child.setAlpha((int) (255 - rotation * 2.5));
			}
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// The pivot is the child's center taken from its layout params, not from its measured
		// size.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));

		mCamera.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The center is cached here so that later transformations measure against the new width.
		mCoverFlowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}
}

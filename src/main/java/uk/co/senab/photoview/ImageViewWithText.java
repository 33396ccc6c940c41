/*
 * A PhotoView that overlays a text box on an image; the box can be dragged, rotated and scaled,
 * and the image can be rendered to a bitmap with or without the text. The attacher relays touch
 * phases here through OnExtendEventListener. A touch that starts on the rotate handle enters
 * extend mode, where scale and angle follow the finger relative to the box anchor; any other drag
 * moves the box by the attacher's delta. Rotation and scale accumulate across gestures in
 * mSavedAngle and mSavedScale. Each draw recomputes the box corners into shared fields, which the
 * hit tests and canMove then read, so they reflect the last drawn frame. Taps toggle the outline
 * or report EVENT_EDIT.
 */
package uk.co.senab.photoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evmevia.zgbq.R;

public class ImageViewWithText extends PhotoView implements
		ImageViewWithTextAttacher.OnExtendEventListener, PhotoViewAttacher.OnPhotoTapListener {

	/**
	 * Receives EVENT_EDIT from onPhotoTap when a tap lands inside the drawn box.
	 */
	public interface OnImageViewWithTextEventListener {
		public void onEvent(int eventtype);
	}

	public static final int EVENT_CANCEL = 2001;
	public static final int EVENT_EDIT = 2002;

	private int screen_W, screen_H; // 屏幕分辨率
	private Activity mActivity;

	final int leftmargin = (int) getResources().getDimension(
			R.dimen.activity_horizontal_margin);
	public static final float FONT_SIZE = 80f;
	private Bitmap bitmap_editor2, bitmap_editor1;
	private Paint textPanint;
	private Paint linePanint;

	/**
	 * mSavedAngle is in radians and grows in onPointerUp and onActionUp; mSavedScale is multiplied
	 * at the same points. Both are reset by restore.
	 */
	float mSavedAngle = 0, mSavedScale = 1; // 继承前面的旋转角度，缩放比例
	String mText = "";
	RectF dst = new RectF();

	OnImageViewWithTextEventListener mListener = null;
	/**
	 * Set by initXY and added to the drag offset to give the text's starting point.
	 */
	float marginx = 0f, marginy = 0f; //字体基线坐标
	// 保留多次拖动的坐标
	float originx = 0, originy = 0;
	/**
	 * centerx/centery is the anchor (the text start point); cancel and rotate are the two far
	 * corners of the box from the last draw and serve as handle positions.
	 */
	float centerx = 0, centery = 0;
	float cancelx = 0, cancely = 0;
	float rotatex = 0, rotatey = 0;
	
	float oldscale, oldangle, oldwidth, oldheight;//checklog

	// 拖动开始
	float downx = 0, downy = 0;
	// 拖动坐标
	float movex = 0, movey = 0;
	// 拖动过程中保留状态 拖动还是转缩放
	boolean mExtendMode = false;
	boolean mDisplayLine = true;
	boolean mModified = false;// 判断当前有没有修改过

	/**
	 * Only the attribute constructor runs onCreate, so a view built with this one has no paints,
	 * handle bitmaps or attacher listeners installed.
	 */
	public ImageViewWithText(Context context) {
		super(context);
	}

	public ImageViewWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	/**
	 * Loads the two handle bitmaps, creates a black text paint at FONT_SIZE (rescaled on each
	 * draw) and a dashed outline paint, then registers this view for the attacher's extended
	 * events and taps.
	 */
	private void onCreate() {
		bitmap_editor2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.touch_move);
		bitmap_editor1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotate);
		textPanint = new Paint();
		textPanint.setTextSize(FONT_SIZE);
		textPanint.setColor(getResources().getColor(R.color.black));
		textPanint.setAntiAlias(true);
		linePanint = new Paint();
		linePanint.setColor(getResources().getColor(R.color.textborder));
		linePanint.setStrokeWidth(4);
		linePanint.setStyle(Paint.Style.STROKE);
		linePanint.setAntiAlias(true);
		PathEffect effects = new DashPathEffect(new float[] { 2, 2, 4, 6 }, 1);
		linePanint.setPathEffect(effects);
		mAttacher.setOnResetListener(this);
		mAttacher.setOnPhotoTapListener(this);
	}

	/**
	 * In extend mode, scale follows the ratio of the finger's distance from the anchor: a
	 * touch-down 100 px away moved to 150 px gives a factor of 1.5, so a saved scale of 2 with an
	 * attacher scale of 1 yields 3. A touch-down exactly on the anchor makes downlen2 zero, and
	 * the ratio becomes infinite or NaN.
	 */
	public float getScale() {
		float result = mAttacher.getScale();
		if (mExtendMode) {
			float downlen2 = (downx - centerx) * (downx - centerx)
					+ (downy - centery) * (downy - centery);
			float movelen2 = (movex - centerx) * (movex - centerx)
					+ (movey - centery) * (movey - centery);
			result = (float) (result * Math.sqrt(movelen2 / downlen2));
		}
		return mSavedScale * result;
	};

	float getmyAngle() {
		// The attacher stores degrees computed with 3.14, and the same constant converts them back
		// here, so 1.57 rad round-trips to 1.57.
		float result = (float) (mAttacher.getAngle() * 3.14 / 180);
		// 加上滑动的
		if (mExtendMode) {
			// atan2 receives x first, so each angle is measured from the y axis. The live rotation
			// is the start angle minus the current angle.
			double angel1 = Math.atan2(downx-centerx, downy-centery);
			double angel2 = Math.atan2(movex-centerx, movey-centery);
			result += (float) (angel1-angel2);
		}
		return mSavedAngle + result;
	}

	/**
	 * During extend mode the box stays at its committed origin while the finger rotates or scales
	 * it; otherwise it follows the attacher's live drag offset.
	 */
	float getmyDeltaX() {
		if (mExtendMode) {
			return originx;
		} else {
			return mAttacher.getDeltaX();
		}
	}

	float getmyDeltaY() {
		if (mExtendMode) {
			return originy;
		} else {
			return mAttacher.getDeltaY();
		}
	}
	/**
	 * Box geometry cached by drawTextView: the start and end of the text baseline, plus the
	 * half-height vector perpendicular to it.
	 */
	float startx, starty, endx, endy,deltax1,deltay1;// 防止反复计算

	private void drawAllTextLine(Canvas canvas, final String text) {
		final float deltax3 = deltax1/TextViewEx.CalculateLines(text);
		final float deltay3 = deltay1/TextViewEx.CalculateLines(text);
		String[] textAllStrings = text.split("\n");
		for (int i = 0; i < textAllStrings.length; i++) {
			Path textpath = new Path();
			float currentx = 2 * i + 1.5f;
			float currenty = 2 * i + 1.5f;
			textpath.moveTo(startx - deltax1 + deltax3* currentx, starty - deltay1 + deltay3* currenty);
			textpath.lineTo(endx - deltax1 + deltax3* currentx, endy- deltay1 + deltay3* currenty);
			canvas.drawTextOnPath(textAllStrings[i], textpath, 0, 0, textPanint);
		}
	}
	void checkvalid()
	{
	}
	private void drawTextView(Canvas canvas, final String strText) {
		String currentText = "";
		// Empty or null text shows a placeholder, unless export has switched mDisplayDefaultText
		// off, in which case nothing is drawn.
		if (TextUtils.isEmpty(strText)) {
			if (!mDisplayDefaultText) {
				return;
			}
			currentText = "请输入文字";
		} else {
			currentText = strText;
		}
		
		
		float currentScale = getScale();
		float currentAngle = getmyAngle();
		startx = getmyDeltaX() + marginx;
		starty = getmyDeltaY() + marginy;
		textPanint.setTextSize(FONT_SIZE*currentScale);
		// The half-height is one glyph's height × line count × 0.7, and the length is the text
		// width plus 10, both measured at the scaled text size.
		float maxhanzix = TextViewEx.getStringHeight("藤", textPanint) * TextViewEx.CalculateLines(currentText)*7/10;
		float boxlength = TextViewEx.getStringWidth(currentText, textPanint)+10;
		// The end point lies boxlength along the angle, and the delta is perpendicular to it. At
		// angle 0, end = start + (boxlength, 0) and delta1 = (0, maxhanzix), so the box spans
		// starty ± maxhanzix.
		endx = (float) (startx + boxlength * Math.cos(currentAngle));
		endy = (float) (starty + boxlength * Math.sin(currentAngle));
		deltax1 = (float) (-maxhanzix * Math.sin(currentAngle));
		deltay1 = (float) (maxhanzix * Math.cos(currentAngle));
		checkvalid();
		Path path = new Path();
		path.moveTo(startx + deltax1, starty + deltay1);
		path.lineTo(startx - deltax1, starty - deltay1);
		path.lineTo(endx - deltax1, endy - deltay1);
		path.lineTo(endx + deltax1, endy + deltay1);
		path.lineTo(startx + deltax1, starty + deltay1);
		path.close();
		canvas.drawColor(Color.TRANSPARENT);
		if (mDisplayLine)
			canvas.drawPath(path, linePanint);
		if (mDisplayEditingText) {
			drawAllTextLine(canvas,currentText);
		}
		// These points are stored for the next touch: pointinbuttonrect tests the rotate corner,
		// and onActionUp measures angles and distances from the anchor.
		centerx = startx;
		centery = starty;
		cancelx = endx - deltax1;
		cancely = endy - deltay1;
		rotatex = endx + deltax1;
		rotatey = endy + deltay1;
		if (mDisplayLine) {
			// The move bitmap sits at the cancel corner and the rotate bitmap at the rotate
			// corner; both offsets use bitmap_editor2's size.
			canvas.drawBitmap(bitmap_editor2, cancelx - bitmap_editor2.getWidth() / 3, cancely - bitmap_editor2.getHeight() * 2 / 3, null);
			canvas.drawBitmap(bitmap_editor1, rotatex - bitmap_editor2.getWidth() / 3, rotatey- bitmap_editor2.getHeight() / 3, null);
		}
		checklog(startx,starty,currentScale,currentAngle,boxlength,maxhanzix);
	}
	/**
	 * Records the last drawn values and writes an extra log line when the start point jumps more
	 * than 5 px in x or 10 px in y.
	 */
	void checklog(float startx,float starty,float currentScale,float currentAngle,float boxlength,float maxhanzix)
	{
		Log.d("drawTextView", "startx=" + startx + "mAttacher.getDeltaX()="+ mAttacher.getDeltaX());
		if (Math.abs(oldstartx-startx)>5||Math.abs(oldstarty-starty)>10) {
			Log.d("==checklog==", "startx="+startx+"starty="+starty+"marginx="+marginx + "oldstarty="+oldstarty);				
		}
		oldstartx=startx;
		oldstarty=starty;
		oldscale=currentScale;
		oldangle=currentAngle;
		oldwidth=boxlength;
		oldheight=maxhanzix;
	}
	float oldstartx,oldstarty;
	/**
	 * Hits within one handle-bitmap width on x and one height on y of the given point, which gives
	 * a hit area twice the bitmap size on each axis.
	 */
	boolean pointinbuttonrect(float downx1, float downy1, float bitmapx,
			float bitmapy) {
		return Math.abs(downx1 - bitmapx) < bitmap_editor2.getWidth()
				&& Math.abs(downy1 - bitmapy) < bitmap_editor2.getHeight();
	}

	/**
	 * Tests the axis-aligned bounds of the baseline, padded on each axis by the size of the delta.
	 * For a rotated box this area is larger than the box itself.
	 */
	boolean pointintextrect(float downx1, float downy1) {
		float leftx = Math.min(startx, endx);
		float topy = Math.min(starty, endy);
		float rightx = Math.max(startx, endx);
		float bottomy = Math.max(starty, endy);
		return downx1 > leftx - Math.abs(deltax1) && downx1 < rightx + Math.abs(deltax1)
				&& downy1 > topy - Math.abs(deltay1) && downy1 < bottomy + Math.abs(deltay1);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In MODE_MODING the box is drawn even for empty text, showing the placeholder; otherwise
		// only non-empty text is drawn.
		if (mViewMode == MODE_MODING) {
			drawTextView(canvas,mText);
		}
		if (mText != null && mText.length() > 0) {
			drawTextView(canvas, mText);
		}
	};

	// 重载前景图 旋转及绘图的时候使用
	public void setImageMatrix(Matrix m) {
		// 所有旋转缩放改变的都在这里！！！！！！！！
		super.setImageMatrix(mAttacher.getBaseMatrix());
		// The matrix argument is ignored: the image keeps the attacher's base matrix, so gestures
		// change only the text box, which this redraw repositions.
		invalidate();
	}

	// 这里记录当前的状态，缩放的时候使用
	public void onPointerUp() {
		// Runs before the attacher resets its matrix and angle, so the current gesture's rotation
		// (degrees to radians) and scale are kept rather than lost.
		mSavedAngle += mAttacher.getAngle() * 3.14f / 180;
		mSavedScale *= mAttacher.getScale();
	}

	// 点击的时候切换方框模式
	@Override
	public void onPhotoTap(View view, float x, float y) {
		// When the outline is hidden, a tap shows it. When it is shown, a tap inside the box asks
		// the listener to edit, and any other tap hides the outline; with no listener, a tap
		// inside also hides it. Every path leaves extend mode.
		if (!mDisplayLine) {
			mExtendMode = false;// 点击的时候一定是回复到移动模式
			setLineMode(true);
		} else {
			if (pointintextrect(x, y) && mListener != null) {
				mExtendMode = false;// 点击的时候一定是回复到移动模式
				mListener.onEvent(EVENT_EDIT);
			} else {
				mExtendMode = false;// 点击的时候一定是回复到移动模式
				setLineMode(false);
			}
		}
	}

	public void setLineMode(boolean bdisplay) {
		mDisplayLine = bdisplay;
		invalidate();
	}

	public boolean getLineMode() {
		return mDisplayLine;
	}

	public void setText(String s) {
		mText = s;
		invalidate();
	}

	public final static int MODE_SILENCE = 0;// 不触发任何事件
	public final static int MODE_MODING = 1;// 编辑模式，仅显示一行，一直有方框

	int mViewMode = MODE_SILENCE;

	public void setMode(int mode) {
		// Editing mode always forces the outline on.
		mViewMode = mode;
		if (mViewMode == MODE_MODING) {
			mDisplayLine = true;
		}
		invalidate();
	}

	public void setListener(OnImageViewWithTextEventListener listener) {
		mListener = listener;
	}

	/**
	 * A touch-down on the rotate handle enters extend mode. Any other touch-down resets the
	 * attacher's offset to the committed origin, so the drag continues from where the box was
	 * left.
	 */
	public void onActionDown(float x, float y) {
		downx = x;
		downy = y;
		movex = x;
		movey = y;
		if (pointinbuttonrect(x,y,rotatex, rotatey)) {
			mExtendMode = true;// 这里保证可以进入后续状态，在move中移动缩略图。
		} else {
			mExtendMode = false;
			// 使用originx,originy进行位置初始化
			mAttacher.setDeltaX(originx);
			mAttacher.setDeltaY(originy);
		}
	}

	public void onActionMove(float x, float y) {
		movex = x;
		movey = y;
	}

	/**
	 * Commits the gesture. A plain drag makes the current offset the new origin. In extend mode
	 * the rotation and scale are added to the saved values and the offset returns to the origin.
	 * For example, a touch-down at anchor+(0,100) moved to anchor+(100,0) gives angles 0 and π/2,
	 * so mSavedAngle decreases by π/2.
	 */
	public void onActionUp(float x, float y) {
		if (!mExtendMode) {
			originx = mAttacher.getDeltaX();
			originy = mAttacher.getDeltaY();
		} else {
			// 换个角度和长度
			// 旋转的记住夹角
			double angel1 = Math.atan2(downx-centerx, downy-centery);
			double angel2 = Math.atan2(movex-centerx, movey-centery);
			mSavedAngle += (float) (angel1-angel2);
			// 记住缩放的长度比例
			float downlen2 = (downx - centerx) * (downx - centerx) + (downy - centery) * (downy - centery);
			float movelen2 = (movex - centerx) * (movex - centerx)+ (movey - centery) * (movey - centery);
			mSavedScale = (float) (mSavedScale * Math.sqrt(movelen2 / downlen2));
			mAttacher.setDeltaX(originx);
			mAttacher.setDeltaY(originy);
			mExtendMode = false;
		}
	}

	/**
	 * Allows a move only if the shifted baseline bounds still overlap dst by at least one glyph
	 * width horizontally and one glyph height vertically, measured at the current text size.
	 */
	public boolean canMove(float dx, float dy) {
		float maxhanzix = TextViewEx.getStringHeight("藤", textPanint);
		float maxzimux = TextViewEx.getStringWidth("藤", textPanint);
		float newstartx = Math.min(startx, endx)+dx;
		float newstarty = Math.min(starty, endy)+dy;
		float newendx = Math.max(startx, endx)+dx;
		float newendy = Math.max(starty, endy)+dy;
		if (newendx > dst.left + maxzimux && newstartx + maxzimux < dst.right
				&& newendy > dst.top + maxhanzix
				&& newstarty + maxhanzix < dst.bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the text, the attacher matrix, the saved rotation and scale, the origin and the
	 * cached geometry, and restores both display flags. In MODE_MODING the null text then draws as
	 * the placeholder.
	 */
	public void restore() {
		mText = null;
		mAttacher.resetMatrix();
		// 重置偏角和缩放
		mSavedAngle = 0;
		mSavedScale = 1;
		originx = 0;
		originy = 0;
		startx = 0;
		starty = 0;
		endx = 0;
		endy = 0;
		deltax1 = 0;
		deltay1 = 0;
		mAttacher.setDeltaX(originx);
		mAttacher.setDeltaY(originy);
		mDisplayDefaultText = true;
		mDisplayEditingText = true;
		invalidate();
	}

	public void SetModified(boolean modify) {
		mModified = modify;
	}

	public boolean IsModified() {
		return mModified;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		Log.d("setImageBitmap", "width=" + getWidth() + "height="+ getHeight() + "bmwidth=" + bm.getWidth()+ "bmheight=" + bm.getHeight());
		super.setImageBitmap(bm);
	}

	/**
	 * Maps the drawable through the image matrix, offset by the scroll position, into view
	 * coordinates. dst becomes the image's on-screen rectangle, and the text start becomes the
	 * point at one fifth of the width and three fifths of the height (a 500×400 drawable gives
	 * 100,240 before mapping). Without a drawable nothing changes.
	 */
	public void initXY() {
		if (getDrawable() != null) {
			Rect bounds = getDrawable().getBounds();
			float[] values = { bounds.width()/5, bounds.height()*3/5 };
			Matrix m = new Matrix();
			getImageMatrix().invert(m);
			m.postTranslate(getScrollX(), getScrollY());
			Matrix m2 = new Matrix(m);
			m.invert(m2);
			m2.mapPoints(values);
			RectF src = new RectF(0, 0, bounds.width(), bounds.height());
			m2.mapRect(dst, src);
			marginx = values[0];
			marginy =  values[1];
		}
	}

	protected boolean mDisplayDefaultText = true;
	protected boolean mDisplayEditingText = true;

	/**
	 * Works out dst on first use and returns null if it is still under 1 px. It temporarily hides
	 * the outline and the placeholder, shows the text only if withtext is set, and draws the view
	 * translated so dst's top-left lands at the bitmap origin. The flags and line mode are
	 * restored afterwards.
	 */
	public Bitmap copyBitmapFromView(boolean withtext) {
		Bitmap b = null;
		if (dst.width()<1||dst.height()<1) {
			initXY();
		}
		if (!(dst.width() < 1) && !(dst.height() < 1)) {
			// For device models whose Build.MODEL starts with this prefix, dst and the margins are
			// recomputed on every export.
			if (Build.MODEL.length()>=7&&Build.MODEL.substring(0, 7).equalsIgnoreCase("Coolpad")) {
				initXY();
			}
			boolean tempLineMode = getLineMode();
			setLineMode(false);
			mDisplayDefaultText = false;
			mDisplayEditingText = withtext;
			b = Bitmap.createBitmap((int) dst.width(), (int) dst.height(),
					Bitmap.Config.RGB_565);
			Canvas c = new Canvas(b);
			float x = -getScrollX();
			float y = -getScrollY();
			x -= dst.left;
			y -= dst.top;
			c.translate(x, y);
			draw(c);
			mDisplayDefaultText = true;
			mDisplayEditingText = true;
			setLineMode(tempLineMode);
		}
		return b;
	}
}

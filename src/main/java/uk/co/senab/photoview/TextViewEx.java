/*
 * Paints its own text instead of using the normal TextView layout. onDraw splits the text on
 * newlines and sizes a dashed box from the widest line and one glyph's height. It centers the box
 * on the display width, then draws each line at fixed half-height steps inside it. The text size
 * is 80 times the factor stored by setScale. Empty text is replaced by a fixed placeholder string
 * before anything is measured.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmevia.zgbq.R;

public class TextViewEx extends TextView {
	public static final int X_MARGIN = 40;
	private Paint textPanint;
	private Paint linePanint;
	float mSavedScale = 1.0f;
    public TextViewEx(Context context) {
        super(context);
        onCreate();
    }
    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }
    private void onCreate() {
		textPanint = new Paint();
		textPanint.setTextSize(80F);
		textPanint.setColor(this.getResources().getColor(R.color.black));
		textPanint.setAntiAlias(true);
		linePanint = new Paint();
		linePanint.setColor(this.getResources().getColor(R.color.textborder));
		linePanint.setStrokeWidth(4F);
		linePanint.setStyle(Paint.Style.STROKE);
		linePanint.setAntiAlias(true);
		PathEffect effects = new DashPathEffect(new float[]{2, 2, 4, 6}, 1);  
        linePanint.setPathEffect(effects);
	}

	float getmyScale() {
		return mSavedScale;
    }
	/**
	 * Strokes a closed rectangle from (x, y+10) to (x+w, y+num*h+20). For example, y=10, h=90 and
	 * num=3 give a top of 20 and a bottom of 300. It overwrites the stroke width and dash effect
	 * of the paint it is given.
	 */
	private static void drawLine(Canvas canvas, float x, float y, float w, float h,
            int num, float degreesAbouteCenter, Paint paint) {
		float dx = x + w;
		float dy = y + num * h;
		y += 10;
		dy += 20;

                   	paint.setStrokeWidth(4F);
                    PathEffect effects = new DashPathEffect(new float[]{16, 16, 16, 16}, 1);  
                   	paint.setPathEffect(effects);
                    Path path = new Path();
                    path.moveTo(x, y);
                    path.lineTo(x, dy);
                    path.lineTo(dx, dy);
                    path.lineTo(dx, y);
                    path.lineTo(x, y);
                    path.close();
                   	canvas.drawColor(Color.TRANSPARENT);
                   	canvas.drawPath(path, paint);   	
    }
	
	private static void drawTextView(Canvas canvas, String line, float x, float y, float w, float h,
            int num, float degreesAbouteCenter, Paint paint) {
		// The baseline sits num half-steps of h below y, so callers pass even values to land on
		// whole line steps.
		canvas.drawText(line, x, y + num * h / 2, paint);		
    }
	
	/**
	 * The loop stops one character early, so a trailing newline adds no line: "a\nb" gives 2,
	 * "a\n" gives 1, and "" gives 1.
	 */
	public static int CalculateLines(String s) {
		int lines = 1;
		for (int i = 0; i < s.length() - 1; i++)  {
			String tempString = s.substring(i, i + 1);
			if (tempString.equals("\n")) {
				if (i != (s.length() - 1)) {
					lines++;
				}
			}
		}
		return lines;
	}
    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        if(text == null || text.length() == 0) {
        	text = "请输入文字";
        }
        // split drops trailing empty strings, so arr can be shorter than the line count.
        String[] arr =  text.split("\n");
        textPanint.setTextSize(80F * getmyScale());
        // The line step is the bound height of one sample glyph plus 10 pixels.
        float h = getStringHeight("藤", textPanint) + 10;
        float w = getStringWidth(text, textPanint) + X_MARGIN * 2;
        
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Point pt = new Point();
        wm.getDefaultDisplay().getSize(pt);
        
        // The box is centered on the full display width, not on the view's own width.
        float x = (pt.x - w)/2;
        float y = 10;
        int lines = CalculateLines(text);
        // The box is at least three steps tall, so one or two short lines still get room around
        // them.
        if (lines < 3) {
        	lines = 3;
        }
        drawLine(canvas, x, y, w, h, lines, 0, linePanint);
        x += X_MARGIN;
        if (arr.length == 1) {
        	// Four half-steps put a single line two steps down, at the middle of the three-step
        	// box.
        	drawTextView(canvas, text, x, y, w, h, 4, 0, textPanint);
        } else if (arr.length == 2) {
        	drawTextView(canvas, arr[0], x, y, w, h, 3, 0, textPanint);
        	drawTextView(canvas, arr[1], x, y, w, h, 5, 0, textPanint);
        } else {
        	for (int i = 0; i < arr.length; i++) {
        		// Line i goes i+1 whole steps below y.
        		drawTextView(canvas, arr[i], x, y, w, h, 2 * (i + 1), 0, textPanint);
        	}
        }

    }
  
    public void setScale(float fScale) {
    	mSavedScale = fScale;
	}
    public static float getStringWidth(String str, Paint paint) {  
    	float width = 0;
    	// Each split part holds no newline, so the recursive call measures it directly and the
    	// width ends as the largest part.
    	if (CalculateLines(str) == 1) {
    		width = paint.measureText(str);
    	} else {
    		String[] arr = str.split("\n");
    		for (int i = 0; i < arr.length; i++) {
    			float tmp = getStringWidth(arr[i], paint);
    			if (width < tmp) {
    				width = tmp;
    			}
    		}
    	}
        return width;  
    }  

    public static int getStringHeight(String str, Paint paint) {
        Rect r = new Rect();
        // Only the first character is measured, so str must be non-empty.
        paint.getTextBounds(str, 0, 1, r);
        return r.height();
    }   
}

/*
 * A WebView subclass that only forwards the three standard view constructors to WebView. It
 * declares paint and rectangle fields but does no drawing or layout of its own.
 */
package com.belsarix.webscan;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScanWebView extends WebView {



    protected Rect _drawRect = new Rect();
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    protected Rect _tmpRect = new Rect();




    public ScanWebView(Context context) {
        super(context);
    }

    public ScanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

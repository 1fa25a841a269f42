/*
 * Draws map marker bitmaps: a rounded label holding an abbreviated price, coloured by listing
 * kind. A single instance loads its colours, paints and dimensions once from resources. draw then
 * reuses those Paint objects and one Rect for each call. The colours are set per call, so an
 * entity that matches no case keeps the colours of the previous call.
 */
package br.com.cynorel.app.extras;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;

import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;

public class MarkerDrawer {

	private float topOffset;
	private float textOffset;

	private Context context;

	private int colorMarker1;
	private int colorMarker2;
	private int colorMarker3;
	private int colorText1;
	private int colorText2;
	private int colorText3;

	private Paint paintRect;
	private Paint paintRectOut;
	private TextPaint paintText;

	private Rect rect;

	/**
	 * The instance keeps the first Context it is given; later Contexts passed to getInstance are
	 * ignored.
	 */
	private static MarkerDrawer me;

	public static MarkerDrawer getInstance(Context ctx) {
		if (me == null) {
			me = new MarkerDrawer(ctx);
		}
		return me;
	}

	private MarkerDrawer(Context ctx) {
		context = ctx;
		Resources r = context.getResources();

		// 4 dp used as padding, in pixels; for example, 8 px at density 2.
		topOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
		// A 1 dp nudge applied to the text baseline.
		textOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());

		colorMarker1 = r.getColor(R.color.map_marker_1_bg);
		colorMarker2 = r.getColor(R.color.map_marker_2_bg);
		colorMarker3 = r.getColor(R.color.map_marker_3_bg);
		colorText1 = r.getColor(R.color.map_marker_1_text);
		colorText2 = r.getColor(R.color.map_marker_2_text);
		colorText3 = r.getColor(R.color.map_marker_3_text);

		paintRect = new Paint();
		paintRect.setAntiAlias(true);
		paintRectOut = new Paint();
		paintRectOut.setAntiAlias(true);
		// Translucent white, alpha 210, drawn under the coloured box as its border.
		paintRectOut.setARGB(210, 255, 255, 255);
		paintText = new TextPaint();
		paintText.setAntiAlias(true);
		paintText.setFakeBoldText(true);
		paintText.setTextAlign(Align.CENTER);
		paintText.setTextSize(r.getDimension(R.dimen.text_map_marker));
		
		rect = new Rect();
	}

	public Bitmap draw(Double price, int entity) {
		switch (entity) {
		case Release.ENTITY:
			paintRect.setColor(colorMarker1);
			paintText.setColor(colorText1);
			break;
		case ForSale.ENTITY:
			paintRect.setColor(colorMarker2);
			paintText.setColor(colorText2);
			break;
		case ForRent.ENTITY:
			paintRect.setColor(colorMarker3);
			paintText.setColor(colorText3);
			break;
		// Unknown entities keep the colours left by the previous call.
		default:
			break;
		}

		String text = formatPriceToPin(price);
		paintText.getTextBounds(text, 0, text.length(), rect);
		
		float padding = topOffset;
		// Example: text bounds of 40x12 px with 8 px padding give a 56x28 bitmap.
		int width = (int) (rect.width() + padding * 2);
		int height = (int) (rect.height() + padding * 2);

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(width, height, conf);
		Canvas canvas = new Canvas(bmp);

		canvas.drawRoundRect(new RectF(0, 0, width, height), 5, 5, paintRectOut);
		// Inset by 2 px over the white box, leaving a 2 px border, with 5 px corner radii on both.
		canvas.drawRoundRect(new RectF(2, 2, width - 2, height - 2), 5, 5, paintRect);
		// x is the centre because of Align.CENTER. Example: the baseline y is 12 + (8 − 2) = 18 px
		// in a 28 px bitmap.
		canvas.drawText(text, width / 2, rect.height() + (padding - textOffset), paintText);

		return bmp;
	}

	private String formatPriceToPin(Double value) {
		// Null or zero gets the no-price string; the comparison with 0 unboxes the Double.
		if (value == null || value == 0) {
			return context.getString(R.string.format_price_mark_no);
		} else if (value < 1000.0) {
			// Values below 1000, including negatives, are passed unscaled.
			return context.getString(R.string.format_price_mark, value);
		} else if (value < 10000.0) {
			// Example: 2500 passes 2.5 to the K format, and 350000 passes 350.0 to the K2 format.
			return context.getString(R.string.format_price_mark_K, (value / 1000.0));
		} else if (value < 1000000.0) {
			return context.getString(R.string.format_price_mark_K2, (value / 1000.0));
		} else if (value < 10000000.0) {
			return context.getString(R.string.format_price_mark_M, (value / 1000000.0));
		} else {
			// Example: 12000000 passes 12.0 to the M2 format.
			return context.getString(R.string.format_price_mark_M2, (value / 1000000.0));
		}
	}
}

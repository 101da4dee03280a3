/*
 * Builds four map marker icons for one bus colour, each a pin image with the label drawn in a
 * coloured band above it. The constructor normalises the colour, picks the matching set of four
 * pin drawables, grey when the colour is not one of the seven listed, and renders each through
 * createLabeledBitmap, so all icons exist once construction finishes.
 */
package cl.uc.buzz.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import cl.uc.common.AppResources;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * MarkerIconFactory is responsible for creating properly labeled bus pin icons
 * for a given color.
 * 
 */
public final class MarkerIconFactory {

	private Context context;
	private String label;
	/**
	 * Plain, low, med and full variants of the labelled pin, built in the constructor and read
	 * directly by code in this package.
	 */
	BitmapDescriptor icon, lowIcon, medIcon, fullIcon;
	private int color;

	public MarkerIconFactory(Context context, String label, int color) {
		this.context = context;
		this.label = label;
		// Forces full alpha so the switch compares opaque ARGB values: 0x00B33C becomes 0xFF00B33C
		// and matches the first case, as does 0x8000B33C.
		this.color = (0xFF << 24) | color;

		int fullPin, medPin, lowPin, iconPin;

		switch (this.color) {
		case 0xFF00B33C:
			iconPin = AppResources.Drawables.pin_bus_00b33c;
			lowPin = AppResources.Drawables.pin_bus_00b33c_low;
			medPin = AppResources.Drawables.pin_bus_00b33c_med;
			fullPin = AppResources.Drawables.pin_bus_00b33c_full;
			break;
		case 0xFF00D5FF:
			iconPin = AppResources.Drawables.pin_bus_00d5ff;
			lowPin = AppResources.Drawables.pin_bus_00d5ff_low;
			medPin = AppResources.Drawables.pin_bus_00d5ff_med;
			fullPin = AppResources.Drawables.pin_bus_00d5ff_full;
			break;
		case 0xFF00D9A3:
			iconPin = AppResources.Drawables.pin_bus_00d9a3;
			lowPin = AppResources.Drawables.pin_bus_00d9a3_low;
			medPin = AppResources.Drawables.pin_bus_00d9a3_med;
			fullPin = AppResources.Drawables.pin_bus_00d9a3_full;
			break;
		case 0xFF0067AC:
			iconPin = AppResources.Drawables.pin_bus_0067ac;
			lowPin = AppResources.Drawables.pin_bus_0067ac_low;
			medPin = AppResources.Drawables.pin_bus_0067ac_med;
			fullPin = AppResources.Drawables.pin_bus_0067ac_full;
			break;
		case 0xFFED1C24:
			iconPin = AppResources.Drawables.pin_bus_ed1c24;
			lowPin = AppResources.Drawables.pin_bus_ed1c24_low;
			medPin = AppResources.Drawables.pin_bus_ed1c24_med;
			fullPin = AppResources.Drawables.pin_bus_ed1c24_full;
			break;
		case 0xFFF58220:
			iconPin = AppResources.Drawables.pin_bus_f58220_;
			lowPin = AppResources.Drawables.pin_bus_f58220_low;
			medPin = AppResources.Drawables.pin_bus_f58220_med;
			fullPin = AppResources.Drawables.pin_bus_f58220_full;
			break;
		case 0xFFFFD400:
			iconPin = AppResources.Drawables.pin_bus_ffd400;
			lowPin = AppResources.Drawables.pin_bus_ffd400_low;
			medPin = AppResources.Drawables.pin_bus_ffd400_med;
			fullPin = AppResources.Drawables.pin_bus_ffd400_full;
			break;
		// Any other colour also swaps the band colour to dark grey 0xFF383838 so it matches the
		// grey pins.
		default:
			this.color = 0xFF383838;
			iconPin = AppResources.Drawables.pin_bus_gris;
			lowPin = AppResources.Drawables.pin_bus_gris_low;
			medPin = AppResources.Drawables.pin_bus_gris_med;
			fullPin = AppResources.Drawables.pin_bus_gris_full;
			break;
		}

		icon = BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(iconPin));
		lowIcon = BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(lowPin));
		medIcon = BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(medPin));
		fullIcon = BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(fullPin));
	}

	/**
	 * Draws a label on top of a pin.
	 * 
	 * @param pinDrawable
	 *            A pin's resource id
	 * @return A bitmap with the correctly labeled pin
	 */
	private Bitmap createLabeledBitmap(int pinDrawable) {
		// The cast requires each pin resource to be a bitmap drawable.
		BitmapDrawable drawable = (BitmapDrawable) ContextCompat
				.getDrawable(context, pinDrawable);
		Bitmap b = drawable.getBitmap();
		// The output is 15% taller than the pin: a 100x200 pin gives a 100x230 canvas, and the pin
		// is drawn 30 pixels down, leaving room at the top.
		Bitmap result = Bitmap.createBitmap(b.getWidth(),	// Width 
				(int) Math.round(1.15 * b.getHeight()),  	// Height
				b.getConfig());
		Canvas c = new Canvas(result);
		Paint colorPaint = new Paint();
		colorPaint.setColor(color);
		Paint paintText = new Paint();
		// Text size is a fifth of the output height by integer division, 46 for a 230-pixel
		// canvas.
		paintText.setTextSize(result.getHeight() / 5);
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		paintText.setColor(ContextCompat.getColor(context,
				AppResources.Colors.white));

		// Draw the bitmap and rectangle
		c.drawBitmap(b, 0, (float) Math.round(0.15 * b.getHeight()), null);
		// With width 100, integer division gives padding 12, so the band spans x 12 to 88 and y 0
		// to 57, overlapping the top of the pin.
		float padding = result.getWidth() / 8;
		c.drawRect(padding, 0, result.getWidth() - padding,
				result.getHeight() / 4, colorPaint);

		// Draw text
		Rect bounds = new Rect();
		paintText.getTextBounds(label, 0, label.length(), bounds);

		float x = (result.getWidth() - bounds.width()) / 2;
		// x centres the text horizontally; y is the baseline, placed so the text bounds sit
		// vertically centred in the band of height result.getHeight() / 4.
		float y = bounds.height() + (result.getHeight() / 4 - bounds.height()) / 2.0f;
		c.drawText(label, x, y, paintText);

		return result;
	}
}

package com.aldenor.orpheodroidui.stop.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.IGpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.Color;

import java.util.UUID;

/**
 * Represents a base marker displayed inside a map.
 */

public abstract class Marker extends AppCompatTextView implements ServiceConnection {

	/**
	 * Random per instance, so it identifies this view, not the stop.
	 */
	public final String uuid = UUID.randomUUID().toString();
	public String stopCode = "0";
	public Stop stop;
	public GPSPosition positionGPS;
	public XYPosition positionXY;
	protected double ratioMapPixelMeter;
	protected float scale;

	private GPSTrigger trigger;

	/** Debug circle mode **/

	private final Paint paintInner;
	private final Paint paintOuter;

	public Marker(Context context) {
		super(context);
		// If debug circle mode, connect to TriggeringService
		if (OrpheoApplication.isDebugModeEnabled) {
			Intent intent = new Intent(context, TriggeringService.class);
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}

		paintInner = new Paint();
		paintInner.setStyle(Paint.Style.FILL);
		paintInner.setAntiAlias(true);
		paintInner.setColor(Color.alterAlpha(android.graphics.Color.BLACK, 0.3f));
		paintOuter = new Paint();
		paintOuter.setStyle(Paint.Style.FILL);
		paintOuter.setAntiAlias(true);
		paintOuter.setColor(Color.alterAlpha(android.graphics.Color.BLACK, 0.3f));
	}

	public void setRatioMapPixelMeter(double ratioMapPixelMeter) {
		this.ratioMapPixelMeter = ratioMapPixelMeter;
	}

	/**
	 * Update marker scale.<br /><br />
	 *
	 * @param scale
	 * 			Value of the scale ratio
	 */
	public void updateSize(float scale) {
		this.scale = scale;
	}

	/**
	 *  Draw circle around marker
	 *
	 */
	@Override
	protected void onDraw(Canvas canvasParam) {

		// No trigger found, or not in debug mode: only the marker itself is drawn.
		if(trigger == null){
			super.onDraw(canvasParam);
			return;
		}

		/** Draw circles **/
		Rect clipBounds = new Rect();
		canvasParam.getClipBounds(clipBounds);
		// Widening the clip lets the circles extend past the marker's own bounds, since the radius
		// can be far bigger than the view. Android 9 and later refuse REPLACE; there the marker
		// layer, which does not clip its children, leaves them room.
		clipBounds.inset(-100000, -100000);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			canvasParam.clipRect(clipBounds, Region.Op.REPLACE);

		// Radius in pixels is metres times pixels per metre times zoom scale, e.g. 20 m × 2 px/m ×
		// 0.5 = 20 px.
		canvasParam.drawCircle(
				getWidth() / 2f,
				getHeight() / 2f,
				(float)(trigger.innerRadius * ratioMapPixelMeter * scale),
				paintInner
		);
		canvasParam.drawCircle(
				getWidth() / 2f,
				getHeight() / 2f,
				(float)(trigger.outerRadius * ratioMapPixelMeter * scale),
				paintOuter
		);

		/** Draw marker**/
		super.onDraw(canvasParam);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		TriggeringService.TriggeringBinder binder = (TriggeringService.TriggeringBinder) iBinder;
		if(binder == null) return;
		// Retrieve GPSTriggeringManager from TriggeringService
		IGpsTriggeringManager manager = (IGpsTriggeringManager) binder.getTriggeringManager(GpsTriggeringManager.MANAGER_TYPE_GPS);
		if(manager == null)return;
		// Find matching trigger
		for(GPSTrigger t : manager.getTriggers()){
			// Relies on stop being set before the service connects; otherwise no trigger is
			// picked.
			if(stop != null && stop.getId().equals(t.stop.getId())){
				trigger = t;
				break;
			}
		}
		// Disconnect from TriggeringService
		try{
			getContext().unbindService(this);
		} catch (Exception ignore) {}
		invalidate();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {}
}

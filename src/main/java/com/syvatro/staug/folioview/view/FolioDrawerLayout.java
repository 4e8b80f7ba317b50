package com.syvatro.staug.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;

/**
 * This is a special DrawerLayout that will disable TOUCH EVENTS that propagate into the drawer until it is
 * open, except for gestures that start near the left edge of the screen.
 */
public class FolioDrawerLayout extends DrawerLayout {

	/**
	 * Gestures whose first touch has a raw X value (in pixels) below this value are handed to the drawer.
	 */
	private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.swipe_open_threshold));

	/**
	 * setDrawerListener casts every listener to this type, so listeners passed to this layout must
	 * extend it.
	 */
	public static abstract class DpsDrawerListener extends SimpleDrawerListener {
		public abstract void onDrawerOpening(int gravity);
	}
	
	public FolioDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	public void openDrawer(int gravity) {
		super.openDrawer(gravity);
		// Notifies the listener right after the open request starts; a listener that was never set
		// throws NullPointerException here.
		_drawerListener.onDrawerOpening(gravity);
	}

	

	private DpsDrawerListener _drawerListener = null;
	
	@Override
	public void setDrawerListener(DrawerListener listener) {
		super.setDrawerListener(listener);
		// Any listener that is not a DpsDrawerListener throws ClassCastException here.
		_drawerListener = (DpsDrawerListener) listener;
	}
	
	
	/** 
	 * True while a gesture that started near the left edge is being forwarded to the drawer.
	 */
	private boolean _forceConsumeGesture = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A gesture starting near the left edge is forwarded to the drawer until it ends.
		if (event.getAction()==MotionEvent.ACTION_DOWN && event.getRawX()<SWIPE_OPEN_THRESHOLD){
			_forceConsumeGesture = true;
			// swipe mode will be ended on ACTION_UP or ACTION_CANCEL
		}
		
		
		if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
			// We will override everything here. Drawer will be consuming the gestures.
			_forceConsumeGesture = (event.getAction()!=MotionEvent.ACTION_UP && event.getAction()!=MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(event);
			return true;
		}
		
		// Returning false while the drawer is hidden lets touches go to the views underneath.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only if we are visible will we process the touches (otherwise all touches are only processed by child views)
		if (isDrawerVisible(Gravity.LEFT)) {
			return super.onInterceptTouchEvent(event);
		}
		
		// While the drawer is hidden, touches are never intercepted, so children get them first.
		return false;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Both specs are forced to EXACTLY with the given size, because DrawerLayout requires
		// exact measurements and would otherwise throw on wrap_content.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));

	}

}

/*
 * Full-screen portrait screen that lays a photo half-transparent over a lighter picture so the
 * user can line them up; the photo comes from a file path passed in the launching intent's extras.
 * The inner surface view owns all the state: the photo's top-left corner, its zoom factor and the
 * lighter's centre. It redraws the whole surface after every change. Touch drags, the zoom
 * controls and the lighter button all feed into that view, which clamps the photo so it cannot
 * leave the lighter's area entirely.
 */
package com.valsalia.app.simuligter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.valsalia.app.simuligter.R;

/**********************************************
 * 똑딱이 카메라로 촬영한 사진이나 갤러리 사진에 라이터 사진을 적용해보는 실험
 * 이동
 * 라이터크기 100%가 아니라 별로 안 큼
 * 사진 움직임 실험적용
 * 사진 크기 조절 실험적용
 * 라이터만 부분투명 (라이터 사진 내의 배경만 투명하게)
 *********************************************/
public class PictureOverlayActivity extends Activity {

	private static final String TAG = "PictureOverlayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//no status bar, keep the screen on
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//portrate only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//Create FrameLayout which will have a SurfaceView (semi-transparent) and an ImageButton floating on top of it
		FrameLayout view = new FrameLayout(this);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The path is decoded as-is by the surface view's constructor, which also loads the
		// lighter bitmap.
		String mediaPath = extras.getString("mediaPath");
		Log.d(TAG, "mediaPath="+mediaPath);
		// Built before the button below because that button's icon is drawn from this view's
		// lighter bitmap.
		final MySurfaceView surfaceView = new MySurfaceView( this, mediaPath, getResources() );
		view.addView(surfaceView);

        //add zoomcontrols to FrameLayout
        final ZoomControls zoomControls = new ZoomControls(this);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surfaceView.zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                surfaceView.zoomOut();
            }
        });
        // Zoom buttons sit bottom-right and the lighter button bottom-left, both above the
        // surface, since FrameLayout stacks later children on top.
        view.addView(zoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT)  );
		
        //only lighter image display
        ImageButton lighterOnlyButton = new ImageButton(this);
        // A 30x53 copy of the lighter, scaled by drawing the whole bitmap into that rect, serves
        // as the button icon; reusing the lighter's config keeps the same pixel format.
        Bitmap iconBitmap = Bitmap.createBitmap(30, 53, surfaceView.lighter.getConfig());
        Canvas canvas = new Canvas(iconBitmap);
        canvas.drawBitmap(surfaceView.lighter, null, new Rect(0,0,30,53), null);
        lighterOnlyButton.setImageBitmap( iconBitmap );
        lighterOnlyButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        surfaceView.toggleLighterOnly();
		    }
        });
        view.addView( lighterOnlyButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT)  );

        
		//display FrameLayout
		setContentView(view);
	}

	/**************************************************
	 * SurfaceView, translucent, which has SurfaceHolder callbacks
	 **************************************************/
	public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		int x, y; //last touch location
		boolean validSurface = false;
		/**
		 * Its on-screen rect is backgroundLeft/backgroundTop plus its size times zoomFactor.
		 */
		Bitmap background = null;		//photo
		Bitmap lighter	= null;	//lighter
	    int backgroundLeft = 0;
	    int backgroundTop = 0;
	    /**
	     * Kept between 0.1 and 2.0 by zoomOut and zoomIn.
	     */
	    float zoomFactor = 1.0f;
	    /**
	     * Set to the surface centre in surfaceCreated.
	     */
	    int lighterCenterX;		//x-axis location of the lighter image 
	    int lighterCenterY;		//y-axis location of the lighter image 
	    /**
	     * Finger movement since the previous touch event; it is reset on each event and added to
	     * the photo position by the next repaint.
	     */
	    int deltaX;
	    int deltaY;
		Paint lighterPaint = new Paint();
		Paint iconPaint	= new Paint();
		/**
		 * True while a press or drag on a zoom region keeps zooming; cleared once a touch lands
		 * outside both zoom regions.
		 */
		boolean zooming = false;
		/**
		 * Chooses how repaint draws the photo; flipped by toggleLighterOnly.
		 */
		boolean showLighterOnly = false;
		
		/**
		 * Built by calcRects from the view size, so these are null until the surface is created or
		 * changed.
		 */
		Rect lighterIconRect; //touch region of the lighter icon
		Rect zoomInIconRect;
		Rect zoomOutIconRect;
		
		public MySurfaceView(Context context, String mediaPath, Resources resources) {
			super(context);
			iconPaint.setAlpha(200);
			background = BitmapFactory.decodeFile(mediaPath);
			lighter	=  BitmapFactory.decodeResource( resources , R.drawable.plain);
			getHolder().addCallback(this);
	        getHolder().setFormat(PixelFormat.TRANSPARENT);
	        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		}

		//draw on surface
		private void repaint() {
            // Without a live surface there is no canvas to lock, so nothing is drawn before
            // surfaceCreated or after surfaceDestroyed.
            if(!validSurface) {
            	return;
            }
			Canvas canvas = getHolder().lockCanvas();
			
			//erase canvas with black
			Paint erasePaint = new Paint();
			erasePaint.setColor(Color.BLACK);
			// Each frame redraws everything from scratch, so the previous photo position must be
			// wiped first.
			canvas.drawPaint(erasePaint);

            // apply touch movement to photo's location
	        if (deltaX != 0 || deltaY != 0) {
	            // The pending drag offset is applied once per repaint; touch handling zeroes it at
	            // the start of each event, so a repaint caused by a zoom or a lift does not move
	            // the photo again.
	            backgroundLeft += deltaX;
	            backgroundTop += deltaY;
	        }
	        int newWidth = (int)(background.getWidth() * zoomFactor);
	        int newHeight = (int)(background.getHeight() * zoomFactor);
			// Centred on the lighter centre using integer halves, e.g. a 100x180 lighter at
			// (240,400) spans 190..290 across and 310..490 down.
			Rect lighterRect = new Rect(lighterCenterX-lighter.getWidth()/2, lighterCenterY-lighter.getHeight()/2
					                  , lighterCenterX+lighter.getWidth()/2, lighterCenterY+lighter.getHeight()/2);
	        Rect picRect = new Rect(backgroundLeft, backgroundTop, backgroundLeft + newWidth, backgroundTop + newHeight);
            // keep the photo from moving completely away from the lighter's area
	        if (picRect.left > lighterRect.right) {
	            backgroundLeft = picRect.left = lighterRect.right; 
	            picRect.right = picRect.left + newWidth;
	        }    
	        if (picRect.right < lighterRect.left) {
	            picRect.right = lighterRect.left; 		            
	            backgroundLeft = picRect.left = picRect.right - newWidth;
	        }    
	        if (picRect.top > lighterRect.bottom) {
	            backgroundTop = picRect.top = lighterRect.bottom; 
	            picRect.bottom = picRect.top + newHeight;
	        }    
	        if (picRect.bottom < lighterRect.top) {
	            picRect.bottom = lighterRect.top; 
	            backgroundTop = picRect.top = picRect.bottom - newHeight;
	        }    
	        // draw lighter image
	        canvas.drawBitmap(lighter, null, lighterRect, lighterPaint);
	        
	        Paint paint = new Paint();
	        if( showLighterOnly )
	        {
	            // lighter only display mode 
		        paint.setXfermode(new AvoidXfermode(Color.BLACK, 255, AvoidXfermode.Mode.AVOID));		        
		        paint.setAlpha(255);
		        paint.setFilterBitmap(true);
	        }
	        else
	        {
	            // picture and lighter display mode
		        paint.setXfermode(null);		        
		        // Alpha 125 of 255 leaves the photo about half transparent, so the lighter beneath
		        // shows through.
		        paint.setAlpha(125);
	        }
	        canvas.drawBitmap(background, null, picRect, paint);
			// Posting releases the canvas lock taken at the top of repaint.
			getHolder().unlockCanvasAndPost(canvas);
		}	
		
		// toggle display mode 
		//  picture and lighter display mode
		// ..................or
		//  lighter only display mode
		private void toggleLighterOnly() {
		    // Redraws at once, so the mode change shows without waiting for a touch.
		    showLighterOnly = !showLighterOnly;
		    Log.d(TAG, "showLighter="+showLighterOnly);
		    repaint();
		}
		
		/**
		 * Grows the zoom by 5% per call, up to 2.0. It shifts the corner left and up by half the
		 * size change so the photo grows about its centre: a 1000-pixel-wide photo at zoom 1.0
		 * becomes 1050 wide and backgroundLeft drops by 25.
		 */
		private void zoomIn() {
			zooming = true;
		    int oldWidth = (int)(background.getWidth() * zoomFactor);
		    int oldHeight = (int)(background.getHeight() * zoomFactor);

	        zoomFactor *= 1.05f;
	        if(zoomFactor > 2.0f) {
	        	zoomFactor = 2.0f;
	        }
	        int newWidth = (int)(background.getWidth() * zoomFactor);
	        int newHeight = (int)(background.getHeight() * zoomFactor);
	        backgroundLeft -= (newWidth - oldWidth) / 2;
	        backgroundTop -= (newHeight - oldHeight) / 2;
		    repaint();
		}
		
		/**
		 * Shrinks the zoom by 4% per call, down to 0.1, moving the corner by half the change: a
		 * 1000-pixel photo at zoom 1.0 becomes 960 wide and backgroundLeft rises by 20.
		 */
		private void zoomOut() {
			zooming = true;
		    int oldWidth = (int)(background.getWidth() * zoomFactor);
		    int oldHeight = (int)(background.getHeight() * zoomFactor);

	        zoomFactor *= 0.96f;
	        if(zoomFactor < 0.1f) {
	        	zoomFactor = 0.1f;
	        }
	        int newWidth = (int)(background.getWidth() * zoomFactor);
	        int newHeight = (int)(background.getHeight() * zoomFactor);
	        backgroundLeft -= (newWidth - oldWidth) / 2;
	        backgroundTop -= (newHeight - oldHeight) / 2;
		    repaint();
		    
		}
		
		
		/**************************************************
		 * touch regions of the icons
		 **************************************************/
		public void calcRects() {
			// Lighter region is 45x80 at the bottom-left; the zoom-in region is 50x50 at the
			// top-left and the zoom-out region 50x50 at the top-right, all measured from the
			// current view size.
			lighterIconRect = new Rect( 5, getHeight()-85, 50, getHeight()-5 );
			zoomInIconRect = new Rect( 5, 5, 55, 55 );
			zoomOutIconRect = new Rect( getWidth()-55, 5, getWidth()-5, 55 );
		}
		
		//called whenever touched or dragged
	    @Override 
	    public boolean onTouchEvent(MotionEvent event) { 
	    	
	    	Log.d(TAG, 
		    		"action="+event.getAction()+
				    	   "(x,y)="+event.getX()+","+event.getY()+
				    	   ((event.getHistorySize()>0)?(",h(x,y)="+event.getHistoricalX(0)+","+event.getHistoricalY(0)):"")
	    	);	    	
	    	
	    	int xx = (int)event.getX();
	    	int yy = (int)event.getY();

	    	int action = event.getAction();
	    	// Zeroed on every event, so only a MOVE outside all icon regions produces a drag
	    	// offset for the repaint below.
	    	deltaX = deltaY = 0;
	    	
	    	if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
	    	{	
	    		
		    	// A DOWN on the region starts zooming, but a MOVE zooms only if zooming is already
		    	// set, so a drag that begins elsewhere and slides over the region does not zoom.
		    	if(	zoomInIconRect.contains(xx, yy) && (action == MotionEvent.ACTION_DOWN || (zooming && action == MotionEvent.ACTION_MOVE)) ) {
		    		zoomIn();
		    	}
		    	else {
		    		if(	zoomOutIconRect.contains(xx, yy)&& (action == MotionEvent.ACTION_DOWN || (zooming && action == MotionEvent.ACTION_MOVE))  ) {
		    			zoomOut();
		    		}
		    		else {
		    			// Any touch outside both zoom regions ends zooming, so a later drag moves
		    			// the photo instead.
		    			zooming = false;
		    		}
		    	}
			    	
		    	if(!zooming) {
			    	// The mode flips only on DOWN, so holding or sliding within the icon does not
			    	// toggle it repeatedly; drags inside the icon move nothing.
			    	if( lighterIconRect.contains(xx,yy) ) {
						if(event.getAction()==MotionEvent.ACTION_DOWN) {
						    toggleLighterOnly();
						}
			    	}
			    	else {
			    		if(event.getAction()==MotionEvent.ACTION_MOVE) {
						    // Offset from the previous event's position, which is stored just
						    // below.
						    deltaX = xx - x;
						    deltaY = yy - y;
						}
			    	}
				}
		    	// Stored even for zoom and icon touches, so a drag that continues out of them
		    	// measures its offset from here.
		    	x = xx;
		    	y = yy;
	        }
 
        	// Runs for every event, including UP, which only redraws because its deltas are zero.
        	repaint(); 
	        // Consuming the DOWN is what keeps the following MOVE events of the gesture arriving
	        // here.
	        return true; 
	    } 

		
		
		//called when the surface's format or size changes
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, "surfaceChanged");

			//remember Rect for display regions
			calcRects();
			
			repaint();
		}

		//called when the Activity gets visible. Typically from invisible.
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
			// Enables repaint before the first draw below.
			validSurface = true;

			//put lighter icon at the center of the display 
			//and put the photo at the center of the display 
			lighterCenterX = this.getWidth()/2;
			lighterCenterY = this.getHeight()/2;
		    backgroundLeft = getWidth()/2 - background.getWidth()/2;
		    backgroundTop = getHeight()/2 - background.getHeight()/2;

			calcRects();
			
			repaint();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
			// Stops repaint from locking a canvas once the surface is gone.
			validSurface = false;
		}
	}
}

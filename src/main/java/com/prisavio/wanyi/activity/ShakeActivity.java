/*
 * Runs a shake-to-draw screen. A detected shake plays a split animation and a vibration, then
 * pauses shake detection. Two seconds later it posts uid and secretKey to the random-ticket
 * endpoint. A response with code 1 fades in the result card with its title, description and
 * picture, and builds a share text that the share button passes to PublishActivity. Shake
 * detection restarts on every outcome (success, other code, parse error or network failure), so
 * only one request is in flight at a time.
 */
package com.prisavio.wanyi.activity;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.utils.Url;
import com.prisavio.wanyi.WanyiApplication;
import com.prisavio.wanyi.utils.ImageOptions;
import com.prisavio.wanyi.utils.LogUtils;
import com.prisavio.wanyi.utils.ShakeListener;
import com.prisavio.wanyi.utils.ShakeListener.OnShakeListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

public class ShakeActivity extends BaseActivity {
	private static final String TAG = ShakeActivity.class.getSimpleName();
	private TextView tv_shake_up, tv_shake_down, tv_shake_title,tv_shake_description,tv_shake_slogan;
	private ImageView iv_shake_share, iv_shake_image;
	private RelativeLayout rl_result;
	private ProgressBar pb;
	 /**
	  * Stopped during each request and restarted by every callback path in prepareData.
	  */
	 ShakeListener mShakeListener = null;
	 Vibrator mVibrator;
	 /**
	  * url holds the last ticket picture, and title holds the share text built from the last
	  * successful result; title stays null until one arrives.
	  */
	 private String url,title;
	 private Context context;
	 /**
	  * Runs the delayed request on the main thread; onDestroy removes anything still pending.
	  */
	 private Handler handler = new Handler();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context=ShakeActivity.this;
		setContentView(R.layout.acy_shake);
		findview();
		init();	 	  
	}

	private void init() {		
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		mShakeListener= new ShakeListener(this);
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			
			@Override
			public void onShake() {
				// Resets the screen for a new draw: the result and slogan are hidden, and the
				// split halves and spinner are fully visible.
				rl_result.setAlpha(0);
				tv_shake_up.setAlpha(1);
				tv_shake_down.setAlpha(1);
				tv_shake_down.setAlpha(1);
				tv_shake_slogan.setAlpha(0);
				pb.setAlpha(1);
				startAnim();
				mShakeListener.stop();
				startVibrato(); 
			        // The 2000 ms wait lets the animation and the 1400 ms vibration pattern finish
			        // before the request is sent.
			        handler.postDelayed(new Runnable(){  
			        @Override 
			            public void run() { 
			                //execute the task  	               
			        	mVibrator.cancel(); 
			        	prepareData();
			            } 
			        }, 2000); 
			}
		});
		// Shares the text from the latest result; the name extra is the title field as it stands
		// when the button is tapped.
		iv_shake_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShakeActivity.this, PublishActivity.class).putExtra(PublishActivity.ISFROM, PublishActivity.LEISURE).putExtra("name", title);
				startActivity(intent);
			}
		});
	}

	private void prepareData() {
		KJHttp kjh=new KJHttp();
		HttpParams params=new HttpParams();
		params.put("uid",WanyiApplication.getInstance().getUid());
		params.put("secretKey", WanyiApplication.getInstance().getSecretKey());
		kjh.post(Url.GETRANDOMTICKET_STRING,params ,new  HttpCallBack(){
			   @Override
			    public void onSuccess(String result){		
				   try {
					   LogUtils.e(TAG, result);
						JSONObject json=new JSONObject(result);
					
						// Only code 1 counts as success. Any other code restarts detection and
						// shows the generic failure toast.
						switch (json.getInt("code")) {
						case 1:
							HideAppearView(tv_shake_up, 1f, 0f);
							HideAppearView(tv_shake_down, 1f, 0f);
							HideAppearView(rl_result, 0f, 1f);
							HideAppearView(tv_shake_slogan, 0f, 1f);
							HideAppearView(pb, 1f, 0f);
							tv_shake_title.setText(json.getJSONObject("ticket").getString("title"));
							tv_shake_description.setText(json.getJSONObject("ticket").getString("description"));
							url=json.getJSONObject("ticket").getString("picture");
							ImageLoader.getInstance().displayImage(url, iv_shake_image, ImageOptions.getCommonBGOptions());
							// For title "A" and description "B", the share text becomes "#闲晃#A:B".
							title="#闲晃#"+json.getJSONObject("ticket").getString("title")+":"+json.getJSONObject("ticket").getString("description");
							mShakeListener.start();
							break;
						default:
							mShakeListener.start();
							Toast.makeText(context, R.string.http_fail, Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Routes parse errors through onFailure so that shake detection still
						// restarts and the user sees the same failure toast.
						onFailure(-1, e.getMessage());
					}		    			
			    }	
			   @Override
			    public void onFailure(int errorNo, String strMsg){
				   mShakeListener.start();
				   Toast.makeText(context, R.string.http_fail, Toast.LENGTH_SHORT).show();
			    }
		   }
				);
	}

	/**
	 * Moves the two halves apart vertically, the upper by −60 and the lower by +60, over one
	 * second.
	 */
	private void startAnim() {
		updownView(tv_shake_up, 0, -60);
		updownView(tv_shake_down, 0, 60);
	}

	/**
	 * A ValueAnimator does not change view properties by itself, so the update listener copies
	 * each animated value into translationY.
	 */
	private void updownView(final View view, float from, float to) {
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);  
		animator.setTarget(view);
		animator.setDuration(1000).start();
		animator.addUpdateListener(new AnimatorUpdateListener() {  
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	view.setTranslationY((Float) animation.getAnimatedValue());
		    } 
		});
	}
	/**
	 * Fades a view by applying each animated value from `from` to `to` as its alpha over 1000 ms;
	 * 1f→0f hides the view and 0f→1f shows it.
	 */
	private void HideAppearView(final View view, float from, float to) {
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);  
		animator.setTarget(view);
		animator.setDuration(1000).start();
		animator.addUpdateListener(new AnimatorUpdateListener() {  
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	view.setAlpha((Float) animation.getAnimatedValue());
		    } 
		});
	}

	private void startVibrato(){
		// Android treats the first value as a delay, so the pattern is 500 ms off, 200 ms on, 500
		// ms off, 200 ms on, about 1400 ms in all.
		mVibrator.vibrate( new long[]{500,200,500,200},-1); //-1 表示只按pattern震动一次，不重复
	}
	 private void findview() {
		 tv_shake_up = (TextView) findViewById(R.id.tv_shake_up);
		 tv_shake_down = (TextView) findViewById(R.id.tv_shake_down);
		 rl_result =  (RelativeLayout) findViewById(R.id.rl_result);
		 pb =  (ProgressBar) findViewById(R.id.pb);
		 tv_shake_title=(TextView) findViewById(R.id.tv_shake_title);
		 tv_shake_description=(TextView) findViewById(R.id.tv_shake_description);
		 tv_shake_slogan=(TextView) findViewById(R.id.tv_shake_slogan);
		 iv_shake_image =  (ImageView) findViewById(R.id.iv_shake_image);
		 iv_shake_share =  (ImageView) findViewById(R.id.iv_shake_share);		 
	}
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Drops the pending two-second runnable so that no vibration cancel or request runs
	        // after the screen is gone.
	        handler.removeCallbacksAndMessages(null);
	        // The null check covers a destroy that happens before init has created the listener.
	        if (mShakeListener != null) {
	            mShakeListener.stop();
	        }
	    }
	 @Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		@Override
		public String getActivityName() {
			return TAG;
		}
}

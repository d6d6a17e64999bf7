/*
 * Runs the start screen of a game launcher that limits free plays and sells unlocks for a coin
 * balance held by DianJinPlatform. onCreate wires the buttons, stores the screen size and shows an
 * ad banner unless ad removal was bought. initDatas then syncs three checkboxes with boolean flags
 * kept in SharedPreferences under the keys "0", "1" and "2". onResume fetches the coin balance
 * into jinbi, and _handler1 repaints it on the UI thread. showPay is the only place these flags
 * are set to true, and startGame copies the bundled ROM to external storage before launching
 * GameMainActivity.
 */
package xy.fc.fcfsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidemu.GameMainActivity;
import com.mobclick.android.MobclickAgent;
import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.DianJinPlatform.Oriention;
import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.OfferBanner.AnimationType;
import com.nd.dianjin.OfferBanner.OfferBannerStyle;
import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.resource.BannerConfig;
import com.nd.dianjin.webservice.WebServiceListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class MainActivity extends Activity {
	/**
	 * Default preference file name. onCreate replaces it with the package name before opening the
	 * preferences, so every read and write uses that name.
	 */
	public static String FILE = "hx.fcgdzj";
	private  Context context;

	String payString;
	boolean isLeft;
	DisplayMetrics metrics;
	CheckBox jihuoCheckBox, quguanggaoCheckBox,quanbuCheckBox;
	TextView youxijuanTextView;
	Random random;
	

	
	/**
	 * Preference keys for the three unlock flags. Each is read with false as its default, so a
	 * fresh install has none of them.
	 */
	public final String JIHUO="0";//默认未激活
	public final String QUGUANGGAO="1";//默认没有去广告
	public final String QUANBU="2";//默认不是完全版，没有两个都开启
	

	/**
	 * Created on the main thread, so messages posted from SDK callbacks are handled there. Only
	 * what==2 is acted on: it rewrites the balance text from jinbi, and other codes leave the UI
	 * as it is.
	 */
	Handler _handler1 = new Handler() {       //更新界面
		public void handleMessage(Message msg) // 这个是拿handler与UI线程交互
		{
			switch (msg.what) {
			case 2:
				youxijuanTextView.setText("游戏币:"+jinbi);
				break;		
			}
		}
	};
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	int money;
	/**
	 * Coin balance as last reported by getBalance in onResume and lowered locally by showPay. It
	 * stays 0 until the first query succeeds.
	 */
	float jinbi = 0;
	String msg;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.main_activity);

		
		// Must run before getSharedPreferences below, otherwise the store would be opened under
		// the default name.
		FILE = getPackageName();
		
		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.updateOnlineConfig(this);       //友盟在线参数更新
		
		

		DianJinPlatform.initialize(this,33485,"YOUR_APP_KEY");
		DianJinPlatform.hideDianJinFloatView(this);  //关闭前端显示的点金浮标
		
		
		// Code 7 toasts the reward amount, code 8 toasts zero and any other code shows an error.
		// The balance itself is only refreshed in onResume.
		DianJinPlatform.setAppActivatedListener(new AppActivatedListener(){
			@Override
			public void onAppActivatedResponse(int responseCode, Float money) {
				switch(responseCode){
				case 7:
					//您已奖励
					Toast.makeText(MainActivity.this, "奖励游戏币:"+money, Toast.LENGTH_SHORT).show();		
					break;
				case 8:
					//首次奖励
					Toast.makeText(MainActivity.this, "奖励游戏币:0", Toast.LENGTH_SHORT).show();
					break;
				default:		
					Toast.makeText(MainActivity.this, "奖励游戏币:ERROR", Toast.LENGTH_SHORT).show();
					break;
				}		
			}	
			
		});    //打开应用奖励积分  
		
		context = this;
		sharedPreferences = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		
		
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stores the shorter side as width and the longer side as high whatever the current
        // orientation. For example, a 1280x720 landscape display saves width 720 and high 1280.
        if (dm.widthPixels>dm.heightPixels)
        {
            editor.putInt("width",  dm.heightPixels);
            editor.putInt("high", dm.widthPixels);
        }else
        {
        	editor.putInt("width", dm.widthPixels);
            editor.putInt("high", dm.heightPixels);
        }
        
        editor.commit();
        
        

		// 让我们的游戏声音按照音乐播放  
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
	
Button startButton = (Button) findViewById(R.id.startbutton);  //开始游戏		
		
startButton.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {		
		// Until the activation flag is set, each press bumps a persisted counter. With counts 0, 1
		// and 2 the game starts and the count becomes 1, 2 and 3; at 3 the activation dialog opens
		// instead. Once activated, the counter is ignored.
		int times = 3;  //免费游戏次数为3次
		if (!sharedPreferences.getBoolean(JIHUO, false)) {   //未激活
			//如果游戏总次数小于3次，累加，使用后保存
			if (sharedPreferences.getInt("times", 0)>=times) {
				showPay(jihuoCheckBox,JIHUO);
			}else {   //没有大于三次
				editor.putInt("times", sharedPreferences.getInt("times", 0)+1);
				editor.commit();
				startGame();
			}
		}else {
			 startGame();
		}
	}
});

Button exitButton = (Button) findViewById(R.id.exitbutton);
exitButton.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		// Despite its id this button does not leave the app: isPay chooses between the web page
		// activity and the offer wall.
		if (isPay()) {  //跳转到网页
			Intent intent = new Intent(MainActivity.this, FCRomWeb.class);
			startActivity(intent);
		} else {
			DianJinPlatform.showOfferWall(MainActivity.this, Oriention.SENSOR); 
		}
	}
});  
Button moreButton = (Button) findViewById(R.id.morebutton);    //更多游戏
moreButton.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {		
		Intent intent = new Intent(MainActivity.this,
				FCRomWeb.class);
		MainActivity.this.startActivity(intent);			
	}
});



// Checked only here in onCreate, so buying ad removal later leaves the banner in place until the
// activity is created again. The banner refreshes every 5000 ms.
if(!sharedPreferences.getBoolean(QUGUANGGAO, false)) //没有去广告
{
	LinearLayout ad_container = (LinearLayout) findViewById(R.id.ad_container);	
	BannerConfig colorConfig = new BannerConfig();
	colorConfig.setBackgroundColor(Color.BLUE);// 		设置banner背景颜色
	colorConfig.setDetailColor(Color.WHITE);// 		设置banner广告描述文本颜色
	colorConfig.setNameColor(Color.WHITE);// 		设置banner广告名称文本颜色
	colorConfig.setRewardColor(Color.WHITE);// 		设置banner广告奖励文本颜色
	colorConfig.setBannerStyle(OfferBannerStyle.ORANGE);// 		设置banner样式
	OfferBanner bannerLayout = new OfferBanner(this, 5000,
			AnimationType.ANIMATION_PUSHLEFT,colorConfig);// 		分别传入activity 刷新时间 动画类型 banner配置
	ad_container.addView(bannerLayout);// 		将banner加入布局
}

// Runs after the preferences are opened, because it reads the unlock flags.
initDatas();



	}
	
	
	public String getLastGetGiftDate()//得到上一次领取礼物的时间
	{
		// Returns a yyyy-MM-dd string, the format getDaysBetween parses. A fixed default is
		// returned until setLastGetGiftDate has stored a value.
		return sharedPreferences.getString("getgiftdate", "2013-06-12");
	}
	
public void setLastGetGiftDate(String dateString)//设置上一次领取礼物的时间
{
	editor.putString("getgiftdate", dateString);
	editor.commit();
}


	
	
//只比较的日期和天数
	public static int getDaysBetween(String beginDate, String endDate)
			throws ParseException {
		// Counts calendar days from beginDate to endDate, ignoring time of day. The day-of-year
		// difference is corrected by adding the length of each year stepped through. For example,
		// from day 364 of a 365-day year to day 2 of the next year gives 2 - 364 = -362, plus 365,
		// so 3.
		int days = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date bDate = sdf.parse(beginDate);
		Date eDate = sdf.parse(endDate);
		Calendar d1 = new GregorianCalendar();
		d1.setTime(bDate);
		Calendar d2 = new GregorianCalendar();
		d2.setTime(eDate);

		days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);

		int y2 = d2.get(Calendar.YEAR);
		if (d1.get(Calendar.YEAR) != y2) {
			d1 = (Calendar) d1.clone();
			do {
				// Adds the length of d1's current year, 365 or 366, then moves d1 on one year. The
				// loop stops once the years match.
				days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
				d1.add(Calendar.YEAR, 1);
			} while (d1.get(Calendar.YEAR) != y2);
		}
		return days;
	}
	
	
	private void startGame()// 进入游戏
	{
		// The ROM file must be in place before the emulator activity starts.
		addRoms();
		Intent intent = new Intent(MainActivity.this, GameMainActivity.class);
		startActivity(intent);
	}

	
	/**
	 * Streams the asset named assetDir into the file dir+assetDir in 8 KB chunks, so dir must end
	 * with a separator, as "/sdcard/fcroms/" does. IOExceptions are printed and not rethrown, so
	 * the caller gets no signal of failure.
	 */
	public void copyAssetsRoms(String assetDir, String dir)   
	{  
	    	InputStream assetsDB=null;
			try {
				assetsDB = getAssets().open(assetDir);
			} catch (IOException e2) {
				e2.printStackTrace();
			}  

	    	OutputStream dbOut;
			try {
				dbOut = new FileOutputStream(dir+assetDir);
		        byte[] buffer = new byte[8192];
		        int length;  
		        try {
					// read returns -1 at end of stream; the loop also stops on a read of 0.
					while ((length= assetsDB.read(buffer))>0)  
					{  
					    dbOut.write(buffer, 0,length);  
					 }
				} catch (IOException e) {
					e.printStackTrace();
				}  
			
				try {
					dbOut.flush();  
					dbOut.close();  
					assetsDB.close();  
				} catch (IOException e) {
					e.printStackTrace();
				} 
			} catch (FileNotFoundException e3) {
				e3.printStackTrace();
			}  
	}  
	
	public void addRoms()
	{		
		// Creates the ROM folder if needed and copies the bundled fsb.nes there when it is absent.
		String roms_dir = "/sdcard/fcroms/";
		File res_dir = new File(roms_dir);
		if (!res_dir.exists())  
		{
			res_dir.mkdirs();
		}

		String name = "fsb.nes";
		

		String  file="/sdcard/fcroms/"+name;		
		File file2 = new File(file);
				
	
		if (!file2.exists())
		{
			Log.d("noexists","noexists");
			copyAssetsRoms(name, "/sdcard/fcroms/");
			
		}else
		{
			Log.d("exists","exists");
		}
		// Renames fsb.nes to the app label plus .nes. Because the file then no longer has its
		// original name, the existence check above fails on the next start and the asset is copied
		// again.
		file2.renameTo(new File("/sdcard/fcroms/"+getString(R.string.app_label)+".nes"));
		
	}
	
	
	private void initDatas()
	{
		LinearLayout layout = (LinearLayout)findViewById(R.id.shoplayer);
		
		jihuoCheckBox = (CheckBox)findViewById(R.id.jihuo);
		quguanggaoCheckBox = (CheckBox)findViewById(R.id.quguanggao);
		quanbuCheckBox = (CheckBox)findViewById(R.id.quanbu);
		youxijuanTextView = (TextView)findViewById(R.id.youxijuan);  //游戏币Textview
		
		Button button = (Button)findViewById(R.id.getyouxijuanbutton);
		button.setOnClickListener(new View.OnClickListener() {  //打开广告墙
			
			@Override
			public void onClick(View v) {
				DianJinPlatform.showOfferWall(MainActivity.this, Oriention.SENSOR); 
			}
		});
		
		jihuoCheckBox.setOnClickListener(new View.OnClickListener() {   //激活
			@Override
			public void onClick(View v) {

				//未激活
				if (!sharedPreferences.getBoolean(JIHUO, false)) {
					// The click has already toggled the box, so it is forced back to unchecked;
					// only a successful purchase in showPay checks it. When the flag is already
					// set, the click is not handled here.
					jihuoCheckBox.setChecked(false);
					showPay(jihuoCheckBox,JIHUO);
				}
			}
		});
		// Restores the box from the stored flag, so the UI matches purchases made in earlier
		// sessions.
		if (sharedPreferences.getBoolean(JIHUO, false)) {		//如果已激活
			jihuoCheckBox.setChecked(true);
		}else {	
			jihuoCheckBox.setChecked(false);
		}
		
		
		
		quguanggaoCheckBox.setOnClickListener(new View.OnClickListener() { //去广告
			
			@Override
			public void onClick(View v) {
				if (!sharedPreferences.getBoolean(QUGUANGGAO, false)) {
					quguanggaoCheckBox.setChecked(false);
					// Same pattern as activation, applied to the ad removal flag.
					showPay(quguanggaoCheckBox,QUGUANGGAO);
				}
			}
		});
		
		if (sharedPreferences.getBoolean(QUGUANGGAO, false)) {		//如果已去广告
			quguanggaoCheckBox.setChecked(true);
		}else {	
			quguanggaoCheckBox.setChecked(false);
		}
		
		
		
		quanbuCheckBox.setOnClickListener(new View.OnClickListener() {  //完全版
			
			@Override
			public void onClick(View v) {
				if (!sharedPreferences.getBoolean(QUANBU, false)) {
					quanbuCheckBox.setChecked(false);
					// Buying the full version in showPay also sets the other two flags.
					showPay(quanbuCheckBox,QUANBU);
				}
			}
		});
		if (sharedPreferences.getBoolean(QUANBU, false)) {		//如果是完全版
			quanbuCheckBox.setChecked(true);
		}else {	
			quanbuCheckBox.setChecked(false);
		}
			
		
	}
	
	/**
	 * Opens the purchase dialog for the flag key type and pays from jinbi on confirm. The full
	 * version costs 90 coins and the others 50. With jinbi 60, ad removal succeeds and leaves 10,
	 * while the full version fails and offers the wall. money and msg are fields, so each call
	 * overwrites the previous price and text.
	 */
	public void showPay(final CheckBox checkBox,final String type)
	{
		
		if (type.equals(QUANBU)) {	//完全版
			money = 90;        // 游戏币
		}else {   //功能不齐全
			money = 50;
		}	
	
		if (type.equals(JIHUO)) {	//激活
		// Activation gets its own wording because the Start button sends players here once the
		// free plays run out.
		msg = "您还未开启完全版,开启后无试玩次数限制，随意玩，并且游戏中可无限保存,开启只需"+money+"游戏币,您的游戏币数量为:"+jinbi;		
		}else {
			msg = "您还未开启此功能，开启需要"+money+"游戏币,您的游戏币数量为:"+jinbi;
		}
		
		
		runOnUiThread(new Runnable() {
			public void run() {
				
		new AlertDialog.Builder(context)
		.setTitle("提醒").setMessage(msg)
		
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The local balance is lowered and the flag committed right away in this handler.
				// The consume callback's response code only chooses which toast appears.
				if (jinbi - money >= 0) {
					jinbi = jinbi - money;  //减掉游戏币
					DianJinPlatform.consume(MainActivity.this,	money, new WebServiceListener<Integer>() {						
					
						@Override
						public void onResponse(int responseCode, Integer t) {
							switch(responseCode){					
							case 0://   成功消费，消费动作 ID记录在t中
								Toast.makeText(MainActivity.this, "消费成功消费动作号为:"+t, Toast.LENGTH_SHORT).show();
								break;
							case 6001://	6001	支付请求失败
								Toast.makeText(MainActivity.this, "支付请求失败", Toast.LENGTH_SHORT).show();
								break;
							case 6002://	6002	余额不足
								Toast.makeText(MainActivity.this, "余额不足", Toast.LENGTH_SHORT).show();
								break;
							case 6003://	6003	账号不存在
								Toast.makeText(MainActivity.this, "账号不存在", Toast.LENGTH_SHORT).show();
								break;
							case 6004://	6004	订单号重复
								Toast.makeText(MainActivity.this, "订单号重复", Toast.LENGTH_SHORT).show();
								break;
							case 6005://	6005	一次性交易金额超过最大限定金额
								Toast.makeText(MainActivity.this, "一次性交易金额超过最大限定金额", Toast.LENGTH_SHORT).show();
								break;
							case 6006://	6006	不存在该类型的消费动作ID
								Toast.makeText(MainActivity.this, "不存在该类型的消费动作ID", Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(MainActivity.this, "未知错误，错误码为:"+responseCode, Toast.LENGTH_SHORT).show();
								break;
							}			
						}
					});	
					// Repaints the lowered balance through the handler.
					_handler1.sendEmptyMessage(2);
					// The full version also sets the activation and ad removal flags and their
					// boxes, so later checks on keys "0" and "1" pass.
					if (type.equals(QUANBU)) {	//完全版需自动开启
						jihuoCheckBox.setChecked(true);
						quguanggaoCheckBox.setChecked(true);
						
						editor.putBoolean(JIHUO, true);
						editor.putBoolean(QUGUANGGAO, true);
					}
					
					editor.putBoolean(type, true);
					checkBox.setChecked(true);
					// One commit writes all the flags staged above together.
					editor.commit();	
					
					runOnUiThread(new Runnable() {
						public void run() {	
					new AlertDialog.Builder(context)
					.setTitle("提醒").setMessage("成功开启,您剩余的的游戏币:"+jinbi)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
						}
					});
										
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
					new AlertDialog.Builder(context)
					.setTitle("提醒").setMessage("开启失败,您的游戏币不足")
					.setPositiveButton("免费获取游戏币", new DialogInterface.OnClickListener() {
						@Override   
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DianJinPlatform.showOfferWall(MainActivity.this, Oriention.SENSOR); 
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(context, "免费下载未安装的应用[安装]并[开启]即可获得相应游戏币", Toast.LENGTH_LONG).show();
								}
							});
						
						}
					}).show();
						}
					});
				}	
			}
		})
		.setNegativeButton("免费获取游戏币", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The second button sends the player to the offer wall without buying, followed by
				// a toast on how coins are earned.
				dialog.dismiss();
				DianJinPlatform.showOfferWall(MainActivity.this, Oriention.SENSOR); 
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, "免费下载未安装的应用[安装]并[开启]即可获得相应游戏币", Toast.LENGTH_LONG).show();
					}
				});
			}
		})
		.show();
			}
		});
	}
	
	
	
	
	@Override
	public void onPause() {
		super.onPause();		
		MobclickAgent.onPause(this);		
	}
	
	private boolean isPay() {
		// Reads the online config value "xyn1". Only the exact string "pay" yields true; null or
		// empty counts as false.
		payString = MobclickAgent.getConfigParams(this, "xyn1");      //通过友盟在线参数设置是否需要跳转到站点
		Log.d("payString", payString);
		//payString为空，表示从友盟获取不到数据
		if (payString == null || payString.equals("")) {
			return false;
		}
		
		if (payString.equals("pay")) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The balance is fetched on every resume, so coins earned on the offer wall show up when
		// the player returns.
		MobclickAgent.onResume(this);
		Log.d("onResume", "onResume");
		//在onResume 方法中获取用户余额
		DianJinPlatform.getBalance(this, new WebServiceListener<Float>()    //获取用户的游戏币余额
		{
			
			@Override
			public void onResponse(int responseCode, Float t) {   //  Float t 为float类型的余额数
				switch(responseCode){								
					case 0://	0		查询成功
						// Only a successful query (code 0) replaces jinbi; on other codes the
						// previous value stays. The text is updated through the handler.
						jinbi = t;
						Log.d("jinbi", jinbi+"");
						_handler1.sendEmptyMessage(2);
						break;
					default:	
						break;	
				}				
			}
		});	
	}



	@Override
    public void onDestroy() {
        super.onDestroy();

    }
	
//物理按键返回时，弹出对话框
	@Override
	public void onBackPressed()
	{
		
		// Asks before leaving. Confirming shows the offer wall first unless ad removal was bought,
		// then finishes the activity.
		runOnUiThread(new Runnable() {
			public void run() {
				
			new AlertDialog.Builder(MainActivity.this)
			.setMessage(getString(R.string.leavemes))
			.setPositiveButton(
					getString(R.string.sure),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {   //未去广告时退出前打开广告墙

							if (!sharedPreferences.getBoolean(QUGUANGGAO, false)){
								DianJinPlatform.showOfferWall(MainActivity.this, Oriention.SENSOR); 
							}
							
							MainActivity.this.finish();					
						}
					})
			.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
								
				}
			})
			.show();
			
			
			}
		});
		  
	}



	/**
	 * Counts a value down from half the screen height in steps of 10 every 300 ms, posting each
	 * value as message what=1 in arg1. It reads the metrics field, which must be set before the
	 * thread is built. With a height of 800 it sends 390 down to 110, which is 29 messages.
	 */
	class MyThread extends Thread
	{
		int high = metrics.heightPixels/2;
		public MyThread()
		{
			
		}
		public void run()
		{
		    	while (high >= metrics.heightPixels * 0.15f) {
		    		high-=10;
		    		try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		Message message = new Message();
		    		message.what = 1;
		    		message.arg1 = high;
		    		_handler1.sendMessage(message);
		        }		
		}
	}
	
	
	
}

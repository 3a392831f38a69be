/*
 * Counts radiation pulses heard on the microphone and shows the result on a full-screen surface as
 * a dose rate, a counts-per-minute value, a sound-level bar and an optional five-minute graph. It
 * can also append a CSV line each minute and attach GPS coordinates. Settings come from config.ini
 * in onCreate. The view's constructor starts a drawing thread, which after 300 ms starts the
 * detector thread. The detector bumps mRawGeigerCount and mDebugSoundMax; every half second the
 * drawing thread turns the count change into a rolling 60-second total. Setting isEnd stops both
 * loops.
 */
package my.pk.Cpmsvh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Registers itself as the GPS listener, so onLocationChanged writes the coordinates that the
 * drawing thread formats and saves.
 */
public class CpmsvhActivity extends Activity implements LocationListener{

	private MySurfaceView mSurfaceView;
	private Context mContext;
	private LocationManager manager=null;

	// 状態共有変数群
	boolean isEnd = false;

	/**
	 * Only GeigerDetect increments this. The drawing thread never resets it and works from the
	 * difference between successive reads.
	 */
	public volatile int mRawGeigerCount;
	
	/**
	 * Sum of the 120 half-second slots in mHistry, which is the pulse count over the last 60
	 * seconds.
	 */
	int mSumOfCountInHistry = 0;
	boolean mIsEffectiveData = false;		// 履歴が一巡して60秒分のデータが揃ったかどうか
	
	/**
	 * Loudest sample seen since the previous frame. The detector raises it, and doDraw draws it
	 * and then puts it back to 300.
	 */
	short mDebugSoundMax = 300;
	
	/**
	 * Ring of 600 dose values, one per half-second frame (five minutes), indexed by sumOfTime %
	 * 600. gIchi holds the slot written last.
	 */
	double[] gAtai=new double[600];
	int gIchi;

	// 設定値系
	int gmvKand=22;								//感度
	/**
	 * Subtracted from the counts-per-minute value before conversion; a result below zero is
	 * clamped to 0.
	 */
	int bgHosei=0;								//バックグラウンド補正
	/**
	 * Pulse threshold in signed 16-bit sample units. Only positive peaks above it are counted.
	 */
	int shikiChi=16000;							//識別値
	/**
	 * Samples ignored after each pulse. At 22050 Hz, 100 samples is about 4.5 ms.
	 */
	int bunkainou=100;							//分解能
	String dataS="0";									//定時データ保存
	String fileNamae="μSVHData";				//データファイル名
	String dataG="0";									//グラフ表示
	/**
	 * Counts half-second frames, so sumOfTime/2 is elapsed seconds and sumOfTime/120 is elapsed
	 * minutes.
	 */
	long sumOfTime=0;					//総時間
	double guraMax=1.5;							//グラフ最大値
	String ichi="0";							//位置情報取得


	/**
	 * Stay 0.0 until the first GPS fix. They are written on the main thread and read by the
	 * drawing thread.
	 */
	double latitude;
	double longitude;
	double altitude;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Constructing the view already starts the drawing thread, before config.ini is read
		// below.
		mSurfaceView = new MySurfaceView(this);
		setContentView(mSurfaceView);
		
		// パラメータの読み出し
		try{
			// config.ini holds one value per line, in exactly the order read below. If the file
			// cannot be opened, or a number is missing or unreadable, that field and the ones after
			// it keep their defaults.
			FileInputStream file = openFileInput("config.ini");
			BufferedReader in = new BufferedReader(new InputStreamReader(file));
			// At end of file readLine returns null, and parseInt then throws
			// NumberFormatException, which the catch below handles. A missing string line leaves
			// that field null, which the "1".equals checks treat as off.
			gmvKand=Integer.parseInt(in.readLine());
			bgHosei=Integer.parseInt(in.readLine());
			shikiChi=Integer.parseInt(in.readLine());
			bunkainou=Integer.parseInt(in.readLine());
			guraMax=Double.parseDouble(in.readLine());
			dataS=in.readLine();
			fileNamae=in.readLine();
			dataG=in.readLine();
			ichi=in.readLine();
			in.close();
		}catch (IOException | NumberFormatException e){
			
			Toast myToast ;
			myToast = Toast.makeText(this, "メニューボタンを押してパラメータを設定してください", Toast.LENGTH_LONG);
			myToast.setGravity(Gravity.CENTER, 0, 0);
			myToast.show();
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	
	@Override
	public void onResume() {
		//測位条件の設定
		if(manager!=null){
			// GPS updates are requested only when the ninth config line is "1". Time and distance
			// limits of 0 ask for every update.
			if("1".equals(ichi)){
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						0,
						0,
						this);
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		//測位停止
		if(manager!=null){
			// Pairs with the request in onResume, so location updates stop whenever the activity
			// is not in the foreground.
			manager.removeUpdates(this);
		}
        super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the loops in both background threads; the detector then stops and releases the
		// recorder.
		isEnd = true;
	}

	// メニューボタンクリック時の処理
	final static int INTENT_ID = 10;
	@Override  
	public boolean onCreateOptionsMenu ( Menu menu ){ 
		String menuMsg = "設定画面に切替";  
		menu.add ( Menu.NONE, INTENT_ID, Menu.NONE , menuMsg );  
		menu.add ( Menu.NONE, 1, Menu.NONE , "終了" );
		return super.onCreateOptionsMenu( menu );  
	}

	@Override  
	public boolean onMenuItemSelected ( int featureId, MenuItem item ){ 
		switch (item.getItemId()){  
		case 1:
			isEnd = false;
        	SleepMs(500);
			finish();
			break;
		case INTENT_ID:
	        Intent intent = new Intent( CpmsvhActivity.this , subActivity.class );
	        // Stops the counting and drawing threads before this activity is replaced by
	        // subActivity.
	        isEnd = true;
	        startActivity(intent);
	        finish();
			break;
		}  
		return true;  
	}

	// Back・Homeボタンクリック時の処理
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
				switch(event.getKeyCode()) {
						
				case KeyEvent.KEYCODE_BACK:		// スマートホンの場合
				new AlertDialog.Builder(this)
			    .setIcon(R.drawable.ic_launcher)
				.setTitle("終了しますか?")
				.setMessage("")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				//クリック時に実行される処理
					finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				//クリック時に実行される処理
					}
				})
				.show();
					// Consuming the down event keeps the default Back handling from closing the
					// activity before the user answers.
					return true;
		case KeyEvent.KEYCODE_HOME:
			return true;

			}
		break;
		case KeyEvent.ACTION_UP:
				switch(event.getKeyCode()) {

				case KeyEvent.KEYCODE_BACK:	
						// The matching Back key-up is consumed as well, so that no default
						// handling acts on it.
						return true;	
				}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Blocks the calling thread. An interrupt is only logged, so the sleep may end early.
	 */
	void SleepMs(int time) {
		try {
			Thread.sleep(time);		// ミリ秒Sleepする
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// マイク入力から閾値を超えたパルスを数えるスレッド。
	// 検出後は分解能で指定したサンプル数の間、次の検出を行わない。
	class GeigerDetect extends Thread {
		private static final int SAMPLE_RATE = 22050;

		/**
		 * Each read pulls at most this minimum size, while the recorder's own buffer, below, is
		 * four times larger.
		 */
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
		short[] buffer = new short[bufferSize];
		
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Remaining dead-time samples. It lives outside the read loop, so dead time carries
			// over from one buffer to the next; -1 means none is pending.
			int countTime = -1;
			// Both values are read once when the thread starts. Setting changes made after that
			// are not used until a new detector is created.
			int debounceTime = bunkainou;		// 検出後に無視するサンプル数
			int threshold = shikiChi;
			audioRecord.startRecording();
			// ここから線量パルスの検出
			while(isEnd == false) {
				// A negative error result from read makes the loop below do nothing for that pass.
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
				
				for(int i = 0; i < bufferReadResult; i++){
					short data = buffer[i];
					// The peak is tracked before the dead-time check, so samples inside dead time
					// still feed the level bar.
					if (data > mDebugSoundMax)
						mDebugSoundMax = data;

					// Example with a threshold of 16000 and a dead time of 100: a 17000 sample at
					// index 10 is counted, samples 11 to 110 are skipped, and index 111 is the
					// first one tested again.
					if (countTime > 0) {
						countTime--;
						continue;
					} else if (data > threshold) {
						countTime = debounceTime;
						mRawGeigerCount++;
					}
				}
				SleepMs(1);
			}
			audioRecord.stop();
			audioRecord.release();
		}
	}

	// カウンタ用ゲームループ
	class MySurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
		/**
		 * The thread starts before the surface exists. lockCanvas returns null until then, and the
		 * loop skips drawing for those frames.
		 */
		Thread mThread = null;
		
		public MySurfaceView(Context context) {
			super(context);
			mContext = context;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			
			// 画面描画用スレッドの生成
			mThread = new Thread(this);
			mThread.setDaemon(true);
			mThread.start();
		}

		/**
		 * Counts down one per frame, from 120 to 0 after 60 seconds, and sets how many seconds
		 * simple mode divides by.
		 */
		int mStartupCountDown = 120;	// 起動から1分間
		
		static final int HISTORY_MAX = 120;
		/**
		 * One slot per half-second frame, holding the pulses counted in that frame. 120 slots
		 * cover 60 seconds.
		 */
		int[] mHistry = new int[HISTORY_MAX];
		int mHistryPtr = 0;
		boolean isDestryOccur = false;
		/**
		 * 画面描画スレッド
		 * 0.5秒毎に直近60秒間のカウント数を集計して描画する。
		 * パルスの検出はGeigerDetectスレッド内で行う。
		 */
		public void run() {

			// Baseline for the first difference, so the first frame counts only pulses that arrive
			// after this point.
			int rawLastGeigerCnt = mRawGeigerCount;
			int sumOfCount = 0;		// mHistryの合計値
			// 1分間×瞬時値格納用
			for (int x = 0; x < mHistry.length; x++)
				mHistry[x] = 0;

			SleepMs(300);

			// 線量測定開始
			GeigerDetect mGeigerDetect = new GeigerDetect();
			mGeigerDetect.setDaemon(true);
			mGeigerDetect.start();
			
			while (isEnd == false) {

				int geiger = mRawGeigerCount;
				int deltaGeiger = geiger - rawLastGeigerCnt;
				rawLastGeigerCnt = geiger;
				
				// 1分間前の値を減じ、今回取得分をプラスする
				sumOfCount -= mHistry[mHistryPtr];
				if (mHistry[mHistryPtr] > 0)
					Log.i("SOUND_GEIGER","minus " + mHistry[mHistryPtr]);
				sumOfCount += deltaGeiger;
				mHistry[mHistryPtr] = deltaGeiger;

				mHistryPtr = incrimentHistryPtr(mHistryPtr);
				// The pointer returns to 0 after 120 frames, the same frame on which
				// mStartupCountDown reaches 0. From then on doDraw uses the full-window formula.
				if (mHistryPtr == 0)
					mIsEffectiveData = true;
				mSumOfCountInHistry = sumOfCount;
				if (mStartupCountDown > 0)
					mStartupCountDown--;
				
				Canvas canvas = getHolder().lockCanvas();
				if (canvas != null) {
					mSurfaceView.doDraw(canvas,mSumOfCountInHistry);
					getHolder().unlockCanvasAndPost(canvas);
				}
				
				// Incremented after drawing, so doDraw sees 0 on the first frame.
				sumOfTime++;
				SleepMs(500);
			}
		}

		/****************
		 * 画面描画メイン
		 ****************/
		void doDraw(Canvas canvas, int count) {
			Paint paint = new Paint();
			//背景黒
			canvas.drawColor(Color.BLACK);
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setTextSize(40);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			
			int baseX = 40;
			int baseY = 20;
			double dblValue;	// 表示値の計算で使う

			paint.setStyle(Paint.Style.STROKE);
			RectF rect = new RectF(8.0F,8.0F,475.0F, 250.0F);
			canvas.drawRoundRect(rect, 10, 10, paint);
			
			//Fullモード時とシンプルモード時で計算方法を変える
			String sCalPM;
			String sPM;
			// Once the window is full, count already covers 60 seconds and is used directly as
			// counts per minute.
			if(mIsEffectiveData){
				//Fullモードの場合
				double count2 = count - bgHosei;
				count2 = (count2 <0)?0:count2;
				dblValue = count2;
				dblValue /= 300.0;	// カウント数を線量に換算
				// gmvKand/10.0 keeps the fraction, so the default 22 gives a factor of 2.2. The
				// count is divided by 300 first, so 600 cpm shows as 600/300*2.2 = 4.40.
				dblValue *= gmvKand/10.0;	// 検出管感度による補正

				sCalPM= String.format("%2.2f", dblValue);
				sPM= String.format("%2.0f", count2);
				paint.setColor(Color.YELLOW);
				paint.setTextSize(80);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawText(sCalPM, baseX, baseY+ paint.getTextSize(), paint);// 計算値μSv
				paint.setTextSize(40);
				canvas.drawText(sPM, baseX+80, 180, paint);	// 生値cpm
				paint.setTextSize(30);
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(Color.WHITE);
				canvas.drawText("uSv/h", baseX+170, 100, paint);
				canvas.drawText("CPM", baseX+170, 180, paint);
				
				// Stores this frame's dose in the graph ring, in the slot for the current frame.
				gIchi=(int)(sumOfTime%600);
				gAtai[gIchi]=dblValue;
			}else{
				//Simpleモードの場合
				double count2 = (double) (count)  / (60 - mStartupCountDown/2) * 60.0 -bgHosei;
				count2 = (count2 <0)?0:count2;
				dblValue = count2;
				dblValue /= 300.0;	// カウント数を線量に換算
				dblValue *= gmvKand/10.0;	// 検出管感度による補正

				sCalPM= String.format("%2.2f", dblValue);
				sPM= String.format("%2.0f", count2);
				paint.setColor(Color.YELLOW);
				paint.setTextSize(80);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawText(sCalPM, baseX, baseY+ paint.getTextSize(), paint);// 計算値μSv
				paint.setTextSize(40);
				canvas.drawText(sPM, baseX+80, 180, paint);	// 生値cpm
				paint.setTextSize(30);
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(Color.WHITE);
				canvas.drawText("uSv/h", baseX+170, 100, paint);
				canvas.drawText("CPM", baseX+170, 180, paint);
				
				gIchi=(int)(sumOfTime%600);
				gAtai[gIchi]=dblValue;
			}
			
			//トータルカウントと経過時間
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(18);
			// Pulses since the detector started, not limited to the 60-second window.
			canvas.drawText("TotalCount: " + mRawGeigerCount, baseX+275, baseY+30, paint);
			paint.setTextSize(18);
			canvas.drawText("TotalTime : " + sumOfTime/2, baseX+275, baseY+55, paint);
			
			//緯度と経度
			String latLat;
			String lngLng;
			latLat=String.format("%.6f",latitude);
			lngLng=String.format("%.6f",longitude);
			canvas.drawText("緯度: "+latLat, baseX+275, baseY+165, paint);
			canvas.drawText("経度: "+lngLng, baseX+275, baseY+190, paint);
			
			canvas.drawText("Threshold:", baseX+275, baseY+80, paint);
			canvas.drawText("MaxSound :", baseX+275, baseY+120, paint);
			
			
			// 音レベルインジケータを描画
			paint.setStrokeWidth(10);
			paint.setARGB(255, 90, 90, 200);
			// Bar length is amplitude/250 pixels, so a threshold of 16000 draws 64 px.
			canvas.drawLine(baseX+275, 115, baseX+275 + shikiChi / 250, 115, paint);
			if (mDebugSoundMax < shikiChi) {
				canvas.drawLine(baseX+275, 155, baseX+275 + mDebugSoundMax / 250, 155, paint);
			} else {
				canvas.drawLine(baseX+275, 155, baseX+275 + shikiChi / 250, 155, paint);
				paint.setARGB(255, 180, 60, 60);
				// The part of the peak above the threshold is drawn in red, beyond the threshold
				// mark.
				canvas.drawLine(baseX+275 + shikiChi / 250, 155, baseX+275 + mDebugSoundMax / 250, 155, paint);
			}
			
			// Reset after drawing, so the next frame shows only the peak of newer samples.
			mDebugSoundMax = 300;
			
			paint.setTextSize(30);
			//グラフ描画
			if("1".equals(dataG)){
				
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(0);
				paint.setStyle(Paint.Style.STROKE);
				RectF rect1 = new RectF(8.0F,270.0F,475.0F,700.0F);
				canvas.drawRoundRect(rect1, 10, 10, paint);

				paint.setStrokeWidth(2);
				// The plot area spans x 58 to 458 and y 300 to 640. Grid columns are 80 px apart,
				// and 600 points at 0.6666 px each fill about 400 px, so one column is one minute.
				canvas.drawLine(50+8, 10+290, 50+8, 50+290+300,paint);//Y
				canvas.drawLine(50+8, 50+290+300, 50+8+400, 50+290+300,paint);//X
				paint.setStrokeWidth(0);
				
				paint.setARGB(255, 100, 100, 100);
				int i;
				for (i=0;i<=4;i++){
					canvas.drawLine(50+8, 10+290+i*68, 50+8+400, 10+290+i*68, paint);
					canvas.drawLine(50+8+(i+1)*80, 10+290, 50+8+(i+1)*80, 50+290+300, paint);
				}
				paint.setColor(Color.WHITE);
				paint.setTextSize(20);
				
				// Y labels step by guraMax/5. A value equal to guraMax maps to y = 640-340 = 300,
				// and 0.75 with guraMax 1.5 maps to 470.
				double guraMaxt=guraMax/5;
				for (i=0;i<=5;i++){
					String iS;
					iS=String.valueOf(i);
					canvas.drawText(iS, 45+10+i*80, 50+310+300, paint);
					double guraMaxa=guraMaxt*i;
					String guraMaxs;
					guraMaxs=String.format("%2.1f", guraMaxa);
					canvas.drawText(guraMaxs, 8+10, 648-i*68, paint);
				}
				canvas.drawText("TIME(minute)", 210.0F, 680.0F, paint);
				paint.setARGB(255, 255, 100, 100);
				
				
				if(sumOfTime<600){
					if(gIchi>=2){
						// Before the ring wraps, segments join slots 0 through gIchi in order.
						for (i=1;i<=gIchi;i++){
				            int gX1=(int)(0.6666*(i-1)+50+8);
				            int gX2=(int)(0.6666*i+50+8);
				            int gY1=(int)(640-340/guraMax*gAtai[i-1]);
				            int gY2=(int)(640-340/guraMax*gAtai[i]);
				            canvas.drawLine(gX1, gY1, gX2, gY2, paint);
						}
					}
				}else{
					// Once the ring is full, it is read starting at the newest slot and wraps from
					// slot 599 back to slot 0.
					for (i=1;i<600;i++){
							
						// With gIchi 100, segments pair slots 100–101 up to 598–599, then 599–0,
						// then 0–1 up to 98–99.
						if(gIchi+i<600){
							String gIchiS;
							gIchiS=String.valueOf(gIchi);
							Log.i("gIchi",gIchiS);
							String iS;
							iS=String.valueOf(i);
							Log.i("ii",iS);
					        int gX1=(int)(0.6666*(i-1)+50+8);
					        int gX2=(int)(0.6666*i+50+8);
					        int gY1=(int)(640-340/guraMax*gAtai[gIchi+i-1]);
					        int gY2=(int)(640-340/guraMax*gAtai[gIchi+i]);
					        canvas.drawLine(gX1, gY1, gX2, gY2, paint);
						}
						if(gIchi+i>=600){
							
							String gIchi1S;
							gIchi1S=String.valueOf(gIchi);
							Log.i("gIchi1",gIchi1S);
							String ii1S;
							ii1S=String.valueOf(i);
							Log.i("ii1",ii1S);
							int gX1=(int)(0.6666*(i-1)+50+8);
					        int gX2=(int)(0.6666*i+50+8);
					        int gY1=(int)(640-340/guraMax*gAtai[(gIchi+i-1)%600]);
					        int gY2=(int)(640-340/guraMax*gAtai[gIchi+i-600]);
					        canvas.drawLine(gX1, gY1, gX2, gY2, paint);
						}
				        
					}
				}
			}
				
				//保存システム
				long amariDa=sumOfTime%120;
				if((amariDa == 0) && ("1".equals(dataS))){
					Calendar cal1 = Calendar.getInstance();
					int year1 = cal1.get(Calendar.YEAR);
					int month1 = cal1.get(Calendar.MONTH) + 1;  // caution!
					int day1 = cal1.get(Calendar.DATE);
					int hour1 = cal1.get(Calendar.HOUR_OF_DAY);
					int minute1 = cal1.get(Calendar.MINUTE); 
					
					// 事前にSDカード自身のフルパスを取得
			        File directory = Environment.getExternalStorageDirectory();
			        // filepathにファイルパスが格納される
			        String filepath = directory.getAbsolutePath()
			        		+ "/cpmsvh/"+fileNamae+year1+month1+day1+".csv";
	
			        Log.i("ファイルパス",filepath);
			        File file = new File(filepath);
	
			        // mkdir creates only the last folder level, and its result is not checked.
			        file.getParentFile().mkdir(); // 保存フォルダを作成
	
			        try {
			        	// Opened in append mode, so earlier lines stay in the file.
			        	FileOutputStream fos = new FileOutputStream (file, true);//ファイルのオープン
			            OutputStreamWriter osw = new OutputStreamWriter( fos,"Shift-JIS");	// 文字コード
			            BufferedWriter buffwriter = new BufferedWriter (osw);
			            String year1s;
			            year1s = String.valueOf(year1);
			            String month1s;
			            month1s = String.valueOf(month1);
			            String day1s;
			            day1s = String.valueOf(day1);
			            String hour1s;
			            hour1s = String.valueOf(hour1);
			            String minute1s;
			            minute1s = String.valueOf(minute1);
			            
			            String latLats;
			            latLats=String.valueOf(latitude);
			            String lngLngs;
			            lngLngs=String.valueOf(longitude);
			            String saveLine="";
			            // CSV columns: date, hour:minute (not zero-padded), dose text, cpm text,
			            // total raw count, elapsed minutes, latitude, longitude.
			            saveLine=year1s+"/"+month1s+"/"+day1s+","+hour1s+":"+minute1s+","+sCalPM+","+sPM+","+mRawGeigerCount+","+sumOfTime/120+","+latLats+","+lngLngs;
			            buffwriter.write(saveLine);
			            buffwriter.newLine();	//改行コード
			        	//ファイルに書き出す
			        	buffwriter.flush();
			            //ファイルを閉じる
			            buffwriter.close();
	
			           } catch (IOException e) {
			        	   // A failed write is only logged; the drawing loop goes on.
			        	   e.printStackTrace();
			          }
				}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d("TEST","surfaceChanged");
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("TEST","surfaceDestroyed");
		}
		
		private String valueOf(int count) {
			return null;
		}
		
		/**
		 * Advances the ring pointer and wraps from 119 back to 0.
		 */
		int incrimentHistryPtr(int ptr) {
			if (++ptr >= mHistry.length)
				ptr = 0;
			return ptr;
		}
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Runs on the main thread. The drawing thread picks up the new coordinates on its next frame.
	 */
	public void onLocationChanged(Location location) {
		// 緯度の取り出し
	        latitude = location.getLatitude();
	        // 経度の取り出し
	        longitude = location.getLongitude();
	        // 高度の取り出し
	        altitude = location.getAltitude() ;
	}
	//end Location
};

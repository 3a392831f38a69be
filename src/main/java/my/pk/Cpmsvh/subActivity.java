/*
 * Edits a settings screen whose nine values are kept one per line in a private app file named
 * config.ini. onCreate fills six text fields and three checkboxes from that file in a fixed line
 * order. onDestroy writes them back in the same order, storing each checkbox as "1" or "0" through
 * the shared fields dataS, dataG and ichi, and then relaunches the main activity when the screen
 * is closing. The options menu and kakikomi write sample text to a file on external storage, and
 * the key handler turns Back into a plain finish.
 */
package my.pk.Cpmsvh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

//サブアクティビティクラス
public class subActivity extends Activity {

	/**
	 * Hold the raw lines read for the first and second checkbox in onCreate; onDestroy overwrites
	 * them with "1" or "0" from the boxes just before writing.
	 */
	String dataS,dataG;										//送信コントロール
	/**
	 * Plays the same role for the third checkbox, whose value is the last line of the file.
	 */
	String ichi;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sub);
	       
        //edittextオブジェクトの取得
        EditText edit =(EditText)findViewById(R.id.editText1);
        EditText edit2 =(EditText)findViewById(R.id.editText2);
        EditText edit3 =(EditText)findViewById(R.id.editText3);
        EditText edit4 =(EditText)findViewById(R.id.editText4);
        EditText edit5 =(EditText)findViewById(R.id.editText5);
        EditText edit6 =(EditText)findViewById(R.id.editText6);
        
        //ファイル読み出し
        try{
            // On first run the file does not exist, so this throws FileNotFoundException, an
            // IOException; the catch then leaves every widget at its layout default.
            FileInputStream file = openFileInput("config.ini");						//設定ファイル:config.iniを読み込む
            //テキスト読み取り
   		    BufferedReader in = new BufferedReader(new InputStreamReader(file)); 

   		    //一行読み、セット
   		    edit.setText(in.readLine());
   		    // The read order is field 1, 2, 5, 3, 6, checkbox 1, field 4, checkbox 2, checkbox 3,
   		    // and it must match the write order in onDestroy or values land in the wrong widgets;
   		    // past the end of the file readLine returns null.
   		    edit2.setText(in.readLine());
   		    edit5.setText(in.readLine());
   		    edit3.setText(in.readLine());
   		    edit6.setText(in.readLine());
   		    
   		    //チェックボックス
   		    dataS=in.readLine();
   		    // A checkbox line is checked only when it is exactly "1"; any other value, or a missing
   		    // line, clears the box.
   		    if("1".equals(dataS)){
   		    	((CheckBox)findViewById(R.id.checkBox1)).setChecked(true);
   		    }else{
   		    	((CheckBox)findViewById(R.id.checkBox1)).setChecked(false);
   		    }
   		    
   		    edit4.setText(in.readLine());  
   		    
   		    //チェックボックス２   		    
   		    dataG=in.readLine();
   		    if("1".equals(dataG)){
   		    	((CheckBox)findViewById(R.id.checkBox2)).setChecked(true);
   		    }else{
   		    	((CheckBox)findViewById(R.id.checkBox2)).setChecked(false);
   		    }
   		    
   		    //チェックボックス３
   		    ichi=in.readLine();
   		    if("1".equals(ichi)){
   		    	((CheckBox)findViewById(R.id.checkBox3)).setChecked(true);
   		    }else{
   		    	((CheckBox)findViewById(R.id.checkBox3)).setChecked(false);
   		    }
   		    
   		   in.close();	//一応クローズ
   		
	     } catch (IOException e) {
	         e.printStackTrace();
	     }		
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		 //edittextオブジェクトの取得
        EditText edit =(EditText)findViewById(R.id.editText1);
        EditText edit2 =(EditText)findViewById(R.id.editText2);
        EditText edit3 =(EditText)findViewById(R.id.editText3);
        EditText edit4 =(EditText)findViewById(R.id.editText4);
        EditText edit5 =(EditText)findViewById(R.id.editText5);
        EditText edit6 =(EditText)findViewById(R.id.editText6);
        CheckBox chkbox=(CheckBox)findViewById(R.id.checkBox1);
        // Each box becomes "1" or "0", so the "1" test in onCreate restores the same state on the
        // next load.
        if(chkbox.isChecked()) dataS="1"; else dataS="0";
        CheckBox chkboxG=(CheckBox)findViewById(R.id.checkBox2); 
        if(chkboxG.isChecked()) dataG="1"; else dataG="0";
        CheckBox chkboxN=(CheckBox)findViewById(R.id.checkBox3);
        if(chkboxN.isChecked()) ichi="1"; else ichi="0";
        
		try{
	        //ファイル書き込み
	        FileOutputStream file = openFileOutput("config.ini",MODE_PRIVATE);			//書き込み,削除
	            
	        //テキスト書き込み
   		    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file)); 

   		    //変数をテキストへ
   		    out.write(edit.getText().toString());
   		 	out.newLine();
   		 	out.write(edit2.getText().toString());
   		 	out.newLine();
   		 	out.write(edit5.getText().toString());
   		 	out.newLine();
   		 	out.write(edit3.getText().toString());
   		 	out.newLine();
   		 	out.write(edit6.getText().toString());	
   	 		out.newLine();
   		 	out.write(dataS);
   		 	out.newLine();
   		 	out.write(edit4.getText().toString());
   		 	out.newLine();
   		 	out.write(dataG);
   		 	out.newLine();
   		 	// No newline follows the last value; readLine still returns it as the final line on
   		 	// the next load.
   		 	out.write(ichi);
   		 	out.flush();							    //後始末
   		 	out.close();
						 
   		 	// The main activity is started only after a successful write, because an IOException
   		 	// skips this, and only when the screen is closing, not when a rotation recreates it.
   		 	Intent intent = new Intent(this,CpmsvhActivity.class);	
   		 	if(isFinishing()){
   			startActivity(intent);					    //メインActivityを起動		
   		 	}
   			
			Log.v("Write","File write completed.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	 //オプションメニューの設定---------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item 10 finishes the screen, which goes through onDestroy and so saves the settings;
		// item 1 writes the sample file.
		String menuMsg="戻って再起動";
		menu.add(Menu.NONE, 10,Menu.NONE, menuMsg);
		
		menu.add(Menu.NONE, 1, Menu.NONE, "書込み");
		
		return super.onCreateOptionsMenu(menu);

	}
	
	//メニュー項目選択時の処理
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = true;
        String filepath;
        
        //ボタン処理分岐
        switch(item.getItemId()){
            case 10:
                finish();
                break;

            case 1:
            	 //テスト書き込み　
            	
            	 File directory = Environment.getExternalStorageDirectory();
           		 // The sample file sits in a cpmsvh folder at the root of external storage.
           		 filepath = directory.getAbsolutePath()+"/cpmsvh/test.txt";
               	//ファイル作成
           		File file = new File(filepath);
               	// mkdir creates only that one folder level; if the folder cannot be made, opening
               	// the stream below fails and the catch shows the path in a toast.
               	file.getParentFile().mkdir();
                FileOutputStream fos;
				try {	
					//書き込み
					fos = new FileOutputStream(file, false);							
	                // Text is encoded as Shift-JIS, and the false flag overwrites the file; the
	                // result is two lines, the first made of two strings written back to back.
	                OutputStreamWriter osw = new OutputStreamWriter(fos, "Shift-JIS");
	                BufferedWriter buffwriter = new BufferedWriter(osw);
	              
	                buffwriter.write("テスト書込み１,");
	                buffwriter.write("テスト書込み２");
	                buffwriter.newLine();
	                buffwriter.write("テスト書込み３");
	                buffwriter.newLine();
	 
	                // バッファを書き込む
	                buffwriter.flush();
	                buffwriter.close();
            	} catch (IOException e) {
	                Toast myToast = Toast.makeText(this, "書き込めません"+filepath, Toast.LENGTH_LONG);
                    myToast.setGravity(Gravity.CENTER, 0, 0);
                    myToast.show();
            	}
                break;

        }

        return ret;
    }
    /**
     * Takes a View so it can act as a layout click handler; it overwrites the same sample file
     * with a single line in the platform default encoding and does not create the folder first.
     */
    public void kakikomi(View view){
    	 //テスト書き込み
   	 
   	 	File directory = Environment.getExternalStorageDirectory();
        String filepath = directory.getAbsolutePath()+"/cpmsvh/test.txt";
   	
  	
	try {
		
		BufferedWriter buffwriter = new BufferedWriter(new FileWriter(filepath));
		buffwriter.write("テスト書込み");
		buffwriter.close();

	} catch (IOException e) {
		Toast myToast = Toast.makeText(this, "書き込めません"+filepath, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
	}
    
    }
 
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key down finishes the activity, which runs the save in onDestroy; both the down
		// and up Back events are consumed, so the platform's own back handling never runs, while
		// Home is consumed on key down and other keys fall through to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 戻るボタン処理処理
				finish();
				return true; // イベント消費 後続の処理へ渡さない
			case KeyEvent.KEYCODE_HOME:
				return true; // イベント消費 後続の処理へ渡さない
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 戻るが押された状態
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}

/*
 * Takes a scanned text result, posts it as a barcode to a lookup endpoint in the background, and
 * then reopens CaptureActivity with a message built from the reply. The constructor first sets the
 * static myNum to a device identifier. It then either starts LookupTask with the stored Reg_key
 * or, when none is saved, shows RDialog so that one is stored for later scans. postLookup fills
 * instance fields that LookupTask's onPostExecute reads on the UI thread. On a hit, it saves
 * mart_id and myNum to preferences and starts UpdateTask, whose postUpdate sets PDTEXT before
 * CaptureActivity is launched again.
 */
package com.list.j2mart.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.list.j2mart.client.android.CaptureActivity;
import com.list.j2mart.client.android.R;
import com.google.zxing.client.result.ParsedResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public final class TextResultHandler extends ResultHandler {

	/**
	 * Non-null only after postLookup found the name marker in the reply, so onPostExecute uses it
	 * as the success flag.
	 */
	private String R_URL = null;
	private String it_name =null;
	/**
	 * Set to the same text as it_name on a hit; onPostExecute needs it longer than one character
	 * to treat the scan as found.
	 */
	String no_name =null;
	private String it_code =null;
	private String mart_id =null;
	/**
	 * Filled by postUpdate with the reply text after the update marker; UpdateTask passes it as
	 * the extra even when it stays null.
	 */
	private String PDTEXT =null;
	/**
	 * Static and overwritten by each constructor call, so tasks, dialogs and sounds all use the
	 * activity of the most recent handler.
	 */
	static Context mContext;
	SharedPreferences prefs;
	/**
	 * Shared by all instances and sent as the pn field by both posts.
	 */
	static String myNum;
	/**
	 * Order must match the cases in handleButtonPress; getButtonCount hides the last entry when no
	 * custom product search is configured.
	 */
	private static final int[] buttons = {
			R.string.button_web_search,
			R.string.button_share_by_email,
			R.string.button_share_by_sms,
			R.string.button_custom_product_search
	};

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
		mContext= activity;

		try{
			TelephonyManager telephonyManager =(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

			// The line number is only tried when at least one of the three permissions is granted;
			// with none of them, ANDROID_ID is used directly.
			if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				myNum = android.provider.Settings.Secure.getString(mContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			}else{
				String myNumVer1 = telephonyManager.getLine1Number();
				// Values of six characters or fewer, and null, fall back to ANDROID_ID. For
				// example, a ten-digit number is kept but a five-character value is replaced.
				if(myNumVer1 != null && myNumVer1.length() > 6){
					myNum = myNumVer1;
				}else{
					myNum = android.provider.Settings.Secure.getString(mContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
				}
			}

		}catch(Exception e){

			// Any exception on the telephony path, such as a refused permission, also ends in
			// ANDROID_ID, so every path assigns myNum.
			myNum = android.provider.Settings.Secure.getString(mContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		}

		// Must be set before RDialog or onPostExecute can run, because both write through prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Without a stored key this scan is not looked up; the dialog only saves a key for the
		// next handler.
		if(getReg_key(mContext)!=null){
			if(result.toString() != null){
				// Argument order matters: postLookup receives them as (it_code, mart_id, ar). The
				// stored Reg_key therefore travels as the at field and becomes mart_id on success,
				// and "AR" is sent as ar.
				new LookupTask().execute(result.toString(),getReg_key(mContext),"AR");
			}
		}else{
			RDialog("str");

		}
		Log.e("TextResultHandler","웹전송 com.oh.j2box.client.android.result.TextResultHandler 비번 설정은 웹에서 pref 값으로 받기");
		Log.e("TextResultHandler",result.toString()+"@@@@@@@@@@");

	}

	@Override
	public int getButtonCount() {
		// Returns 4 with custom search and 3 without, so index 3 is only reachable when it is
		// configured.
		return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
	}

	@Override
	public int getButtonText(int index) {
		return buttons[index];
	}

	@Override
	public void handleButtonPress(int index) {
		String text = getResult().getDisplayResult();
		switch (index) {
			case 0:
				webSearch(text);
				break;
			case 1:
				shareByEmail(text);
				break;
			case 2:
				shareBySMS(text);
				break;
			case 3:
				// The scanned text is placed into the configured search URL before it is opened.
				openURL(fillInCustomSearchURL(text));
				break;
		}
	}

	public void RDialog(String str)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		alert.setTitle("접속 비밀번호를 입력하세요.");
		alert.setMessage("비밀번호");

// Set an EditText view to get user input
		final EditText input = new EditText(mContext);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Whatever is typed, including nothing, is saved unchanged under Reg_key, so later
				// calls to getReg_key return non-null.
				String value = input.getText().toString();

				String strToNumber = value.toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Reg_key", strToNumber);

				// commit writes synchronously, so a getReg_key call right after the dialog sees
				// the new value.
				editor.commit();


			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.dismiss();
			}
		});

		alert.show();

	}
	/**
	 * Returns null when no key was ever saved, which the constructor treats as "ask for one".
	 */
	public static String getReg_key(Context ctx){
		SharedPreferences res = PreferenceManager.getDefaultSharedPreferences(ctx);
		return  res.getString("Reg_key", null);
	}


	/**
	 * Runs postLookup off the UI thread; onPostExecute then reads the fields it filled in.
	 */
	private class LookupTask  extends AsyncTask<String,Void,Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// params arrive in the order passed to execute: scanned text, Reg_key, then "AR".
			postLookup(params[0],params[1],params[2]);

			return null;
		}

		@Override
		protected void onPostExecute(Void Str) {
			super.onPostExecute(Str);

			// On success the key and number are saved and UpdateTask starts. If R_URL is set but
			// no_name is too short, or if both are missing, the error sound plays with an error
			// message. If R_URL is null but no_name is long enough, only the error message is
			// shown.
			if(R_URL != null){
				if(no_name != null  && no_name.length() > 1){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("mart_id", mart_id);
					editor.putString("myNum", myNum);
					editor.commit();

					// UpdateTask runs while CaptureActivity opens right away; its onPostExecute
					// later opens CaptureActivity again with PDTEXT. CLEAR_TOP keeps a single
					// instance on the stack.
					new UpdateTask().execute(it_name, it_code, mart_id);
					Intent in = new Intent(mContext, CaptureActivity.class);
					// For code 8801234567890 and no_name "Milk\n", the extra is
					// "\n8801234567890\n\nMilk\n".
					in.putExtra("PDTEXT", "\n" + it_code + "\n\n" + no_name);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(in);
				}else{
					playErrorSound();
					Intent in2 = new Intent(mContext, CaptureActivity.class);
					in2.putExtra("PDTEXT", "에러코드" + "\n\n" + it_code + "\n\n" + "에러코드");
					in2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(in2);
				}

			}else{

				if(no_name != null  && no_name.length() > 1){
					Intent in3 = new Intent(mContext, CaptureActivity.class);
					in3.putExtra("PDTEXT", "에러코드" + "\n\n" + it_code + "\n\n" + "에러코드");
					in3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(in3);
				}else{
					playErrorSound();
					Intent in4 = new Intent(mContext, CaptureActivity.class);
					in4.putExtra("PDTEXT", "에러코드" + "\n\n" + it_code + "\n\n" + "에러코드");
					in4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(in4);
				}

			}


			Log.e("###########no_name",   "ProductResultHandler###########no_name======= " + no_name);
		}
	}


	public void postLookup(String it_code,String mart_id,String ar) {

		StringBuffer reqBuffer;

		// 브라우저 동작을 위한 변수 선언.
		HttpURLConnection conn = null;
		// Stored before the request, so onPostExecute can still show the scanned code if the
		// request throws.
		this.it_code = it_code;

		try {
			URL url = new URL("https://shop-server.example/app/barcode_lookup.php");
			conn = (HttpURLConnection)url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			reqBuffer = new StringBuffer();
			// Form body fields are b_code, at, pn and ar. String.valueOf turns a null argument
			// into the text "null" before encoding.
			reqBuffer.append("b_code").append("=").append(URLEncoder.encode(String.valueOf(it_code), "UTF-8")).append("&");
			reqBuffer.append("at").append("=").append(URLEncoder.encode(String.valueOf(mart_id), "UTF-8")).append("&");
			reqBuffer.append("pn").append("=").append(URLEncoder.encode(String.valueOf(myNum), "UTF-8")).append("&");
			reqBuffer.append("ar").append("=").append(URLEncoder.encode(String.valueOf(ar), "UTF-8"));

			// Writing and closing the body sends the POST; reading getInputStream afterwards waits
			// for the reply.
			OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
			PrintWriter writer = new PrintWriter(outStream);
			writer.write(reqBuffer.toString());
			writer.flush();
			writer.close();


			InputStreamReader tmp =  new InputStreamReader(conn.getInputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(tmp);
			StringBuilder builder = new StringBuilder();
			String str;
			// readLine drops line terminators, so each line gets "\n" back and the whole reply
			// ends with a newline.
			while ((str = reader.readLine()) != null) {
				builder.append(str + "\n");
			}
			reader.close();

// 서버로부터 가져온 데이터.
			String myResult = builder.toString();

			Log.e("connect","바코드 넘버 = "+ it_code);
			Log.w("Result", myResult);

			boolean hasMarker;
			try{
				hasMarker= myResult.contains("##b_name");
			}catch(NullPointerException e){
				hasMarker=false;
			}
			String INFO;
			if(hasMarker){

				try{
					// Keeps the text between the first marker and the next one, or the end. For
					// example, "OK##b_nameMilk\n" gives "Milk\n". A reply ending exactly at the
					// marker gives one part, because trailing empty parts are dropped, so index 1
					// throws and INFO becomes null.
					String[] INFO22 = myResult.split("##b_name");
					INFO = INFO22[1];
				}catch(ArrayIndexOutOfBoundsException e){
					INFO=null;
				}
			}else{
				INFO=null;
			}

			Log.w("###################Result", INFO+" / "+it_code);


			//이전 응답 값 초기화
			R_URL =null;
			it_name =null;
			this.mart_id=null;
			// R_URL, it_name and this.mart_id were cleared just before, so a failed
			// lookup does not carry over an earlier hit. Only a reply containing the marker fills
			// them again.
			if(hasMarker && INFO!= null) {
				// Values are concatenated as they are, without URLEncoder; in the shown code R_URL
				// is only tested for null.
				R_URL = "https://shop-server.example/app/app_spda_update.php?it_name="+INFO+"&it_code="+it_code+"&mob=mob&mart_id="+mart_id+"&pn="+myNum;
				it_name=INFO;
				no_name=INFO;
				this.it_code=it_code;
				this.mart_id=mart_id;
			}
			Log.d("###########R_URL########",R_URL);


		} catch (Exception e) {

		}

	}

	/**
	 * Runs postUpdate with (it_name, it_code, mart_id) off the UI thread, then reopens
	 * CaptureActivity with whatever PDTEXT holds.
	 */
	private class UpdateTask  extends AsyncTask<String,Void,Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			postUpdate(params[0],params[1],params[2]);

			return null;
		}

		@Override
		protected void onPostExecute(Void Str) {
			super.onPostExecute(Str);
			Intent in2 = new Intent(mContext, CaptureActivity.class);
			// Null when postUpdate found no marker or hit an exception.
			in2.putExtra("PDTEXT", PDTEXT);
			in2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(in2);
		}
	}

	/**
	 * Same kind of form post as postLookup, with the fields it_name, it_code, mob, pn and mart_id.
	 * The mob value is written as a literal without encoding.
	 */
	public void postUpdate(String it_name,String it_code,String mart_id) {

		StringBuffer reqBuffer;

		// 브라우저 동작을 위한 변수 선언.
		HttpURLConnection conn = null;

		try {
			URL url = new URL("https://shop-server.example/app/app_spda_update.php");
			conn = (HttpURLConnection)url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			reqBuffer = new StringBuffer();
			reqBuffer.append("it_name").append("=").append(URLEncoder.encode(String.valueOf(it_name), "UTF-8")).append("&");
			reqBuffer.append("it_code").append("=").append(URLEncoder.encode(String.valueOf(it_code), "UTF-8")).append("&");
			reqBuffer.append("mob").append("=").append("mob").append("&");
			reqBuffer.append("pn").append("=").append(URLEncoder.encode(String.valueOf(myNum), "UTF-8")).append("&");
			reqBuffer.append("mart_id").append("=").append(URLEncoder.encode(String.valueOf(mart_id), "UTF-8"));

			OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
			PrintWriter writer = new PrintWriter(outStream);
			writer.write(reqBuffer.toString());
			writer.flush();
			writer.close();


			InputStreamReader tmp =  new InputStreamReader(conn.getInputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(tmp);
			StringBuilder builder = new StringBuilder();
			String str;
			while ((str = reader.readLine()) != null) {
				builder.append(str + "\n");
			}
			reader.close();

// 서버로부터 가져온 데이터.
			String myResult = builder.toString();

			Log.w("Result", myResult);

			boolean hasMarker;
			try{
				hasMarker= myResult.contains("##app_spda_update");
			}catch(NullPointerException e){
				hasMarker=false;
			}


			String INFO;
			try{
				// Splitting on the marker works as in postLookup: index 1 is the text after the
				// first marker, and a missing part yields null.
				if(hasMarker){INFO = myResult.split("##app_spda_update")[1];}
				else{INFO=null;}
			}catch(ArrayIndexOutOfBoundsException e){
				INFO=null;
			}

			if(hasMarker && INFO!= null) {
				Log.e("###########Result", myResult + INFO);
				PDTEXT = INFO;
			}


		} catch (Exception e) {

		}

	}

	/**
	 * Plays the box sound on a separate thread, creating a new player on each call.
	 */
	public void playBoxSound() {
		new Thread(new Runnable() {
			public void run() {
				MediaPlayer.create(mContext, R.raw.box_mp).start();
			}
		}).start();
	}

	//에러시 음악재생------------------------------------시작
	public void playErrorSound() {
		new Thread(new Runnable() {
			public void run() {
				// The completion listener is set before start so the player is released as soon as
				// playback ends.
				MediaPlayer player = MediaPlayer.create(mContext, R.raw.xx_mp);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}).start();
	}
	//에러시 음악재생------------------------------------종료


	@Override
	public int getDisplayTitle() {
		return R.string.result_text;
	}

	/**
	 * Only the first activity that resolves an HTML VIEW intent is examined. If its class name
	 * contains the checked text, that exact component is launched as a browsable VIEW. Otherwise a
	 * plain VIEW intent limited to PACKGE_NAME is sent. When nothing resolves, nothing is
	 * launched.
	 */
	private void browserIntent(String uriString) {

		String PACKGE_NAME = "com.android.chrome";
		Uri uri = Uri.parse(uriString);
		Intent Baseintent = new Intent(Intent.ACTION_VIEW);
		Baseintent.setDataAndType(uri, "text/html");

		PackageManager packageManager = mContext.getPackageManager();

		Iterator<ResolveInfo> iterator = packageManager.queryIntentActivities(Baseintent, 0).iterator();

		boolean exitChrome = false;

		// 첫 번째로 찾은 액티비티만 확인
		if(iterator.hasNext())
		{
			ResolveInfo info = iterator.next();
			String activityName = info.activityInfo.name;

			try
			{
				exitChrome = activityName.contains("chrome");
			}
			catch (NullPointerException e)
			{
				// A null activity name lands here and sends the user to the store page for
				// PACKGE_NAME.
				mContext.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKGE_NAME)));
				Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
			}
			if(exitChrome)
			{

				Log.d("TAG TextResultHandler", "activityName= "+info.activityInfo.name);
				// information from ResolveInfo

				Intent intent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
				ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

				// The package's launch intent is reused, but it is turned into a browsable VIEW
				// aimed at the exact resolved component.
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(cn);

				try
				{
					intent.setData(uri);
					mContext.startActivity(intent);
					Log.w("TAG", "chrome startActivity");
				}
				catch (ActivityNotFoundException e)
				{
					// If that component cannot be started, the store page for PACKGE_NAME is
					// opened instead.
					mContext.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKGE_NAME)));
					Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
				}
			}else
			{
				// setPackage limits resolution to PACKGE_NAME even though the first resolved
				// activity belonged to another app.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage(PACKGE_NAME);
				mContext.startActivity(intent);
			}
		}


		System.gc();

	}


}

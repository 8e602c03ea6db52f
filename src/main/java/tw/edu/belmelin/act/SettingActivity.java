/*
 * Settings screen with three controls: a toggle for the isEnableGCM flag, a button that opens
 * AuthorizationActivity, and a button that, after confirmation, deletes everything under the app's
 * internal files directory. The toggle's state lives in the "Data" preferences and is mirrored
 * into the application-wide MyApplication object, both when the screen opens and on every click.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

public class SettingActivity extends BasicActivity {

	private final static String 	TAG = SettingActivity.class.getSimpleName();
	private MyApplication 			globalVariable;
	private SharedPreferences 		sharedData;
	private String 					packageName;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Log.d( TAG, "onCreate Start" );
		super.onCreate( savedInstanceState );
        packageName = getResources().getString( R.string.packageName );
		setTitle( getResources().getString( R.string.icon_title_setting ) );

		sharedData = getSharedPreferences( "Data", 0 );
		globalVariable = (MyApplication) getApplication();

		final ToggleButton btn = (ToggleButton) findViewById( R.id.btn );
		// Defaults to true when no value was ever saved; the application flag is synced on the
		// next line so it matches the stored value on opening.
		btn.setChecked(  sharedData.getBoolean( "isEnableGCM", true )  );
		globalVariable.isEnableGCM = sharedData.getBoolean( "isEnableGCM", true );
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( btn.isChecked() ) {
					globalVariable.isEnableGCM = true;
				} else {
					globalVariable.isEnableGCM = false;
				}
				// Each click writes the new state; commit writes synchronously before returning.
				SharedPreferences.Editor sharedDataEditor = sharedData.edit();
				sharedDataEditor.putBoolean( "isEnableGCM", globalVariable.isEnableGCM );
				sharedDataEditor.commit();
			}
		} );

		final Button btn2 = (Button) findViewById( R.id.btn2 );
		btn2.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent intent = new Intent().setClass( SettingActivity.this, AuthorizationActivity.class );
				startActivity( intent );

			}
		} );

		final Button btn3 = (Button) findViewById( R.id.btn3 );
		btn3.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Texts are English when currentLocale is "en" and Chinese otherwise; the positive
				// button only closes the dialog and the negative one clears.
				new AlertDialog.Builder(SettingActivity.this).setTitle(currentLocale.equals("en")? "Gallery Cache" : "線上藝廊快取" )
						.setMessage( currentLocale.equals("en")?  "Clear Cache" : "是否清除快取?" )
						.setPositiveButton( currentLocale.equals("en")? "Cancel" : "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton( currentLocale.equals("en")? "Yes" : "清除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The whole files directory is removed, itself included, and then
								// recreated empty so later writes into it still find it.
								File dir = new File( getFilesDir().getAbsolutePath() );
								if ( dir.exists() ) {
									deleteDirectory( dir );
									dir.mkdirs();
								}

								Toast.makeText( SettingActivity.this, "已清除快取", Toast.LENGTH_SHORT ).show();
							}
						}).show();
			}
		} );

		Log.d( TAG, "onCreate End" );
	}

	// 刪除資料
	public boolean deleteDirectory( File dirPath ) {
		// Depth first: subdirectories are emptied by recursion before their own delete; child
		// results are ignored, and only deleting dirPath itself decides the return value, which is
		// false when dirPath does not exist.
		if ( dirPath.exists() ) {
			File[] files = dirPath.listFiles();
			if ( files != null ) {
				for ( int i = 0; i < files.length; i++ ) {
					if ( files[i].isDirectory() ) {
						deleteDirectory( files[i] );
					} else {
						files[i].delete();
					}
				}
			}
		}
		return ( dirPath.delete() );
	}

	@Override
	protected int getLayoutId() {
		return R.layout.setting_page;
	}
}

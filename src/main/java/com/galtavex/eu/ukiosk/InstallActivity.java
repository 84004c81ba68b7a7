/*
 * Guides the user through a numbered setup sequence on a single screen. It fetches a remote JSON
 * configuration, downloads missing or outdated APKs and hands each one to the system installer,
 * then waits until a specific settings app and a specific home app are the preferred defaults.
 * After that it lets the user pick launcher apps and sets a wallpaper and a pincode. The integer
 * status field drives the flow: each press of the one main button runs the switch case for the
 * current status, and several cases fall through into the next step when no user action is needed.
 * Background work runs in AsyncTasks whose onPostExecute sets the next status and redraws the
 * views. State shared between steps lives in fields (the raw JSON, the parsed FileInfo array, the
 * chosen labels) and in small text and image files in the public Downloads directory.
 */
package com.galtavex.eu.ukiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstallActivity extends Activity {

	/**
	 * Current step of the main button's switch, from 0 to 8. Tasks and onBackPressed rewrite it
	 * and then call performClick, so the value at click time decides which case runs.
	 */
	private int status;
	/**
	 * Fixed in onCreate. When false, the app list and the wallpaper and pincode steps are skipped,
	 * and a second app is launched at Finish.
	 */
	private boolean STANDALONE_VERSION; 
	/**
	 * Fixed in onCreate. When true, the selection cap is 4, and the wallpaper and pincode come
	 * from resources with their fields disabled.
	 */
	private boolean FREE_VERSION; 
	/**
	 * Static, so the title set for the non-standalone build stays in place for every later use in
	 * this process, including the texts built in ShowClosingInfo.
	 */
	private static String APPNAME = "12Kiosk";
	/**
	 * Cap on selected launcher apps. It applies when saved labels are preselected, when rows are
	 * tapped, and to the number of lines SaveAppList writes.
	 */
	private int MAX_NUMBER_OF_LABELS;
	private static final String TAG = "UKiosk";
	
	/**
	 * True on API 16 and later. It selects smaller text sizes, portrait orientation, the alternate
	 * "2" drawables and more compact messages.
	 */
	private boolean isPA700;
	private Context mContext;
	private Button button;
	private Button browsebutton;
	private ListView listview;
	private TextView stepNr;
	private TextView textview;
	private EditText edittext;
	private TextView textview2;
	private EditText edittext2;
	private TextView textview3;
	private LinearLayout linearlayout;
	private ImageView picture;
	/**
	 * Public Downloads directory. It holds the downloaded APKs, the saved label file, the pincode
	 * file and the wallpaper PNGs.
	 */
	private File downloads;
	/**
	 * Format string from the configuration. DownloadAndInstallTask fills it with package name,
	 * webpart and fid, in that order.
	 */
	private String pathonserver;
	private LayoutInflater mInflater;
	/**
	 * Parallel to the sorted list shown by ShowAppList, indexed by adapter position. Entry i true
	 * means row i is highlighted and counted in selectedCount.
	 */
	private boolean[] mSelected;
	/**
	 * Parsed configuration entries. DownloadNeeded sets this to null after a JSON error, which
	 * InitTask.onPostExecute treats as "show Start again".
	 */
	private FileInfoClass FileInfo[];
	/**
	 * Static entry count set together with FileInfo. It is the loop bound for downloading and for
	 * deleting APKs.
	 */
	private static int AppCount;
	private String selectedImagePath;
	/**
	 * Last non-empty configuration text passed to DownloadNeeded. Case 2 parses it again to
	 * re-check installed versions without another HTTP request.
	 */
	private String json; // json file as String
	/**
	 * Labels in the order they were selected. SaveAppList writes them to the preferences file in
	 * this order.
	 */
	private ArrayList<String> labelList;
	/**
	 * Kept equal to the number of true entries in mSelected, so it can be compared with
	 * MAX_NUMBER_OF_LABELS without counting.
	 */
	private int selectedCount;
	private static final int SELECT_PICTURE = 1;
	/**
	 * Stored in Downloads with one label per line. GetPreferences reads it back on the next run to
	 * preselect rows.
	 */
	private static final String PREFERENCES_FILENAME = "12Monitor.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        mContext = this;
		
        // Resolved once. Every file helper builds its path relative to this directory.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		mInflater = LayoutInflater.from(this);
		
		STANDALONE_VERSION = true; // false: installer for 12Manage
		FREE_VERSION = true; // true: free version

		// Free builds allow 4 launcher icons and full builds allow 8. The same number appears in
		// the step 6 prompt and in the toast.
		MAX_NUMBER_OF_LABELS = FREE_VERSION ? 4 : 8;
	
		/*
		 * do some housekeeping
		 */
		if (STANDALONE_VERSION && !FREE_VERSION)
			new ExtractWallpaperTask().execute();
		
		// The non-standalone build renames both the static APPNAME and the window title before any
		// text that uses APPNAME is built.
		if (!STANDALONE_VERSION) {
			APPNAME = "12Manage Installer";
			this.setTitle(APPNAME);
		}

		/*
		 *  setup screen
		 */
		status = 0;
        // All views come from activity_install. The ones hidden just below are shown only by the
        // later wallpaper and pincode step.
        stepNr = (TextView)findViewById(R.id.TextViewStepNr);
        textview = (TextView)findViewById(R.id.TextView01);
        listview = (ListView)findViewById(R.id.ListView01);
        picture = (ImageView)findViewById(R.id.Image01);
        textview2 = (TextView)findViewById(R.id.TextView02);
        textview3 = (TextView)findViewById(R.id.TextView03);
        edittext = (EditText)findViewById(R.id.EditText01);
        linearlayout = (LinearLayout)findViewById(R.id.LinearLayout01);
        browsebutton = (Button)findViewById(R.id.Button02);
        edittext2 = (EditText)findViewById(R.id.EditText02);
        button = (Button)findViewById(R.id.Button01);
        
        edittext.setVisibility(View.GONE);
        browsebutton.setVisibility(View.GONE);
        edittext2.setVisibility(View.GONE);
        linearlayout.setVisibility(View.GONE);
        textview3.setVisibility(View.GONE);
        
        // The same flag chooses both the size set and the locked orientation, so the two layouts
        // never mix.
        isPA700 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        
        int stepNrTextSize;
        int textSize;
        int buttonTextSize;
        
        // setTextSize(float) takes scaled pixels, so these numbers are sp values rather than raw
        // pixels.
        if (isPA700) {
        	stepNrTextSize = 30;
        	textSize = 20;
        	buttonTextSize = 20;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	stepNrTextSize = 80;
        	textSize = 32;
        	buttonTextSize = 40;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        stepNr.setTextSize(stepNrTextSize);
        textview.setTextSize(textSize);
        textview2.setTextSize(textSize);
        textview3.setTextSize(textSize);
        edittext.setTextSize(textSize);
        edittext2.setTextSize(textSize);
        button.setTextSize(buttonTextSize);
    	
    	// Builds the step 1 screen. Line breaks in the texts are written as "\n\r" pairs
    	// throughout.
    	stepNr.setText("1");
    	StringBuilder sb = new StringBuilder();
    	if (!isPA700) {
    		sb.append("\n\r");
    	}
    	sb.append("This application will download, install and configure ");
    	if (STANDALONE_VERSION) {
    		if (FREE_VERSION) {
    			sb.append("the free version of ");
    		} else {
    			sb.append("the full version of ");
    		}
    		sb.append(APPNAME).append(", the stand- alone version of Acme's 12Manage for Android.");
    	} else {
    		sb.append("Acme's 12Manage for Android.");
    	}
    	sb.append("\n\r\n\rYou need internet access.");
    	sb.append("\n\r\n\r\"Security\" " + getString(R.string.arrow) + " \"Unknown sources\" must be turned on.");
    	sb.append("\n\r\n\rMake sure the middle home screen is selected:");
    	if (!isPA700) {
    		sb.append("\n\r");
    	}
        textview.setText(sb);
    	
        if (isPA700) {
            picture.setImageResource(R.drawable.homescreenbar2);
        } else {
            picture.setImageResource(R.drawable.homescreenbar);
        }
        picture.setVisibility(View.VISIBLE);
    	
    	sb = new StringBuilder();
    	if (!isPA700) {
    		sb.append("\n\r\n\r");
    	}
        sb.append("Press the \"Start\" button to proceed.");
        textview2.setText(sb);
    	
        listview.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.start);
		// Single handler for every step. What a press does depends only on status at that moment.
		button.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				// Fall-through is part of the flow. Case 2 drops into 3 once nothing is left to
				// download, 3 drops into 4 once the settings default is set, and 5 drops into 6
				// right after saving. Case 4 always ends with a break.
				switch (status) {
				case 0: // start
					stepNr.setText("");
					textview.setText("");
					picture.setVisibility(View.GONE);
					textview2.setText("");
					button.setVisibility(View.GONE);
					// InitTask downloads the configuration. Its onPostExecute then picks status 1
					// (download needed) or 3 (skip ahead), or leaves status 0 so Start can retry.
					new InitTask().execute("https://portal.vendor.example/Files/Technical/UMonitor.txt");
					break;
				case 1: // download and install
					stepNr.setText("");
					textview.setText("");
					picture.setVisibility(View.GONE);
					textview2.setText("");
					button.setVisibility(View.GONE);
					new DownloadAndInstallTask().execute();
					break;
				case 2: // check installation
					// Parses the cached json again so that APKs installed since the last check are
					// seen by PackageManager. Any entry still missing or older keeps the user on
					// the download step.
					if (DownloadNeeded(json)) {
						ShowDownloadInfo();
						status = 1;
						break;
					} else {
						// After deleting the APKs, control falls into case 3 without a break;
						// status is still 2 until that case sets it.
						RemoveAPKs(); // clean up
					}
				case 3: // set USettings as Default
					// Loops on this case: status 3 keeps the Continue button pointing here until
					// the preferred settings activity belongs to the expected package.
					if (!isUSettingsDefault()) {
						stepNr.setText("4");
						StringBuilder sb = new StringBuilder();
						if (!isPA700) {
							sb.append("\n\rUser action needed.\n\r");
						}
						sb.append("USettings has to be set as default.\n\rPlease use the notification area to open USettings as default settings application.");
						sb.append("\n\r\n\rUse the history button to turn back to " + APPNAME + ".");
						textview.setText(sb);
						if (isPA700) {
							picture.setImageResource(R.drawable.settingsdefault2);
						} else {
							picture.setImageResource(R.drawable.settingsdefault);
						}
						picture.setVisibility(View.VISIBLE);
						textview2.setText("\n\r\n\r\n\r\n\r\n\r\n\rPress \"Continue\" if you are ready.");
						button.setText("Continue");
						button.setVisibility(View.VISIBLE);
						status = 3; // back to this case until isUSettingsDefault() returns true
						break;
					} else {
						// Falls straight into case 4 in the same click, so a user who already has
						// the default set sees no extra screen.
						status = 4;
					}
				case 4: // set ULauncher as Default
					if (!isULauncherDefault()) {
						stepNr.setText("5");
						StringBuilder sb = new StringBuilder();
						if (!isPA700) {
							sb.append("\n\rUser action needed.\n\r");
						}
						sb.append("ULauncher has to be set as default.\n\rPlease press the Launcher button and open ULauncher as default launcher.");
						sb.append("\n\r\n\rUse the history button to turn back to " + APPNAME + ".");
						textview.setText(sb);
						if (isPA700) {
							picture.setImageResource(R.drawable.launcherdefault2);
						} else {
							picture.setImageResource(R.drawable.launcherdefault);
						}
						picture.setVisibility(View.VISIBLE);
						textview2.setText("\n\r\n\r\n\r\n\r\n\r\n\rPress \"Continue\" if you are ready.");
						button.setText("Continue");
						button.setVisibility(View.VISIBLE);
						status = 4; // back to this case until isULauncherDefault() returns true
						break;
					} else {
						// Started before moving on, whichever build is running. LaunchULock does
						// nothing if that package is missing or its process is already running.
						LaunchULock();
						if (STANDALONE_VERSION) {
							ShowAppList(); // select up to 4 (or 8) launcher apps
							status = 5;
							break;
						} else {
							// In the non-standalone build the app list and the form are skipped,
							// and status 8 makes the next press finish.
							edittext2.setVisibility(View.GONE);
							ShowClosingInfo();
							status = 8;
							break;
						}
					}
				// Reached by pressing Continue on the app list; status 5 was set when the list was
				// shown.
				case 5: // save selected apps
					// overwrite file
					listview.setVisibility(View.GONE);
					textview.setBackgroundColor(0xffebebeb);
					textview.setText("One moment...");
					button.setVisibility(View.GONE);
					// Writes labelList to the preferences file before the list view is replaced by
					// the wallpaper and pincode form.
					SaveAppList();
					// Execution continues into case 6 in the same click, so the form appears right
					// after saving.
					status = 6;
				case 6: // add wallpaper and pincode
					stepNr.setText("7");
					linearlayout.setVisibility(View.VISIBLE);
					edittext.setVisibility(View.VISIBLE);
					edittext2.setVisibility(View.VISIBLE);
					// Re-anchors textview2 below the wallpaper row, which moves the pincode prompt
					// under the path field and the browse button.
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					p.addRule(RelativeLayout.BELOW, R.id.LinearLayout01);
					p.addRule(RelativeLayout.ALIGN_LEFT, R.id.TextView01);
					textview2.setLayoutParams(p);
					// Free build: the wallpaper and pincode are fixed resource strings in disabled
					// fields, and an italic note lists what the full build allows.
					if (FREE_VERSION) {
						Log.i(TAG, " 389 Free version"); // debug
						edittext.setText(R.string.default_wallpaper);
						edittext.setEnabled(false);
						browsebutton.setVisibility(View.GONE);
						edittext2.setText(R.string.default_pincode);
						edittext2.setEnabled(false);
						StringBuilder sb = new StringBuilder();
						sb.append("\n\rIn the full version of Acme's " + APPNAME + ", you can\n\r");
						sb.append("\n\r" + Html.fromHtml("&#8226;") + "   select your own wallpaper.");
						sb.append("\n\r" + Html.fromHtml("&#8226;") + "   choose your own pincode.");
						sb.append("\n\r" + Html.fromHtml("&#8226;") + "   select up to 8 launcher icons instead of 4.");
						textview3.setText(sb);
						textview3.setVisibility(View.VISIBLE);
						textview3.setBackgroundColor(0xffebebeb);
						textview3.setTypeface(null, Typeface.ITALIC);
					} else {
						Log.i(TAG, " 407 Full version"); // debug
						edittext.setText("");
						edittext.setEnabled(true);
						browsebutton.setVisibility(View.VISIBLE);
						if (isPA700) {
							browsebutton.setTextSize(24f);
						} else {
							browsebutton.setTextSize(36f);
						}
						// Prefills the pincode saved on an earlier run. The resource default is
						// used when no pincode file exists or reading it fails.
						String pincode = GetPincode();
						if (pincode == null) {
							edittext2.setText(R.string.default_pincode);
						} else {
							edittext2.setText(pincode);
						}
						edittext2.setEnabled(true);
						textview3.setVisibility(View.GONE);
					}
					textview.setText("\n\rPicture to be displayed as wallpaper on the background:");
					textview.setVisibility(View.VISIBLE);
					textview.setBackgroundColor(0xffebebeb);
					edittext.setVisibility(View.VISIBLE);
					edittext.setBackgroundColor(0xffc0c0c0);
					edittext.setTextColor(Color.BLACK);
					textview2.setText("Pincode to gain access to the Android Settings:");
					textview2.setVisibility(View.VISIBLE);
					textview2.setBackgroundColor(0xffebebeb);
					edittext2.setVisibility(View.VISIBLE);
					edittext2.setBackgroundColor(0xffc0c0c0);
					edittext2.setTextColor(Color.BLACK);
					button.setText("Continue");
					button.setVisibility(View.VISIBLE);
					// The next press applies the wallpaper and saves the pincode.
					status = 7;
					break;
				case 7: // set wallpaper and save pincode
					// Fields are only hidden, not cleared, because SavePincode and ShowClosingInfo
					// later read the pincode text from edittext2.
					edittext.setVisibility(View.GONE);
					browsebutton.setVisibility(View.GONE);
					textview2.setVisibility(View.GONE);
					edittext2.setVisibility(View.GONE);
					textview3.setVisibility(View.GONE);
					button.setVisibility(View.GONE);
					stepNr.setVisibility(View.GONE);
					Log.i(TAG, " 458 Starting wallpaper task..."); // debug
					textview.setBackgroundColor(0xffebebeb);
					textview.setText("One moment...");
					// WallpaperTask does the file work off the main thread. Its onPostExecute
					// shows the closing text and sets status 8.
					new WallpaperTask().execute();
					break;
				case 8: // Finish
					// Only the non-standalone build hands over to a second app before this
					// activity closes.
					if (!STANDALONE_VERSION)
						LaunchUStartup(); // this should continue the installation
					finish();
					break;
				}
    		}
    	});
	
		/*
		 * Browse for wallpaper...
		 */
		browsebutton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
			    Intent intent = new Intent();
			    intent.setType("image/*");
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    InstallActivity.this.startActivityForResult(Intent.createChooser(intent,
			            "Select Picture"), SELECT_PICTURE);
    		}
    	});
    }
    
    @Override
    public void onBackPressed() {
    	// From the closing screen, standalone builds go back to the form by setting status 6 and
    	// clicking. In the non-standalone build, back does nothing at status 8.
    	if (status == 8) {
    		if (STANDALONE_VERSION) {
    			status = 6;
    			button.performClick(); // ATTENTION: calls the onClickListener
    		}
    	} else if (status == 7) {
    		// From the form, status 4 re-runs the launcher-default check. In the standalone build
    		// this shows the app list again, with saved labels preselected.
    		status = 4;
    		edittext.setVisibility(View.GONE);
    		textview2.setVisibility(View.GONE);
    		edittext2.setVisibility(View.GONE);
    		textview3.setVisibility(View.GONE);
    		button.performClick(); // ATTENTION: calls the onClickListener
    	}
    	else
    		super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only a successful pick for SELECT_PICTURE changes the path. A cancelled chooser leaves
        // the previous text and selectedImagePath unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                // The resolved path is stored both in the field used by WallpaperTask and in the
                // visible text box.
                selectedImagePath = getPath(selectedImageUri);
                edittext.setText(selectedImagePath);
            }
        }
    }
    
    public String getPath(Uri uri) 
    {
        // Returns null for a null URI. Otherwise it returns the MediaStore DATA column of the
        // first row, or the URI's own path when the query yields no cursor.
        String filePath = null;
        if (uri != null) 
        {
            // Set projection
            String[] projection = {MediaStore.Images.Media.DATA};

            // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
            Cursor cursor = managedQuery(uri, projection, null, null, null);

            if (cursor != null) //Cursor is not null
            {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(columnIndex);
            } 
            else //Cursor is null
            {
                filePath = uri.getPath();
            }
        }
        return filePath;
    }

    /*
     * ULock will kill any other launcher
     */
	private void LaunchULock() {
		
		// Starts the named activity of the package only when the package is installed and no
		// process with the package's name is running. A missing package surfaces as
		// NameNotFoundException and is only logged.
		PackageInfo pinfo = null;
		String packageName = "com.galtavex.eu.ULock";
		
		Log.i(TAG, " 735 Launching " + packageName + "..."); // debug		
		
		try {
			PackageManager manager = this.getPackageManager();
			pinfo = manager.getPackageInfo(packageName, 0);
			if (pinfo != null) {
				// The check compares against the package name because an app's default process
				// name equals its package name.
				if (!isNamedProcessRunning(packageName)) {
					String classPath = packageName + ".ULockActivity";
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(packageName, classPath);
					Log.i(TAG, " 742 Starting activity for class: " + classPath);
					mContext.startActivity(intent);
				} else {
					Log.i(TAG, " 745 " + packageName + " is already running."); // debug
				}
			} else {
				Log.i(TAG, " 748 Could not retrieve PackageInfo for " + packageName + "!"); // debug
			}
		} catch (NameNotFoundException e) {
			Log.i(TAG, " 751 " + e.getMessage()); // debug
		}
	}

	private void LaunchUStartup() {
		
		// Same lookup as LaunchULock but without the running-process check, so the activity is
		// started whenever the package is installed.
		PackageInfo pinfo = null;
		String packageName = "com.galtavex.eu.UStartup";
		
		Log.i(TAG, " 757 Launching " + packageName + "..."); // debug		
		
		try {
			PackageManager manager = this.getPackageManager();
			pinfo = manager.getPackageInfo(packageName, 0);
			if (pinfo != null) {
				String classPath = packageName + ".UMainActivity";
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(packageName, classPath);
				Log.i(TAG, " 779 Starting activity for class: " + classPath);
				mContext.startActivity(intent);
			} else {
				Log.i(TAG, " 786 Could not retrieve PackageInfo for " + packageName + "!"); // debug
			}
		} catch (NameNotFoundException e) {
			Log.i(TAG, " 789 " + e.getMessage()); // debug
		}
	}
    
    /*
     * Show list of application labels to choose from
     */
    private void ShowAppList() {
		
    	// Lists every launcher activity, removes three specific labels, sorts by label and
    	// preselects the labels saved in the preferences file, up to the cap.
    	labelList = new ArrayList<String>();
    	PackageManager pm = mContext.getPackageManager();
    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    ArrayList<ResolveInfo> list = (ArrayList<ResolveInfo>) pm.queryIntentActivities(intent, 0);
	    String label;
	    // remove 12Manage, USettings and ULock
	    for(int i=list.size()-1; i>=0; i--) {
	    	// Walking from the end means each removal only shifts entries that have already been
	    	// checked.
	    	label = (String) list.get(i).activityInfo.applicationInfo.loadLabel(pm);
	    	if (label.equals("USettings") || label.equals("12Manage") || label.equals("ULock")) {
	    		list.remove(list.get(i));
	    	}
	    }
	    // show in ABC order
	    Collections.sort(list, new Comparator<ResolveInfo>() {
	    	@Override
	    	public int compare(ResolveInfo lhs, ResolveInfo rhs) {
	    		// Case-insensitive order by label. loadLabel is called for each comparison, not
	    		// cached.
	    		return ((String) lhs.activityInfo.applicationInfo.loadLabel(pm)).compareToIgnoreCase((String) rhs.activityInfo.applicationInfo.loadLabel(pm));
	    	}
		});
	    
	    // selected items;
    	mSelected = new boolean[list.size()];
    	// Sized after filtering and sorting, so each index matches the adapter position of the
    	// same app.
    	selectedCount = 0;
	    
	    // get saved labels from file and select the corresponding ones
	    String[] prefs = GetPreferences();
	    // For each saved label, the first matching row is selected. For example, with 6 saved
	    // labels all present in a free build, only the first 4 are preselected.
	    if(prefs.length != 0) {
	    	for(String p:prefs) {
	    		for(int i=list.size()-1; i>=0; i--) {
			    	label = (String) list.get(i).activityInfo.applicationInfo.loadLabel(pm);
			    	if (label.equals(p)) {
			    		mSelected[i] = true;
			    		selectedCount++;
			    		labelList.add(label);
			    		break; // get next preference label
	    			}
	    		}
	    		// Checked after each saved label, so preselection stops as soon as the cap is
	    		// reached.
	    		if (selectedCount == MAX_NUMBER_OF_LABELS) {
	    			break; // we have enough so don't get any more
	    		}
	    	}
	    }
	    
	    listview.setVisibility(View.VISIBLE);
	    listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    listview.setItemsCanFocus(false);
    	// Toggles a row. Deselecting is always allowed; selecting is allowed only below the cap,
    	// otherwise a toast is shown.
    	listview.setOnItemClickListener(new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			
    			// The label is read back from the row's TextView, which holds the same text
    			// getView set from loadLabel.
    			String label = (String) ((TextView)view.findViewById(R.id.text)).getText();
    			
    			if (mSelected[position]) {
    				mSelected[position] = false;
    				selectedCount--;
    				labelList.remove(label);
    				// invalidateViews makes getView run again, which recolors the rows from
    				// mSelected.
    				listview.invalidateViews();
    			} else if (selectedCount < MAX_NUMBER_OF_LABELS) {
    				mSelected[position] = true;
    				selectedCount++;
    				labelList.add(label);
    				listview.invalidateViews();
    			} else {
    				Toast.makeText(InstallActivity.this, "Already " + MAX_NUMBER_OF_LABELS + " items selected!", Toast.LENGTH_SHORT).show();
    			}
    		}
	    });
	    
    	// Rebinds the label, icon and highlight for every row from the list and mSelected, and
    	// reuses convertView when the list recycles rows.
    	ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(mContext, R.layout.list_item, list) {
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		if (convertView == null) {
	    			convertView = mInflater.inflate(R.layout.list_item, parent, false);
	    		}
	    		String text = list.get(position).activityInfo.applicationInfo.loadLabel(pm).toString();
	    		((TextView) convertView.findViewById(R.id.text)).setText(text);
	    		Drawable drawable = list.get(position).activityInfo.applicationInfo.loadIcon(pm);
	    		((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(drawable);
	    		/*
	    		 * Indicate what was selected
	    		 */
	    		if (mSelected[position]) {
	    			convertView.setBackgroundColor(0xff00f0e0);
	    		} else {
	    			convertView.setBackgroundColor(Color.TRANSPARENT);
	    		}
	    		return convertView;
	    	}
	    };
	    listview.setAdapter(adapter);
		
		// Status 5 is set by the caller, so the next Continue press saves this selection.
		stepNr.setText("6");
		textview.setText("Select up to " + MAX_NUMBER_OF_LABELS + " applications to be shown in ULauncher.\n\rPress \"Continue\" if you are ready.");
		textview.setBackgroundColor(0xffc0c0c0);
		picture.setVisibility(View.GONE);
		textview2.setVisibility(View.GONE);
		button.setText("Continue");
		button.setVisibility(View.VISIBLE);
	}  
    
	private void SaveAppList() {
		
		// Overwrites the file on each save. At most MAX_NUMBER_OF_LABELS lines are written.
		File labelsfile = new File(downloads, PREFERENCES_FILENAME);
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(labelsfile.getAbsolutePath()));
			int i = 0;
			while (i < MAX_NUMBER_OF_LABELS && i < labelList.size()) {
	            out.write(labelList.get(i));
	            // Each label is followed by "\n\r". readLine treats the "\r" as a second, empty
	            // line, and GetPreferences drops empty lines, so "A\n\rB\n\r" reads back as A and
	            // B.
	            out.write("\n\r");
	            i++;
		    }
		}
		catch(IOException e) {
			// An IOException is logged only; the flow continues to step 7 either way.
			Log.i(TAG, " 932 " + e.getMessage());
		} 
		finally {
			if (out != null) out.close();
		}
	}
	
	/**
	 * Builds the step 2 text from the FileInfo flags. An entry with an update is listed only as an
	 * update, never also as an install.
	 */
	public void ShowDownloadInfo() {
		
		stepNr.setText("2");
		StringBuilder sb = new StringBuilder();
		
		// On API 16 and later, names are joined into one sentence per category; older devices get
		// one line per entry.
		if (isPA700) {
			List<String> updateList = new ArrayList<String>();
			List<String> installList = new ArrayList<String>();
			for (FileInfoClass fi: FileInfo) {
				if (fi.updateAvailable) {
					updateList.add(fi.label);
				} else if (fi.downloadNeeded){
					installList.add(fi.label);
				}
			}
			int n = updateList.size();
			if (n > 0) {
				sb.append("An update is available for ");
				// For the list [A, B, C]: index 0 adds ", ", index 1 (n-2) adds " and ", and index
				// 2 adds ".", giving "A, B and C.".
				for (int i=0; i<n; i++) {
					sb.append(updateList.get(i));
					if (n == 1) {
						sb.append(".");
					} else if (i<(n-2)){
						sb.append(", ");
					} else if (i==(n-1)){
						sb.append(".");
					} else {
						sb.append(" and ");
					}
				}
				sb.append("\n\r");
			}
			n = installList.size();
			if (n > 0) {
				// The same joining is used with a verb. For example, [A, B] becomes "A and B
				// need", while a single entry A becomes "A needs".
				for (int i=0; i<n; i++) {
					sb.append(installList.get(i));
					if (n == 1) {
						sb.append(" needs");
					} else if (i<(n-2)){
						sb.append(", ");
					} else if (i==(n-1)){
						sb.append(" need");
					} else {
						sb.append(" and ");
					}
				}
				sb.append(" to be downloaded and installed.\n\r");
			}
		}
		else
		{
			sb.append("\n\r");
			for (FileInfoClass fi: FileInfo) {
				if (fi.updateAvailable) {
					sb.append("An update is available for " + fi.label + ".\n\r");
				} else if (fi.downloadNeeded){
					sb.append(fi.label + " needs to be downloaded and installed.\n\r");
				}
			}
		}
		
		sb.append("\n\rAndroid will ask your permission to install each download.");
		sb.append("\n\r\n\rOnly install them: do not open them.");
		textview.setText(sb);
		if (isPA700) {
			picture.setImageResource(R.drawable.done2);
		} else {
			picture.setImageResource(R.drawable.done);
		}
		picture.setVisibility(View.VISIBLE);
		textview2.setText("\n\rPress \"Download and install\" to proceed.");
		button.setText(R.string.download_and_install);
		button.setVisibility(View.VISIBLE);
	}
	
	public void ShowClosingInfo() {
		
		stepNr.setVisibility(View.VISIBLE);
		stepNr.setText("8");
		StringBuilder sb = new StringBuilder();
		
		// The standalone build reminds the user of the pincode read from edittext2, with a
		// placeholder when it is empty.
		if (STANDALONE_VERSION) {
			String pincode = edittext2.getText().toString();
			if (pincode.isEmpty()) {
				pincode = "      <no pincode entered>";
			}
			sb.append("\n\rPlease remember,\n\ryour pincode is:     " + pincode);
			sb.append("\n\r\n\r\n\rIf you want to change which icons are displayed, go to the Android Settings,"
					+ " Apps, ULauncher, and select \"Clear defaults\"."
					+ " You can now enter the Android Launcher, and you can start " + APPNAME + " again.");
			sb.append("\n\r\n\r\n\rAfter pressing the \"Finish\" button, power off this device and power it on again, to finish the installation and configuration of " + APPNAME + "!");
			sb.append("\n\r");
			textview.setText(sb);
		} else {
			// The non-standalone build shows an image and splits the text over both text views,
			// because only the second app finishes the setup.
			picture.setImageResource(R.drawable.u12manage);
			picture.setVisibility(View.VISIBLE);
			sb.append("\n\r\n\r\n\rAfter pressing the \"Finish\" button, the 12Manage client will take over the installation.");
			textview.setText(sb);
			StringBuilder sb1 = new StringBuilder();
			sb1.append("\n\rAfter the 12Manage client is finished, power off this device and power it on again, ");
			sb1.append("to finish the installation and configuration of 12Manage!");
			sb1.append("\n\r");
			textview2.setVisibility(View.VISIBLE);
			textview2.setText(sb1);
		}
		
		button.setText("Finish");
		button.setVisibility(View.VISIBLE);
	}
	
	// ***
	// *** TASKS
	// ***
	
	private class FileInfoClass {
		
		/**
		 * Human-readable name. CheckIfDownloadNeeded matches installed apps by this label, not by
		 * package.
		 */
		String label;
		/**
		 * Dotted numeric version from the configuration, compared with the installed versionName.
		 */
		String version;
		/**
		 * Used both to name the downloaded APK file in Downloads and as the first argument of the
		 * URL format.
		 */
		String packageName;
		/**
		 * Starts false and is set by CheckIfDownloadNeeded when the configured version is newer
		 * than the installed one.
		 */
		Boolean updateAvailable;
		/**
		 * Starts true, so an entry never matched against an installed app counts as needing a
		 * download.
		 */
		Boolean downloadNeeded;
		/**
		 * Second and third arguments of the pathonserver format, after the package name.
		 */
		String webPart;
		String fID;

		public FileInfoClass(String Label, String Version, String PackageName, String WebPart,
				String FID, Boolean Open) {
			super();
			this.label = Label;
			this.version = Version;
			this.packageName = PackageName;
			this.updateAvailable = false;
			this.downloadNeeded = true;
			this.webPart = WebPart;
			this.fID = FID;
		}
		
		 @Override
		 public String toString() {
			 // Used only for readable logging of an entry.
			 return label + ", " + version + ", " + packageName;
		 }
	}
    
    /**
     * Fetches the configuration text with an HTTP GET. Lines starting with "//" are dropped and
     * the rest are joined without separators. A non-200 status returns an empty string; a
     * transport error returns null and shows the message.
     */
    class InitTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String retval = "";
			String url = params[0];
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
		    try {
				HttpResponse response = client.execute(get);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				    HttpEntity entity = response.getEntity();
				    InputStream content = entity.getContent();
				    BufferedReader rd = new BufferedReader(new InputStreamReader(content));
				    String line;
				    while ((line = rd.readLine()) != null) {
				    	// Only lines with "//" in the very first column are removed; indented
				    	// comment lines stay in the text.
				    	if (!line.startsWith("//")) {
				    		retval += line;
				    	}
				    } // remove comments...
				}
			} catch (ClientProtocolException e) {
				Log.i(TAG, " 642 " + e.getMessage()); // debug
				final String message = e.getMessage();
				// The error text is posted to the main thread because doInBackground runs on a
				// worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textview.setText(message); // error message
					}
				});
				retval = null;
			} catch (IOException e) {
				Log.i(TAG, " 646 " + e.getMessage()); // debug
				final String message = e.getMessage();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textview.setText(message); // error message
					}
				});
				retval = null;
			}
		    return retval;
		}
	
	    @Override
	    protected void onPostExecute(String result) {
	    	// Empty or null text leaves FileInfo untouched, so on a first run it is still null and
	    	// Start is shown again with status 0.
	    	if (DownloadNeeded(result)) {
	    		ShowDownloadInfo();
	    		status = 1;
	    	} else if (FileInfo == null) { // no configuration: "Start" tries again
	    		button.setVisibility(View.VISIBLE);
	    	} else {
	    		// Everything is already installed and current, so the click jumps into case 3 and
	    		// the default-app checks.
	    		status = 3; // skip download and install step
	    		button.performClick();
	    	}
	    }
    }

    /**
     * For each entry needing a download, saves the APK under its package name in Downloads and
     * opens it with the system installer. The user confirms each install separately.
     */
    class DownloadAndInstallTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			for (int i=0; i < AppCount; i++) {
				
				if(FileInfo[i].downloadNeeded)
				{
					// APK file
					File apkfile = new File(downloads, FileInfo[i].packageName);

					Log.i(TAG, " 679 Downloading " + FileInfo[i].label + "..."); // debug
					
					// For example, a format with three %s placeholders receives package name,
					// webpart and fid in that order.
					String url = String.format(pathonserver, FileInfo[i].packageName, FileInfo[i].webPart, FileInfo[i].fID);
					
					Log.i(TAG, "0682 pathonserver: " + pathonserver); // debug				
					Log.i(TAG, "0683 url: " + url); // debug
					Log.i(TAG, "0684 packageName: " + FileInfo[i].packageName); // debug
					Log.i(TAG, "0685 webPart: " + FileInfo[i].webPart); // debug
					Log.i(TAG, "0686 FID: " + FileInfo[i].fID); // debug
					// A failed download skips the install intent for that entry; the loop moves on
					// to the next one.
					if (!GetFile(url, apkfile)) continue; // download failed: nothing to install
					
					// ACTION_VIEW with the APK MIME type lets the platform's package installer
					// handle the file.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			stepNr.setText("3");
			textview.setText("\n\rAfter all is installed, the installation will be validated." +
					"\n\rPress \"Check installation\" to proceed.");
			button.setText(R.string.check_installation);
			button.setVisibility(View.VISIBLE);
			// Status 2 makes the next press re-check installed versions against the cached json.
			status = 2;
		}

	}
    
    /**
     * Returns true only after a 200 response has been fully written to the file. Any other status
     * or I/O error gives false with no message.
     */
    private boolean GetFile(String fileURL, File file) {

		Log.i(TAG, "1223 GetFile(): " + fileURL); // debug
		
		HttpClient httpclient = new DefaultHttpClient();
		boolean result = false;
	
	    try {
			HttpResponse response = httpclient.execute(new HttpGet(fileURL));
			StatusLine statusLine = response.getStatusLine();
		    if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        // The whole response body is buffered in memory before the file is opened, so a
		        // file is only created after the download completes.
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        response.getEntity().writeTo(out);
		        out.close();
		        FileOutputStream fileout = new FileOutputStream(file);
		        out.writeTo(fileout);
		        fileout.close();
		        result = true;
		        
		    } else{
		        //Closes the connection.
		        response.getEntity().getContent().close();
		        // The reason phrase goes into an exception that the catch below absorbs, so the
		        // caller only sees false.
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	    
	    return result;
	}
    
    private boolean DownloadNeeded(String result) {
		
		// Null or empty input returns false without changing FileInfo, json or status. Otherwise
		// the text is cached for later re-checks.
		if (result == null || result.isEmpty()) return false; // nothing to parse
		else if(!result.equals(json)) json=result;
		
		try {
			JSONTokener tokener = new JSONTokener(json);
			// The expected shape is an object with "settings", holding "pathonserver" and an
			// "applications" array. Each array element needs label, version, package, webpart, fid
			// and open.
			JSONObject jsonobject = (JSONObject) tokener.nextValue();
			JSONObject settings = jsonobject.getJSONObject("settings");
			pathonserver = settings.getString("pathonserver");
			JSONArray apparray = settings.getJSONArray("applications");
			// AppCount and FileInfo are replaced together, so both loop bounds stay in step with
			// the parsed array.
			AppCount = apparray.length();
			FileInfo = new FileInfoClass[AppCount];
			JSONObject app;
			Log.i(TAG, "1071 AppCount = " + AppCount); // debug
			for (int i = 0; i < AppCount; i++) {
				app = apparray.getJSONObject(i);
				FileInfo[i] = new FileInfoClass(
						app.getString("label"), app.getString("version"), 
						app.getString("package"), app.getString("webpart"),
						app.getString("fid"), app.getBoolean("open"));
			}
			// Parsing succeeded, so the answer depends on comparing each entry with the installed
			// apps.
			return CheckIfDownloadNeeded();
			
		} catch (JSONException e) {
			// A missing key or a malformed document discards all entries. InitTask then lets the
			// user press Start again.
			FileInfo = null; // no valid configuration
			Log.i(TAG, "1086 " + e.getMessage());
			Log.i(TAG, "1087 json=" + result);
		}
		return false;
	}

    private boolean CheckIfDownloadNeeded() {
		
		// Matches configured labels against every activity that handles ACTION_MAIN, reads the
		// installed versionName, and marks each entry as current, outdated or missing.
		PackageManager manager = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		// No category is added, so the query matches every activity with ACTION_MAIN, not only
		// launcher entries.
		ArrayList<ResolveInfo> appsList = (ArrayList<ResolveInfo>) manager.queryIntentActivities(mainIntent, 0);
		
		if (appsList != null) {
			// get list of loaded applications
			ArrayList<String> labels = new ArrayList<String>();
			for (ResolveInfo r: appsList) {
				labels.add(r.loadLabel(manager).toString());
			}
			if(labels != null)
			{
				int j = 0;
				String label;
				// check downloads
				for (int i = 0; i < FileInfo.length; i++) {
					label = FileInfo[i].label;
					Log.i(TAG, "1106 " + label);
					// labels and appsList share indices, so indexOf picks the first activity with
					// that label and its package is checked.
					if (labels.contains(label)) {
						j = labels.indexOf(label);
						ResolveInfo r = appsList.get(j);
						String packageName = r.activityInfo.packageName;
						PackageInfo pinfo;
						try {
							pinfo = manager.getPackageInfo(packageName, 0);
							// The configured version is passed first. A non-numeric part on either
							// side, or a null versionName, lands in the catch below and flags a
							// download.
							FileInfo[i].updateAvailable = FirstVersionIsNewer(FileInfo[i].version, pinfo.versionName);

							if (FileInfo[i].updateAvailable) {
								SetDownloadNeeded(i);
							} else {
								// The installed version is equal or newer, so this entry is
								// neither downloaded nor listed.
								FileInfo[i].downloadNeeded = false;
							}
						} catch (NameNotFoundException e) {
							Log.i(TAG, "1123 " + e.getMessage());
						} catch (NumberFormatException | NullPointerException e) { // installed version not numeric or missing
							SetDownloadNeeded(i);
						}
						
					} else {
						// No installed activity has this label, so the entry is treated as a fresh
						// install, subject to the exclusions in SetDownloadNeeded.
						SetDownloadNeeded(i);
					}
				}
			}
		}
   
		// True when at least one entry is still flagged after the exclusions; this single answer
		// drives the step 2 screen.
		for (FileInfoClass fi: FileInfo) {
			if (fi.downloadNeeded) {
				return true;
			}
		}
		
		return false;
    }

    private void SetDownloadNeeded(int i) {

		// In the standalone build two specific labels are never downloaded, even when missing or
		// outdated.
		if (STANDALONE_VERSION) { 
			// 12Manage and UStartup will not be included in standalone version
			if (FileInfo[i].label.equals("12Manage") || FileInfo[i].label.equals("UStartup")) {
				FileInfo[i].downloadNeeded = false;
			} else {
				FileInfo[i].downloadNeeded = true;
			}
		} else {
			FileInfo[i].downloadNeeded = true;
		}
    }
    
    /**
     * Compares dotted numeric versions part by part. "1.10" vs "1.9" gives true (10 > 9), "1.2" vs
     * "1.2.0" gives false, and "1.2.0" vs "1.2" gives true because a longer equal prefix counts as
     * newer.
     */
    private static boolean FirstVersionIsNewer(String version1, String version2) {
		
		String[] s = version1.split("\\.");
		int n1 = s.length;
		int[] v1 = new int[n1];
		for (int i=0; i < n1; i++) {
			v1[i] = Integer.parseInt(s[i]);
		}
		
		s = version2.split("\\.");
		int n2 = s.length;
		int[] v2 = new int[n2];
		for (int i=0; i < n2; i++) {
			v2[i] = Integer.parseInt(s[i]);
		}
	
		// Only the common prefix is compared part by part; the length comparison below settles
		// ties.
		int min = Math.min(n1, n2);
		for(int i = 0; i < min; i++) {
			if (v1[i] > v2[i]) return true;
			else if (v1[i] < v2[i]) return false;
		}
		
		return (n1 > n2);
    }
    
	private String[] GetPreferences() {
    	
		// Returns the trimmed, non-empty lines that do not start with "//". An empty array means
		// the file is missing or could not be read.
		File preffile = new File(downloads, PREFERENCES_FILENAME);
		String[] result;
		if (preffile.exists()) { // read prefs, if found
			try {
				// 8 is only the initial capacity; more lines are still added, and ShowAppList caps
				// the selection itself.
				ArrayList<String> prefs = new ArrayList<String>(8); // max 8 labels
	    	    FileInputStream fstream = new FileInputStream(preffile);
	    	    DataInputStream in = new DataInputStream(fstream);
    	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	        String line;
    	        // Read File Line By Line
    	        while ((line = br.readLine()) != null)   {
    	        	// Trimming removes the "\r" that SaveAppList writes after each label, and
    	        	// blank lines are skipped.
    	        	line = line.trim();
    	        	if (!(line.equalsIgnoreCase("") || line.startsWith("//")))
    	        		prefs.add(line);
    	        }
    	        in.close();
    	        Object[] objects = prefs.toArray();
    	        result = new String[objects.length];
    	        for (int i = 0; i < result.length; i++) {
    	        	result[i] = (String)objects[i];
    	        }
    	        return result;
			} catch (Exception e) {
				Log.i(TAG, "1215 " + e.getMessage());
			}
		}
		// Also reached after a read exception, so this log line covers both cases.
		Log.i(TAG, "1218 " + PREFERENCES_FILENAME + " not found!");
		return new String[0];
	}
	
	/**
	 * Deletes the downloaded APK of each current entry by package name. It depends on FileInfo and
	 * AppCount from the latest parse.
	 */
	private void RemoveAPKs() {

    	for (int i=0; i < AppCount; i++) {
	    	File apkfile = new File(downloads, FileInfo[i].packageName);
			if(apkfile.exists()) apkfile.delete(); // clean up
		}
	}
	
	// *** SetAsDefaultSettings
	
    boolean isUSettingsDefault() {
    	
        // Asks PackageManager which preferred activities match a SETTINGS action with the DEFAULT
        // category, and returns true if any belongs to the expected package.
        IntentFilter filter = new IntentFilter(android.provider.Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);  

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        List<ComponentName> activities = new ArrayList<ComponentName>();
        getPackageManager().getPreferredActivities(filters, activities, null);

        for (ComponentName name : activities) {
            if ("com.galtavex.eu.USettings".equals(name.getPackageName())) {
                return true;
            }
        }
        return false;
    }
  
	// *** SetAsDefaultLauncher

    boolean isULauncherDefault() {
    	
        // Same check for the MAIN and HOME filter, which identifies the chosen default home app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);  

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        List<ComponentName> activities = new ArrayList<ComponentName>();
        getPackageManager().getPreferredActivities(filters, activities, null);

        for (ComponentName name : activities) {
            if ("com.galtavex.eu.ULauncher".equals(name.getPackageName())) {
                return true;
            }
        }
        return false;
    }
  
    /**
     * Returns false for a null name. Otherwise it scans the processes reported by ActivityManager
     * for an exact name match.
     */
    boolean isNamedProcessRunning(String processName) {
        if (processName == null)
            return false;

        ActivityManager manager = 
        (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (RunningAppProcessInfo process : processes)
        {
            if (processName.equals(process.processName) )
            {
                return true;
            }
        }
        return false;
    }

	// ***
	// *** Wallpapers...
	// ***

	class ExtractWallpaperTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs only in the full standalone build. ExtractWallpaper copies the bundled
			// backgroundV1.png asset under the given file name, unless that file already exists.
			ExtractWallpaper("UnitechWallpaper.png", downloads.getPath());
			return null;
		}

	    @Override
	    protected void onPostExecute(Void v) {}
	}
    
	class WallpaperTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// The free build always applies the bundled image. The full build applies a picked
			// image only when a path was chosen; otherwise the wallpaper is left as it is.
			if (FREE_VERSION) {
				Log.i(TAG, " 587 Free version -> setting free wallpaper...");
				SetFreeWallpaper();
			} else if (selectedImagePath != null && !selectedImagePath.isEmpty()) { // Wallpaper is defined in a file
				// The name must match SetWallpaper's backgroundV<digits>.<image extension>
				// pattern, or the image would not be applied.
				String fileName = "backgroundV2.png";
				String filePath = downloads.getPath() + "/" + fileName;
				Log.i(TAG, " 595 Creating wallpaper from \"" + selectedImagePath + "\" in \"" + filePath + "\"...");
				CreateWallpaper(selectedImagePath, filePath);
				Log.i(TAG, " 597 Setting wallpaper \"" + filePath + "\"...");
				SetWallpaper(filePath);
				Log.i(TAG, " 599 Deleting wallpaper \"backgroundV1.png\".");
				File wallpaperfile = new File(filePath);
				wallpaperfile.delete(); // clean up
			}
			
			// Runs in every branch, so the pincode is written even when the wallpaper is
			// unchanged.
			SavePincode();
			
			return null;
		}

	    @Override
	    protected void onPostExecute(Void v) {
	    	// Runs on the main thread after the file work, showing the Finish screen; status 8
	    	// makes the next press close the activity.
	    	ShowClosingInfo();
	    	status = 8;
	    }
	}
	
	/**
	 * Centres the decoded image on a 1920x1440 canvas without resizing, then writes it as PNG. A
	 * decode failure returns before anything is written.
	 */
	private void CreateWallpaper(String imagePath, String backgroundPath) {

	    try {   
		    // Read the image file from SDCard 
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        Bitmap orig = BitmapFactory.decodeFile(imagePath, options);
	        if (orig == null) return; // picture could not be decoded

	        // get dimensions
			int width = orig.getWidth();
			int height = orig.getHeight();
		    
		    // create background bitmap
	    	int sW = 1920;
	    	// A dimension smaller than the canvas gets equal margins; a larger one is clipped
	    	// equally on both sides. For example, 1280x2000 gives marginH 320 and clipV 280, so
	    	// the source (0,280,1280,1720) is drawn into (320,0,1600,1440).
	    	int sH = 1440;
		    int marginH = 0;
		    int clipH = 0;
		    int marginV = 0;
		    int clipV = 0;
		    if (width <= sW) {
		    	marginH = (sW - width)/2;
		    } else {
		    	clipH = (width - sW)/2;
		    }
		    if (height <= sH) {
		    	marginV = (sH - height)/2;
		    } else {
		    	clipV = (height - sH)/2;
		    }
		    Bitmap bitmap = Bitmap.createBitmap(sW, sH, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    // With an odd excess such as width 1921, clipH is 0 by integer division, and the
		    // 1921-pixel source is squeezed into 1920 pixels.
		    Rect srcRect = new Rect(clipH, clipV, width-clipH, height-clipV);
		    Rect destRect = new Rect(marginH, marginV, sW-marginH, sH-marginV);
		    canvas.drawBitmap(orig, srcRect, destRect, null);
		    
		    // Write the image to an output file 
		    FileOutputStream out = new FileOutputStream(new File(backgroundPath));
		    // PNG is lossless, so the quality argument has no effect on the output.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		    out.flush();
		    out.close();

		} catch (FileNotFoundException e) {
			Log.i(TAG, "1359 " + e.getMessage());
	    } catch (IOException e) {
	    	Log.i(TAG, "1361 " + e.getMessage());
	    }
	}
	
	
	private void SetWallpaper(String filePath) {
		
		// Only files named backgroundV followed by digits and an image extension are applied. Any
		// other name is silently skipped and the file stays where it is.
		Pattern pattern = Pattern.compile("^backgroundV\\d+\\.(jpg|jpeg|png|gif)$", Pattern.CASE_INSENSITIVE);
		File file = new File(filePath);
		if(pattern.matcher(file.getName()).matches()) {
			try {
			    FileInputStream is = new FileInputStream(file);
			    BufferedInputStream bis = new BufferedInputStream(is);
			    Bitmap bitmap = BitmapFactory.decodeStream(bis);
			    bis.close();
			    is.close();
			    
			    WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
			    wallpaperManager.setBitmap(bitmap);
			    
			    // The file is deleted after it is set; callers also delete it, which then finds
			    // nothing to remove.
			    file.delete();
			} catch (FileNotFoundException e) {
				Log.i(TAG, "1389 " + e.getMessage());
			} catch (IOException e) {
				Log.i(TAG, "1391 " + e.getMessage());
			}
		}
	}
	
	/*
	 * Used for the free version
	 */
	private void SetFreeWallpaper() {
		
		// Extracts the bundled image into Downloads, applies it, then removes the copy.
		String destpath = downloads.getPath();
		Log.i(TAG, "1399 Extracting wallpaper \"backgroundV1.png\" to: " + destpath);
		String filePath = ExtractWallpaper("backgroundV1.png", destpath);
		Log.i(TAG, "1401 Setting wallpaper \"" + filePath + "\"...");
		SetWallpaper(filePath);
		Log.i(TAG, "1403 Deleting wallpaper \"backgroundV1.png\".");
		File wallpaperfile = new File(filePath);
		wallpaperfile.delete(); // clean up
	}
	
	private String ExtractWallpaper(String filename, String destinationPath) {
		
		File path = new File(destinationPath);
		File file = new File(path, filename);
    	// An existing file is reused as is, without copying again.
    	if(file.exists()) {
    		Log.i(TAG, "1412 Wallpaper already extracted.");
    		return file.getPath();
    	}
    	String newFileName = file.getPath();
    	
	    try {
	        // copy the wallpaper asset to the destination file
	        InputStream input = this.mContext.getAssets().open("backgroundV1.png");
	        OutputStream output = new FileOutputStream(newFileName);
	        // The asset is streamed in 1024-byte chunks. The target path is returned even when the
	        // copy fails, so SetWallpaper may then find no readable file.
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = input.read(buffer)) != -1)
	        {
	            output.write(buffer, 0, read);
	        }
	        input.close();
	        output.flush();
	        output.close();
	    }
	    catch (Exception e) 
	    {
			Log.i(TAG, "1435 " + e.getMessage());
	    }
	    
	    return newFileName;
	}
	
	private void SavePincode() {
		
		// Overwrites pincodeV1.txt with the current text of edittext2, followed by "\n\r".
		File pincodefile = new File(downloads, "pincodeV1.txt");
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(pincodefile.getAbsolutePath()));
			
            out.write(edittext2.getText().toString());
            out.write("\n\r");
		}
		catch(IOException e) {
			Log.i(TAG, "1450 " + e.getMessage());
		} 
		finally {
			if (out != null) out.close();
		}
	}
	
	/**
	 * Returns the first line of the pincode file. For "1234\n\r", readLine returns "1234". The
	 * result is null when the file is missing, empty or unreadable.
	 */
	private String GetPincode() {
    	
		File pincodefile = new File(downloads, "pincodeV1.txt");
		if (pincodefile.exists()) { // read pincode, if found
			try {
	    	    FileInputStream fstream = new FileInputStream(pincodefile);
	    	    DataInputStream in = new DataInputStream(fstream);
    	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	        String pincode = br.readLine();
    	        in.close();
    	        return pincode;
			} catch (Exception e) {
				Log.i(TAG, "1470 " + e.getMessage());
			}
		}
		return null;
	}
	
}

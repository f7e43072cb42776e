/*
 * Shows the stored profile (name, gender, language, height, weight, begin and end hours), lets the
 * user edit it through dialogs and wheel pickers, checks the values, and saves them to the
 * database and to the "KEY_WRISTBAND" preferences before swapping in the next fragment. The same
 * screen drives account actions (login, logout, register, password reset, upload, download)
 * through NetworkHelper. Each of these opens one shared progress dialog, which the registered
 * broadcast receiver dismisses when a matching result action arrives. The KEY_UNIT preference (1 =
 * inches and pounds) decides how edited text is converted back to centimetres and kilograms. The
 * lifecycle order matters: onAttach captures the host callback, onCreateView binds the views,
 * loads the data and registers the receiver, and onDestroy unregisters it.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.majestic.R;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.KeyBoardHelper;
import com.selmemex.max.helper.NetworkHelper;
import com.selmemex.max.helper.ShareHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The hosting activity must implement OnProfileUpdateListener, otherwise onAttach throws before
 * any view is built.
 */
public class SettingsProfileFragment extends Fragment
{
	
	private EditText edit_height,edit_weight;
	private RadioButton radio_man,radio_woman;
	private ImageView button_upload,button_download;
	private TextView text_name,text_language,text_height,text_weight,text_time_begin,text_time_end,text_password;
	/**
	 * Containers of the time picker (two wheels) and the language picker (one wheel), toggled with
	 * showWheel and hideWheel.
	 */
	private View  view_time,view_select;
	
	private WheelView wheel_select,wheel_hour,wheel_minute;
	/**
	 * The hour wheel is shared by both time labels and gets adapter_hour_23 for the begin time or
	 * adapter_hour_24 for the end time, matching the arrays used when reading the pick back.
	 */
	private ArrayWheelAdapter<String> adapter_language,adapter_hour_23,adapter_hour_24,adapter_minute;
	
	private final String TAG="SettingsProfileFragment";
	private Button button_register;
	private Button button_reset_password;
	private FragmentHelper fHelper;
	/**
	 * Filled in onCreateView; later methods fetch it again if it is still null.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * Key used by initProfileData to look up the profile row; defaults to the "NAME" placeholder
	 * until a save writes KEY_PROFILE_NAME.
	 */
	private String profile_name = null;
	/**
	 * Holds the requested new password between the reset request and
	 * ACTION_NETWORK_RESET_PASSWORD_SUCCESS, whose handler hands it to NetworkHelper.
	 */
	private String passwordNew = null;
	/**
	 * Set only by the password dialog and only for input of at least six characters; read by login
	 * and register, cleared on logout.
	 */
	private String password = null;
	/**最后一次显示的身高、体重，在保存的时候，对比，判断是否要重新计算*/
	private String height_show,weight_show;
	/**最后一次显示的身高、体重，在保存的时候，对比，判断是否要重新计算*/
	private double height_database,weight_database;
	
	/**
	 * One progress dialog shared by every network action; each action dismisses the previous one
	 * before replacing this reference, and every receiver branch dismisses it.
	 */
	private ProgressDialog dialog_network = null;
	
	/**
	 * Assigned in onAttach and notified at the end of each successful save.
	 */
	private OnProfileUpdateListener mCallback;
	// Container Activity must implement this interface
    public interface OnProfileUpdateListener 
    {
        /**
         * Called after the profile row and the saved name are written and the success broadcast is
         * sent.
         */
        void onProfileUpdate();
    }
	
	/**
	 * The inflated view is bound first so that initProfileData can write into its widgets; the
	 * receiver registered here is removed in onDestroy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_settings_profile,
				container, false);
		
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		// With no saved name this is the literal "NAME", the same placeholder actionSave stores
		// for an unnamed profile, so an unnamed profile can still be found.
		profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		System.out.println("save name: " + profile_name);
		
	 	 fHelper=new FragmentHelper(getActivity());
	 	 // Must run before initProfileData, which sets text on the fields bound here.
	 	 initUI(view);
	 	 System.out.println("TAG = "+TAG);
	 	 initProfileData();
	 	 initBroadcastReceiver();
		return view;
	}
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		// Balances the registration made in initBroadcastReceiver.
		getActivity().unregisterReceiver(myNetworkBroadcastReceiver);
	}
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // A cast failure is rethrown with the activity's name, so a host that lacks the interface
        // fails at attach time.
        try 
        {
            // Instantiate the OnProfileUpdateListener so we can send events
        	mCallback = (OnProfileUpdateListener) activity;
        } 
        catch (ClassCastException e) 
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileUpdateListener");
        }
    }
	
	
	/**
	 * During the first-start flow, back leaves for BluetoothActivity and finishes this activity;
	 * otherwise the helper pops this fragment.
	 */
	private void actionBack()
	{
		boolean isNewStartup=MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: "+isNewStartup);
		if(isNewStartup)
		{
			Intent intent = new Intent(getActivity(), BluetoothActivity.class);
			getActivity().startActivity(intent);
        	getActivity().finish();
		}
		else
		{
			fHelper.actionBack(getActivity(), this);
		}
		
	}
	
	
	/**
	 * Checks the time range, height and weight, then writes the profile (inserted or updated by
	 * name), stores the name in preferences and moves on. An untouched height or weight field
	 * reuses the value loaded from the database instead of reparsing the rounded display text, so
	 * saving without edits does not drift the stored numbers.
	 */
	private void actionSave()
	{
		
		if(mPrefs == null)
			mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		
		// 0 means metric input; 1 means inches and pounds, which are converted to centimetres and
		// kilograms before the range checks and the write.
		int unit = mPrefs.getInt("KEY_UNIT", 0);
		String time_begin=text_time_begin.getText().toString();
		String time_end =text_time_end.getText().toString();
		
		// Requires the end hour to be strictly later than the begin hour, e.g. "08:00" to "22:00"
		// passes and "22:00" to "06:00" fails.
		boolean isTimeOk=checkDateTime(time_begin,time_end);
		// These start true, so an empty field passes and is saved as 0.
		boolean isHeightOk=true;
		boolean isWeightOk=true;
		
		String heightStr=edit_height.getText().toString();
		String weightStr=edit_weight.getText().toString();
		
		double height = 0,weight=0;
		Log.i(TAG, "height database = " + height_database + "   weight database = " + weight_database);
		Log.i(TAG, "height show = " + height_show + "   weight show = " + weight_show);
		Log.i(TAG, "heightStr = " + heightStr + "   weightStr = "+weightStr);
		Log.i(TAG, " is h = " + heightStr.equalsIgnoreCase((height_show)) + "  is w = " + weightStr.equalsIgnoreCase((weight_show)));
		
		// Compared with the text shown at load time. With no profile loaded height_show is null,
		// and equalsIgnoreCase(null) is false, so any text goes through the parse branch.
		if(heightStr.equalsIgnoreCase((height_show)))
		{
			isHeightOk=true;
			if(unit == 1)
			{
				// In imperial mode height_database holds the inch value computed in
				// initProfileData, so it is turned back into centimetres here.
				height = CalculateHelper.inchToCm(height_database);
			}
			else
			{
				height = height_database;
			}
		}
		else
		{
			if(heightStr!=null&&!heightStr.equals(""))
			{
				// Text that is no number, such as a lone ".", fails the range check below.
				try
				{
					height=Double.parseDouble(heightStr);
				}
				catch (NumberFormatException e)
				{
					height=-1;
				}
				// The conversion comes before the range check, so the 0–300 bound is applied to
				// the centimetre value, not to the typed inches.
				if(unit == 1)
					height= CalculateHelper
							.inchToCm(height);
				// Both bounds are inclusive: 0 and 300 are accepted.
				if(height>300||height<0)
					isHeightOk=false;
				else
					isHeightOk=true;
			}
		}
		
		// Same unchanged-text shortcut as for height, with pounds converted back to kilograms.
		if(weightStr.equalsIgnoreCase((weight_show)))
		{
			isWeightOk=true;
			if(unit == 1)
			{
				weight = CalculateHelper.LbsToKg(weight_database);
			}
			else
			{
				weight = weight_database;
			}
		}
		else
		{
			if(weightStr!=null&&!weightStr.equals(""))
			{
				try
				{
					weight=Double.parseDouble(weightStr);
				}
				catch (NumberFormatException e)
				{
					weight=-1;
				}
				if(unit==1)
					weight=CalculateHelper.LbsToKg(weight);
				// As for height, the 0–300 bound applies to the kilogram value.
				if(weight>300||weight<0)
					isWeightOk=false;
				else
					isWeightOk=true;
			}
		}
		
		Log.i(TAG,"   height = "+height+
				  "      weight = " + weight);
		// Nothing is written unless all three checks pass; otherwise one toast names the first
		// failure in the order height, weight, time.
		if(isTimeOk&&isHeightOk&&isWeightOk )
		{
			Profile profile=new Profile();
			// 1 for man and 0 for woman; if neither is checked the Profile keeps its own default.
			if(radio_man.isChecked())
				profile.setGender(1);
			else if(radio_woman.isChecked())
				profile.setGender(0);
			String nameTemp = text_name.getText().toString();
			String name = null;
			// The localized placeholder and the literal "NAME" are both stored as "NAME", so an
			// unnamed profile keeps the same key whatever the language; initProfileData maps it
			// back to the localized text.
			if(nameTemp.equalsIgnoreCase(getString(R.string.NAME))||nameTemp.equalsIgnoreCase("NAME"))
			{
				name = "NAME";
			}else
			
				name = nameTemp;
			
			profile.setName(name);
			profile.setLanguage(text_language.getText().toString());
			profile.setHeight(height);
			profile.setWeight(weight);
			// Only the first two characters are parsed as the hour, so the label must start with a
			// two-digit hour; minutes are dropped, e.g. "07:30" stores 7.
			if(time_begin!=null&&!time_begin.equals(""))
			{
				String hourStr=time_begin.substring(0,2);
				int hour =Integer.parseInt(hourStr);
				profile.setDatetimeBegin(hour);
			}
			if(time_end!=null&&!time_end.equals(""))
			{
				String hourStr=time_end.substring(0,2);
				int hour =Integer.parseInt(hourStr);
				profile.setDatetimeEnd(hour);
			}
			
			// The name is the lookup key: an existing row with this name is updated in place,
			// otherwise a new row is inserted.
			Profile temp = DatabaseProvider.queryProfile(getActivity(), name);
			Log.i(TAG, "text name:" + text_name.getText().toString());
			if(temp == null)
			{
				Log.i(TAG, "insert");
				DatabaseProvider.insertProfile(getActivity(), profile);	
			}
			else
			{
				Log.i(TAG, "update");
				DatabaseProvider.updateProfile(getActivity(), name, profile);
			}
			
			if(mPrefs == null)
				mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			
			// Saving the name makes the next onCreateView load this same profile.
			SharedPreferences.Editor editor = mPrefs.edit();
			// 保存用户名
			editor.putString("KEY_PROFILE_NAME", name);
			// 提交数据
			editor.commit();
			
			// Runs after the database write and the preference commit; its result is only logged
			// here.
			int profileID = BluetoothActivity.initProfileID(getActivity());
			Log.i(TAG, "profile ID = "+ profileID);
			
			
			boolean isNewStartup=MainActivity.getIsNewStartup();
			// In the first-start flow the goal settings screen comes next; otherwise a toast
			// confirms the save and the main settings screen replaces this one.
			if(isNewStartup)
			{
				FragmentManager fMgr=getActivity().getFragmentManager();
				fHelper.removeFragment(fMgr, this);
				fHelper.addFragment(fMgr, new SettingsGoalFragment(), "FRAGMENT_SETTINGS_GOAL");
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
				FragmentManager fMgr=getActivity().getFragmentManager();
				fHelper.removeFragment(fMgr, this);
				fHelper.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
			}
			
			// Sent after the fragment swap, followed by the host callback.
			Intent intent = new Intent("com.selmemex.majestic..ACTION_SET_PROFILE_SUCCESS");
			getActivity().sendBroadcast(intent);
			mCallback.onProfileUpdate();
         }
		else 
		{
			// The else-if chain shows one message even when several checks failed.
			if(!isHeightOk)
			{
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_height), Toast.LENGTH_SHORT).show();
				
			}
			else if(!isWeightOk)
			{
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_weight), Toast.LENGTH_SHORT).show();
			}
			else if(!isTimeOk)
			{
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_datetime), Toast.LENGTH_SHORT).show();
				
			}
			
		}
	}
	
	/**
	 * Edits only the name label; nothing is stored until actionSave.
	 */
	private void actionClickName()
	{
		
		final EditText inputName = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.Enter_your_name)
        .setView(inputName)
        .setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		// The helper is called with false before the check and with true only when the
        		// name is accepted, so an empty entry leads to a toast instead of a change.
        		DialogHelper.closeDialogByClickButton(dialog, false);
        		String name = inputName.getEditableText().toString();
        		// Only the empty string is rejected; a name of spaces is accepted.
        		if(!name.equals(""))
        		{
        			DialogHelper.closeDialogByClickButton(dialog, true);
        			text_name.setText(name);
        		}
        		else
        		{
        			Toast.makeText(getActivity(), R.string.name_can_not_be_empty, Toast.LENGTH_SHORT).show();
        		}

        	}
		}).setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() 
		{
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		DialogHelper.closeDialogByClickButton(dialog, true);
        	}
        }).show();
		
	}
	/**
	 * Keeps an accepted password in the password field and shows it masked; nothing is sent to the
	 * network from here.
	 */
	private void actionClickPassword()
	{
		System.out.println("click password");
		//register account
		final EditText inputPassword = new EditText(getActivity());
		// The text class with the password variation makes the field mask its input.
		inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Enter_password))
        .setView(inputPassword)
        .setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		DialogHelper.closeDialogByClickButton(dialog, false);
        		String input = inputPassword.getEditableText().toString();
        		int length=input.length();
        		// Input shorter than six characters is refused with a toast and the stored
        		// password stays as it was.
        		if(length >=6 )
        		{
        			password = input;
        			DialogHelper.closeDialogByClickButton(dialog, true);
        			// One asterisk per character, e.g. "secret1" is shown as "*******".
        			String str="";
        			for(int i=0;i<length;i++)
        				str+="*";
        			text_password.setText(str);
        		}
        		else
        			Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();
        	}
		}).setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {

        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		DialogHelper.closeDialogByClickButton(dialog, true);
        	}
        }).show();
		
	}
	/**
	 * 0 before any time click, 1 for the begin label and 2 for the end label; the click listener
	 * sets it before actionClickTime, and actionTimeCommit reads it again to know which label to
	 * write.
	 */
	private int clickTimeType=0;
	/**
	 * Hides the height and weight fields and the language wheel, loads the adapters for the chosen
	 * label, preselects its current value and shows the time wheels.
	 */
	private void actionClickTime()
	{
			edit_height.setVisibility(View.INVISIBLE);
			edit_weight.setVisibility(View.INVISIBLE);
			hideWheel(view_select);
			
			if(clickTimeType==1)
			{
				// The begin time uses the ARRAY_HOUR_23 entries; actionTimeCommit reads the pick
				// from the same array.
				wheel_hour.setViewAdapter(adapter_hour_23);
				wheel_minute.setViewAdapter(adapter_minute);
				String time=text_time_begin.getText().toString();
				// The label must contain a colon; it is split around it, e.g. "08:30" gives index
				// 2, hour "08" and minute "30".
				int index=time.indexOf(":");
				String hourStr=time.substring(0,index);
				System.out.println("hourStr = " + hourStr);
				String minuteStr=time.substring(index+1,time.length());
				WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_23, wheel_hour);
				WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
			}
			else if(clickTimeType==2)
			{
				// The end time uses ARRAY_HOUR_24, again matching the array read in
				// actionTimeCommit.
				wheel_hour.setViewAdapter(adapter_hour_24);
				wheel_minute.setViewAdapter(adapter_minute);
				String time=text_time_end.getText().toString();
				int index=time.indexOf(":");
				String hourStr=time.substring(0,index);
				String minuteStr=time.substring(index+1,time.length());
				WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_24, wheel_hour);
				WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
			}
			// showWheel only changes visibility; the adapters and the positions were already set
			// above.
			showWheel(view_time);
	}
	/**
	 * Closes the time picker if it was open and opens the language wheel, preselected from the
	 * current label.
	 */
	private void actionClickLanguage()
	{
		
		hideWheel(view_time);
		// actionClickTime hid these for the time wheel that closes here.
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		wheel_select.setViewAdapter(adapter_language);
		String language=text_language.getText().toString();
		
		// The current label text is matched against ARRAY_LANGUAGE to set the starting position.
		WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE, wheel_select);
		showWheel(view_select);
	}
	/**
	 * Writes the selected entry into the label; nothing is stored until actionSave.
	 */
	private void actionClickLanguageCommit()
	{
		hideWheel(view_select);
		// The wheel position indexes ARRAY_LANGUAGE, the array its adapter was built from.
		String language=Global.ARRAY_LANGUAGE[wheel_select.getCurrentItem()];
		text_language.setText(language);
	}
	/**
	 * Restores the height and weight fields, hides the time wheels and writes "hour:minute" back
	 * to the label chosen by clickTimeType; with clickTimeType 0 it only closes the picker.
	 */
	private void actionTimeCommit()
	{
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		
		hideWheel(view_time);
		// The minute wheel position indexes ARRAY_MINUTE_ONE, the array behind adapter_minute.
		String minute=Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];
		if(clickTimeType==1)
		{
			String hour=Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
			text_time_begin.setText(hour+":"+minute);
		}
		else if(clickTimeType==2)
		{
			String hour=Global.ARRAY_HOUR_24[wheel_hour.getCurrentItem()];
			text_time_end.setText(hour+":"+minute);
		}
	}
	/**
	 * Needs a logged-in ID and a connection; the upload result arrives later as an upload success,
	 * upload fail or no-data broadcast.
	 */
	private void actionClickUpload()
	{
		String id = NetworkHelper.getID();
		System.out.println("id = " + id);
		if(id != null)
		{
			if(ShareHelper.isConnectingToInternet(getActivity()))
			{
				// The previous dialog is dismissed before the reference is replaced, so an older
				// dialog is not left on screen.
				DialogHelper.dismissDialog(dialog_network);
				dialog_network = DialogHelper.showProgressDialog(getActivity(), getString(R.string.Uploading));
				// Outside taps do not close the dialog; it stays until a result broadcast arrives.
				dialog_network.setCanceledOnTouchOutside(false);
				dialog_network.show();
				
				NetworkHelper.uploadSinceLastUpdate(getActivity());
				
			}else
			{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Same checks as upload; the result arrives as a download success, download fail or no-data
	 * broadcast.
	 */
	private void actionClickDownload()
	{
		String id =NetworkHelper.getID();
		System.out.println("id = " + id);
		if(id != null)
		{
			if(ShareHelper.isConnectingToInternet(getActivity()))
			{
				DialogHelper.dismissDialog(dialog_network);
				dialog_network = DialogHelper.showProgressDialog(getActivity(), getString(R.string.Downloading));
				dialog_network.setCanceledOnTouchOutside(false);
				dialog_network.show();
				
				NetworkHelper.downData(getActivity());
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Acts as a toggle: with no ID, name or password held by NetworkHelper it tries to log in, and
	 * otherwise it asks to log out.
	 */
	private void actionClickLogin()
	{
		System.out.println("click login");
		if(NetworkHelper.getID() == null && NetworkHelper.getName() == null&&NetworkHelper.getPassword() == null)
		{	
			String nameTemp = text_name.getText().toString();
			String name  = null;
			// The placeholder name counts as no name, so an unnamed profile cannot log in.
			if(nameTemp.equalsIgnoreCase(getString(R.string.NAME))||nameTemp.equalsIgnoreCase("NAME"))
			{
				name = null;
			}else
			
				name = nameTemp;
			
			System.out.println("name ===== " + name);
			// The length is not checked again here, since the field is only set by the password
			// dialog after its six-character check.
			if(name != null && password != null )
			{
				if(ShareHelper.isConnectingToInternet(getActivity()))
				{
					DialogHelper.dismissDialog(dialog_network);
					dialog_network = DialogHelper.showProgressDialog(getActivity(), getString(R.string.Logging_In));
					dialog_network.setCanceledOnTouchOutside(false);
					dialog_network.show();
					
					NetworkHelper.loginUser(getActivity(),name, password);
				}
				else
				{
					Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.Account_or_password_cannot_be_empty), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			
			// The logged-in name is passed as the format argument of the confirmation text.
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Log_Out))
	        .setMessage(getString(R.string.Are_you_sure_to_exit, NetworkHelper.getName()))
	        .setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
					// Logout clears the three NetworkHelper values that the login and register
					// checks test, plus the local password and its masked label.
					NetworkHelper.setID(null);
					NetworkHelper.setName(null);
					NetworkHelper.setPassword(null);
					password = null;
					text_password.setText(getString(R.string.Password));
				}
			}).setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {

	        	@Override
	        	public void onClick(DialogInterface dialog, int which) 
	        	{

	        	}
	        }).show();
			
		}
		
	}
	/**
	 * Only allowed while logged out; needs a real name and a password of at least six characters,
	 * then sends the name, password, height, weight and gender.
	 */
	private void actionClickRegister()
	{
		if(NetworkHelper.getID() == null && NetworkHelper.getName() == null&&NetworkHelper.getPassword() == null)
		{
			System.out.println("click register");
			String nameTemp = text_name.getText().toString();
			String height = edit_height.getText().toString();
			String weight = edit_weight.getText().toString();
			
			// Imperial entries are sent in cm and kg, as the defaults are; text that is no number
			// is sent as typed. Blank fields are sent as 175.0 and 70.0.
			if(mPrefs.getInt("KEY_UNIT", 0) == 1)
			{
				// Both conversions share one try, so a height that is not a number also leaves the
				// weight unconverted.
				try
				{
					if(!height.equals(""))
						height = String.valueOf(CalculateHelper.inchToCm(Double.parseDouble(height)));
					if(!weight.equals(""))
						weight = String.valueOf(CalculateHelper.LbsToKg(Double.parseDouble(weight)));
				}
				catch (NumberFormatException e)
				{
				}
			}
			if(height.equalsIgnoreCase(""))
			{
				height = String.valueOf(175.0d);
			}
			if(weight.equalsIgnoreCase(""))
			{
				weight = String.valueOf(70.0d);
			}
				

			// Stays null when neither gender button is checked.
			String sex = null;
			if(radio_man.isChecked())
				sex = String.valueOf(1);
			else if(radio_woman.isChecked())
				sex = String.valueOf(0);
			
			String name  = null;
			if(nameTemp.equalsIgnoreCase(getString(R.string.NAME))||nameTemp.equalsIgnoreCase("NAME"))
			{
				name = null;
			}
			else
				name = nameTemp;
			
			if(name != null && password != null )
			{
				// Checked again here, although the field is only set by the password dialog after
				// its own length check.
				if(password.length() >= 6)
				{
					if(ShareHelper.isConnectingToInternet(getActivity()))
					{
						DialogHelper.dismissDialog(dialog_network);
						dialog_network = DialogHelper.showProgressDialog(getActivity(), getString(R.string.Sign_up));
						dialog_network.setCanceledOnTouchOutside(false);
						dialog_network.show();
						
						NetworkHelper.registerUser(getActivity(),name, password,height, weight,sex);
					}
					else
					{
						Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
					}
				}
				else
					Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.Account_or_password_cannot_be_empty), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// Logged in: registering needs a logout first.
			Toast.makeText(getActivity(), getString(R.string.Please_logout_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens the reset dialog only when logged in and connected.
	 */
	private void actionClickResetPassword()
	{
		System.out.println("click reset password");
		String id =NetworkHelper.getID();
		if(id != null)
		{
			if(ShareHelper.isConnectingToInternet(getActivity()))
			{
				showResetPasswordDialog();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Takes the old password and the new one twice, each at least six characters. The old one must
	 * match NetworkHelper's stored password, compared ignoring case, and the two new entries must
	 * match exactly. The request is then sent and passwordNew is held until the success broadcast.
	 */
	public void showResetPasswordDialog() 
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_reset_password, null);
		final EditText edit_password_old = view.findViewById(R.id.edit_password_old);
		final EditText edit_password_new = view.findViewById(R.id.edit_password_new);
		final EditText edit_password_new2 = view.findViewById(R.id.edit_password_new2);
		
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Reset_Password))
		.setView(view)
		.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.closeDialogByClickButton(dialog, false);
				String passwordOld = edit_password_old.getEditableText().toString();
				String passwordNew = edit_password_new.getEditableText().toString();
				String passwordNew2 = edit_password_new2.getEditableText().toString();
				// A short entry in any of the three fields gives the length toast before the other
				// checks run.
				if(passwordOld.length() >= 6 && passwordNew.length() >= 6 && passwordNew2.length() >= 6)
				{
					if(passwordOld.equalsIgnoreCase(NetworkHelper.getPassword()))
					{
						if(passwordNew.equals(passwordNew2))
						{
							DialogHelper.closeDialogByClickButton(dialog, true);
							dialog_network = DialogHelper.showProgressDialog(getActivity(), getString(R.string.Resetting));
							dialog_network.setCanceledOnTouchOutside(false);
							dialog_network.show();
							// The qualifier is needed because the local variable passwordNew
							// shadows the field.
							SettingsProfileFragment.this.passwordNew = passwordNew;
							NetworkHelper.resetPassword(getActivity(),passwordNew2);
						}
						else
						{
							DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.new_password_twice_inconsistencies), null);
						}
					}
					else
					{
						DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.The_old_password_error), null);
					}
				}
				else
					Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();

			}
		}).setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				DialogHelper.closeDialogByClickButton(dialog, true);
			}
		}).show();
	}
	
	
	/**
	 * isShown is also false when an ancestor is hidden, so visibility is set in that case too.
	 */
	public static void showWheel(View view_wheel)
	{
		if(view_wheel != null)
		{
			if(!view_wheel.isShown())
			{
				view_wheel.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Like the single-view form, but when the view is shown it also moves both wheels to their
	 * first item.
	 */
	public static void showWheel(View view_wheel,WheelView wheel1,WheelView wheel2)
	{
		if(view_wheel != null)
		{
			if(!view_wheel.isShown())
			{
				view_wheel.setVisibility(View.VISIBLE);
				wheel1.setCurrentItem(0);
				wheel2.setCurrentItem(0);
			}
		}
	}
	/**
	 * GONE also removes the view from the layout, so the fields around it reflow.
	 */
	public static void hideWheel(View view_wheel)
	{
		if(view_wheel != null)
		{
			if(view_wheel.isShown())
			{
				view_wheel.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Null for either argument gives false. Each string must start with two digits, and equal
	 * hours fail, e.g. "08:00" and "08:45" give false.
	 */
	public static boolean checkDateTime(String datetime_begin,String datetime_end)
	{
		boolean isOk=false;
		if(datetime_begin!=null&&datetime_end!=null)
		{
			String hour_begin=datetime_begin.substring(0,2);
			String hour_end=datetime_end.substring(0,2);
			
			int begin = Integer.parseInt(hour_begin);
			int end = Integer.parseInt(hour_end);
			if(end>begin)
			{
				isOk=true;
			}
		}
		return isOk;
	}
	
	
	
	/**
	 * Adds a watcher that clamps the field to the range [min, max] once the text reaches the third
	 * character, and keeps the cursor at the end.
	 */
	private void setEditTextCount(final EditText editText,final int min,final int max)
	{
		 editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// start > 1 means the change begins at index 2 or later, so one- and
					// two-character values are never clamped; e.g. with max 255, typing "300"
					// becomes "255" on the third digit.
					if(start > 1)
					{
						double num;
						try
						{
							// Text that is not yet a number is skipped instead of clamped.
							num = Double.parseDouble(s.toString());
						}
						catch (NumberFormatException e)
						{
							// incomplete input such as "70." is left alone
							return;
						}
						if(num > max)
						{
							// setText calls the watcher again, but the new text equals max, so no
							// further change is made.
							editText.setText(String.valueOf(max));
						}
						else if(num < min)
						{
							editText.setText(String.valueOf(min));
						}
					}
					
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) 
				{
					// The cursor is kept at the end before and after each change, including
					// changes made by setText.
					editText.setSelection(editText.length());
				}
				@Override
				public void afterTextChanged(Editable s) 
				{
					editText.setSelection(editText.length());
				}
			});
	}

	
	/**
	 * Fills the form from the profile named profile_name, or from defaults if there is none. It
	 * also records the loaded numbers and their display text that actionSave uses to spot
	 * unchanged fields. The clamping watchers are installed only when a profile exists.
	 */
	private void initProfileData()
	{
		Profile profile=DatabaseProvider.queryProfile(getActivity(),profile_name);
		if(profile != null )
		{
			Log.i(TAG, profile.getID()+","+profile.getName()+", "+profile.getGender()+", "+profile.getHeight()+", "+profile.getWeight());
			String name = profile.getName();
			// The stored placeholder is shown as the localized name text.
			if(name.equalsIgnoreCase("NAME") || name.equalsIgnoreCase(getString(R.string.NAME)))
			{
				text_name.setText(getString(R.string.NAME));
			}
			else
			{
				text_name.setText(name);
			}
			
			text_language.setText(profile.getLanguage());
			// Any gender other than 1 checks the woman button.
			if(profile.getGender()== 1)
				radio_man.setChecked(true);
			else 
				radio_woman.setChecked(true);
			
			double height = profile.getHeight();
			double weight = profile.getWeight();
			
			
			if(mPrefs == null)
				mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			
			int unit = mPrefs.getInt("KEY_UNIT", 0);
			switch (unit) 
			{
			case 0:
				text_height.setText(getString(R.string.Height_cm));
				text_weight.setText(getString(R.string.Weight_kg));
				// Metric fields are clamped to 0–255.
				setEditTextCount(edit_height,0 , 255);
				setEditTextCount(edit_weight,0 , 255);
				break;
			case 1:
				text_height.setText(getString(R.string.Height_inch));
				text_weight.setText(getString(R.string.Weight_lbs));
				edit_height.setHint(getString(R.string.height_example_imperial));
				edit_weight.setHint(getString(R.string.weight_example_imperial));
				
				// The display values are converted, so height_database and weight_database below
				// hold inches and pounds in this mode, which actionSave converts back.
				height = CalculateHelper.cmToInch(height);
				weight = CalculateHelper.kgToLbs(weight);
				
				// Imperial fields are clamped to 0–100 for height and 0–562 for weight.
				setEditTextCount(edit_height,0 , 100);
				setEditTextCount(edit_weight,0 , 562);
				break;
			default:
				break;
			}
			
			height_database = height;
			weight_database = weight;
			
			// The formatted text is both shown and kept for the comparison in actionSave.
			height_show = Global.df_1_1.format(height);
			weight_show = Global.df_1_1.format(weight);
			
			
			Log.i(TAG, "show height = "+height_show
					  +"   weight = "+weight_show);
						 
			Log.i(TAG, "init height = "+height
									 +"   weight = "+weight);
			
			// A zero value leaves the field empty so its hint shows; the empty text then differs
			// from height_show and is saved as 0.
			if(height != 0)
				edit_height.setText(height_show);
			if(weight != 0)
				edit_weight.setText(weight_show);
			
			// Only hours are stored, so the label always gets the first minute entry.
			text_time_begin.setText(Global.df_1.format(profile.getDatetimeBegin())+":"+Global.ARRAY_MINUTE_ONE[0]);
			text_time_end.setText(Global.df_1.format(profile.getDatetimeEnd())+":"+Global.ARRAY_MINUTE_ONE[0]);
			
		}
		else
		{
			// With no profile height_show and weight_show stay null, so anything typed is parsed
			// on save.
			if(mPrefs == null)
				mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			int unit = mPrefs.getInt("KEY_UNIT", 0);
			switch (unit) 
			{
			case 0:
				text_height.setText(getString(R.string.Height_cm));
				text_weight.setText(getString(R.string.Weight_kg));
				break;
			case 1:
				text_height.setText(getString(R.string.Height_inch));
				text_weight.setText(getString(R.string.Weight_lbs));
				edit_height.setHint(getString(R.string.height_example_imperial));
				edit_weight.setHint(getString(R.string.weight_example_imperial));
				break;
			default:
				break;
			}
			
			text_name.setText(getString(R.string.NAME));
			text_language.setText(getString(R.string.English));
			radio_man.setChecked(true);
			edit_height.setText("");
			edit_weight.setText("");
			text_time_begin.setText(getString(R.string.default_time_begin));
			text_time_end.setText(getString(R.string.default_time_end));
		}
		// Logs every stored profile's ID and name.
		List<Profile> profileList = DatabaseProvider.queryProfile(getActivity());
		for(Profile test:profileList)
		{
			Log.i(TAG, test.getID()+","+test.getName()+"==");
		}
	}
	
	
	
	/**
	 * 设置数据监听广播
	 */
	private void initBroadcastReceiver() 
	{
		// Eleven result actions, each matched by one branch of myNetworkBroadcastReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_NETWORK_LOGIN_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_LOGIN_FAIL");
		intentFilter.addAction("ACTION_NETWORK_REGISTER_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_REGISTER_FAIL");
		intentFilter.addAction("ACTION_NETWORK_UPLOAD_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_UPLOAD_FAIL");
		intentFilter.addAction("ACTION_NETWORK_DOWNLOAD_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_DOWNLOAD_FAIL");
		intentFilter.addAction("ACTION_NETWORK_NO_DATA");
		intentFilter.addAction("ACTION_NETWORK_RESET_PASSWORD_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_RESET_PASSWORD_FAIL");
		// 注册自定义广播接收者
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myNetworkBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myNetworkBroadcastReceiver,intentFilter);
		}
	}
	
	/**
	 * Each branch dismisses the shared progress dialog and shows a success or error alert for its
	 * action.
	 */
	private BroadcastReceiver myNetworkBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if(action.equals("ACTION_NETWORK_LOGIN_SUCCESS"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Success), getString(R.string.Log_In_Successful), null);

			}
			else if(action.equals("ACTION_NETWORK_LOGIN_FAIL"))
			{
				System.out.println("receive login fall action");
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.name_or_password_error), null);

			}
			else if(action.equals("ACTION_NETWORK_REGISTER_SUCCESS"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Success), getString(R.string.Sign_Up_Successful), null);

			}
			else if(action.equals("ACTION_NETWORK_REGISTER_FAIL"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.Account_already_exists), null);

			}
			else if(action.equals("ACTION_NETWORK_UPLOAD_SUCCESS"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Success), getString(R.string.Upload_Complete), null);

			}
			else if(action.equals("ACTION_NETWORK_UPLOAD_FAIL"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.Upload_failed), null);

			}
			else if(action.equals("ACTION_NETWORK_DOWNLOAD_SUCCESS"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Success), getString(R.string.Download_Complete), null);

			}
			else if(action.equals("ACTION_NETWORK_DOWNLOAD_FAIL"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.Download_failed), null);

			}
			else if(action.equals("ACTION_NETWORK_NO_DATA"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.not_data), null);

			}
			else if(action.equals("ACTION_NETWORK_RESET_PASSWORD_SUCCESS"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Success), getString(R.string.Reset_the_password_successful), null);
				// The new password is stored only on success, so a failed reset keeps the old one
				// for later checks.
				NetworkHelper.setPassword(passwordNew);
			}
			else if(action.equals("ACTION_NETWORK_RESET_PASSWORD_FAIL"))
			{
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.Reset_the_password_failed), null);
			}
			
		}
	};
	/**
	 * Binds the widgets, routes every click to myOnClickListener and creates the wheel adapters
	 * from the Global arrays.
	 */
	private void initUI(View view) 
	{
		
		ImageView button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		ImageView button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		radio_man=view.findViewById(R.id.radio_man);
		// Man is checked by default; initProfileData may switch this to woman.
		radio_man.setChecked(true);
		radio_woman=view.findViewById(R.id.radio_woman);
		button_upload=view.findViewById(R.id.button_upload);
		button_upload.setOnClickListener(myOnClickListener);
		button_download=view.findViewById(R.id.button_download);
		button_download.setOnClickListener(myOnClickListener);
		edit_height=view.findViewById(R.id.edit_height);
		
		edit_weight=view.findViewById(R.id.edit_weight);
		text_name = view.findViewById(R.id.text_name);
		text_language=view.findViewById(R.id.text_language);
		
		View view_name=view.findViewById(R.id.layout_name);
		view_name.setOnClickListener(myOnClickListener);
		View view_password=view.findViewById(R.id.layout_password);
		view_password.setOnClickListener(myOnClickListener);
		View view_language=view.findViewById(R.id.layout_language);
		view_language.setOnClickListener(myOnClickListener);
		View view_login=view.findViewById(R.id.layout_login);
		view_login.setOnClickListener(myOnClickListener);
		
		ImageView image_logo=view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		
		view_select = view.findViewById(R.id.layout_wheel_language);
		Button button_language_commit = view.findViewById(R.id.button_one_wheel_commit);
		button_language_commit.setOnClickListener(myOnClickListener);
		adapter_language=new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_LANGUAGE);
		wheel_select = view.findViewById(R.id.wheel_wheel);
		wheel_select.setViewAdapter(adapter_language);
		
		view_time = view.findViewById(R.id.layout_wheel_time);
		Button button_time_commit = view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);
		adapter_hour_23 = new ArrayWheelAdapter<String>(getActivity(),	Global.ARRAY_HOUR_23);
		adapter_hour_24 = new ArrayWheelAdapter<String>(getActivity(),	Global.ARRAY_HOUR_24);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(),	Global.ARRAY_MINUTE_ONE);

		wheel_hour = view.findViewById(R.id.wheel_hour);
		// The hour wheel starts with the begin-time adapter; actionClickTime swaps it for each
		// label.
		wheel_hour.setViewAdapter(adapter_hour_23);
		wheel_minute = view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		text_height=view.findViewById(R.id.text_height);
		text_weight=view.findViewById(R.id.text_weight);
		text_time_begin=view.findViewById(R.id.text_date_time_begin);
		text_time_begin.setOnClickListener(myOnClickListener);
		text_time_end=view.findViewById(R.id.text_date_time_end);
		text_time_end.setOnClickListener(myOnClickListener);
		
		text_password = view.findViewById(R.id.text_password);
		
		button_register = view.findViewById(R.id.button_register);
		button_register.setOnClickListener(myOnClickListener);
		button_reset_password = view.findViewById(R.id.button_reset_password);
		button_reset_password.setOnClickListener(myOnClickListener);
		
	}
	
	
	
	
	/**
	 * 点击事件处理
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Dispatches on the clicked view's ID; each ID was registered with this listener in
			// initUI.
			switch (v.getId()) 
			{
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				// The soft keyboard is closed before going back, saving or opening the language
				// wheel.
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
			case R.id.button_save:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionSave();
				break;
			case R.id.layout_name:
				actionClickName();
				break;
			case R.id.layout_password:
				actionClickPassword();
				break;
			case R.id.layout_language:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickLanguage();
				break;
			case R.id.button_upload:
				actionClickUpload();
				break;
			case R.id.button_download:
				actionClickDownload();
				break;
			case R.id.text_date_time_begin:
				// clickTimeType is set before actionClickTime because that method and
				// actionTimeCommit use it to choose the adapter and the target label.
				clickTimeType=1;
				actionClickTime();
				break;
			case R.id.text_date_time_end:
				clickTimeType=2;
				actionClickTime();
				break;
			case R.id.layout_login:
				actionClickLogin();
				break;
			case R.id.button_register:
				actionClickRegister();
				break;
				case R.id.button_reset_password:
				actionClickResetPassword();
				break;
			case R.id.button_one_wheel_commit:
				actionClickLanguageCommit();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;

			}
		}
	};
	
	
	
}
